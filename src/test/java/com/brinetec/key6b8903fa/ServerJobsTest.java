package com.brinetec.key6b8903fa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinetec.key6b8903fa.activities.ContactActivity;
import com.brinetec.key6b8903fa.activities.ContactTabNewMsgActivity;
import com.brinetec.key6b8903fa.activities.DynamicListActivity;
import com.brinetec.key6b8903fa.activities.UpdateAvailableActivity;
import com.brinetec.key6b8903fa.controls.MMDImageView;
import com.brinetec.key6b8903fa.controls.MMDTextInputControl;
import com.brinetec.key6b8903fa.model.RemoteStorageMng;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.acra.ACRA;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** The jobs that talk to the app's server, run from the app's start against the local replacement (stubs/myeappserver). */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

	/** A small configuration: the shared header, then the given states. */
	private static String config(String init, String states) {
		// The modificationdate value is what update checks compare: a server copy with a larger
		// value counts as newer. The serverlist names only port 8765, and tests replace it or put
		// a dead port before it.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<myeappconfig><formatversion>1</formatversion>"
				+ "<modificationdate value=\"1262304000\"/><welcome/><serverlist><server>http://localhost:8765</server></serverlist>"
				+ "<customization><custitem name=\"welcome\" screen1duration=\"1\"/></customization>"
				+ "<resources/><dock/><init state=\"" + init + "\"/><states>" + states + "</states></myeappconfig>";
	}

	private static String page(String id) {
		return "<state id=\"" + id + "\" type=\"displaytext\"><title>" + id + "</title><page>Text</page></state>";
	}

	private static String freeLayout(String id, String content) {
		return "<state id=\"" + id + "\" type=\"freelayout\"><type>freelayout</type><c><item><type>header</type><text>" + id + "</text></item>"
				+ "<item><type>footer</type></item><item><type>vbar</type>" + content + "</item></c></state>";
	}

	/** A dynamic list screen on the data source, each row showing the given control items. */
	private static String list(String id, String dataSource, String extra, String row) {
		// The row goes inside the dynamiclistitem's vbar. The header's text is the id, which is
		// why every shown list starts with it, as in "[animals, e, Search, ...]".
		return "<state id=\"" + id + "\" type=\"dynamiclist\" datasource=\"" + dataSource + "\"><type>dynamiclist</type>" + extra
				+ "<c><item><type>header</type><text>" + id + "</text></item><item><type>footer</type></item>"
				+ "<item><type>dynamiclistitem</type><c><item><type>vbar</type><c>" + row + "</c></item></c></item></c></state>";
	}

	private static String text(String text) {
		return "<item><type>text</type><text>" + text + "</text></item>";
	}

	private static String button(String text, String action) {
		return "<item><type>button</type><text>" + text + "</text><onselect>" + action + "</onselect></item>";
	}

	/** A fresh app on the given configuration; the server's infos for it are the given properties lines (no ad wall). */
	private static AppHost host(String config, String infos) throws Exception {
		AppHost host = new AppHost();
		host.useConfig(config);
		// showmmdads=0 comes first in every server's infos; the given lines follow it, so they
		// must end each line with a newline.
		host.serverFile("myeapp/infos.properties", "showmmdads=0\n" + infos);
		return host;
	}

	/** The app started again, as Android starts it anew. */
	private static Activity restart(AppHost host) throws Exception {
		// Clears the init state kept from the earlier start, so this start runs as a new process's
		// would.
		Utils.resetInitState();
		return host.start(2000);
	}

	/** A server URL on a port where nothing listens. */
	private static String deadServer() throws Exception {
		// The system picks a free port, and once it is closed nothing listens, so connecting there
		// fails.
		ServerSocket s = new ServerSocket(0);
		s.close();
		return "http://localhost:" + s.getLocalPort();
	}

	private static String serverText(String path) throws Exception {
		File f = new File(AppHost.serverData, path);
		// A missing file reads as "" so that assertions compare text instead of throwing.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** The activity's visible texts, once its views are laid out again (a list filled after it was shown). */
	private static List<String> shown(Activity a) {
		// Lets posted layout and adapter work run before the texts are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return AppHost.texts(a);
	}

	/** The screen the app opens, once its window has the focus as Android gives it (list screens then read their data). */
	private static Activity focused(AppHost host) throws Exception {
		// The focus change has to be delivered by the test. Only after it does a list screen ask
		// for its data, which the second follow then waits for.
		host.follow(1000).onWindowFocusChanged(true);
		return host.follow(1000);
	}

	/**
	 * Depth first and including the root, so get(0) is the first such view in the tree's order.
	 */
	private static <T extends View> List<T> views(View root, Class<T> kind) {
		List<T> found = new ArrayList<T>();
		if (kind.isInstance(root))
			found.add(kind.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(views(((ViewGroup) root).getChildAt(i), kind));
		return found;
	}

	/** Taps the button of the given text; the finger's lift clears the app's click guard first (UIManager.handlePrimaryTouchEvent). */
	private static void tap(Activity a, String text) {
		// Without clearing the guard, a second tap in the same test would be ignored.
		UIManager.clearClickEvent();
		// Throws NoSuchElementException when no TextView's text is exactly the one given.
		views(a.getWindow().getDecorView(), TextView.class).stream().filter(v -> v.getText().toString().equals(text)).findFirst().get().performClick();
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void dialogOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted, such as finishing the screen, before the next
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void updateIsFoundOnTheNextServerWhenTheFirstIsDown() throws Exception {
		// The dead server goes first in the list, so the update can only come from the second one.
		AppHost host = host(config("home", page("home")).replace("<serverlist>", "<serverlist><server>" + deadServer() + "</server>"), "");
		// This server copy is 100 seconds newer than the configuration in use, which makes it an
		// update.
		host.serverFile("myeapp/MyeAppConfig.xml", host.localize(config("news", page("news")).replace("1262304000", "1262304100")));
		host.start(2000);
		assertTrue(host.screens.stream().anyMatch(s -> s instanceof UpdateAvailableActivity));
	}

	@Test
	public void pushNotificationsOfTheServerAreShownAndOpenTheirScreen() throws Exception {
		// A check delay of 1 s, verified on the scheduled alarm below.
		AppHost host = host(config("home", page("home") + page("news")), "pushservicecheckdelay=1\n");
		// The device's background data setting (always on since Android 4; Robolectric starts it off)
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
		host.start(2000);
		String did = Utils.getDeviceId(host.app);
		// Tab-separated lines of target, kind, title, text and extra. Two are for this device, one
		// for another device and one for all ("*").
		host.serverFile("myeapp/push.txt", did + "\tMSG\tHello\tSee the news\tnews\n" + did + "\tAPPUPDATE\t\t\t\nother\tMSG\tNot yours\tNo\tnews\n"
				+ "*\tOPENURL\tSite\tVisit us\thttp://localhost/site\n");
		// After the device's boot, the background service asks the push host for this device's notifications
		new BootReceiver().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.follow(1500);
		// After the check only the other device's line is left; trim drops its final newline.
		assertEquals("other\tMSG\tNot yours\tNo\tnews", serverText("myeapp/push.txt").trim());
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The list is sorted, so the order in which notifications arrive does not matter.
		assertEquals("[Hello: See the news, MyeApp: The application was updated., Site: Visit us]", notifications(nm).toString());
		assertEquals("http://localhost/site", notification(nm, "Site").getDataString());
		assertEquals(MyeAppMainActivity.class.getName(), notification(nm, "MyeApp").getComponent().getClassName());
		// The next check is due after the server's delay (1 s, not the default 15 min)
		AlarmManager am = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
		// The trigger time is at most 1000 ms from now.
		assertTrue(shadowOf(am).peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis() <= 1000);
		// The message opens its screen in the app
		host.open(notification(nm, "Hello"));
		assertEquals("[news]", AppHost.texts(host.follow(1000)).toString());
		// The next periodic check brings an event offer
		host.serverFile("myeapp/push.txt", did + "\tEVTOFFER\tOffer\tTwo for one\t\n");
		// Sending the alarm's PendingIntent runs the periodic check as the alarm would.
		shadowOf(am).getNextScheduledAlarm().operation.send();
		host.follow(1500);
		assertTrue(notifications(nm).toString(), notifications(nm).contains("Offer: Two for one"));
		assertEquals(MyeAppMainActivity.class.getName(), notification(nm, "Offer").getComponent().getClassName());
	}

	/** The notifications shown, as "title: text", sorted. */
	private static List<String> notifications(NotificationManager nm) {
		return shadowOf(nm).getAllNotifications().stream().map(n -> shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText()).sorted()
				.collect(Collectors.toList());
	}

	/** The intent that the notification of the given title starts when the user taps it. */
	private static Intent notification(NotificationManager nm, String title) {
		Notification n = shadowOf(nm).getAllNotifications().stream().filter(x -> title.equals(shadowOf(x).getContentTitle().toString())).findFirst().get();
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	private static final String CONTACT = "<state id=\"talk\" type=\"contact\" visibility=\"public\"><title>Contact us</title><text>Write to us</text><icon></icon></state>";

	/** Writes a message on the new-message screen of the contact screen and sends it. */
	private static Activity sendMessage(AppHost host, Activity contact, String title, String text) throws Exception {
		contact.findViewById(R.id.buttonaddx).performClick();
		Activity a = host.follow(500);
		assertEquals(ContactTabNewMsgActivity.class, a.getClass());
		((TextView) a.findViewById(R.id.inputtitle)).setText(title);
		((TextView) a.findViewById(R.id.input)).setText(text);
		a.findViewById(R.id.buttonselect).performClick();
		host.follow(1000);
		return a;
	}

	@Test
	public void contactMessageSentWithTheUserSettingsIsListedBack() throws Exception {
		AppHost host = host(config("talk", CONTACT), "");
		// The device's id, as the app stored it at an earlier run
		host.app.getSharedPreferences(Utils.getSharedPrefsKey(host.app), 0).edit().putString("deviceID", "device-1").commit();
		// The text is form-encoded: "+" is a space, so it shows as "Ask us anything".
		host.serverFile("myeapp/messages.txt", "1262304000\ttalk\tdevice-1\t\t0\t\t1\tWelcome\tAsk+us+anything\n");
		// A device in New York: the server's unix time (2010-01-01 00:00 GMT) shows in its time zone
		TimeZone zone = TimeZone.getDefault();
		// Midnight GMT shows as 19:00 on the previous day in New York (GMT-5 in winter).
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		Activity contact;
		try {
			contact = host.start(2000);
			assertEquals(ContactActivity.class, contact.getClass());
			assertTrue(shown(contact).toString(), shown(contact).containsAll(Arrays.asList("Manager", "Welcome", "Ask us anything", "Dec", "31", "19:00")));
		} finally {
			// Restored in finally so a failure does not leave later tests in the same JVM in
			// another zone.
			TimeZone.setDefault(zone);
		}
		// The user's pseudo and avatar
		contact.findViewById(R.id.buttonuser).performClick();
		Activity a = host.follow(500);
		((TextView) a.findViewById(R.id.inputpseudo)).setText("Ann");
		// The third avatar, held on the server as "3".
		a.findViewById(R.id.profilepic3).performClick();
		a.findViewById(R.id.buttonselect).performClick();
		assertTrue(a.isFinishing());
		a = sendMessage(host, contact, "Hours", "When do you open?");
		assertEquals(host.app.getString(R.string.request_sent_to_app_owner), dialogMessage());
		dialogOk();
		assertTrue(a.isFinishing());
		// Once destroyed, the screen no longer listens for the app's restart
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(a);
		// The receivers are inner classes, so they are matched by their enclosing class.
		assertFalse(shadowOf(host.app).getRegisteredReceivers().stream().anyMatch(r -> r.getBroadcastReceiver().getClass().getEnclosingClass() == ContactTabNewMsgActivity.class));
		// Back on the contact screen as Android brings it back, its result then its resume each fetch the thread: no dialog stays
		shadowOf(contact).receiveResult(new Intent(contact, ContactTabNewMsgActivity.class), Activity.RESULT_OK, null);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(contact);
		host.follow(1000);
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		contact.findViewById(R.id.buttonrefresh).performClick();
		host.follow(1000);
		List<String> texts = shown(contact);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Ann", "Hours", "When do you open?")));
		// The newer message is listed above the older one.
		assertTrue(texts.indexOf("When do you open?") < texts.indexOf("Ask us anything"));
		String[] held = serverText("myeapp/messages.txt").split("\n")[1].split("\t");
		// Form-encoded: spaces as "+", "?" as "%3F".
		assertEquals(Arrays.asList("talk", "device-1", "device-1", "1", "Ann", "3", "Hours", "When+do+you+open%3F"), Arrays.asList(held).subList(1, 9));
	}

	@Test
	public void contactWithoutServerOrConnectionSaysSo() throws Exception {
		AppHost host = host(config("talk", CONTACT).replace("http://localhost:8765", deadServer()), "");
		host.start(2000);
		Activity contact = host.screens.stream().filter(s -> s instanceof ContactActivity).findFirst().get();
		// No server answered the thread's fetch: its progress dialog is gone
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Activity a = sendMessage(host, contact, "Hours", "When do you open?");
		assertEquals(host.app.getString(R.string.request_could_not_be_sent), dialogMessage());
		dialogOk();
		assertTrue(a.isFinishing());
		// No active network. On the restarted app, the contact screen shows the no-connection
		// message, which differs from the send failure above.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		restart(host);
		assertEquals(host.app.getString(R.string.no_conn_msg_cannot_be_sent), dialogMessage());
	}

	@Test
	public void formSentWithItsPictureIsListedBackWithThePictureFromTheServer() throws Exception {
		// The form name "guest" and field "photo" in selectfile match the formname, and the list
		// reads them as form:guest and $[photo].
		String states = freeLayout("form", "<c><item><type>textinput</type><id>name</id></item>" + button("Photo", "selectfile:picture|guest|photo")
				+ button("Send", "sendform:guest|mmddb|guests|0") + "</c><formname>guest</formname>")
				+ list("guests", "form:guest", "", text("$[name]") + "<item><type>picture</type><picture>ds://$[photo]</picture></item>");
		AppHost host = host(config("form", states), "");
		Activity a = host.start(2000);
		views(a.getWindow().getDecorView(), MMDTextInputControl.class).get(0).setText("Ann");
		tap(a, "Photo");
		host.follow(500);
		// The user picks a picture of the device
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.follow(500);
		// welcome.png is unpacked into the app's folder at start, so it exists to serve as the
		// user's picture.
		Uri picture = Uri.fromFile(new File(host.appFolder() + "welcome.png"));
		// The last intent sent outside the app is the picker. Its result carries the file's Uri.
		shadowOf(a).receiveResult(host.outside.get(host.outside.size() - 1), Activity.RESULT_OK, new Intent().setData(picture));
		tap(a, "Send");
		a = focused(host);
		assertEquals(DynamicListActivity.class, a.getClass());
		assertTrue(shown(a).toString(), shown(a).contains("Ann"));
		// Gives the upload and the list's picture download time to finish.
		host.follow(1000);
		// The server holds the form, its picture stored apart
		JSONObject form = new JSONObject(serverText("myeapp/forms/guest.jsonl"));
		assertEquals("Ann", form.getString("name"));
		// The field holds only a reference; the bytes are in myeapp/files/1 on the server.
		assertEquals("mmdrst://1", form.getString("photo"));
		// The list's picture was read back from the server: the same bytes
		byte[] stored = Files.readAllBytes(new File(AppHost.serverData, "myeapp/files/1").toPath());
		String cached = UrlImageViewHelper.getFilepathForCachedUrl(RemoteStorageMng.getStoredFileURL(a, "mmdrst://1"));
		// The cached download must equal the server's stored bytes.
		assertArrayEquals(stored, Files.readAllBytes(new File(cached).toPath()));
		ImageView row = views(a.getWindow().getDecorView(), MMDImageView.class).get(0);
		assertNotNull(row.getDrawable());
	}

	@Test
	public void jsonListIsPagedSearchedAndSortedByTheServer() throws Exception {
		String states = list("animals", "json:http://localhost:8765/ds/animals|items",
				"<showsortbutton>1</showsortbutton><sortvalues><item>Name</item></sortvalues><sortcriteria><item>name</item></sortcriteria>", text("$[name]"));
		AppHost host = host(config("animals", states), "");
		StringBuilder animals = new StringBuilder();
		for (String name : "ant bat bee cat cow dog eel elk fox gnu hen owl".split(" "))
			animals.append("{\"name\":\"" + name + "\"}\n");
		host.serverFile("ds/animals.jsonl", animals.toString());
		host.start(1000);
		Activity a = focused(host);
		// Scrolled to its end, the list asks for the next page
		ListView list = a.findViewById(R.id.dynlist);
		// 12 animals, of which the first page shows 11.
		assertEquals(11, list.getAdapter().getCount());
		// Selecting the last row (index 10) asks for the next page, which brings the 12th.
		list.setSelection(10);
		host.follow(1000);
		assertEquals(12, list.getAdapter().getCount());
		// Searched
		((TextView) a.findViewById(R.id.searchText)).setText("e");
		a.findViewById(R.id.searchButton).performClick();
		host.follow(1000);
		// Header, search text, button, then the names containing "e".
		assertEquals("[animals, e, Search, bee, eel, elk, hen]", shown(a).toString());
		// Sorted, the search kept
		a.findViewById(R.id.sortbutton).performClick();
		ListView sort = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// Row 0 is the only sort value, Name; buttondesc sorts it descending.
		sort.getAdapter().getView(0, null, sort).findViewById(R.id.buttondesc).performClick();
		host.follow(1000);
		assertEquals("[animals, e, Search, hen, elk, eel, bee]", shown(a).toString());
	}

	@Test
	public void eventsAndOffersOfTheServerAreShownAndNoEventsWithoutIt() throws Exception {
		String states = freeLayout("events", "<c><item><type>events</type></item>" + button("Offers", "state:offers") + "</c>")
				+ list("offers", "evof:", "", text("$[title]"));
		AppHost host = host(config("events", states), "");
		host.serverFile("myeapp/events.jsonl", "{\"title\":\"Jazz night\",\"hotpoint\":\"Free entry\",\"description\":\"Live music\",\"icon\":\"\","
				+ "\"startdate\":1262304000,\"enddate\":1262304000,\"starttime\":1200,\"endtime\":1380,\"address\":\"\",\"website\":\"\",\"phonenumber\":\"\"}\n");
		host.serverFile("myeapp/eventsoffers.jsonl", "{\"title\":\"Two for one\"}\n{\"title\":\"Free coffee\"}\n");
		// The event's day is its GMT day (1 Jan 2010), whatever the device's zone
		TimeZone zone = TimeZone.getDefault();
		// The zone is changed only for the start. In New York the event's GMT day would show as
		// the day before.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		Activity a = host.start(2000);
		TimeZone.setDefault(zone);
		assertTrue(shown(a).toString(), shown(a).contains("Jazz night") && shown(a).contains("1 Jan"));
		tap(a, "Offers");
		assertEquals("[offers, Search, Two for one, Free coffee]", shown(focused(host)).toString());
		// The server down: no events to show
		host.useConfig(config("events", states).replace("http://localhost:8765", deadServer()));
		a = restart(host);
		assertTrue(shown(a).toString(), shown(a).contains(host.app.getString(R.string.events_nocontent)));
	}

	@Test
	public void crashReportIsSentNowhereAndTheAppRunsOn() throws Exception {
		AppHost host = host(config("home", freeLayout("home", "<c>" + button("Next", "state:next") + "</c>") + page("next")), "");
		Activity a = host.start(2000);
		// ACRA's report address names no server that runs or tests can reach
		String reportHost = new URL(ACRA.getConfig().formUri()).getHost();
		assertThrows(UnknownHostException.class, () -> InetAddress.getByName(reportHost));
		ACRA.getErrorReporter().handleSilentException(new RuntimeException("test crash"));
		host.follow(1000);
		tap(a, "Next");
		assertEquals("[next]", AppHost.texts(host.follow(1000)).toString());
	}
}
