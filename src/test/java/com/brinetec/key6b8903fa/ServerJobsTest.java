package com.brinetec.key6b8903fa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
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

import com.brinetec.key6b8903fa.activities.BlockedApplicationActivity;
import com.brinetec.key6b8903fa.activities.ContactActivity;
import com.brinetec.key6b8903fa.activities.ContactTabNewMsgActivity;
import com.brinetec.key6b8903fa.activities.DisplayTextActivity;
import com.brinetec.key6b8903fa.activities.DynamicListActivity;
import com.brinetec.key6b8903fa.activities.PromoteAboutActivity;
import com.brinetec.key6b8903fa.activities.PushNewsActivity;
import com.brinetec.key6b8903fa.activities.UpdateAvailableActivity;
import com.brinetec.key6b8903fa.controls.MMDAdView;
import com.brinetec.key6b8903fa.controls.MMDImageView;
import com.brinetec.key6b8903fa.controls.MMDTextInputControl;
import com.brinetec.key6b8903fa.model.RemoteStorageMng;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.obrovia.smartad.activities.WallActivity;

import java.io.File;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

	/** A small configuration: the shared header, then the given states. */
	private static String config(long date, String init, String states) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<myeappconfig><formatversion>1</formatversion>"
				+ "<modificationdate value=\"" + date + "\"/><welcome/>"
				+ "<serverlist><server>http://localhost:8765</server></serverlist>"
				+ "<customization><custitem name=\"welcome\" screen1duration=\"1\"/></customization>"
				+ "<resources/><dock/><init state=\"" + init + "\"/><states>" + states + "</states></myeappconfig>";
	}

	private static String page(String id, String text) {
		return "<state id=\"" + id + "\" type=\"displaytext\"><title>" + id + "</title><page>" + text + "</page></state>";
	}

	private static String serverText(String path) throws Exception {
		File f = new File(AppHost.serverData, path);
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** Runs the main looper's delayed tasks (Handler.postDelayed) for the given time, then follows the app. */
	private static Activity later(AppHost host, long millis) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		return host.follow(1500);
	}

	/** A fresh app on the given configuration; the server's infos for it are the given properties lines (no ad wall). */
	private static AppHost host(String config, String infos) throws Exception {
		AppHost host = new AppHost();
		host.useConfig(config);
		host.serverFile("myeapp/infos.properties", "showmmdads=0\n" + infos);
		return host;
	}

	/** The app started again, as Android starts it anew (its static init state reset). */
	private static Activity restart(AppHost host, long millis) throws Exception {
		Utils.resetInitState();
		return host.start(millis);
	}

	/** A server URL on a port where nothing listens. */
	private static String deadServer() throws Exception {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return "http://localhost:" + s.getLocalPort();
	}

	/** The activity's visible texts, once its views are laid out again (a list filled after it was shown). */
	private static List<String> shown(Activity a) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return AppHost.texts(a);
	}

	/** The screen shown last, once its window has the focus (as Android gives it; list screens then read their data). */
	private static Activity focused(AppHost host) throws Exception {
		host.follow(1000).onWindowFocusChanged(true);
		return host.follow(1000);
	}

	/** The latest screen of the given kind. */
	private static Activity screen(AppHost host, Class<?> kind) {
		for (int i = host.screens.size() - 1; i >= 0; i--)
			if (host.screens.get(i).getClass() == kind)
				return host.screens.get(i);
		return null;
	}

	@Test
	public void updateIsOfferedDownloadedAndTheAppRestartsOnIt() throws Exception {
		AppHost host = host(config(1262304000, "home", page("home", "Version one")), "");
		host.serverFile("myeapp/MyeAppConfig.xml", host.localize(config(1262304100, "news", page("news", "Version two"))));
		host.start(2000);
		assertEquals(UpdateAvailableActivity.class, host.last().getClass());
		later(host, 3600);
		Activity a = later(host, 600);
		assertEquals(DisplayTextActivity.class, a.getClass());
		assertEquals("[news]", AppHost.texts(a).toString());
		assertTrue(new String(Files.readAllBytes(new File(host.appFolder() + "MyeAppConfig.xml").toPath())).contains("Version two"));
	}

	@Test
	public void updateOfANewerFormatOnlyTellsTheUser() throws Exception {
		AppHost host = host(config(1262304000, "home", page("home", "Version one")), "");
		host.serverFile("myeapp/MyeAppConfig.xml", config(1262304100, "news", page("news", "Version two")).replace("<formatversion>1<", "<formatversion>2<"));
		Activity a = host.start(2000);
		assertEquals(host.app.getString(R.string.new_version_available_but_incompatible), ShadowToast.getTextOfLatestToast());
		assertEquals("[home]", AppHost.texts(a).toString());
	}

	@Test
	public void updateIsFoundOnTheNextServerWhenTheFirstIsDown() throws Exception {
		AppHost host = host(config(1262304000, "home", page("home", "Version one")).replace("<serverlist>", "<serverlist><server>" + deadServer() + "</server>"), "");
		host.serverFile("myeapp/MyeAppConfig.xml", host.localize(config(1262304100, "news", page("news", "Version two"))));
		host.start(2000);
		assertTrue(host.screens.stream().anyMatch(s -> s instanceof UpdateAvailableActivity));
	}

	@Test
	public void blockedFlagShowsTheBlockedScreenAtTheNextStart() throws Exception {
		AppHost host = host(config(1262304000, "home", page("home", "Home")), "blockapplication=1\n");
		assertEquals(DisplayTextActivity.class, host.start(2000).getClass());
		Activity a = restart(host, 2000);
		assertEquals(BlockedApplicationActivity.class, a.getClass());
		a.findViewById(R.id.buttoncancel).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void adsFlagsAndPushDelayOfTheServerAreUsed() throws Exception {
		String states = "<state id=\"home\" type=\"select\"><title>Home</title><menu><item title=\"Two\" icon=\"\" onselect=\"state:two\"/></menu></state>"
				+ "<state id=\"two\" type=\"select\" showads=\"1\"><title>Two</title><menu/></state>";
		AppHost host = host(config(1262304000, "home", states), "showuserads=1\nuseradsid=pub-7\npushservicecheckdelay=120\n");
		Activity a = host.start(2000);
		// The flags come with the update check: the next screen showing ads has the banner
		ListView menu = a.findViewById(R.id.list);
		menu.performItemClick(null, 0, 0);
		a = host.follow(1000);
		assertEquals("[Two]", AppHost.texts(a).toString());
		assertTrue(((ViewGroup) a.findViewById(R.id.adcontainer)).getChildAt(0) instanceof MMDAdView);
		assertFalse(host.screens.stream().anyMatch(s -> s instanceof WallActivity));
		// The push check is next due after the server's delay
		new BootReceiver().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.follow(1000);
		AlarmManager am = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
		long due = shadowOf(am).getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
		assertTrue("" + due, due > 100000 && due <= 120000);
		// The Smartad wall shows when the server asks for its ads
		host.serverFile("myeapp/infos.properties", "showmmdads=1\n");
		restart(host, 2000);
		assertTrue(host.screens.stream().anyMatch(s -> s instanceof WallActivity));
	}

	@Test
	public void featuredAppIsShownAndItsViewsAndClicksCounted() throws Exception {
		AppHost host = host(config(1262304000, "home", page("home", "Home")), "showdonate=1\npayscreenshowratio=0\npayscreenduration=1\n"
				+ "featuredapp.id=7\nfeaturedapp.title=Star Maps\nfeaturedapp.msg=Find the stars\nfeaturedapp.userurl=http://localhost/star\n");
		Activity a = host.start(2000);
		assertEquals(PromoteAboutActivity.class, a.getClass());
		assertTrue(AppHost.texts(a).containsAll(Arrays.asList("Star Maps", "Find the stars")));
		a.findViewById(R.id.featuredAppBox).performClick();
		host.follow(1000);
		assertEquals("http://localhost/star", host.outside.get(host.outside.size() - 1).getDataString());
		String did = Utils.getDeviceId(host.app);
		List<String> stats = Files.readAllLines(new File(AppHost.serverData, "myeapp/featappstats.txt").toPath());
		assertEquals(Arrays.asList("7\t" + did + "\tv", "7\t" + did + "\tc"), stats.stream().map(l -> l.substring(l.indexOf('\t') + 1)).collect(Collectors.toList()));
	}

	@Test
	public void dailyNewsIsShownUntilTheUserStopsIt() throws Exception {
		String states = page("home", "Home") + "<state id=\"__pushnews__\" type=\"pushnews\"><type>pushnews</type><c><item><type>text</type><text>$[message]</text></item></c></state>";
		AppHost host = host(config(1262304000, "home", states), "");
		host.serverFile("myeapp/pushnews.json", "{\"message\":\"Two for one today\"}");
		Activity a = host.start(2000);
		assertEquals(PushNewsActivity.class, a.getClass());
		assertTrue(AppHost.texts(a).contains("Two for one today"));
		a.findViewById(R.id.deletebutton).performClick();
		assertTrue(a.isFinishing());
		restart(host, 2000);
		assertEquals(DisplayTextActivity.class, host.last().getClass());
	}

	@Test
	public void pushNotificationsAreShownAndOpenTheirScreen() throws Exception {
		AppHost host = host(config(1262304000, "home", page("home", "Home") + page("news", "News")), "pushservicecheckdelay=1\n");
		// The device's background data setting (always on since Android 4; Robolectric starts it off)
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
		host.start(2000);
		String did = Utils.getDeviceId(host.app);
		host.serverFile("myeapp/push.txt", did + "\tMSG\tHello\tSee the news\tnews\n" + did + "\tAPPUPDATE\t\t\t\nother\tMSG\tNot yours\tNo\tnews\n"
				+ "*\tOPENURL\tSite\tVisit us\thttp://localhost/site\n");
		// After the device's boot, the background service asks the push host
		new BootReceiver().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.follow(1500);
		assertEquals("other\tMSG\tNot yours\tNo\tnews", serverText("myeapp/push.txt").trim());
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("[Hello: See the news, MyeApp: The application was updated., Site: Visit us]", notifications(nm).toString());
		assertEquals("http://localhost/site", notification(nm, "Site").getDataString());
		assertEquals(MyeAppMainActivity.class.getName(), notification(nm, "MyeApp").getComponent().getClassName());
		// The message opens its screen in the app
		host.open(notification(nm, "Hello"));
		Activity a = host.follow(1000);
		assertEquals("[news]", AppHost.texts(a).toString());
		// The next periodic check brings an event offer
		host.serverFile("myeapp/push.txt", did + "\tEVTOFFER\tOffer\tTwo for one\t\n");
		AlarmManager am = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
		shadowOf(am).getNextScheduledAlarm().operation.send();
		host.follow(1500);
		assertTrue(notifications(nm).toString(), notifications(nm).contains("Offer: Two for one"));
	}

	private static final String CONTACT = "<state id=\"talk\" type=\"contact\" visibility=\"public\"><title>Contact us</title><text>Write to us</text><icon></icon></state>";

	/** Types a message on the contact screen's new-message screen and sends it. */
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
		AppHost host = host(config(1262304000, "talk", CONTACT), "");
		String did = "device-1";
		// The device's id, as the app stored it at an earlier run
		host.app.getSharedPreferences(Utils.getSharedPrefsKey(host.app), 0).edit().putString("deviceID", did).commit();
		host.serverFile("myeapp/messages.txt", "1262304000\ttalk\t" + did + "\t\t0\t\t1\tWelcome\tAsk+us+anything\n");
		Activity contact = host.start(2000);
		assertEquals(ContactActivity.class, contact.getClass());
		assertTrue(shown(contact).toString(), shown(contact).containsAll(Arrays.asList("Manager", "Welcome", "Ask us anything")));
		// The user's pseudo and avatar
		contact.findViewById(R.id.buttonuser).performClick();
		Activity a = host.follow(500);
		((TextView) a.findViewById(R.id.inputpseudo)).setText("Ann");
		a.findViewById(R.id.profilepic3).performClick();
		a.findViewById(R.id.buttonselect).performClick();
		assertTrue(a.isFinishing());
		a = sendMessage(host, contact, "Hours", "When do you open?");
		ShadowAlertDialog sent = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(host.app.getString(R.string.request_sent_to_app_owner), sent.getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		contact.findViewById(R.id.buttonrefresh).performClick();
		host.follow(1000);
		List<String> texts = shown(contact);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Ann", "Hours", "When do you open?")));
		assertTrue(texts.indexOf("When do you open?") < texts.indexOf("Ask us anything"));
		String[] held = serverText("myeapp/messages.txt").split("\n")[1].split("\t");
		assertEquals(Arrays.asList("talk", did, did, "1", "Ann", "3", "Hours", "When+do+you+open%3F"), Arrays.asList(held).subList(1, 9));
	}

	@Test
	public void contactWithoutConnectionOrServerSaysSo() throws Exception {
		AppHost host = host(config(1262304000, "talk", CONTACT).replace("http://localhost:8765", deadServer()), "");
		host.start(2000);
		Activity a = sendMessage(host, screen(host, ContactActivity.class), "Hours", "When do you open?");
		assertEquals(host.app.getString(R.string.request_could_not_be_sent), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		restart(host, 2000);
		assertEquals(host.app.getString(R.string.no_conn_msg_cannot_be_sent), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** The views of the given kind under the root, in tree order. */
	private static <T extends View> List<T> views(View root, Class<T> kind) {
		List<T> found = new ArrayList<T>();
		if (kind.isInstance(root))
			found.add(kind.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(views(((ViewGroup) root).getChildAt(i), kind));
		return found;
	}

	/** Taps the visible text (a button, a label) of the screen; the finger's lift clears the app's click guard first. */
	private static void tap(Activity a, String text) {
		UIManager.clearClickEvent();
		views(a.getWindow().getDecorView(), TextView.class).stream().filter(v -> v.getText().toString().equals(text)).findFirst().get().performClick();
	}

	/** Types the texts into the screen's text inputs, in order. */
	private static void type(Activity a, String... texts) {
		List<MMDTextInputControl> inputs = views(a.getWindow().getDecorView(), MMDTextInputControl.class);
		for (int i = 0; i < texts.length; i++)
			inputs.get(i).setText(texts[i]);
	}

	private static String freeLayout(String id, String content) {
		return "<state id=\"" + id + "\" type=\"freelayout\"><type>freelayout</type><c><item><type>header</type><text>" + id + "</text></item>"
				+ "<item><type>footer</type></item><item><type>vbar</type>" + content + "</item></c></state>";
	}

	private static String input(String id) {
		return "<item><type>textinput</type><id>" + id + "</id></item>";
	}

	private static String button(String text, String action) {
		return "<item><type>button</type><text>" + text + "</text><onselect>" + action + "</onselect></item>";
	}

	/** A dynamic list screen on the data source, a row showing the given control items. */
	private static String list(String id, String dataSource, String extra, String row) {
		return "<state id=\"" + id + "\" type=\"dynamiclist\" datasource=\"" + dataSource + "\"><type>dynamiclist</type>" + extra
				+ "<c><item><type>header</type><text>" + id + "</text></item><item><type>footer</type></item>"
				+ "<item><type>dynamiclistitem</type><c><item><type>vbar</type><c>" + row + "</c></item></c></item></c></state>";
	}

	private static String text(String text) {
		return "<item><type>text</type><text>" + text + "</text></item>";
	}

	@Test
	public void formSentIsHeldByTheServerAndListedBack() throws Exception {
		String states = freeLayout("form", "<c>" + input("name") + input("city") + button("Send", "sendform:guest|mmddb|guests|0") + "</c><formname>guest</formname>")
				+ list("guests", "form:guest", "", text("$[name] from $[city]"));
		AppHost host = host(config(1262304000, "form", states), "");
		Activity a = host.start(2000);
		type(a, "Ann Lee", "Oslo");
		tap(a, "Send");
		a = focused(host);
		assertEquals(DynamicListActivity.class, a.getClass());
		assertTrue(shown(a).toString(), shown(a).contains("Ann Lee from Oslo"));
		assertTrue(serverText("myeapp/forms/guest.jsonl").contains("\"name\":\"Ann Lee\""));
	}

	@Test
	public void loginIsCheckedByTheServer() throws Exception {
		String states = freeLayout("login", "<c>" + input("user") + input("pwd") + button("Log in", "login:mmdremote|user|pwd|welcome") + "</c>") + page("welcome", "In");
		AppHost host = host(config(1262304000, "login", states), "");
		host.serverFile("myeapp/users.txt", "ann:secret\n");
		Activity a = host.start(2000);
		type(a, "ann", "wrong");
		tap(a, "Log in");
		host.follow(1000);
		assertEquals(host.app.getString(R.string.wrong_login), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		type(a, "ann", "secret");
		tap(a, "Log in");
		assertEquals("[welcome]", AppHost.texts(host.follow(1000)).toString());
	}

	@Test
	public void jsonListIsPagedSearchedAndSortedByTheServer() throws Exception {
		String states = list("animals", "json:http://localhost:8765/ds/animals|items",
				"<showsortbutton>1</showsortbutton><sortvalues><item>Name</item></sortvalues><sortcriteria><item>name</item></sortcriteria>", text("$[name]"));
		AppHost host = host(config(1262304000, "animals", states), "");
		StringBuilder animals = new StringBuilder();
		for (String name : "ant bat bee cat cow dog eel elk fox gnu hen owl".split(" "))
			animals.append("{\"name\":\"" + name + "\"}\n");
		host.serverFile("ds/animals.jsonl", animals.toString());
		host.start(1000);
		Activity a = focused(host);
		// Scrolled to its end, the list asks for the next page
		ListView list = a.findViewById(R.id.dynlist);
		list.setSelection(10);
		host.follow(1000);
		assertEquals(12, list.getAdapter().getCount());
		// Searched
		((TextView) a.findViewById(R.id.searchText)).setText("e");
		a.findViewById(R.id.searchButton).performClick();
		host.follow(1000);
		assertEquals("[animals, e, Search, bee, eel, elk, hen]", shown(a).toString());
		// Sorted, the search kept
		a.findViewById(R.id.sortbutton).performClick();
		ListView sort = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		sort.getAdapter().getView(0, null, sort).findViewById(R.id.buttondesc).performClick();
		host.follow(1000);
		assertEquals("[animals, e, Search, hen, elk, eel, bee]", shown(a).toString());
	}

	@Test
	public void eventsAndOffersOfTheServerAreShown() throws Exception {
		String states = freeLayout("events", "<c><item><type>events</type></item>" + button("Offers", "state:offers") + "</c>") + list("offers", "evof:", "", text("$[title]"));
		AppHost host = host(config(1262304000, "events", states), "");
		host.serverFile("myeapp/events.jsonl", "{\"title\":\"Jazz night\",\"hotpoint\":\"Free entry\",\"description\":\"Live music\",\"icon\":\"\","
				+ "\"startdate\":1262304000,\"enddate\":1262304000,\"starttime\":1200,\"endtime\":1380,\"address\":\"\",\"website\":\"\",\"phonenumber\":\"\"}\n");
		host.serverFile("myeapp/eventsoffers.jsonl", "{\"title\":\"Two for one\"}\n{\"title\":\"Free coffee\"}\n");
		Activity a = host.start(2000);
		assertTrue(shown(a).toString(), shown(a).containsAll(Arrays.asList("Jazz night", "Free entry", "Live music")));
		tap(a, "Offers");
		assertEquals("[offers, Search, Two for one, Free coffee]", shown(focused(host)).toString());
		// The server down: no events to show
		host.useConfig(config(1262304000, "events", states).replace("http://localhost:8765", deadServer()));
		a = restart(host, 2000);
		assertTrue(shown(a).toString(), shown(a).contains(host.app.getString(R.string.events_nocontent)));
	}

	@Test
	public void pictureOfAFormIsStoredAndComesBackFromTheServer() throws Exception {
		String states = freeLayout("form", "<c>" + input("name") + button("Photo", "selectfile:picture|guest|photo") + button("Send", "sendform:guest|mmddb|guests|0")
				+ "</c><formname>guest</formname>") + list("guests", "form:guest", "", text("$[name]") + "<item><type>picture</type><picture>ds://$[photo]</picture></item>");
		AppHost host = host(config(1262304000, "form", states), "");
		Activity a = host.start(2000);
		type(a, "Ann");
		tap(a, "Photo");
		host.follow(500);
		// The user picks a picture of the device
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.follow(500);
		Uri picture = Uri.fromFile(new File(host.appFolder() + "welcome.png"));
		shadowOf(a).receiveResult(host.outside.get(host.outside.size() - 1), Activity.RESULT_OK, new Intent().setData(picture));
		tap(a, "Send");
		a = focused(host);
		shown(a);
		host.follow(1000);
		byte[] stored = Files.readAllBytes(new File(AppHost.serverData, "myeapp/files/1").toPath());
		assertEquals("mmdrst://1", new JSONObject(serverText("myeapp/forms/guest.jsonl")).getString("photo"));
		// The list's picture was read back from the server: the same bytes
		ImageView shownPicture = views(a.getWindow().getDecorView(), ImageView.class).stream().filter(v -> v instanceof MMDImageView).findFirst().get();
		String url = RemoteStorageMng.getStoredFileURL(a, "mmdrst://1");
		assertArrayEquals(stored, Files.readAllBytes(new File(UrlImageViewHelper.getFilepathForCachedUrl(url)).toPath()));
		assertTrue(shownPicture.getDrawable() != null);
	}

	@Test
	public void surveyResultsAreSentToTheServerOutbox() throws Exception {
		String survey = "<surveys><survey id=\"1\" name=\"Taste\"><surveyconfig singleusage=\"0\"><surveywelcome active=\"0\"><surveywelcometext></surveywelcometext></surveywelcome></surveyconfig>"
				+ "<surveypages><surveypage id=\"1\"><surveypageheader><surveypagetext>Tea or coffee?</surveypagetext><surveypagepicture></surveypagepicture></surveypageheader>"
				+ "<surveychoices layout=\"textonly1\" selectionmode=\"single\"><surveychoice id=\"1\" text=\"Tea\" picture=\"\"/><surveychoice id=\"2\" text=\"Coffee\" picture=\"\"/></surveychoices>"
				+ "<surveypageanswer type=\"noanswerneeded\" successscore=\"0\" retryuntilright=\"0\" successtext=\"\" errortext=\"\"></surveypageanswer></surveypage></surveypages>"
				+ "<surveyresult><surveyscore active=\"0\"><surveyscoretext></surveyscoretext></surveyscore><surveygoodbye active=\"1\"><surveygoodbyetext>Thanks</surveygoodbyetext></surveygoodbye>"
				+ "<surveysendcollecteddata><surveysendcollecteddatasendtoemail active=\"1\">owner@example.com</surveysendcollecteddatasendtoemail></surveysendcollecteddata></surveyresult></survey></surveys>";
		AppHost host = host(config(1262304000, "quiz", freeLayout("quiz", "<c><item><type>survey</type><survey>1</survey></item></c>")).replace("<dock/>", "<dock/>" + survey), "");
		Activity a = host.start(2000);
		assertTrue(shown(a).toString(), shown(a).contains("Tea or coffee?"));
		((View) views(a.getWindow().getDecorView(), TextView.class).stream().filter(v -> v.getText().toString().equals("Coffee")).findFirst().get().getParent()).performClick();
		tap(a, host.app.getString(R.string.survey_next));
		host.follow(1000);
		assertTrue(shown(a).toString(), shown(a).contains("Thanks"));
		String[] mail = serverText("myeapp/outbox.txt").trim().split("\t");
		assertEquals("owner%40example.com", mail[1]);
		assertTrue(URLDecoder.decode(mail[3], "UTF-8"), URLDecoder.decode(mail[3], "UTF-8").contains("{\"choiceid\":2,\"text\":\"Coffee\"}"));
	}

	/** The notifications shown, as "title: text", sorted. */
	private static List<String> notifications(NotificationManager nm) {
		return shadowOf(nm).getAllNotifications().stream().map(n -> shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText()).sorted().collect(Collectors.toList());
	}

	/** The intent that the notification of the given title starts when the user taps it. */
	private static Intent notification(NotificationManager nm, String title) {
		Notification n = shadowOf(nm).getAllNotifications().stream().filter(x -> title.equals(shadowOf(x).getContentTitle().toString())).findFirst().get();
		return shadowOf(n.contentIntent).getSavedIntent();
	}
}
