/*
 * Checks how the app builds each free-layout control from an XML configuration and how those
 * controls react. Each test writes a configuration whose init state is "s", starts the app through
 * AppHost, then reads the view tree, the FreeLayoutActivity control tree, dialogs and the intents
 * sent outside the app. The builders config, screen, item, box and text nest XML strings. The
 * helpers views, view, shown and ct search views or controls; tap and swipe send touch events
 * through the activity, and tap then lets the host open any screen started. until polls the main
 * looper while background work ends. start creates the host lazily, so a test that writes server
 * files creates the host first.
 */
package com.brinetec.key6b8903fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinetec.key6b8903fa.activities.FreeLayoutActivity;
import com.brinetec.key6b8903fa.controls.MMDCustomGallery;
import com.brinetec.key6b8903fa.controls.MMDDock;
import com.brinetec.key6b8903fa.controls.MMDImageView;
import com.brinetec.key6b8903fa.controls.MMDSpinner;
import com.brinetec.key6b8903fa.controls.MMDTableLayout;
import com.brinetec.key6b8903fa.controls.MMDTextInputControl;
import com.brinetec.key6b8903fa.controls.ct.ContainerCT;
import com.brinetec.key6b8903fa.controls.ct.ControlCT;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

/** Free-layout screens and each control type, opened from the app's start on a configuration holding them. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
	/**
	 * Null until start or the test creates it. Setting it back to null makes the next start build
	 * a fresh AppHost with a new server data folder.
	 */
	private AppHost host;
	/** A screen whose players run a progress task until the screen is destroyed. */
	private Activity leave;

	/** The user leaves: Android destroys the screen, which releases its players and ends their progress tasks. */
	@After
	public void leaveScreen() {
		// Only tests that stored their screen in leave need this.
		if (leave != null) {
			// Pause, stop and destroy are called in Android's lifecycle order, so the players are
			// released as they would be on a device.
			android.app.Instrumentation android = new android.app.Instrumentation();
			android.callActivityOnPause(leave);
			android.callActivityOnStop(leave);
			android.callActivityOnDestroy(leave);
		}
	}

	// ---- configuration helpers

	/** A configuration whose init state is "s", with the given custitems, dock items and other header elements (surveys). */
	private static String config(String cust, String dock, String more, String states) {
		// cust is added after the welcome custitem, dock goes inside the dock element, and more
		// sits between dock and init. The server address is rewritten to the real port by
		// useConfig.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<myeappconfig><modificationdate value=\"1262304000\"/><welcome/>"
				+ "<serverlist><server>http://localhost:8765</server></serverlist>"
				+ "<customization><custitem name=\"welcome\" screen1duration=\"1\"/>" + cust + "</customization>"
				+ "<dock>" + dock + "</dock>" + more + "<init state=\"s\"/>\n<states>" + states + "</states></myeappconfig>\n";
	}

	/**
	 * A configuration with no custitems, dock items or surveys.
	 */
	private static String config(String states) {
		return config("", "", "", states);
	}

	/** A free-layout state: header "Head id", footer, then the main area. */
	private static String screen(String id, String main) {
		// The header text is "Head " plus the id, so title() tells which screen is shown, for
		// example "Head o".
		return "<state id=\"" + id + "\" type=\"freelayout\"><type>freelayout</type><c>" + item("header", "<text>Head " + id + "</text>")
				+ item("footer", "") + main + "</c></state>\n";
	}

	private static String item(String type, String body) {
		return "<item><type>" + type + "</type>" + body + "</item>";
	}

	/** A container of the given type holding the given items. */
	private static String box(String type, String... items) {
		// box("vbar", a, b) gives an item of type vbar whose c element holds a and b.
		return item(type, "<c>" + String.join("", items) + "</c>");
	}

	private static String text(String t) {
		return item("text", "<text>" + t + "</text>");
	}

	/** Starts the app on the configuration and returns the screen it shows. */
	private Activity start(String config) throws Exception {
		// A test that has already created the host, for example to write server files, keeps it,
		// along with its server data folder.
		if (host == null)
			host = new AppHost();
		// Written on every start, so the wall stays off whichever data folder the host has.
		host.serverFile("myeapp/infos.properties", "showmmdads=0\n");
		host.useConfig(config);
		// 1500 ms lets the one-unit welcome screen pass and the screen "s" open.
		return host.start(1500);
	}

	// ---- view helpers

	private static <T extends View> List<T> views(View v, Class<T> c) {
		// Collects the view and its descendants in pre-order, so index 0 is the first match in
		// tree order.
		List<T> found = new ArrayList<T>();
		if (c.isInstance(v))
			found.add(c.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				found.addAll(views(((ViewGroup) v).getChildAt(i), c));
		return found;
	}

	/**
	 * Fails with the class's simple name if no view of it exists.
	 */
	private static <T extends View> T view(Activity a, Class<T> c) {
		List<T> found = views(a.getWindow().getDecorView(), c);
		assertFalse("no " + c.getSimpleName(), found.isEmpty());
		return found.get(0);
	}

	/** The visible text view showing exactly the given text. */
	private static TextView shown(View root, String s) {
		// isShown requires the view and all its ancestors to be visible, so texts in hidden parts
		// are skipped.
		for (TextView t : views(root, TextView.class))
			if (t.getText().toString().equals(s) && t.isShown())
				return t;
		throw new AssertionError("not shown: " + s);
	}

	private static TextView shown(Activity a, String s) {
		return shown(a.getWindow().getDecorView(), s);
	}

	/** The control tree of the given id on a free-layout screen. */
	private static ControlCT ct(Activity a, String id) {
		// Breadth-first from the main control: a shallower control wins over a deeper one with the
		// same id.
		List<ControlCT> todo = new ArrayList<ControlCT>();
		todo.add(((FreeLayoutActivity) a).getMainControl());
		while (!todo.isEmpty()) {
			ControlCT ct = todo.remove(0);
			// Matches the id from the configuration's id element, as kept on the control.
			if (id.equals(ct.control.id))
				return ct;
			if (ct instanceof ContainerCT)
				todo.addAll(((ContainerCT) ct).children);
		}
		throw new AssertionError("no control " + id);
	}

	/** A finger's tap on the view, as the screen delivers it (down, then up), then follows what the app opens. */
	private Activity tap(View v) throws Exception {
		// Waits up to 1000 ms for a screen the tap opens; the return value is the host's last
		// screen, so it equals the same activity when nothing opened.
		return tap(v, 1000);
	}

	/**
	 * A shorter wait is passed where the app's clock must not run far between taps.
	 */
	private Activity tap(View v, long millis) throws Exception {
		swipe(v, 0);
		return host.follow(millis);
	}

	/** A finger put on the middle of the view, moved by dx pixels and lifted. */
	private static void swipe(View v, int dx) {
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		// Centre in window coordinates, for example (60, 40) for a view at (10, 20) that is
		// 100×40.
		float x = xy[0] + v.getWidth() / 2f, y = xy[1] + v.getHeight() / 2f;
		Activity a = (Activity) v.getContext();
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Five moves 20 ms apart, each a fifth of dx further: dx=-100 gives x-20, x-40, … x-100.
		// With dx 0 there are no moves, which makes it a plain tap.
		for (int i = 1; i <= 5 && dx != 0; i++)
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5f, y, 0));
		// The up event comes 120 ms after the down, 20 ms after the last move, at the final
		// position x+dx.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, y, 0));
		idle();
	}

	private static String title(Activity a) {
		// The header text view is looked up by id on the current screen.
		return ((TextView) a.findViewById(R.id.headertext)).getText().toString();
	}

	private static Bitmap bitmap(ImageView v) {
		// Also null when there is no drawable, since instanceof is false for null.
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
	}

	/** Runs the main looper until the app's background work shows the result (at most 10 s). */
	private static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Checks about every 50 ms for up to 10 s; the real sleep lets the app's background
		// threads make progress between idles.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			idle();
			if (done.getAsBoolean())
				return;
		}
		throw new AssertionError("the app's background work gave no result");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---- tests

	@Test
	public void freeLayoutShowsTextTextInputTableStackVBarAndGallery() throws Exception {
		// A vscroll holding one control of each basic kind; the second text carries container and
		// gallery tags, which a text ignores.
		Activity a = start(config(screen("s", box("vscroll",
				text("Hello text"),
				// Container and gallery properties on a text are left aside
				item("text", "<text>Plain text</text><childrenposition>1</childrenposition><showlr>1</showlr><autoscroll>1</autoscroll><scrollpause>5</scrollpause>"),
				item("textinput", "<id>name</id><width>50</width><text>Ann</text>"),
				box("table", box("tablerow", box("tablecell", text("Cell A")), box("tablecell", text("Cell B")))),
				box("stack", text("Under"), text("Over")),
				box("vbar", text("V1"), text("V2")),
				box("gallery", text("G1"), text("G2"))))));
		assertEquals(FreeLayoutActivity.class, a.getClass());
		assertEquals("Head s", title(a));
		shown(a, "Hello text");
		shown(a, "Plain text");
		// The text input shows the initial text from its text element.
		assertEquals("Ann", view(a, MMDTextInputControl.class).getText().toString());
		MMDTableLayout table = view(a, MMDTableLayout.class);
		// Each table cell holds its own text, so A and B have different parents.
		assertTrue(shown(table, "Cell A").getParent() != shown(table, "Cell B").getParent());
		TextView under = shown(a, "Under"), over = shown(a, "Over");
		assertEquals(under.getParent(), over.getParent());
		// A stack puts its children in one parent at the same top, over each other.
		assertEquals(under.getTop(), over.getTop());
		assertTrue(shown(a, "V2").getTop() > shown(a, "V1").getTop());
		MMDCustomGallery gallery = view(a, MMDCustomGallery.class);
		shown(gallery, "G1");
		// The gallery builds only the shown page: G1 is its one text view, and G2 is not in the
		// tree yet.
		assertEquals(1, views(gallery, TextView.class).size());
	}

	@Test
	public void buttonTapFollowsItsAction() throws Exception {
		Activity a = start(config(screen("s", box("vbar", item("button", "<text>Go</text><onselect>state:o</onselect>")))
				+ screen("o", "")));
		// The button's onselect state:o opens screen "o".
		Activity o = tap(shown(a, "Go"));
		assertEquals("Head o", title(o));
	}

	@Test
	public void textShowsItsStyleAndFollowsItsAction() throws Exception {
		Activity a = start(config(screen("s", box("vbar", item("text", "<text>Styled</text><textsize>20</textsize><textcolor>#FF0000</textcolor>"
				+ "<bold>1</bold><underline>1</underline><textalign>1</textalign><lines>2</lines><onselect>state:o</onselect>")))
				+ screen("o", "")));
		TextView t = shown(a, "Styled");
		// textsize is in scaled pixels: 20 times scaledDensity, for example 40 px at a
		// scaledDensity of 2.
		assertEquals(20 * a.getResources().getDisplayMetrics().scaledDensity, t.getTextSize(), 0.01);
		assertEquals(0xFFFF0000, t.getCurrentTextColor());
		assertEquals(android.graphics.Typeface.BOLD, t.getTypeface().getStyle());
		assertTrue((t.getPaintFlags() & android.graphics.Paint.UNDERLINE_TEXT_FLAG) != 0);
		// textalign 1 gives centre horizontal gravity; only the horizontal bits are compared.
		assertEquals(android.view.Gravity.CENTER_HORIZONTAL, t.getGravity() & android.view.Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals(2, t.getMaxLines());
		assertEquals("Head o", title(tap(t)));
	}

	@Test
	public void textInputsTakeTheirFormatAndAMandatoryOneStopsTheForm() throws Exception {
		// formname on the vbar groups its inputs as form f. The button's sendform:f|screen|o|0
		// sends that form and then opens screen "o".
		Activity a = start(config(screen("s", item("vbar", "<formname>f</formname><c>"
				+ item("textinput", "<id>name</id><width>80</width><mandatory>1</mandatory>")
				+ item("textinput", "<id>age</id><width>80</width><inputformat>number</inputformat>")
				+ item("textinput", "<id>tel</id><width>80</width><inputformat>phone</inputformat>")
				+ item("textinput", "<id>mail</id><width>80</width><inputformat>email</inputformat><texthidden>1</texthidden>")
				+ item("button", "<text>Send</text><onselect>sendform:f|screen|o|0</onselect>") + "</c>"))
				+ screen("o", "")));
		// inputformat number and phone set the matching input classes.
		assertEquals(InputType.TYPE_CLASS_NUMBER, ((TextView) ct(a, "age").getView()).getInputType());
		assertEquals(InputType.TYPE_CLASS_PHONE, ((TextView) ct(a, "tel").getView()).getInputType());
		// With texthidden the input type is the text class with the password variation, even
		// though the format is email.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, ((TextView) ct(a, "mail").getView()).getInputType());
		TextView name = (TextView) ct(a, "name").getView();
		// Both an empty and a blank value count as missing for the mandatory name: the screen
		// stays and the invalid-fields dialog shows.
		for (String typed : new String[] { "", "  " }) {
			name.setText(typed);
			assertEquals(a, tap(shown(a, "Send")));
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(d.isShowing());
			assertEquals(a.getString(R.string.invalid_form_fields), shadowOf(d).getMessage().toString());
			// Dismissed before the next try, so the next check sees a newly shown dialog.
			d.dismiss();
		}
		name.setText("Ann");
		// With a name typed, the form passes and screen "o" opens.
		assertEquals("Head o", title(tap(shown(a, "Send"))));
	}

	@Test
	public void htmlShowsItsTextOrLoadsItsUrl() throws Exception {
		Activity a = start(config(screen("s", box("vbar",
				item("html", "<text><![CDATA[<b>Hi</b>]]></text><height>20</height>"),
				item("html", "<url>http://localhost:8765/page.html</url><height>20</height>")))));
		List<WebView> webs = views(a.getWindow().getDecorView(), WebView.class);
		// Inline html text is loaded as data with a base URL, and the CDATA content arrives
		// unchanged.
		assertEquals("<b>Hi</b>", shadowOf(webs.get(0)).getLastLoadDataWithBaseURL().data);
		// The url is loaded as given, with the port rewritten to the local server's.
		assertEquals("http://localhost:" + AppHost.server.getPort() + "/page.html", shadowOf(webs.get(1)).getLastLoadedUrl());
	}

	@Test
	public void htmlAnswersItsPageOnEachWayOutOfItsDialogsAndANewTabLinkNoAppOpensLeavesItShown() throws Exception {
		// A single html control loading a page from the local server.
		Activity a = start(config(screen("s", box("vbar", item("html", "<url>http://localhost:8765/page.html</url><height>20</height>")))));
		WebView web = view(a, WebView.class);
		List<String> answers = new ArrayList<String>();
		// The page asks for a login: the user presses Cancel, then Back
		for (int back = 0; back < 2; back++) {
			// First round presses Cancel, second presses Back; each must call the handler's
			// cancel, which gives two answers in all.
			web.getWebViewClient().onReceivedHttpAuthRequest(web, new android.webkit.HttpAuthHandler() {
				@Override
				public void cancel() {
					answers.add("login cancelled");
				}
			}, "localhost", "Members");
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			if (back == 0)
				d.getButton(Dialog.BUTTON_NEGATIVE).performClick();
			else
				d.onBackPressed();
			idle();
		}
		// The page's script asks to confirm: the user presses Back
		android.webkit.JsResult confirm = new android.webkit.JsResult(r -> {});
		// Returning true means the app shows its own dialog for the confirm.
		assertTrue(web.getWebChromeClient().onJsConfirm(web, "", "Sure?", confirm));
		ShadowDialog.getLatestDialog().onBackPressed();
		idle();
		assertTrue(shadowOf(confirm).wasCancelled());
		// Both ways out of the login dialog answered the page.
		assertEquals(java.util.Arrays.asList("login cancelled", "login cancelled"), answers);
		// A link opening in a new tab, with no app on the device to open it
		shadowOf(a.getApplication()).checkActivities(true);
		// The override takes the newtab: link itself instead of letting the web view load it.
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "newtab:http://localhost:8765/other.html"));
		// With checkActivities on, starting an intent that no activity handles throws; the app
		// stays on the same screen.
		assertEquals(a, host.follow(500));
	}

	@Test
	public void dropDownListShowsItsValuesAndAChosenValueFollowsItsAction() throws Exception {
		Activity a = start(config(screen("s", box("vbar", item("dropdownlist", "<id>c</id><width>80</width>"
				+ "<values><item>Red</item><item>Blue</item></values><valuesactions><item></item><item>state:o</item></valuesactions>")))
				+ screen("o", "")));
		MMDSpinner spinner = view(a, MMDSpinner.class);
		shown(spinner, "Red");
		assertEquals("Blue", spinner.getAdapter().getItem(1));
		// The list the spinner opens sets the selection of the value the user touched
		spinner.setSelection(0);
		// Choosing the first value runs its empty action, so no screen opens.
		assertEquals(a, host.follow(500));
		spinner.setSelection(1);
		assertEquals("Head o", title(host.follow(1000)));
		// The form field of the list is the chosen value's text.
		assertEquals("Blue", ct(a, "c").getFormField());
	}

	@Test
	public void dateTimeOpensTheDateAndTimePickers() throws Exception {
		// mode 0 makes a date control; the second control, without a mode, is a time control.
		Activity a = start(config(screen("s", box("vbar", item("datetime", "<id>d</id><mode>0</mode>"),
				item("datetime", "<id>t</id>")))));
		TextView date = (TextView) ct(a, "d").getView(), time = (TextView) ct(a, "t").getView();
		tap(date);
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months count from zero, so this is 15 January 2021.
		dp.updateDate(2021, 0, 15);
		dp.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		// The shown date's format depends on the locale, so only the year's last digits and the
		// day are checked.
		assertTrue(date.getText().toString(), date.getText().toString().contains("21") && date.getText().toString().contains("15"));
		tap(time);
		TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
		tp.updateTime(13, 45);
		tp.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("time://" + (13 * 3600 + 45 * 60), ct(a, "t").getFormField());
		assertTrue(time.getText().toString(), time.getText().toString().contains("45"));
	}

	@Test
	public void pictureShowsALocalFileOrAServerUrlInItsStretchModeAndHidesIfEmpty() throws Exception {
		// The host is made first so the server data folder exists for the files written next;
		// start keeps this host.
		host = new AppHost();
		File png = new File(AppHost.serverData, "myeapp/files/p.png");
		png.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		// One data-source row whose pic field is a server URL for the PNG written above.
		host.serverFile("ds/pics.jsonl", "{\"pic\":\"http://localhost:" + AppHost.server.getPort()
				+ "/remoting/getstoredfile.php?appkey=myeapp&file=p.png\"}\n");
		// Four pictures in tree order: a local file stretched (FIT_XY), a missing file
		// (CENTER_INSIDE, no bitmap), a data-source URL (FIT_CENTER), and an empty field hidden by
		// hideifempty.
		Activity a = start(config(screen("s", box("vbar",
				item("picture", "<picture>welcome.png</picture><stretchmode>1</stretchmode>"),
				item("picture", "<picture>missing.png</picture><stretchmode>0</stretchmode>"),
				item("vscroll", "<datasource>json:http://localhost:8765/ds/pics|items</datasource><c>" + box("vbar",
						item("picture", "<picture>ds://$[pic]</picture><stretchmode>2</stretchmode>"),
						item("picture", "<picture>ds://$[none]</picture><hideifempty>1</hideifempty>")) + "</c>")))));
		// The data source is read in the background; waits until its row has built both pictures
		// and the server image has loaded.
		until(() -> views(a.getWindow().getDecorView(), MMDImageView.class).size() == 4
				&& bitmap(views(a.getWindow().getDecorView(), MMDImageView.class).get(2)) != null);
		List<MMDImageView> pics = views(a.getWindow().getDecorView(), MMDImageView.class);
		assertEquals(4, pics.size());
		assertNotNull(bitmap(pics.get(0)));
		assertEquals(ImageView.ScaleType.FIT_XY, pics.get(0).getScaleType());
		assertNull(bitmap(pics.get(1)));
		assertEquals(ImageView.ScaleType.CENTER_INSIDE, pics.get(1).getScaleType());
		assertNotNull(bitmap(pics.get(2)));
		assertEquals(ImageView.ScaleType.FIT_CENTER, pics.get(2).getScaleType());
		// $[none] names no field of the row, so the picture is empty and hideifempty makes it
		// gone.
		assertEquals(View.GONE, pics.get(3).getVisibility());
	}

	@Test
	public void headerShowsTitleOrPictureAndItsImagesFollowTheirClicks() throws Exception {
		// The topbar custitem sets a header height of 40. Screen s has left and right images with
		// click actions; screen o has a header picture instead of a title.
		Activity a = start(config("<custitem name=\"topbar\" startcolor=\"#000000\" endcolor=\"#000000\" textcolor=\"#FFFFFF\" height=\"40\"/>", "", "",
				"<state id=\"s\" type=\"freelayout\"><type>freelayout</type><c>" + item("header", "<text>Top</text>"
				+ "<leftimg>welcome.png</leftimg><leftclick>state:o</leftclick><rightimg>welcome.png</rightimg><rightclick>state:p</rightclick>")
				+ item("footer", "") + "</c></state><state id=\"o\" type=\"freelayout\"><type>freelayout</type><c>"
				+ item("header", "<headerimg>welcome.png</headerimg>") + item("footer", "") + "</c></state>" + screen("p", "")));
		assertEquals("Top", title(a));
		ImageView left = (ImageView) a.findViewById(R.id.leftimg), right = (ImageView) a.findViewById(R.id.rightimg);
		assertTrue(left.isShown() && right.isShown());
		// The left image is as wide as the header height in dp: 40 times density, rounded.
		assertEquals(Math.round(40 * a.getResources().getDisplayMetrics().density), left.getWidth());
		assertNotNull(bitmap(right));
		Activity o = tap(left);
		// A header with headerimg hides its title text and shows the picture.
		assertEquals(View.GONE, o.findViewById(R.id.headertext).getVisibility());
		assertNotNull(bitmap((ImageView) o.findViewById(R.id.headerimg)));
		assertEquals("Head p", title(tap(right)));
	}

	@Test
	public void footerHoldsTheDockUnlessHidden() throws Exception {
		// The footer's visible 0 hides the dock on screen s; screen o's default footer shows it.
		Activity a = start(config("", "<dockitem onselect=\"state:s\"><caption>Home</caption></dockitem>", "",
				"<state id=\"s\" type=\"freelayout\"><type>freelayout</type><c>" + item("header", "<text>Top</text>")
				+ item("footer", "<visible>0</visible>") + box("vbar", item("button", "<text>Go</text><onselect>state:o</onselect>"))
				+ "</c></state>" + screen("o", "")));
		assertTrue(views(a.getWindow().getDecorView(), MMDDock.class).isEmpty());
		Activity o = tap(shown(a, "Go"));
		shown(view(o, MMDDock.class), "Home");
	}

	@Test
	public void dockItemTapFollowsItsAction() throws Exception {
		// The first dock item has an icon and opens the current state s; the second opens o.
		Activity a = start(config("", "<dockitem onselect=\"state:s\"><caption>Home</caption><icon>welcome.png</icon></dockitem>"
				+ "<dockitem onselect=\"state:o\"><caption>Other</caption></dockitem>", "", screen("s", "") + screen("o", text("O"))));
		MMDDock dock = view(a, MMDDock.class);
		assertNotNull(bitmap(views(dock, ImageView.class).get(0)));
		// Tapping the item for the state already shown opens no new screen.
		assertEquals(a, tap(shown(dock, "Home")));
		Activity o = tap(shown(dock, "Other"));
		assertEquals("Head o", title(o));
		// Going to another screen through the dock finishes the one it leaves.
		assertTrue(a.isFinishing());
	}

	@Test
	public void tableLaysCellsInColumnsAndRowsAlsoWhenAllAreFixedSize() throws Exception {
		// Every cell has sizeaccurate, so their sizes come from their own settings; the layout
		// must still keep columns and rows apart.
		String cell = "<sizeaccurate>1</sizeaccurate><c>";
		Activity a = start(config(screen("s", box("vbar", box("table",
				box("tablerow", item("tablecell", cell + text("A") + "</c>"), item("tablecell", cell + text("B") + "</c>")),
				box("tablerow", item("tablecell", cell + text("C") + "</c>")))))));
		TextView ta = shown(a, "A"), tb = shown(a, "B"), tc = shown(a, "C");
		View cellA = (View) ta.getParent(), cellB = (View) tb.getParent(), cellC = (View) tc.getParent();
		assertTrue(cellB.getLeft() >= cellA.getRight());
		assertTrue(cellC.getTop() >= cellA.getBottom());
		// Cells in the same column share a left edge across rows.
		assertEquals(cellA.getLeft(), cellC.getLeft());
	}

	@Test
	public void scrollsLayTheirChildrenVerticallyOrHorizontallyAndFillFromTheirDataSource() throws Exception {
		// The host is made first so the data file sits in the folder that start will use.
		host = new AppHost();
		host.serverFile("ds/names.jsonl", "{\"name\":\"Ann\"}\n{\"name\":\"Bob\"}\n");
		String wide = "<width>60</width><sizeaccurate>1</sizeaccurate>";
		// A vscroll holding two texts, an hscroll of two 60-wide texts, and an hscroll filled from
		// the names data source.
		Activity a = start(config(screen("s", box("vscroll", text("V1"), text("V2"),
				box("hscroll", item("text", "<text>H1</text>" + wide), item("text", "<text>H2</text>" + wide)),
				item("hscroll", "<datasource>json:http://localhost:8765/ds/names|items</datasource><c>" + text("$[name]") + "</c>")))));
		until(() -> AppHost.texts(a).contains("Bob"));
		assertTrue(shown(a, "V2").getTop() > shown(a, "V1").getTop());
		assertEquals(shown(a, "H1").getTop(), shown(a, "H2").getTop());
		assertTrue(shown(a, "H2").getLeft() > shown(a, "H1").getLeft());
		assertEquals(shown(a, "Ann").getTop(), shown(a, "Bob").getTop());
		assertTrue(shown(a, "Bob").getLeft() > shown(a, "Ann").getLeft());
		// The hscroll is the text's grandparent.
		View hscroll = (View) shown(a, "H1").getParent().getParent();
		// A 20-pixel drag leaves the scroll where it was; a 100-pixel drag to the left scrolls it,
		// so scrollX grows.
		swipe(hscroll, -20);
		assertEquals(0, hscroll.getScrollX());
		swipe(hscroll, -100);
		assertTrue(hscroll.getScrollX() > 0);
	}

	@Test
	public void galleryMovesByItsArrowsAndByItself() throws Exception {
		// Its pause outlasts the taps on its arrows (the app's clock goes on while the host follows each tap)
		Activity a = start(config(screen("s", box("vbar", item("gallery", "<c>" + text("G1") + text("G2") + text("G3")
				+ "</c><width>100</width><autoscroll>1</autoscroll><scrollpause>20</scrollpause>")))));
		// Its arrows sit in the gallery's parent frame.
		MMDCustomGallery g = view(a, MMDCustomGallery.class);
		shown(g, "G1");
		View frame = (View) g.getParent();
		tap(frame.findViewById(R.id.right));
		shown(g, "G2");
		tap(frame.findViewById(R.id.left));
		shown(g, "G1");
		tap(frame.findViewById(R.id.left));
		// Left on the first page stays on G1; it does not go round to the last page.
		shown(g, "G1");
		// 20 s of the looper's clock covers scrollpause 20, so the gallery moves by itself to G2.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(20));
		shown(g, "G2");
		// After moving, the gallery still holds only the shown page.
		assertEquals(1, views(g, TextView.class).size());
	}

	@Test
	public void displayTextPagesGalleryMovesToTheNextPage() throws Exception {
		// A displaytext state shows each page in a web view inside a gallery.
		Activity a = start(config("<state id=\"s\" type=\"displaytext\"><title>Pages</title><page>First</page><page>Second</page></state>"));
		android.widget.Gallery g = (android.widget.Gallery) a.findViewById(R.id.gallery);
		// The first page's text is loaded as data into the web view of the selected gallery item.
		assertEquals("First", shadowOf(views(g.getSelectedView(), WebView.class).get(0)).getLastLoadDataWithBaseURL().data);
		tap(a.findViewById(R.id.right));
		assertEquals(1, g.getSelectedItemPosition());
		assertEquals("Second", shadowOf(views(g.getSelectedView(), WebView.class).get(0)).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void videoLoadsItsUrl() throws Exception {
		Activity a = start(config(screen("s", box("vbar", item("video", "<url>http://localhost:8765/v.mp4</url><height>30</height>")))));
		// The video url is loaded in a web view, with the port rewritten.
		assertEquals("http://localhost:" + AppHost.server.getPort() + "/v.mp4", shadowOf(view(a, WebView.class)).getLastLoadedUrl());
	}

	@Test
	public void audioPlaysAStreamAPlaylistEntryOrAFileOfTheAppFolder() throws Exception {
		// The host is made first for the server files written below.
		host = new AppHost();
		// played records, in order, each media source the shadow player is asked about, which is
		// one entry per source the app plays.
		List<DataSource> played = new ArrayList<DataSource>();
		List<org.robolectric.shadows.ShadowMediaPlayer> players = new ArrayList<org.robolectric.shadows.ShadowMediaPlayer>();
		// Keeps the shadow of each player created, to inject an error later.
		org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// A server slow to answer: it holds each request until the test lets it go (at most 20 s), then serves a playlist
		java.net.ServerSocket slow = new java.net.ServerSocket(0);
		// Its playlist holds one entry, slowEntry, on the same slow server.
		String slowList = "http://localhost:" + slow.getLocalPort() + "/slow.m3u", slowEntry = "http://localhost:" + slow.getLocalPort() + "/entry.mp3";
		java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
		// Reads request headers up to the blank line, then holds the answer on the latch. If the
		// latch times out it counts the latch down, so later requests are answered at once.
		Thread slowServer = new Thread(() -> {
			while (true)
				try (java.net.Socket s = slow.accept()) {
					java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
					while (!in.readLine().isEmpty())
						;
					if (!held.await(20, java.util.concurrent.TimeUnit.SECONDS))
						held.countDown();
					s.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: audio/x-mpegurl\r\n\r\n#EXTM3U\n" + slowEntry + "\n").getBytes());
				} catch (Exception e) {
				}
		});
		slowServer.setDaemon(true);
		slowServer.start();
		// The playlist's own URL, played raw, never gets ready
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			// Every source lasts 1000 ms; the raw playlist URL gets a preparation delay of -1,
			// which means the player never gets ready, and the others are ready at once.
			return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, source.equals(DataSource.toDataSource(slowList)) ? -1 : 0);
		});
		// The &amp; is the XML form of &, as the played source URLs below show.
		String files = "http://localhost:" + AppHost.server.getPort() + "/remoting/getstoredfile.php?appkey=myeapp&amp;file=";
		// A playlist on the server whose one entry is song.mp3.
		host.serverFile("myeapp/files/list.m3u", "#EXTM3U\nhttp://localhost:" + AppHost.server.getPort() + "/song.mp3\n");
		// The events for screen "o", used at the end of the test.
		host.serverFile("myeapp/events.jsonl", "{\"title\":\"Fair\",\"hotpoint\":\"Big\",\"description\":\"\",\"icon\":\"\","
				+ "\"startdate\":0,\"enddate\":0,\"starttime\":0,\"endtime\":0,\"address\":\"\",\"website\":\"\",\"phonenumber\":\"\"}\n");
		// Four players: a.mp3 and list.m3u play on their own; "f" plays a file of the app folder
		// with its time hidden; "slow" waits for a tap.
		Activity a = start(config(screen("s", box("vbar",
				item("audio", "<url>" + files + "a.mp3</url><autoplay>1</autoplay>"),
				item("audio", "<url>" + files + "list.m3u</url><autoplay>1</autoplay>"),
				item("audio", "<id>f</id><url>welcome.wav</url><sourcemode>1</sourcemode><showtime>0</showtime>"),
				item("audio", "<id>slow</id><url>" + slowList + "</url>"),
				item("button", "<text>Go</text><onselect>state:o</onselect>"))) + screen("o", item("events", ""))));
		leave = a;
		// "0:00" appears once a player shows its time, after the autoplay sources are prepared.
		until(() -> AppHost.texts(a).contains("0:00"));
		String port = "http://localhost:" + AppHost.server.getPort();
		assertTrue(played.contains(DataSource.toDataSource(port + "/remoting/getstoredfile.php?appkey=myeapp&file=a.mp3")));
		// The playlist itself is not played: its entry song.mp3 is.
		assertTrue(played.contains(DataSource.toDataSource(port + "/song.mp3")));
		assertEquals(2, played.size());
		View file = ct(a, "f").getView();
		// showtime 0 hides the position text.
		assertEquals(View.GONE, file.findViewById(R.id.audiopositiontext).getVisibility());
		tap(file.findViewById(R.id.buttonplaypause));
		// With sourcemode 1, welcome.wav is looked up in the app folder.
		assertEquals(DataSource.toDataSource(host.appFolder() + "/welcome.wav"), played.get(2));
		// A playlist slow to come: the screen answers the tap meanwhile, and plays the playlist's entry once it has come
		View slowPlay = ct(a, "slow").getView().findViewById(R.id.buttonplaypause);
		// swipe with dx 0 is a tap without follow, so the count below is read while the playlist
		// request is still held.
		swipe(slowPlay, 0);
		// The latch is still up: the screen answered the tap without waiting for the server.
		assertEquals(1, held.getCount());
		held.countDown();
		until(() -> played.size() == 4);
		// Once released, the playlist arrives and its entry is played fourth.
		assertEquals(DataSource.toDataSource(slowEntry), played.get(3));
		// The entry's stream breaks: the player goes on with the playlist's own URL, which the device then gives up on
		org.robolectric.shadows.ShadowMediaPlayer slowPlayer = players.stream().filter(p -> played.get(3).equals(p.getDataSource())).findFirst().get();
		// The extra -1004 is MediaPlayer's I/O error code, reported while the entry's stream
		// plays.
		slowPlayer.invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
		until(() -> played.size() == 5);
		// After the entry fails, the player falls back to the playlist's own URL.
		assertEquals(DataSource.toDataSource(slowList), played.get(4));
		// Threads alive now are remembered, so only those started after the second error are
		// joined.
		java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
		// The second error, on the raw playlist that never gets ready, makes the player give up.
		slowPlayer.invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
		// The player gives up on its own thread before the tap comes
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t))
				t.join(2000);
		// A new tap plays the playlist again
		swipe(slowPlay, 0);
		until(() -> played.size() == 6);
		// A new tap fetches the playlist again; the latch is already down, so the entry plays
		// sixth.
		assertEquals(DataSource.toDataSource(slowEntry), played.get(5));
		// While the audio plays below it, the next screen's events come from the server: the players hold no other background work
		Activity o = tap(shown(a, "Go"));
		// The events on screen "o" still arrive from the server while the players run.
		until(() -> AppHost.texts(o).contains("Big"));
	}

	@Test
	public void eventsShowTheServerEventsAndTheirDialogs() throws Exception {
		host = new AppHost();
		// Two events: the first has a hotpoint, a description, times, an address and a phone
		// number; the second only a title.
		host.serverFile("myeapp/events.jsonl", "{\"title\":\"Fair\",\"hotpoint\":\"Big\",\"description\":\"All day long\",\"icon\":\"\","
				+ "\"startdate\":0,\"enddate\":0,\"starttime\":600,\"endtime\":720,\"address\":\"Quay\",\"website\":\"\",\"phonenumber\":\"123\"}\n"
				+ "{\"title\":\"Show\",\"hotpoint\":\"\",\"description\":\"\",\"icon\":\"\",\"startdate\":0,\"enddate\":0,\"starttime\":0,"
				+ "\"endtime\":0,\"address\":\"\",\"website\":\"\",\"phonenumber\":\"\"}\n");
		Activity a = start(config(screen("s", box("vbar", item("events", "")))));
		until(() -> AppHost.texts(a).contains("Big"));
		shown(a, "Big");
		// Quick taps: the gallery moves by itself 6 s after the events came, and the app's clock goes on with each tap
		tap(shown(a, "All day long"), 200);
		// Tapping the description opens a dialog titled with the event's title that repeats the
		// description.
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Fair", shadowOf(d).getTitle().toString());
		shown(d.getWindow().getDecorView(), "All day long");
		d.dismiss();
		// Tapping the picture opens a dialog that also holds a picture.
		tap(a.findViewById(R.id.picture), 200);
		d = ShadowDialog.getLatestDialog();
		assertEquals("Fair", shadowOf(d).getTitle().toString());
		assertNotNull(d.findViewById(R.id.picture));
		d.dismiss();
		tap(a.findViewById(R.id.phone), 200);
		// The phone button sends a tel: intent outside the app.
		assertEquals("tel:123", host.outside.get(host.outside.size() - 1).getDataString());
		tap(a.findViewById(R.id.location), 200);
		// The location button sends a geo: query with the address: geo:0,0?q=Quay.
		assertEquals("geo:0,0?q=Quay", host.outside.get(host.outside.size() - 1).getDataString());
		// On a device with no dialer nor maps app, their taps leave the app running
		shadowOf(host.app).checkActivities(true);
		tap(a.findViewById(R.id.phone), 200);
		tap(a.findViewById(R.id.location), 200);
		// With no app to handle them, the phone and location taps leave the first event shown.
		shown(a, "Big");
		// The right arrow moves to the second event.
		tap(a.findViewById(R.id.right), 200);
		shown(a, "Show");
	}

	@Test
	public void mapLoadsItsUrlEmbeddedAndOpensItOutsideWithItsDestination() throws Exception {
		Activity a = start(config(screen("s", box("vbar", item("gmap", "<url>http://maps.google.com/maps?ll=1,2</url>"
				+ "<destination>Paris</destination><height>30</height>")))));
		// The embedded view loads the url with &output=embed appended.
		assertEquals("http://maps.google.com/maps?ll=1,2&output=embed", shadowOf(view(a, WebView.class)).getLastLoadedUrl());
		tap(a.findViewById(R.id.openExternal));
		// The outside view appends the destination as q, so Paris gives &q=Paris.
		assertEquals("http://maps.google.com/maps?ll=1,2&q=Paris", host.outside.get(host.outside.size() - 1).getDataString());
		// The screen made again from its saved state (the device turned): the button still opens the map outside
		android.os.Bundle saved = new android.os.Bundle();
		// Saves the screen's state and builds a new activity from it, as Android does when the
		// device turns.
		new android.app.Instrumentation().callActivityOnSaveInstanceState(a, saved);
		Activity turned = org.robolectric.Robolectric.buildActivity(a.getClass(), a.getIntent()).setup(saved).windowFocusChanged(true).get();
		// The intent count before the tap, so the new intent is the one at that index.
		int opened = host.outside.size();
		tap(turned.findViewById(R.id.openExternal));
		assertEquals(opened + 1, host.outside.size());
		assertEquals("http://maps.google.com/maps?ll=1,2&q=Paris", host.outside.get(opened).getDataString());
	}

	@Test
	public void stackPlacesItsChildrenOverEachOtherAndFollowsItsAction() throws Exception {
		// childrenposition 2 aligns children to the bottom; position 0 and 2 put the texts left
		// and right. The 40×20 picture sets the stack's size, and the stack has its own onselect.
		Activity a = start(config(screen("s", box("vbar", item("stack", "<c>" + item("picture", "<picture>welcome.png</picture>"
				+ "<width>40</width><height>20</height><sizeaccurate>1</sizeaccurate>") + item("text", "<text>Left</text><position>0</position>")
				+ item("text", "<text>Right</text><position>2</position>") + "</c><childrenposition>2</childrenposition>"
				+ "<onselect>state:o</onselect>"))) + screen("o", "")));
		TextView left = shown(a, "Left"), right = shown(a, "Right");
		View stack = (View) left.getParent(), pic = view(a, MMDImageView.class);
		assertEquals(pic.getParent(), stack);
		assertEquals(pic.getBottom(), left.getBottom());
		// Both texts share the picture's bottom, and Right also shares its right edge.
		assertEquals(pic.getBottom(), right.getBottom());
		assertTrue(left.getLeft() < right.getLeft());
		assertEquals(pic.getRight(), right.getRight());
		assertEquals("Head o", title(tap(stack)));
	}

	@Test
	public void separatorDrawsALineOfItsBorderColour() throws Exception {
		// xhdpi gives a density of 2, so dp sizes differ from pixel sizes in the checks below.
		org.robolectric.RuntimeEnvironment.setQualifiers("xhdpi");
		Activity a = start(config(screen("s", box("vbar", text("Up"), item("separator", "<bordercolor>#00FF00</bordercolor><bordersize>2</bordersize>"),
				text("Down"), item("separator", "<bordersize>2</bordersize><sizeaccurate>1</sizeaccurate>")))));
		View sep = view(a, com.brinetec.key6b8903fa.controls.MMDSeparator.class);
		assertTrue(sep.getTop() >= shown(a, "Up").getBottom() && sep.getBottom() <= shown(a, "Down").getTop());
		// Draws the separator on a canvas of its size; the last rectangle drawn is its line.
		android.graphics.Canvas canvas = new android.graphics.Canvas(Bitmap.createBitmap(sep.getWidth(), sep.getHeight(), Bitmap.Config.ARGB_8888));
		sep.draw(canvas);
		org.robolectric.shadows.ShadowCanvas.RectPaintHistoryEvent line = shadowOf(canvas).getDrawnRect(shadowOf(canvas).getRectPaintHistoryCount() - 1);
		assertEquals(0xFF00FF00, line.paint.getColor());
		// The line fills the separator inside its padding
		assertTrue(sep.getPaddingRight() > 0 && sep.getPaddingBottom() > 0);
		// The line covers the separator's area inside its padding.
		assertEquals(new android.graphics.RectF(sep.getPaddingLeft(), sep.getPaddingTop(), sep.getWidth() - sep.getPaddingRight(),
				sep.getHeight() - sep.getPaddingBottom()), line.rect);
		// At its own size, the line is as thick as its border size
		View thin = views(a.getWindow().getDecorView(), com.brinetec.key6b8903fa.controls.MMDSeparator.class).get(1);
		// At its own size the line is bordersize dp thick: 2·2 = 4 px at xhdpi, plus top and
		// bottom padding.
		assertEquals(Math.round(2 * a.getResources().getDisplayMetrics().density) + thin.getPaddingTop() + thin.getPaddingBottom(), thin.getHeight());
	}

	@Test
	public void surveyGoesFromWelcomeThroughItsPagesToScoreAndGoodbye() throws Exception {
		// Page template arguments: page id, question text, selection mode, and the right selection
		// as choice ids joined by ";".
		String page = "<surveypage id=\"%d\"><surveypageheader><surveypagetext>%s</surveypagetext><surveypagepicture></surveypagepicture>"
				+ "</surveypageheader><surveychoices layout=\"textonly1\" selectionmode=\"%s\"><surveychoice id=\"1\" text=\"Yes\" picture=\"\"/>"
				+ "<surveychoice id=\"2\" text=\"No\" picture=\"\"/></surveychoices><surveypageanswer type=\"checkselection\" successscore=\"1\" "
				+ "retryuntilright=\"0\" successtext=\"Right\" errortext=\"Wrong\"><surveypageanswercheckselection rightselection=\"%s\"/>"
				+ "</surveypageanswer></surveypage>";
		// One survey with a welcome, two pages, a score, a goodbye and sending of the collected
		// data by mail.
		String surveys = "<surveys><survey id=\"1\" name=\"Quiz\"><surveyconfig singleusage=\"0\"><surveywelcome active=\"1\">"
				+ "<surveywelcometext>Hello quiz</surveywelcometext></surveywelcome></surveyconfig><surveypages>"
				+ String.format(page, 1, "Pick one", "single", "1") + String.format(page, 2, "Pick both", "multi", "1;2")
				+ "</surveypages><surveyresult><surveyscore active=\"1\"><surveyscoretext>Score</surveyscoretext></surveyscore>"
				+ "<surveygoodbye active=\"1\"><surveygoodbyetext>Bye</surveygoodbyetext></surveygoodbye><surveysendcollecteddata>"
				+ "<surveysendcollecteddatasendtoemail active=\"1\">me@example.com</surveysendcollecteddatasendtoemail>"
				+ "</surveysendcollecteddata></surveyresult></survey></surveys>";
		// A second survey control, with no survey attached yet, tells so
		Activity a = start(config("", "", surveys, screen("s", box("vbar", item("survey", "<survey>1</survey>"), item("survey", "<survey></survey>")))));
		shown(a, "Hello quiz");
		// A survey control with an empty survey id shows this notice.
		shown(a, "Sorry, there is currently no survey attached to this item. Contact the app owner.");
		String next = a.getString(R.string.survey_next);
		// Pairs of the text to tap and the text then expected (null when nothing is checked). The
		// first page is answered right; the second gets only "Yes" where "1;2" is needed, so it is
		// wrong.
		String[][] steps = { { a.getString(R.string.survey_start), "Pick one" }, { "Yes", null }, { next, "Right" }, { next, "Pick both" },
				{ "Yes", null }, { next, "Wrong" }, { next, "Bye" } };
		for (String[] step : steps) {
			// Lets 1.1 s of the looper's clock pass before each tap.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
			tap(shown(a, step[0]));
			if (step[1] != null)
				shown(a, step[1]);
		}
		shown(a, "Score");
		// One right answer out of two pages gives 50%.
		shown(a, "50%");
		// The mail the survey sends is written by the local server to this outbox file.
		File mail = new File(AppHost.serverData, "myeapp/outbox.txt");
		until(() -> mail.exists());
		// The outbox is URL-decoded before searching it for the address and the JSON scores.
		String outbox = java.net.URLDecoder.decode(new String(java.nio.file.Files.readAllBytes(mail.toPath())), "UTF-8");
		assertTrue(outbox, outbox.contains("me@example.com") && outbox.contains("\"userscore\":1,\"potentialscore\":2"));
		// Shown again after a wrong answer, a retry-until-right question shows its choice still checked
		host = null;
		// The greedy .* spans from the first page to the last, so all pages are replaced by one
		// "Pick both" page with retryuntilright 1.
		Activity r = start(config("", "", surveys.replaceFirst("<surveypages>.*</surveypages>", "<surveypages>" + String.format(page, 1, "Pick both",
				"multi", "1;2").replace("retryuntilright=\"0\"", "retryuntilright=\"1\"") + "</surveypages>"), screen("s", item("survey", "<survey>1</survey>"))));
		// Start, pick only "Yes", next (wrong), then try again, which shows the page once more.
		for (String step : new String[] { a.getString(R.string.survey_start), "Yes", next, a.getString(R.string.survey_try_again) }) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
			tap(shown(r, step));
		}
		// Each choice row holds its checkbox image as first child, next to the choice text.
		ImageView yes = (ImageView) ((ViewGroup) shown(r, "Yes").getParent()).getChildAt(0);
		// The checkbox image shown for "Yes" is built from R.drawable.checkbox.
		assertEquals(R.drawable.checkbox, shadowOf(yes.getDrawable()).getCreatedFromResId());
		// A survey of no pages goes from its welcome to its goodbye
		host = null;
		// The same survey with no pages at all.
		Activity e = start(config("", "", surveys.replaceFirst("<surveypages>.*</surveypages>", "<surveypages></surveypages>"),
				screen("s", item("survey", "<survey>1</survey>"))));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
		tap(shown(e, a.getString(R.string.survey_start)));
		shown(e, "Bye");
	}

	@Test
	public void hbarPlacesItsChildrenTopCenterOrBottom() throws Exception {
		// position 0, 1 and 2 put each child at the top, centre and bottom of the bar.
		Activity a = start(config(screen("s", box("hbar", item("text", "<text>Top</text><position>0</position>"),
				item("text", "<text>Mid</text><position>1</position>"), item("text", "<text>Bot</text><position>2</position>")))));
		TextView top = shown(a, "Top"), mid = shown(a, "Mid"), bot = shown(a, "Bot");
		View bar = (View) top.getParent();
		// Each child keeps a margin of one dp, rounded to pixels.
		int margin = Math.round(a.getResources().getDisplayMetrics().density);
		assertTrue(mid.getLeft() > top.getLeft() && bot.getLeft() > mid.getLeft());
		assertEquals(bar.getPaddingTop() + margin, top.getTop());
		// Centred within one pixel, since the halves are rounded.
		assertEquals(bar.getHeight() / 2, (mid.getTop() + mid.getBottom()) / 2, 1);
		assertEquals(bar.getHeight() - bar.getPaddingBottom() - margin, bot.getBottom());
	}

	@Test
	public void vbarPlacesItsChildrenLeftCenterOrRightAndFollowsItsAction() throws Exception {
		// The same positions in a vbar act horizontally; the vbar also has its own onselect.
		Activity a = start(config(screen("s", item("vbar", "<c>" + item("text", "<text>L</text><position>0</position>")
				+ item("text", "<text>C</text><position>1</position>") + item("text", "<text>R</text><position>2</position>")
				+ "</c><onselect>state:o</onselect>")) + screen("o", "")));
		TextView l = shown(a, "L"), c = shown(a, "C"), r = shown(a, "R");
		View bar = (View) l.getParent();
		int margin = Math.round(a.getResources().getDisplayMetrics().density);
		assertTrue(c.getTop() > l.getTop() && r.getTop() > c.getTop());
		assertEquals(bar.getPaddingLeft() + margin, l.getLeft());
		assertEquals(bar.getWidth() / 2, (c.getLeft() + c.getRight()) / 2, 1);
		assertEquals(bar.getWidth() - bar.getPaddingRight() - margin, r.getRight());
		// Tapping the bar itself follows its onselect.
		assertEquals("Head o", title(tap(bar)));
	}

	@Test
	public void dynamicListShowsTheServerRowsAndARowTapOpensItsScreenWithItsData() throws Exception {
		host = new AppHost();
		host.serverFile("ds/people.jsonl", "{\"name\":\"Ann\"}\n{\"name\":\"Bob\"}\n");
		// The dynamiclist reads its rows from the data-source attribute; the item template is
		// repeated per row, and screen "o" fills $[name] from the row tapped.
		Activity a = start(config("<state id=\"s\" type=\"dynamiclist\" datasource=\"json:http://localhost:8765/ds/people|items\">"
				+ "<type>dynamiclist</type><c>" + item("header", "<text>People</text>") + item("footer", "")
				+ item("dynamiclistitem", "<onselect>state:o</onselect><c>" + text("$[name]") + "</c>") + "</c></state>"
				+ screen("o", box("vbar", text("Hi $[name]")))));
		// Android gives the shown window the focus (the list reads its data source then)
		a.onWindowFocusChanged(true);
		until(() -> AppHost.texts(a).contains("Bob"));
		shown(a, "Ann");
		android.widget.ListView list = (android.widget.ListView) a.findViewById(R.id.dynlist);
		View bob = shown(list, "Bob");
		// Climbs to the list's direct child, whose position is needed for the item click.
		while (bob.getParent() != list)
			bob = (View) bob.getParent();
		int position = list.getPositionForView(bob);
		list.performItemClick(bob, position, list.getItemIdAtPosition(position));
		// The tapped row's data reaches the next screen: "Hi $[name]" reads "Hi Bob".
		shown(host.follow(1000), "Hi Bob");
	}

	@Test
	public void sizeAndPositionFollowTheScreenInPortraitAndLandscape() throws Exception {
		for (String orientation : new String[] { "port", "land" }) {
			// Sets the screen orientation; a null host makes start build a fresh app under it.
			org.robolectric.RuntimeEnvironment.setQualifiers(orientation);
			host = null;
			Activity a = start(config(screen("s", box("vbar",
					item("text", "<text>Half</text><width>50</width><height>10</height><sizeaccurate>1</sizeaccurate><position>2</position>"),
					item("text", "<text>Dp</text><width>100</width><sizeunit>dp</sizeunit><position>1</position>")))));
			android.util.DisplayMetrics m = a.getResources().getDisplayMetrics();
			assertEquals(orientation, m.widthPixels > m.heightPixels ? "land" : "port");
			TextView half = shown(a, "Half"), dp = shown(a, "Dp");
			View bar = (View) half.getParent();
			// For example, a screen 480 px wide gives 240 px; integer division rounds down.
			assertEquals(m.widthPixels * 50 / 100, half.getWidth());
			assertEquals(m.heightPixels * 10 / 100, half.getHeight());
			// position 2 puts Half against the bar's right padding, less the one-dp margin.
			assertEquals(bar.getWidth() - bar.getPaddingRight() - Math.round(m.density), half.getRight());
			// sizeunit dp gives 100 times density, rounded, in either orientation.
			assertEquals(Math.round(100 * m.density), dp.getWidth());
			assertEquals(bar.getWidth() / 2, (dp.getLeft() + dp.getRight()) / 2, 1);
		}
	}
}
