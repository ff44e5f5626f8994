/*
 * Drives the whole app through AppHost to check banner ads, the interstitial screen, the ad wall,
 * sharing, payment and a picture loaded from the local server. Each test writes server files and
 * an XML configuration, starts the app from its launcher, taps through its screens and then checks
 * the activities, dialogs, outside intents and log lines that result. The builders config, screen,
 * button and text assemble that XML as strings. The helpers tap, find, clickable and count search
 * an activity's view tree or the host's list of opened screens. Server files and useConfig must
 * come before host.start, because the app reads them while it starts.
 */
package com.brinetec.key6b8903fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.agimind.widget.SlideHolder;
import com.brinetec.key6b8903fa.activities.FreeLayoutActivity;
import com.brinetec.key6b8903fa.activities.InterstitialActivity;
import com.brinetec.key6b8903fa.activities.SelectItemActivity;
import com.brinetec.key6b8903fa.controls.MMDAdView;
import com.brinetec.key6b8903fa.controls.MMDImageView;
import com.brinetec.key6b8903fa.model.AdsMng;
import com.brinetec.key6b8903fa.social.ShareEntity;
import com.brinetec.key6b8903fa.social.facebook.FacebookActivity;
import com.brinetec.key6b8903fa.social.twitter.TwitterActivity;
import com.obrovia.smartad.activities.WallActivity;
import com.obrovia.smartad.controls.MMDCompoundWebView;
import com.obrovia.smartad.model.SettingsMgr;
import com.paypal.PaypalService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Ads (banner, interstitial, Smartad wall), sharing (Facebook, Twitter), PayPal, and the stand-ins reached on the way. */
@RunWith(RobolectricTestRunner.class)
public class AdsSharingTest {
	/**
	 * Runs after every test because the paid answer is set through a static call: a test that
	 * turns it on would otherwise make later payment tests succeed.
	 */
	@After
	public void unpaid() {
		PaypalService.setAnswersPaid(false);
	}

	// ---- Banner ----

	@Test
	public void bannerScreenHoldsAdViewWithServerAdId() throws Exception {
		AppHost host = new AppHost();
		// The server's infos turn user ads on with the given unit id and turn the ad wall off
		// (showmmdads=0), so no wall opens during start.
		Activity banner = bannerScreen(host, "showuserads=1\nuseradsid=ca-app-pub-42\nshowmmdads=0\n");
		assertEquals(1, find(banner, MMDAdView.class).size());
		// The first AdView log line carries the unit id read from the server file, which shows the
		// id reached the banner view.
		assertTrue(ShadowLog.getLogsForTag("AdView").get(0).msg.contains("Ad unit ca-app-pub-42"));
		// A select screen shows it in its ad container
		tap(banner, "List");
		// follow keeps running the looper and opens the select screen the tap started, waiting up
		// to 1000 ms for it.
		Activity list = host.follow(1000);
		assertEquals(SelectItemActivity.class, list.getClass());
		// The select state's showads="1" puts the banner view as the first child of its ad
		// container.
		assertTrue(((ViewGroup) list.findViewById(R.id.adcontainer)).getChildAt(0) instanceof MMDAdView);
	}

	@Test
	public void serverTurnsBannerAndWallOff() throws Exception {
		AppHost host = new AppHost();
		// A stored banner-on flag is written first, so the test shows that showuserads=0 from the
		// server wins over a value kept from before.
		AdsMng.setShowBannerAds(host.app, true);	// as a former run stored it
		Activity banner = bannerScreen(host, "showuserads=0\nshowmmdads=0\n");
		assertTrue(find(banner, MMDAdView.class).isEmpty());
		// With showmmdads=0, no wall screen was opened at any point of the run.
		assertEquals(0, count(host, WallActivity.class));
	}

	/**
	 * Builds a home screen whose button leads to a banner screen (showads="1"), which in turn
	 * leads to a select list; returns the banner screen after checking its header text.
	 */
	private Activity bannerScreen(AppHost host, String infos) throws Exception {
		host.serverFile("myeapp/infos.properties", infos);
		host.useConfig(config(screen("home", "", "Home", button("Banner", "state:banner"))
				+ screen("banner", " showads=\"1\"", "With banner", button("List", "state:list"))
				+ "<state id=\"list\" type=\"select\" showads=\"1\"><title>List</title><menu><item title=\"One\" icon=\"\" onselect=\"\"/></menu></state>"));
		// The configuration's welcome custitem sets a screen1duration, so start waits 2500 ms for
		// the welcome screen to pass and home to open.
		Activity home = host.start(2500);
		tap(home, "Banner");
		Activity banner = host.follow(1000);
		assertTrue(AppHost.texts(banner).contains("With banner"));
		return banner;
	}

	// ---- Interstitial ----

	@Test
	public void interstitialOpensOncePerRunAndCloses() throws Exception {
		AppHost host = new AppHost();
		// The wall is off here, so the only screens opened are the interstitial and the app's own
		// screens.
		host.serverFile("myeapp/infos.properties", "showmmdads=0\n");
		// The interstitial is a state with the reserved id __interstitial__; displaymode
		// "everytime" still shows it only once in this run, as the count below checks.
		host.useConfig(config(screen("home", "", "Home", button("Next", "state:next")) + screen("next", "", "Next screen", "")
				+ "<state id=\"__interstitial__\" type=\"interstitial\" displaymode=\"everytime\"><type>interstitial</type>"
				+ "<c>" + text("Special offer") + "</c></state>"));
		// The interstitial opens at start over home, so it is the last screen that start returns.
		Activity interstitial = host.start(2000);
		assertEquals(InterstitialActivity.class, interstitial.getClass());
		assertTrue(AppHost.texts(interstitial).contains("Special offer"));
		// The close button is the first ImageView on the interstitial that has a click listener.
		clickable(interstitial, ImageView.class).performClick();	// its close button
		// Moves the looper's clock on by 2 s so that any delayed close work runs before
		// isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(interstitial.isFinishing());

		// The interstitial was opened last, so the screen just before it in host.screens is home,
		// which stays under it.
		Activity home = host.screens.get(host.screens.size() - 2);
		tap(home, "Next");
		assertTrue(AppHost.texts(host.follow(1500)).contains("Next screen"));
		// Going to another screen does not open the interstitial again: one interstitial activity
		// in all for this run.
		assertEquals(1, count(host, InterstitialActivity.class));
	}

	@Test
	public void interstitialOncePerDayShowsOnFirstStartOnlyAndNeverShowsNothing() throws Exception {
		String home = screen("home", "", "Home", "");
		AppHost host = new AppHost();
		host.serverFile("myeapp/infos.properties", "showmmdads=0\n");
		host.useConfig(config(home + interstitial("onceperday")));
		host.start(1500);
		assertEquals(1, count(host, InterstitialActivity.class));
		// The app started again the same day
		host = new AppHost();
		// The configuration written for the first host is still in the app folder, so this start
		// reads the same onceperday state. A new host makes a new server data folder, though, so
		// infos must be written again.
		host.serverFile("myeapp/infos.properties", "showmmdads=0\n");
		// Start goes straight to home, since the interstitial was already shown that day.
		assertEquals(FreeLayoutActivity.class, host.start(1500).getClass());
		assertEquals(0, count(host, InterstitialActivity.class));
		// displaymode never
		host = new AppHost();
		// useConfig overwrites the stored configuration, this time with displaymode "never".
		host.useConfig(config(home + interstitial("never")));
		host.serverFile("myeapp/infos.properties", "showmmdads=0\n");
		host.start(1500);
		assertEquals(0, count(host, InterstitialActivity.class));
	}

	/**
	 * An interstitial state holding the text "Offer", shown according to the given displaymode.
	 */
	private static String interstitial(String mode) {
		return "<state id=\"__interstitial__\" type=\"interstitial\" displaymode=\"" + mode + "\"><type>interstitial</type><c>"
				+ text("Offer") + "</c></state>";
	}

	// ---- Smartad ad wall ----

	@Test
	public void adWallShowsStandInWallThenClosesAfterItsDuration() throws Exception {
		AppHost host = new AppHost();
		// showmmdads=1 is what turns the ad wall on at start.
		host.serverFile("myeapp/infos.properties", "showmmdads=1\n");
		// The wall's settings come from the server: wallDuration=5 gives the "Closing in 5
		// seconds" countdown checked below.
		host.serverFile("wallsettings.properties", "wallDuration=5\nwallMinShowupPause=1\n");
		host.useConfig(config(screen("home", "", "Home", "")));
		// The device knows where it is: the wall request tells it
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// The location is fed to the location service shadow; the wall URL carries it as lat=48.5
		// and lng=2.25.
		here.setLatitude(48.5);
		here.setLongitude(2.25);
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		Activity wall = host.start(2500);
		assertEquals(WallActivity.class, wall.getClass());
		MMDCompoundWebView web = find(wall, MMDCompoundWebView.class).get(0);
		String url = shadowOf(web.webView()).getLastLoadedUrl();
		// The wall page is requested from the local server with the app id, then the did
		// parameter.
		assertTrue(url, url.startsWith("http://localhost:" + AppHost.server.getPort() + "/remoting/showwall.php?appid=myeapp&did="));
		// Country and city are sent empty, because the test supplies only coordinates.
		assertTrue(url, url.endsWith("&lat=48.5&lng=2.25&country=&city="));
		// A confirm of the page dismissed with the back button answers the page
		JsResult confirm = new JsResult(r -> { });
		// The confirm is handed straight to the wall's chrome client. The JsResult has a no-op
		// listener, and the test reads only whether it was cancelled.
		shadowOf(web.webView()).getWebChromeClient().onJsConfirm(web.webView(), url, "Sure?", confirm);
		// Pressing back on the confirm dialog cancels the page's JsResult rather than leaving it
		// unanswered.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(confirm).wasCancelled());
		TextView closing = wall.findViewById(com.obrovia.smartad.R.id.closingText);
		assertEquals("Closing in 5 seconds", closing.getText().toString());
		closing.performClick();
		// A click before the duration has run out leaves the wall open.
		assertFalse(wall.isFinishing());	// not before its duration

		// About 4.5 s of follow, added to the time already spent since the wall opened, takes the
		// countdown past 5 s, so the text turns to "Close".
		host.follow(4500);
		assertEquals("Close", closing.getText().toString());
		closing.performClick();
		assertTrue(wall.isFinishing());
	}

	@Test
	public void adWallWaitsItsPauseSinceLastShown() throws Exception {
		AppHost host = new AppHost();
		// Records a wall showing right now, so the minimum pause since the last showing has not
		// passed when the app starts.
		SettingsMgr.storeWallLastShowingUpTime(host.app);	// shown a moment ago
		host.serverFile("myeapp/infos.properties", "showmmdads=1\n");
		host.serverFile("wallsettings.properties", "wallDuration=2\nwallMinShowupPause=1\n");
		host.useConfig(config(screen("home", "", "Home", "")));
		// Even with showmmdads=1, start lands on home because of that pause.
		assertEquals(FreeLayoutActivity.class, host.start(2000).getClass());
		assertEquals(0, count(host, WallActivity.class));
	}

	// ---- Sharing ----

	private static final String SHARE = "share:My title|http://localhost:8765/item||Nice";

	@Test
	public void shareOffersProvidersAndFacebookEndsNotSignedIn() throws Exception {
		AppHost host = shareApp();
		// Tapping Share in shareApp leaves the provider chooser as the latest alert dialog.
		AlertDialog providers = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = providers.getListView().getAdapter();
		// Three entries: the two services, then a third one that opens the device's own share
		// chooser (index 2 in the test below).
		assertEquals(3, items.getCount());
		assertEquals("Facebook", items.getItem(0));
		assertEquals("Twitter", items.getItem(1));
		shadowOf(providers).clickOnItem(0);
		Activity fb = host.follow(1000);
		assertEquals(FacebookActivity.class, fb.getClass());
		// The action "share:My title|<url>||Nice" is split on "|": the first field becomes the
		// title and the fourth the comment.
		ShareEntity shared = (ShareEntity) fb.getIntent().getSerializableExtra("shareEntity");
		assertEquals("My title", shared.title);
		assertEquals("Nice", shared.comment);
		// No sign-in can succeed under the test, so the activity ends on the error dialog.
		endsOnSharingError(fb);
		assertTrue(ShadowLog.getLogsForTag("MMDSCL").stream().anyMatch(l -> l.msg.equals("FB Login failed!")));
	}

	@Test
	public void shareToTwitterEndsOnItsFailurePath() throws Exception {
		AppHost host = shareApp();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// 3000 ms gives the token request time to fail and show its error.
		Activity twitter = host.follow(3000);
		assertEquals(TwitterActivity.class, twitter.getClass());
		endsOnSharingError(twitter);
		assertTrue(ShadowLog.getLogsForTag("MMDSCL").stream().anyMatch(l -> l.msg.equals("Error during OAUth retrieve request token")));
	}

	@Test
	public void shareMoreOptionsGoesToDeviceAndNothingToShareIsSaid() throws Exception {
		AppHost host = shareApp();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// The chooser intent names no component of the app's package, so follow stores it in
		// host.outside instead of opening it.
		host.follow(300);
		Intent chooser = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The text sent is the comment, then a newline, then the title and URL. The URL carries
		// the server's real port because useConfig rewrote localhost:8765 in the action.
		assertEquals("Nice\nMy title http://localhost:" + AppHost.server.getPort() + "/item", send.getStringExtra(Intent.EXTRA_TEXT));

		// "share:||x|" has an empty title, URL and comment, with only the third field set; the app
		// answers that there is nothing to share.
		tap(host.last(), "Share nothing");
		assertEquals("There is no content to share.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/**
	 * Starts a home screen with two share buttons and taps the first; the provider dialog is left
	 * open for the caller.
	 */
	private AppHost shareApp() throws Exception {
		AppHost host = new AppHost();
		host.serverFile("myeapp/infos.properties", "showmmdads=0\n");
		host.useConfig(config(screen("home", "", "Home", button("Share", SHARE) + button("Share nothing", "share:||x|"))));
		tap(host.start(2000), "Share");
		return host;
	}

	/**
	 * Both services end on the same error dialog; its positive button finishes the sharing
	 * activity.
	 */
	private static void endsOnSharingError(Activity a) {
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Something went wrong", shadowOf(error).getTitle().toString());
		assertEquals("Unable to publish.", shadowOf(error).getMessage().toString());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	// ---- PayPal ----

	private static final String PAY = "paypalpayment:oneshot|A book|Book|b1|9.99|EUR||paid|1";

	@Test
	public void paypalPaymentEndsUnpaid() throws Exception {
		AppHost host = paypalApp();
		Activity home = host.start(2000);
		tap(home, "Buy");
		// Without a paid answer, no new screen opens and home is still the last one.
		assertEquals(home, host.follow(1000));
		assertEquals("The payment was not completed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void paypalPaymentPaidOpensSuccessScreen() throws Exception {
		// Makes the payment service answer paid; the After method turns this off again.
		PaypalService.setAnswersPaid(true);
		AppHost host = paypalApp();
		tap(host.start(2000), "Buy");
		// The PAY action names the state "paid", whose header reads "Thank you".
		assertTrue(AppHost.texts(host.follow(1000)).contains("Thank you"));
	}

	/**
	 * The payment details come from the paypal block in config; the host is returned unstarted so
	 * a test can set the paid answer first.
	 */
	private AppHost paypalApp() throws Exception {
		AppHost host = new AppHost();
		host.serverFile("myeapp/infos.properties", "showmmdads=0\n");
		host.useConfig(config(screen("home", "", "Home", button("Buy", PAY)) + screen("paid", "", "Thank you", "")));
		return host;
	}

	// ---- Stand-ins of issue 3: a picture from the local server's URL, the slide menu ----

	@Test
	public void pictureFromLocalServerUrlAndSlideMenuOpens() throws Exception {
		AppHost host = new AppHost();
		host.serverFile("myeapp/infos.properties", "showmmdads=0\n");
		// A 3×2 PNG in the server's files folder for the app, which getstoredfile.php serves by
		// name.
		File pic = new File(AppHost.serverData, "myeapp/files/pic.png");
		pic.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", pic);
		host.useConfig(config(screen("home", "", "Home", button("Menu", "openslidemenu:")
				+ "<item><type>picture</type><picture>ds://http://localhost:8765/remoting/getstoredfile.php?appkey=myeapp&amp;file=pic.png</picture></item>")
				+ "<state id=\"__slidemenu__\" type=\"slidemenu\"><type>slidemenu</type><c>" + text("In the menu") + "</c></state>"));
		Activity home = host.start(2000);
		// A 3×2 bitmap shows the picture was fetched from the server and decoded.
		BitmapDrawable d = (BitmapDrawable) find(home, MMDImageView.class).get(0).getDrawable();
		assertNotNull(d);
		assertEquals(3, d.getBitmap().getWidth());
		assertEquals(2, d.getBitmap().getHeight());

		// texts skips views that are not visible, so the slide menu's content is absent before the
		// tap.
		assertFalse(AppHost.texts(home).contains("In the menu"));
		tap(home, "Menu");
		// After openslidemenu, the SlideHolder's first child, which holds the menu, is visible.
		assertEquals(View.VISIBLE, find(home, SlideHolder.class).get(0).getChildAt(0).getVisibility());
		assertTrue(AppHost.texts(home).contains("In the menu"));
	}

	// ---- Helpers ----

	private static String config(String states) {
		// The server address is written as localhost:8765, and useConfig rewrites it to the
		// running server's port; init opens the state "home".
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<myeappconfig><modificationdate value=\"1262304000\"/>"
				+ "<welcome background=\"welcome.png\"/><serverlist><server>http://localhost:8765</server></serverlist>"
				+ "<customization><custitem name=\"welcome\" screen1duration=\"1\"/></customization><dock/>"
				+ "<paypal><merchantname>Shop</merchantname><liveappid>APP-1</liveappid><livepaymentaccount>a@example.com</livepaymentaccount>"
				+ "<testpaymentaccount>t@example.com</testpaymentaccount></paypal>"
				+ "<init state=\"home\"/><states>" + states + "</states></myeappconfig>";
	}

	private static String screen(String id, String attributes, String title, String items) {
		// attributes is inserted as-is inside the state tag, so a caller passes it with a leading
		// space (" showads=\"1\"").
		return "<state id=\"" + id + "\" type=\"freelayout\"" + attributes + "><type>freelayout</type><c><item><type>header</type><text>"
				+ title + "</text></item><item><type>footer</type></item><item><type>vscroll</type><c>" + items + "</c></item></c></state>";
	}

	private static String button(String text, String action) {
		return "<item><type>button</type><text>" + text + "</text><onselect>" + action + "</onselect></item>";
	}

	private static String text(String text) {
		return "<item><type>text</type><text>" + text + "</text></item>";
	}

	/** A user's tap on the view showing the text: its click, then the end of the touch as the activity receives it. */
	private static void tap(Activity a, String text) {
		// The last matching visible TextView in tree order is the one tapped.
		View v = null;
		for (TextView t : find(a, TextView.class))
			if (t.getText().toString().equals(text) && t.isShown())
				v = t;
		assertNotNull("no " + text, v);
		// The text itself often has no listener, so the search climbs to the nearest ancestor that
		// has one, such as the button around it.
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
		// The ACTION_UP at -1,-1 ends the touch as the activity receives it after a click; then
		// the looper runs the posted work.
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -1, -1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the first view of the class, in tree order, that has a click listener, or null if
	 * there is none.
	 */
	private static <T extends View> T clickable(Activity a, Class<T> c) {
		for (T v : find(a, c))
			if (v.hasOnClickListeners())
				return v;
		return null;
	}

	/**
	 * Counts the host's opened screens of exactly that class; subclasses are not counted.
	 */
	private static int count(AppHost host, Class<?> c) {
		int n = 0;
		for (Activity a : host.screens)
			if (a.getClass() == c)
				n++;
		return n;
	}

	private static <T extends View> List<T> find(Activity a, Class<T> c) {
		List<T> found = new ArrayList<T>();
		// Depth-first from the decor view, parents before children, so get(0) is the first match
		// in tree order.
		collect(a.getWindow().getDecorView(), c, found);
		return found;
	}

	private static <T extends View> void collect(View v, Class<T> c, List<T> found) {
		if (c.isInstance(v))
			found.add(c.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), c, found);
	}
}
