/*
 * Robolectric tests that run the whole app on configurations built from XML strings, tap its
 * buttons and check what each onselect action does. run assembles a configuration from the screen,
 * page, form, button and input helpers, starts the app through AppHost with a local server, and
 * waits for the first free layout screen. tap, await, clickOk and back then act as the user. The
 * effects are read from the intents started for other apps (outside), dialogs, toasts, files the
 * server received, and the private sound player. The host field is replaced before each test.
 * MediaStoreProvider keeps static state that recorded() resets, so a test must call recorded
 * before it delivers a camera or recorder result.
 */
package com.brinetec.key6b8903fa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.agimind.widget.SlideHolder;
import com.brinetec.key6b8903fa.activities.DisplayTextActivity;
import com.brinetec.key6b8903fa.activities.FreeLayoutActivity;
import com.brinetec.key6b8903fa.model.AudioMng;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.FormManager;
import com.brinetec.key6b8903fa.model.StateMachine;
import com.brinetec.key6b8903fa.model.UIHelper;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Each action type of StateMachine.browse, triggered from a button of a running app's screen. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
	/**
	 * The app under test, its screens, the intents it sent outside and its local server; setUp
	 * replaces it before each test, and the welcome sound test replaces it once more.
	 */
	AppHost host;
	/**
	 * Attributes that run splices into the welcome custitem; a test can reassign this before
	 * calling run, as the welcome sound test does to add a sound.
	 */
	String welcome = "screen1duration=\"1\"";

	@Before
	public void setUp() throws Exception {
		// A new host per test means no screens or outside intents carry over from the previous
		// test.
		host = new AppHost();
		// As on Android, unbinding (ServiceMng unbinds once connected) doesn't call onServiceDisconnected
		shadowOf(host.app).setUnbindServiceCallsOnServiceDisconnected(false);
		// Every test's server offers this infos.properties file; a host created later in a test
		// has to serve it again.
		host.serverFile("myeapp/infos.properties", "showmmdads=0\n");
		// A fresh app plays no sound
		AudioMng.stopSound();
	}

	// ---- configuration pieces ----

	/** Starts the app on a configuration of the given states (the first one, "home", is the init state). */
	Activity run(String... states) throws Exception {
		// Builds the configuration with one welcome screen, a single server on the local port and
		// "home" as the init state, then joins the given states with newlines.
		host.useConfig("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<myeappconfig><modificationdate value=\"1262304000\"/>"
				+ "<welcome background=\"welcome.png\"/><serverlist><server>http://localhost:8765</server></serverlist>"
				+ "<customization><custitem name=\"welcome\" " + welcome + "/></customization><dock/><init state=\"home\"/>\n<states>\n"
				+ String.join("\n", states) + "\n</states></myeappconfig>");
		// After a timeout, await returns silently, so if no free layout screen appears within 10
		// s, the last screen is returned anyway and the test's own assertions fail.
		host.start(300);
		await(() -> host.last() instanceof FreeLayoutActivity);
		return host.last();
	}

	/** A free layout screen: header (its id as title), footer, and the given items in a vertical scroll. */
	static String screen(String id, String... items) {
		// The header text is the state id, and it is the first text on the screen. For example,
		// screen("home", button("A","x")) yields texts starting with "home", which is why tests
		// check texts(...).get(0) against an id.
		return "<state id=\"" + id + "\" type=\"freelayout\"><type>freelayout</type><c><item><type>header</type><text>" + id
				+ "</text></item><item><type>footer</type></item><item><type>vscroll</type><c>" + String.join("", items)
				+ "</c></item></c></state>";
	}

	static String button(String text, String action) {
		// The action goes into onselect verbatim: the type comes before the colon and the
		// parameters are separated by "|". For example, "state:about|fade|fade" is a state action
		// with a target and two animation names.
		return "<item><type>button</type><text>" + text + "</text><onselect>" + action + "</onselect></item>";
	}

	static String input(String id, String more) {
		// more is raw XML placed inside the item, for example "<mandatory>1</mandatory>" or
		// "<texthidden>1</texthidden>".
		return "<item><type>textinput</type><id>" + id + "</id>" + more + "</item>";
	}

	/** A container holding a form of the given name. */
	static String form(String name, String... items) {
		return "<item><type>vbar</type><formname>" + name + "</formname><c>" + String.join("", items) + "</c></item>";
	}

	static String page(String id, String text) {
		// The title is the id, so a DisplayTextActivity's first text also equals its state id.
		return "<state id=\"" + id + "\" type=\"displaytext\"><title>" + id + "</title><page>" + text + "</page></state>";
	}

	// ---- acting as the user ----

	/** Taps the view showing the given text on the last screen (a new tap clears the previous click, as a touch does). */
	Activity tap(String text, long millis) throws Exception {
		UIManager.clearClickEvent();
		// Searches the whole window tree of the last screen; the first view whose full text
		// matches is clicked, and the assertion names the missing text.
		View v = find(host.last().getWindow().getDecorView(), text);
		assertTrue("no view shows " + text, v != null);
		v.performClick();
		// Lets the app run for the given time and returns whichever screen is last afterwards,
		// which is the newly opened one when the tap navigates.
		return host.follow(millis);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/** Follows the app until the check holds (background tasks and timers run for real), for at most 10 s. */
	void await(Check check) throws Exception {
		// The check runs before each 100 ms step, and the loop ends at the 10000 ms deadline
		// without failing, so callers that need certainty assert afterwards.
		long end = System.currentTimeMillis() + 10000;
		while (!check.ok() && System.currentTimeMillis() < end)
			host.follow(100);
	}

	void awaitDialog(String message) throws Exception {
		await(() -> message.equals(dialogMessage()));
		// Repeated as an assertion so that a timeout fails with the expected and actual messages
		// instead of passing silently.
		assertEquals(message, dialogMessage());
	}

	void awaitToast(String message) throws Exception {
		await(() -> message.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(message, ShadowToast.getTextOfLatestToast());
	}

	static View find(View v, String text) {
		// The match is on the exact full text, so "Send" does not match "Send now".
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Types into the text input of the given id on the screen. */
	static void type(Activity a, String id, String text) {
		((EditText) FormManager.findIdentifierInTree(((FreeLayoutActivity) a).getMainControl(), id, null).getView()).setText(text);
	}

	Activity clickOk() throws Exception {
		// Requires that a dialog was already shown; it presses the positive button of the most
		// recent one, then lets the app react.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return host.follow(300);
	}

	/** The last intent the app started for another app. */
	Intent outside() {
		// Null before any intent was sent, which lets a check such as await(() -> outside() !=
		// null) wait for the first one.
		return host.outside.isEmpty() ? null : host.outside.get(host.outside.size() - 1);
	}

	String serverText(String path) throws Exception {
		File f = new File(AppHost.serverData, path);
		// A missing file reads as "", so assertEquals("", …) proves that nothing reached the
		// server.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	void appFile(String path, String text) throws Exception {
		// The path is appended straight to the app folder string, so it is given without a leading
		// separator, as in "doc.txt".
		Files.write(new File(host.appFolder() + path).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog has been shown yet, so await checks can compare messages without
		// throwing.
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	void assertStarted(String action, String data) {
		assertEquals(action, outside().getAction());
		assertEquals(data, outside().getDataString());
	}

	/** The request code of the last activity the screen started for a result. */
	static int lastRequestCode(Activity a) {
		// Robolectric's getNextStartedActivityForResult takes the entry off the shadow's queue, so
		// each call looks at a different start.
		return shadowOf(a).getNextStartedActivityForResult().requestCode;
	}

	String read(Uri uri) throws Exception {
		// Goes through the app's content resolver, so content URIs from the app's own provider are
		// opened by that provider.
		return new String(host.app.getContentResolver().openInputStream(uri).readAllBytes(), StandardCharsets.UTF_8);
	}

	static MediaPlayer soundPlayer() throws Exception {
		// Reads AudioMng's private static player by reflection; null means no sound is loaded.
		Field f = AudioMng.class.getDeclaredField("playSoundMediaPlayer");
		f.setAccessible(true);
		return (MediaPlayer) f.get(null);
	}

	/** Android's media store as the camera and recorder apps leave it: each entry is the recorded file, if any. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * The path the next query reports; null makes query return an empty cursor, which is how a
		 * missing recording is shown.
		 */
		static String file;
		/**
		 * Every URI passed to delete, in order; recorded() clears it.
		 */
		static List<Uri> deleted = new ArrayList<Uri>();

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One DATA column and at most one row, holding the file set by recorded().
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			if (file != null)
				c.addRow(new Object[] { file });
			return c;
		}

		public Uri insert(Uri uri, ContentValues values) {
			// Always answers with id 1, so the entry the app inserts equals
			// ContentUris.withAppendedId(uri, 1), the URI the tests build.
			return ContentUris.withAppendedId(uri, 1);
		}

		public int delete(Uri uri, String selection, String[] args) {
			// Records the URI and reports one row deleted, so the tests can check which entry a
			// cancelled capture removed.
			deleted.add(uri);
			return 1;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		public String getType(Uri uri) {
			return null;
		}
	}

	/** A file the camera or a recorder app wrote in the external storage. */
	static File recorded(String name) throws Exception {
		// Writes three bytes so the file is not empty, points the provider at it and clears
		// earlier deletions, so each simulated recording starts from the same provider state.
		File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[] { 1, 2, 3 });
		MediaStoreProvider.file = f.getPath();
		MediaStoreProvider.deleted.clear();
		return f;
	}

	static void back(Activity a) {
		// Only a key-down event is sent, and it goes directly to the screen's onKeyDown.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	// ---- navigation ----

	@Test
	public void stateOpensTheScreenAndAnUnknownStateIsOnlyLogged() throws Exception {
		// Three cases: an existing state with a goanim of "fade", a state missing from the
		// configuration, and an action with no type prefix.
		Activity home = run(screen("home", button("About", "state:about|fade|fade"), button("Nowhere", "state:nowhere"), button("No type", "about")),
				page("about", "All about us"));
		assertEquals(FreeLayoutActivity.class, home.getClass());
		tap("Nowhere", 300);
		// host.last() staying the same shows that no screen was opened.
		assertEquals(home, host.last());
		// An action with no "type:" is only logged too
		tap("No type", 300);
		assertEquals(home, host.last());
		Activity about = tap("About", 300);
		assertEquals(DisplayTextActivity.class, about.getClass());
		assertEquals("about", AppHost.texts(about).get(0));
		assertEquals("fade", about.getIntent().getStringExtra("goanim"));
	}

	@Test
	public void openSlideMenuOpensTheSlideHoldersMenu() throws Exception {
		Activity home = run(screen("home", button("Menu", "openslidemenu:")),
				"<state id=\"__slidemenu__\" type=\"slidemenu\"><type>slidemenu</type><c><item><type>vscroll</type><c>"
						+ button("Go about", "state:about") + "</c></item></c></state>", page("about", "About page"));
		SlideHolder holder = UIHelper.getActivitySlideHolder(home);
		// Child 0 of the slide holder is the menu, hidden until the Menu button is tapped.
		assertEquals(View.GONE, holder.getChildAt(0).getVisibility());
		tap("Menu", 300);
		assertEquals(View.VISIBLE, holder.getChildAt(0).getVisibility());
		assertEquals(DisplayTextActivity.class, tap("Go about", 300).getClass());
	}

	@Test
	public void openSlideMenuWithoutSlideMenuStateIsOnlyLogged() throws Exception {
		Activity home = run(screen("home", button("Menu", "openslidemenu:")));
		// Without a "__slidemenu__" state, the screen gets no slide holder at all.
		assertNull(UIHelper.getActivitySlideHolder(home));
		tap("Menu", 300);
		assertFalse(home.isFinishing());
	}

	@Test
	public void goBackClosesTheScreenAndLeavesTheAppOnTheExitScreen() throws Exception {
		Activity home = run(screen("home", button("Next", "state:second"), button("Leave", "goback:")),
				screen("second", button("Back", "goback:")));
		Activity second = tap("Next", 300);
		assertEquals("second", AppHost.texts(second).get(0));
		tap("Back", 300);
		assertTrue(second.isFinishing());
		assertFalse(home.isFinishing());
		// Drops the finished screen from the host's list so that the next tap looks for "Leave" on
		// the home screen.
		host.screens.remove(second);
		tap("Leave", 300);
		assertTrue(home.isFinishing());
		// Going back from the only remaining screen finishes it with RESULT_CLOSE_ALL.
		assertEquals(StateMachine.RESULT_CLOSE_ALL, shadowOf(home).getResultCode());
	}

	@Test
	public void exitAppClosesEveryScreen() throws Exception {
		Activity home = run(screen("home", button("Next", "state:second")), screen("second", button("Quit", "exitapp:")));
		Activity second = tap("Next", 300);
		tap("Quit", 300);
		assertTrue(second.isFinishing());
		assertEquals(StateMachine.RESULT_CLOSE_ALL, shadowOf(second).getResultCode());
		// Android gives the result to the screen below, which closes in turn
		shadowOf(home).callOnActivityResult(0, StateMachine.RESULT_CLOSE_ALL, null);
		assertTrue(home.isFinishing());
	}

	@Test
	public void backOnTheExitScreenAsksForASecondPressWithinThreeSeconds() throws Exception {
		Activity home = run(screen("home", button("Next", "state:second")), screen("second"));
		Activity second = tap("Next", 300);
		back(second);
		assertTrue(second.isFinishing());
		// The first back press on the last screen only shows the toast; the second one follows
		// immediately, well within three seconds, and finishes the screen.
		back(home);
		assertFalse(home.isFinishing());
		assertEquals(home.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
		back(home);
		assertTrue(home.isFinishing());
	}

	@Test
	public void restartClosesEveryScreenAndStartsTheAppAgain() throws Exception {
		Activity home = run(screen("home", button("Next", "state:second")), screen("second"));
		Activity second = tap("Next", 300);
		// The screen count before the restart; the entry at that index is the first screen the
		// restart starts, which is checked below to be the main activity.
		int opened = host.screens.size();
		Utils.getApplication(second).getStateMachine().restart(second);
		// The check must exclude the old second screen, which is also a FreeLayoutActivity.
		await(() -> host.last() instanceof FreeLayoutActivity && host.last() != second);
		Activity again = host.last();
		assertTrue(home.isFinishing());
		assertTrue(second.isFinishing());
		assertEquals(MyeAppMainActivity.class, host.screens.get(opened).getClass());
		assertEquals(FreeLayoutActivity.class, again.getClass());
		assertEquals("home", AppHost.texts(again).get(0));
	}

	// ---- forms and login ----

	static String contactForm(String... buttons) {
		// Two fields with different checks: name is mandatory, and email must be in email format.
		return screen("home", form("contact", input("name", "<mandatory>1</mandatory>"), input("email", "<inputformat>email</inputformat>"),
				String.join("", buttons)));
	}

	@Test
	public void sendFormChecksItsFieldsThenSendsItToTheServer() throws Exception {
		// The fourth parameter is 1: success shows a dialog first, and "thanks" opens only after
		// the OK click at the end.
		Activity home = run(contactForm(button("Send", "sendform:contact|mmddb|thanks|1")), page("thanks", "Thank you"));
		String invalid = home.getString(R.string.invalid_form_fields);
		// With every field empty, the mandatory name fails, so the invalid-fields dialog appears
		// and nothing is sent.
		tap("Send", 300);
		assertEquals(invalid, dialogMessage());
		type(home, "name", "Ann");
		type(home, "email", "ann-at-example");
		tap("Send", 300);
		assertEquals(invalid, dialogMessage());
		// The value without an '@' is rejected before sending, so the server's form file does not
		// exist yet.
		assertEquals("", serverText("myeapp/forms/contact.jsonl"));
		type(home, "email", "ann@example.com");
		// The upload runs in the background, so a short follow is used and the dialog is awaited.
		tap("Send", 100);
		awaitDialog(home.getString(R.string.data_successfully_sent));
		// The server appends one JSON line per sending, with the fields in form order.
		assertTrue(serverText("myeapp/forms/contact.jsonl").contains("\"name\":\"Ann\",\"email\":\"ann@example.com\""));
		assertEquals("thanks", AppHost.texts(clickOk()).get(0));
	}

	@Test
	public void sendFormByEmailLeavesItInTheServersOutboxOrSaysItFailed() throws Exception {
		// The target "email" has an empty next state and a recipient as its fourth parameter; a
		// recipient with no '@' makes the sending fail.
		Activity home = run(contactForm(button("Mail", "sendform:contact|email||boss@example.com|1"), button("Bad", "sendform:contact|email||nobody|1")));
		type(home, "name", "Ann");
		tap("Mail", 100);
		awaitDialog(home.getString(R.string.data_successfully_sent));
		String outbox = serverText("myeapp/outbox.txt");
		// The recipient arrives URL-encoded, with '@' as %40; the outbox text is the assertion
		// message, so a failure shows it.
		assertTrue(outbox, outbox.contains("boss%40example.com") && outbox.contains("Ann"));
		tap("Bad", 100);
		awaitDialog(home.getString(R.string.request_could_not_be_sent));
	}

	@Test
	public void formFieldsSentToAScreenFillTheKeywordsOfItsActions() throws Exception {
		Activity home = run(screen("home", form("f", input("phone", ""), button("Next", "sendform:f|screen|next|0"), button("Go", "sendform:f|screen|next"))),
				screen("next", button("Call", "makecall:$[phone]"), button("Mail", "sendemail:$[phone]@example.com|About $[phone]|Hi")));
		// "*123#" shows that the dial intent encodes '#' as %23 while the mailto data keeps it
		// raw.
		type(home, "phone", "*123#");
		Activity next = tap("Next", 300);
		assertEquals("next", AppHost.texts(next).get(0));
		tap("Call", 200);
		// The $[phone] keyword of the next screen's action was filled with the typed value.
		assertStarted(Intent.ACTION_DIAL, "tel:*123%23");
		tap("Mail", 200);
		assertStarted(Intent.ACTION_VIEW, "mailto:*123#@example.com?subject=About *123#&body=Hi");
		// Without its fourth parameter, the sending says so, then opens the screen
		UIManager.clearClickEvent();
		// The home screen is no longer the last screen, so tap() cannot be used and the button is
		// found on home directly.
		find(home.getWindow().getDecorView(), "Go").performClick();
		awaitDialog(home.getString(R.string.data_successfully_sent));
		assertEquals("next", AppHost.texts(clickOk()).get(0));
	}

	static String loginScreen(String... buttons) {
		return screen("home", input("user", ""), input("pwd", "<texthidden>1</texthidden>"), String.join("", buttons));
	}

	@Test
	public void loginOnTheAppsServerOpensTheSuccessScreenOrSaysTheLoginIsWrong() throws Exception {
		host.serverFile("myeapp/users.txt", "ann:secret\n");
		// The parameters are the login mode, the ids of the user and password inputs, and the
		// state to open on success.
		Activity home = run(loginScreen(button("Log in", "login:mmdremote|user|pwd|welcome")), page("welcome", "Welcome"));
		// A first server that doesn't answer: the next one is asked, and no failure is said
		Configuration.Server dead = new Configuration.Server();
		dead.url = "http://localhost:1";
		// Inserted at index 0 so it is asked first; nothing listens on port 1.
		Utils.getApplication(home).getConfiguration().serverList.add(0, dead);
		type(home, "user", "ann");
		type(home, "pwd", "wrong");
		tap("Log in", 100);
		awaitDialog(home.getString(R.string.wrong_login));
		assertEquals(home, host.last());
		type(home, "pwd", "secret");
		tap("Log in", 100);
		await(() -> host.last() != home);
		assertEquals("welcome", AppHost.texts(host.last()).get(0));
		assertFalse(home.getString(R.string.login_failure).equals(dialogMessage()));
		// A successful login stores the user name under "credLoginuser" in the app's shared
		// preferences.
		assertEquals("ann", home.getSharedPreferences(Utils.getSharedPrefsKey(home), 0).getString("credLoginuser", null));
	}

	@Test
	public void externalLoginAsksTheGivenUrlAndAMissingControlFails() throws Exception {
		// The external login reads users.txt at the server root, not under myeapp, because it asks
		// the URL given in the action.
		host.serverFile("users.txt", "bob:pw\n");
		Activity home = run(loginScreen(button("External", "login:external|user|pwd|welcome|http://localhost:8765/remoting/login.php"),
				button("Broken", "login:mmdremote|nouser|pwd|welcome")), page("welcome", "Welcome"));
		type(home, "user", "bob");
		type(home, "pwd", "pw");
		// "nouser" names no input on the screen, so the login fails at once with login_failure and
		// no request is awaited.
		tap("Broken", 300);
		assertEquals(home.getString(R.string.login_failure), dialogMessage());
		tap("External", 100);
		await(() -> host.last() != home);
		assertEquals("welcome", AppHost.texts(host.last()).get(0));
	}

	// ---- pickers, camera and recorders ----

	@Test
	public void selectFilePicksAPictureForTheFormWhichSendsItToTheServer() throws Exception {
		// selectfile's parameters are the kind, the form, the field name and the preview control;
		// openfile in "control" mode opens what that control shows.
		Activity home = run(screen("home", form("f", "<item><type>picture</type><id>preview</id></item>",
				button("Pick", "selectfile:picture|f|photo|preview"), button("Send", "sendform:f|mmddb||0"), button("Open", "openfile:control|preview"))));
		tap("Pick", 300);
		// Item 0 of the source dialog is the file picker; item 1, used below, is the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.follow(300);
		// The app starts a chooser, and the real picker intent is carried in its EXTRA_INTENT.
		Intent picker = outside().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("image/*", picker.getType());
		assertEquals(StateMachine.ACTION_REQUEST_SELECT_FILE, lastRequestCode(home));
		// The picker gives back the picture chosen
		Uri picture = Uri.fromFile(new File(host.appFolder() + "welcome.png"));
		// The picker's answer is simulated with the app's own welcome.png.
		shadowOf(home).callOnActivityResult(StateMachine.ACTION_REQUEST_SELECT_FILE, Activity.RESULT_OK, new Intent().setData(picture));
		ImageView preview = (ImageView) FormManager.findIdentifierInTree(((FreeLayoutActivity) home).getMainControl(), "preview", null).getView();
		assertTrue(preview.getDrawable() != null);
		tap("Send", 100);
		await(() -> serverText("myeapp/forms/f.jsonl").contains("photo"));
		assertTrue(new File(AppHost.serverData, "myeapp/files/1").exists());
		// The server stores the upload as files/1 and puts the reference in the form line; JSON
		// escapes '/' as "\/", hence the doubled backslashes.
		assertTrue(serverText("myeapp/forms/f.jsonl").contains("\"photo\":\"mmdrst:\\/\\/1\""));
		// From the camera: its result carries the picture itself
		tap("Pick", 300);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		host.follow(300);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) outside().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// A camera result carries an 8 by 8 bitmap in its "data" extra instead of a URI.
		shadowOf(home).callOnActivityResult(StateMachine.ACTION_REQUEST_SELECT_FILE, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		// Opened, the preview goes out as a picture of the media store
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		Uri entry = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
		java.io.ByteArrayOutputStream stored = new java.io.ByteArrayOutputStream();
		// Bytes the app writes to that entry are captured in stored.
		shadowOf(host.app.getContentResolver()).registerOutputStream(entry, stored);
		tap("Open", 300);
		// The shared URI is the app provider's prefix followed by the full media-store entry URI.
		assertEquals("content://com.brinetec.key6b8903fa/DELIM" + entry, outside().getDataString());
		assertTrue(stored.size() > 0);
		tap("Send", 100);
		// The second upload becomes files/2, so the form's photo field now refers to the camera
		// picture.
		await(() -> serverText("myeapp/forms/f.jsonl").contains("mmdrst:\\/\\/2"));
		assertTrue(new File(AppHost.serverData, "myeapp/files/2").exists());
		assertTrue(serverText("myeapp/forms/f.jsonl").contains("\"photo\":\"mmdrst:\\/\\/2\""));
	}

	@Test
	public void openCameraSavesThePictureInPicturesAndACancelledOneIsDeleted() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		Activity home = run(screen("home", button("Camera", "opencamera:")));
		tap("Camera", 300);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, outside().getAction());
		// The EXTRA_OUTPUT entry is the one a cancelled capture must delete.
		Uri entry = outside().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(StateMachine.ACTION_REQUEST_OPEN_CAMERA, lastRequestCode(home));
		File shot = recorded("shot.jpg");
		shadowOf(home).callOnActivityResult(StateMachine.ACTION_REQUEST_OPEN_CAMERA, Activity.RESULT_OK, null);
		String success = home.getString(R.string.picturerecordingsuccess);
		// The message is the success text followed by the new path relative to external storage,
		// so the substring below locates the moved file.
		assertTrue(dialogMessage(), dialogMessage().startsWith(success + "/Pictures/MyeApp - Picture "));
		assertTrue(new File(Environment.getExternalStorageDirectory(), dialogMessage().substring(success.length())).exists());
		// The picture was moved out of DCIM, not copied.
		assertFalse(shot.exists());
		tap("Camera", 300);
		shadowOf(home).callOnActivityResult(StateMachine.ACTION_REQUEST_OPEN_CAMERA, Activity.RESULT_CANCELED, null);
		// recorded() cleared the list and insert always returns id 1, so the cancelled capture's
		// entry equals the first one.
		assertEquals(entry, MediaStoreProvider.deleted.get(0));
		// No picture in the media store, or one that can't be moved: it says it failed
		String failure = home.getString(R.string.picturerecordingfailure);
		tap("Camera", 300);
		// An empty cursor means the media store has no picture for the capture.
		MediaStoreProvider.file = null;
		shadowOf(home).callOnActivityResult(StateMachine.ACTION_REQUEST_OPEN_CAMERA, Activity.RESULT_OK, null);
		assertEquals(failure, dialogMessage());
		tap("Camera", 300);
		// The provider still reports this path, but the file is gone, so moving it fails.
		recorded("gone.jpg").delete();
		shadowOf(home).callOnActivityResult(StateMachine.ACTION_REQUEST_OPEN_CAMERA, Activity.RESULT_OK, null);
		assertEquals(failure, dialogMessage());
	}

	@Test
	public void openVoiceRecMovesTheRecordingToMusicOrSaysItFailed() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		Activity home = run(screen("home", button("Record", "openvoicerec:")));
		tap("Record", 300);
		assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, outside().getAction());
		assertEquals(StateMachine.ACTION_REQUEST_OPEN_VOICE_RECORDER, lastRequestCode(home));
		File rec = recorded("rec.amr");
		shadowOf(home).callOnActivityResult(StateMachine.ACTION_REQUEST_OPEN_VOICE_RECORDER, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/audio/media/7")));
		String success = home.getString(R.string.audiorecordingsuccess);
		assertTrue(dialogMessage(), dialogMessage().startsWith(success + "/Music/MyeApp - Recording ") && dialogMessage().endsWith(".amr"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), dialogMessage().substring(success.length())).exists());
		assertFalse(rec.exists());
		// A result without a data URI is reported as a failure.
		shadowOf(home).callOnActivityResult(StateMachine.ACTION_REQUEST_OPEN_VOICE_RECORDER, Activity.RESULT_OK, new Intent());
		assertEquals(home.getString(R.string.audiorecordingfailure), dialogMessage());
		// A recording that can't be moved
		recorded("gone.amr").delete();
		shadowOf(home).callOnActivityResult(StateMachine.ACTION_REQUEST_OPEN_VOICE_RECORDER, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/audio/media/8")));
		assertEquals(home.getString(R.string.audiorecordingfailure), dialogMessage());
	}

	@Test
	public void openVideoRecorderCopiesTheVideoToMoviesOrSaysItFailed() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		Activity home = run(screen("home", button("Video", "openvideorecorder:")));
		tap("Video", 300);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, outside().getAction());
		assertTrue(outside().getParcelableExtra(MediaStore.EXTRA_OUTPUT) != null);
		assertEquals(StateMachine.ACTION_REQUEST_OPEN_VIDEO_RECORDER, lastRequestCode(home));
		recorded("clip.mp4");
		shadowOf(home).callOnActivityResult(StateMachine.ACTION_REQUEST_OPEN_VIDEO_RECORDER, Activity.RESULT_OK, null);
		String success = home.getString(R.string.videorecordingsuccess);
		assertTrue(dialogMessage(), dialogMessage().startsWith(success + "/Movies/MyeApp - Video ") && dialogMessage().endsWith(".mp4"));
		File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		// The video lands in the public Movies folder under the name after "/Movies/" in the
		// message.
		assertTrue(new File(movies, dialogMessage().substring((success + "/Movies/").length())).exists());
		// No recorded file in the media store
		tap("Video", 300);
		MediaStoreProvider.file = null;
		shadowOf(home).callOnActivityResult(StateMachine.ACTION_REQUEST_OPEN_VIDEO_RECORDER, Activity.RESULT_OK, null);
		assertEquals(home.getString(R.string.videorecordingfailure), dialogMessage());
		// A locale whose dates are written with slashes
		Locale locale = Locale.getDefault();
		try {
			// The Japanese locale writes dates with slashes. It is restored in finally so that
			// later tests keep the previous default.
			Locale.setDefault(Locale.JAPAN);
			tap("Video", 300);
			recorded("clip2.mp4");
			shadowOf(home).callOnActivityResult(StateMachine.ACTION_REQUEST_OPEN_VIDEO_RECORDER, Activity.RESULT_OK, null);
		} finally {
			Locale.setDefault(locale);
		}
		String name = dialogMessage().substring((success + "/Movies/MyeApp - Video ").length());
		// The date part of the name contains no '/', so the file sits directly in Movies instead
		// of in subfolders.
		assertFalse(name, name.contains("/"));
		assertTrue(new File(movies, "MyeApp - Video " + name).exists());
	}

	@Test
	public void webViewFileChooserGivesThePickedFileToThePage() throws Exception {
		// A page with a file input, wrapped in CDATA so its markup is not parsed as configuration
		// XML.
		Activity home = run(screen("home", "<item><type>html</type><text><![CDATA[<input type=\"file\">]]></text></item>"));
		WebView web = webView(home.getWindow().getDecorView());
		List<Uri> given = new ArrayList<Uri>();
		// Collects every value the app gives the page, including null.
		ValueCallback<Uri> callback = given::add;
		// The web view asks the app for a file, as Android does when the page's file input is tapped
		Object chrome = shadowOf(web).getWebChromeClient();
		// openFileChooser with a ValueCallback and a String is looked up by reflection on the
		// client's runtime class.
		chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class).invoke(chrome, callback, "");
		host.follow(300);
		assertEquals(Intent.ACTION_CHOOSER, outside().getAction());
		assertEquals(StateMachine.WEBVIEW_FILE_CHOOSER, lastRequestCode(home));
		Uri picked = Uri.parse("content://media/external/file/3");
		shadowOf(home).callOnActivityResult(StateMachine.WEBVIEW_FILE_CHOOSER, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(picked, given.get(0));
		// The user cancels the chooser: the page is told no file was chosen
		chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class).invoke(chrome, callback, "");
		shadowOf(home).callOnActivityResult(StateMachine.WEBVIEW_FILE_CHOOSER, Activity.RESULT_CANCELED, null);
		// A cancelled chooser still answers the page, with null, so the list holds two entries.
		assertEquals(2, given.size());
		assertEquals(null, given.get(1));
	}

	static WebView webView(View v) {
		// The same depth-first search as find, returning the first WebView instead.
		if (v instanceof WebView)
			return (WebView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView found = webView(((ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	// ---- files ----

	@Test
	public void openFileShowsTheFileThroughTheAppsProviderOrSaysNoAppCanOpenIt() throws Exception {
		// Robolectric's MimeTypeMap starts empty, so without this mapping ".txt" would have no
		// MIME type.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
		Activity home = run(screen("home", button("Open", "openfile:file|doc.txt"),
				"<item><type>picture</type><id>pic</id><picture>welcome.png</picture></item>", button("Picture", "openfile:control|pic")));
		// Written after run, when the app folder exists, and before the tap that opens it.
		appFile("doc.txt", "Hello file");
		tap("Open", 300);
		assertEquals(Intent.ACTION_VIEW, outside().getAction());
		assertEquals("text/plain", outside().getType());
		assertTrue(outside().getDataString().startsWith("content://com.brinetec.key6b8903fa/"));
		// Reading back through the content resolver proves the provider serves the file's
		// contents.
		assertEquals("Hello file", read(outside().getData()));
		tap("Picture", 300);
		// In "control" mode the picture's own file in the app folder is shared.
		assertTrue(outside().getDataString().endsWith(".brinetec/myeapp/welcome.png"));
		// From here on, an intent that no activity resolves makes the start fail, and the app
		// answers with the noapptoopenfile toast.
		shadowOf(host.app).checkActivities(true);
		tap("Open", 300);
		assertEquals(home.getString(R.string.noapptoopenfile), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openFileOfAPictureStoredOnTheAppsServer() throws Exception {
		Activity home = run(screen("home", form("f", input("photo", ""), button("Show", "sendform:f|screen|shown|0"))),
				screen("shown", "<item><type>picture</type><id>pic</id><picture>ds://$[photo]</picture></item>", button("Open", "openfile:control|pic")));
		File stored = new File(AppHost.serverData, "myeapp/files/1");
		stored.getParentFile().mkdirs();
		// The server file gets the bytes of welcome.png, so the opened picture can be compared
		// byte for byte.
		Files.copy(new File(host.appFolder() + "welcome.png").toPath(), stored.toPath());
		type(home, "photo", "mmdrst://1");
		Activity shown = tap("Show", 300);
		ImageView pic = (ImageView) FormManager.findIdentifierInTree(((FreeLayoutActivity) shown).getMainControl(), "pic", null).getView();
		await(() -> pic.getDrawable() != null);
		tap("Open", 300);
		// The downloaded picture is saved as openpicture.png in the app folder before it is
		// shared.
		assertTrue(outside().getDataString().endsWith(".brinetec/myeapp/openpicture.png"));
		assertArrayEquals(Files.readAllBytes(stored.toPath()), host.app.getContentResolver().openInputStream(outside().getData()).readAllBytes());
	}

	@Test
	public void dlFileDownloadsFromTheServerIntoTheAppFolderAndOpensIt() throws Exception {
		host.serverFile("myeapp/doc.txt", "Downloaded text");
		// "&amp;" is needed because the action sits inside XML, and it is read back as '&'. The
		// last parameter 1 opens the file after download, while 0 only shows a toast.
		String url = "dlfile:http://localhost:8765/getupdate.php?appkey=myeapp&amp;f=";
		Activity home = run(screen("home", button("Get", url + "doc.txt|1"), button("Keep", url + "doc.txt|0"), button("Missing", url + "none.txt|0")));
		tap("Get", 100);
		await(() -> outside() != null);
		assertEquals(Intent.ACTION_VIEW, outside().getAction());
		assertEquals("Downloaded text", read(outside().getData()));
		// The file is saved under downloads/ with the URL's last path segment as its name,
		// "getupdate.php", whatever the query asks for.
		assertEquals("Downloaded text", new String(Files.readAllBytes(new File(host.appFolder() + "downloads/getupdate.php").toPath())));
		tap("Keep", 100);
		awaitToast(home.getString(R.string.downloadsuccessful));
		tap("Missing", 100);
		// A file the server does not have ends in the request_could_not_be_sent toast.
		awaitToast(home.getString(R.string.request_could_not_be_sent));
	}

	// ---- other apps ----

	@Test
	public void urlMapCallSmsAndEmailActionsStartTheirApps() throws Exception {
		run(screen("home", button("Site", "openurl:http://localhost:8765/page"), button("Map", "showmap:1 Main Street"),
				button("Call", "makecall:555-1234"), button("Sms", "sendsms:555-1234|Hello"), button("Mail", "sendemail:me@example.com|Hi|Body")));
		tap("Site", 200);
		assertStarted(Intent.ACTION_VIEW, "http://localhost:" + AppHost.server.getPort() + "/page");
		tap("Map", 200);
		// The address is placed after "q=" without encoding.
		assertStarted(Intent.ACTION_VIEW, "http://maps.google.com/?q=1 Main Street");
		tap("Call", 200);
		assertStarted(Intent.ACTION_DIAL, "tel:555-1234");
		tap("Sms", 200);
		// The SMS action opens the messaging app with the text in the "sms_body" extra and sends
		// nothing itself.
		assertStarted(Intent.ACTION_VIEW, "sms:555-1234");
		assertEquals("Hello", outside().getStringExtra("sms_body"));
		tap("Mail", 200);
		assertStarted(Intent.ACTION_VIEW, "mailto:me@example.com?subject=Hi&body=Body");
	}

	@Test
	public void callSmsUrlAndEmailStatesAskThenStartTheirApps() throws Exception {
		// These are states, not screens: each one acts and leaves the current screen in place.
		Activity home = run(screen("home", button("Call", "state:call"), button("Sms", "state:sms"), button("Site", "state:site"), button("Mail", "state:mail")),
				"<state id=\"call\" type=\"makecall\"><phonenumber>555 1234</phonenumber></state>",
				"<state id=\"sms\" type=\"sendsms\"><phonenumber>5551234</phonenumber><text>Hello</text></state>",
				"<state id=\"site\" type=\"openurl\"><url>http://localhost:8765/</url></state>",
				"<state id=\"mail\" type=\"openemail\"><to>me@example.com</to><subject>Hi</subject><body>Body</body></state>");
		tap("Call", 200);
		// The call state asks first, and no intent is sent until OK is clicked.
		assertEquals(home.getString(R.string.doyouwanttomakecall, "555 1234"), dialogMessage());
		assertTrue(host.outside.isEmpty());
		clickOk();
		// After confirmation, the state calls directly with ACTION_CALL, and the space is encoded
		// as %20, unlike the makecall action, which only dials.
		assertStarted(Intent.ACTION_CALL, "tel:555%201234");
		tap("Sms", 200);
		assertEquals(home.getString(R.string.doyouwanttosendsms, "5551234"), dialogMessage());
		clickOk();
		// The SMS state sends through SmsManager itself after confirmation instead of starting
		// another app.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5551234", sms.getDestinationAddress());
		assertEquals("Hello", sms.getText());
		tap("Site", 200);
		assertStarted(Intent.ACTION_VIEW, "http://localhost:" + AppHost.server.getPort() + "/");
		tap("Mail", 200);
		assertStarted(Intent.ACTION_VIEW, "mailto:me@example.com?subject=Hi&body=Body");
		assertEquals(home, host.last());
	}

	@Test
	public void unsupportedMalformedOrUnhandledActionsAreOnlyLogged() throws Exception {
		// An unknown action type, an action with no type prefix, an email with no app to handle
		// it, a sound in "url" mode and a file in "web" mode.
		Activity home = run(screen("home", button("Odd", "teleport:mars"), button("Void", "undefined"), button("Mail", "sendemail:me@example.com|Hi|Body"),
				button("Sound", "playsound:url|http://localhost:8765/a.mp3"), button("File", "openfile:web|x")));
		// No activity resolves any intent, so the email action cannot start an app.
		shadowOf(host.app).checkActivities(true);
		for (String b : new String[] { "Odd", "Void", "Mail", "Sound", "File" })
			tap(b, 200);
		assertTrue(host.outside.isEmpty());
		// A null player shows that the "url" sound was never loaded.
		assertNull(soundPlayer());
		assertEquals(home, host.last());
		assertFalse(home.isFinishing());
	}

	// ---- sounds ----

	@Test
	public void playSoundPlaysTheFileThroughTheBackgroundServiceAndStopSoundStopsIt() throws Exception {
		run(screen("home", button("Play", "playsound:file|welcome.wav"), button("Stop", "stopsound:")));
		tap("Play", 100);
		// The player is created in the background, so the check must first wait for it to exist.
		await(() -> soundPlayer() != null && soundPlayer().isPlaying());
		assertTrue(soundPlayer().isPlaying());
		tap("Stop", 100);
		// Stopping clears AudioMng's player, so null here shows the sound was stopped and
		// released.
		await(() -> soundPlayer() == null);
		assertNull(soundPlayer());
	}

	@Test
	public void theWelcomeSoundRespectsSilentMode() throws Exception {
		welcome = "screen1duration=\"1\" sound=\"welcome.wav\"";
		((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		run(screen("home"));
		assertNull(soundPlayer());
		// A second host starts the app again with a normal ringer, and it must re-serve the file
		// that setUp gave only to the first host.
		host = new AppHost();
		host.serverFile("myeapp/infos.properties", "showmmdads=0\n");
		((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		// A welcome sound that outlasts the splash, so it still plays on the home screen (the clock goes on meanwhile)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		run(screen("home"));
		await(() -> soundPlayer() != null);
		assertTrue(soundPlayer().isPlaying());
	}
}
