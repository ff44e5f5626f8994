/*
 * Drives the app from its launch, through AppHost, to each state type's screen and checks what
 * that screen shows and where its taps lead. The static helpers build a configuration XML from
 * state snippets, and `prepare` returns a host that has not started yet, so a test can put files
 * on the local server first. `start` then follows the host until the splash activity is no longer
 * the last screen. `tap`, `back` and `idle` act on that screen, and `html` and `page` read what a
 * WebView was given. Waiting goes through `until`, which polls the host with a time cap. Each test
 * builds its own host, so no test depends on another's screens.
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
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.VideoView;

import com.brinetec.key6b8903fa.activities.ContactActivity;
import com.brinetec.key6b8903fa.activities.ContactTabNewMsgActivity;
import com.brinetec.key6b8903fa.activities.ContactUserConfigActivity;
import com.brinetec.key6b8903fa.activities.DisplayTextActivity;
import com.brinetec.key6b8903fa.activities.MediaStreamActivity;
import com.brinetec.key6b8903fa.activities.RSSStreamActivity;
import com.brinetec.key6b8903fa.activities.RSSStreamPageActivity;
import com.brinetec.key6b8903fa.activities.SelectItemActivity;
import com.brinetec.key6b8903fa.activities.ShowHTMLActivity;
import com.brinetec.key6b8903fa.activities.TableEntriesActivity;
import com.brinetec.key6b8903fa.controls.MMDCompoundWebView;
import com.brinetec.key6b8903fa.model.DataSourceMng;
import com.brinetec.key6b8903fa.model.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** Each state type's screen, opened from the app's start, showing its configuration and handing its taps on. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Select state with two items: the first has an icon file and a text line, the second an empty
	 * icon attribute, which is why the test expects a drawable only in row 0.
	 */
	static final String HOME = "<state id=\"home\" type=\"select\"><title>Home</title><menu>"
			+ "<item title=\"About\" icon=\"welcome.png\" onselect=\"state:about\"><text>Who we are</text></item>"
			+ "<item title=\"Prices\" icon=\"\" onselect=\"state:table\"></item></menu></state>";
	/**
	 * Three pages: plain text holding a raw newline, an HTML page in CDATA that also ends in a
	 * newline, and an image page; the test expects only the plain page's newline to become <br/>.
	 */
	static final String ABOUT = "<state id=\"about\" type=\"displaytext\"><title>About</title><page>One\nline two</page>"
			+ "<page textformat=\"html\"><![CDATA[<b>Two</b>\n]]></page><page type=\"image\" path=\"welcome.png\"></page></state>";
	/**
	 * Two row elements of two col elements each, so the table screen should get two TableRow
	 * children whose cells are the col texts in order.
	 */
	static final String TABLE = "<state id=\"table\" type=\"tableentries\"><title>Prices</title><icon></icon><text>Our prices</text>"
			+ "<row><col>Tea</col><col>2</col></row><row><col>Cake</col><col>3</col></row></state>";

	/** A small configuration: the minimal header, the dock items and custitems given, the init state and the states. */
	static String config(String init, String dock, String custitems, String... states) {
		// The modification date and the server address are fixed, the welcome custitem's
		// screen1duration is 1, and the custitems and dock markup are inserted verbatim. States
		// are joined with newlines in the order given, so the init attribute must match one of
		// their ids.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<myeappconfig>\n<modificationdate value=\"1262304000\"/>"
				+ "<welcome background=\"welcome.png\"/><serverlist><server>http://localhost:8765</server></serverlist>"
				+ "<customization><custitem name=\"welcome\" screen1duration=\"1\"/>" + custitems + "</customization>"
				+ "<dock>" + dock + "</dock><init state=\"" + init + "\"/>\n<states>\n" + String.join("\n", states)
				+ "\n</states>\n</myeappconfig>\n";
	}

	/**
	 * Shortcut for tests that need no server files besides the infos: empty dock and custitems,
	 * started at once.
	 */
	static AppHost host(String init, String... states) throws Exception {
		AppHost host = prepare(init, "", "", states);
		start(host);
		return host;
	}

	/** Starts the app and follows it until its first screen after the splash shows. */
	static Activity start(AppHost host) throws Exception {
		// The 200 goes to AppHost.start, and the splash screen may still be last when it returns,
		// hence the wait below.
		host.start(200);
		// The condition reads host.last() afresh on each check, so it holds as soon as any screen
		// other than MyeAppMainActivity was opened last.
		until(host, () -> !(host.last() instanceof MyeAppMainActivity));
		return host.last();
	}

	/** Follows the app (its background fetches run for real) until the condition holds, for at most 5 s. */
	static void until(AppHost host, BooleanSupplier done) throws Exception {
		// The deadline is fixed once, and the condition is checked before each 100 ms follow, so
		// nothing is followed if it already holds. When time runs out the loop just ends without
		// an error, and the assertion after it is what fails.
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end;)
			host.follow(100);
	}

	/** A fresh app on that configuration, not started yet (the test may put files on the server first). */
	static AppHost prepare(String init, String dock, String custitems, String... states) throws Exception {
		AppHost host = new AppHost();
		// Served before the configuration is installed, so it is on the server from the app's
		// first start; a test may still add or replace server files before calling start.
		host.serverFile("myeapp/infos.properties", "showmmdads=0\n");
		host.useConfig(config(init, dock, custitems, states));
		return host;
	}

	/**
	 * Each target becomes an item whose title and opened state are both the target's id. The
	 * targets' order gives the list positions that tap uses, e.g. select("home", "page", "site")
	 * puts "site" at position 1.
	 */
	static String select(String id, String... targets) {
		StringBuilder items = new StringBuilder();
		for (String t : targets)
			items.append("<item title=\"" + t + "\" icon=\"\" onselect=\"state:" + t + "\"></item>");
		return "<state id=\"" + id + "\" type=\"select\"><title>" + id + "</title><menu>" + items + "</menu></state>";
	}

	/** Taps the item of a select list or feed list and follows the screen it opens. */
	static Activity tap(AppHost host, Activity a, int position) throws Exception {
		ListView list = a.findViewById(R.id.list);
		// The row view is taken with getChildAt, which counts laid-out children rather than
		// adapter items, so positions only line up while the list shows its items from the top.
		list.performItemClick(list.getChildAt(position), position, position);
		// The host is followed for 300, and the activity returned is the screen the item opened.
		return host.follow(300);
	}

	static void idle() {
		// Runs the tasks queued on the main looper, so that a gallery move posted by an arrow
		// click has happened before the selection is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void back(Activity a) {
		// Only the key-down event reaches the activity's onKeyDown; no key-up is sent, so the test
		// sees what the screen does on the press itself.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static String html(WebView w) {
		// Reads the data string of the WebView's last loadDataWithBaseURL call, i.e. the HTML the
		// screen built itself rather than a URL it loaded.
		return shadowOf(w).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void selectItemListsItemsWithIconsAndTapFollowsItsAction() throws Exception {
		AppHost host = host("home", HOME, ABOUT, TABLE);
		Activity home = host.last();
		assertEquals(SelectItemActivity.class, home.getClass());
		assertTrue(AppHost.texts(home).containsAll(Arrays.asList("Home", "About", "Who we are", "Prices")));
		ListView list = home.findViewById(R.id.list);
		assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.itemicon)).getDrawable());
		// icon="" on the Prices item leaves its ImageView without a drawable instead of failing
		// the row.
		assertNull(((ImageView) list.getChildAt(1).findViewById(R.id.itemicon)).getDrawable());
		// Position 1 is Prices, whose onselect is state:table.
		assertEquals(TableEntriesActivity.class, tap(host, home, 1).getClass());
	}

	@Test
	public void displayTextShowsPagesOneAfterAnother() throws Exception {
		AppHost host = host("about", ABOUT);
		Activity about = host.last();
		assertEquals(DisplayTextActivity.class, about.getClass());
		assertTrue(AppHost.texts(about).contains("About"));
		Gallery gallery = about.findViewById(R.id.gallery);
		// One gallery item for each page element: text, html and image.
		assertEquals(3, gallery.getCount());
		// The raw newline of the plain text page comes back as <br/>.
		assertEquals("One<br/>line two", html(page(gallery)));
		about.findViewById(R.id.right).performClick();
		idle();
		assertEquals(1, gallery.getSelectedItemPosition());
		// With textformat="html" the CDATA is passed through unchanged, trailing newline included.
		assertEquals("<b>Two</b>\n", html(page(gallery)));
		about.findViewById(R.id.right).performClick();
		idle();
		// The third page has type="image", so its picture view is shown.
		assertEquals(View.VISIBLE, gallery.getSelectedView().findViewById(R.id.picture).getVisibility());
		about.findViewById(R.id.right).performClick();
		idle();
		// A third right click on the last page leaves the selection at 2: the gallery does not
		// move past its end.
		assertEquals(2, gallery.getSelectedItemPosition());
		about.findViewById(R.id.left).performClick();
		idle();
		assertEquals(1, gallery.getSelectedItemPosition());
	}

	static WebView page(Gallery gallery) {
		// The selected gallery item holds an MMDCompoundWebView, and the WebView inside it is the
		// one the page was loaded into.
		return ((MMDCompoundWebView) gallery.getSelectedView().findViewById(R.id.webview)).webView();
	}

	@Test
	public void tableEntriesShowsRowsAndCells() throws Exception {
		AppHost host = host("table", TABLE);
		Activity table = host.last();
		assertEquals(TableEntriesActivity.class, table.getClass());
		assertTrue(AppHost.texts(table).containsAll(Arrays.asList("Prices", "Our prices")));
		TableLayout rows = table.findViewById(R.id.table);
		// One TableRow for each row element, and cells are TextViews in col order, so child 1 is
		// Cake and 3.
		assertEquals(2, rows.getChildCount());
		TableRow second = (TableRow) rows.getChildAt(1);
		assertEquals("Cake", ((TextView) second.getChildAt(0)).getText().toString());
		assertEquals("3", ((TextView) second.getChildAt(1)).getText().toString());
	}

	@Test
	public void showHtmlLoadsTheStateHtmlOrItsUrl() throws Exception {
		AppHost host = prepare("home", "", "", select("home", "page", "site"),
				"<state id=\"page\" type=\"showhtml\"><title>Page $[who]</title><html><![CDATA[<p>Hello</p>]]></html></state>",
				"<state id=\"site\" type=\"showhtml\"><title>Site</title><url>http://localhost:8765/site/index.html</url></state>");
		// Put before start, so the page exists whenever the site screen loads it.
		host.serverFile("site/index.html", "<p>Site</p>");
		Activity home = start(host);
		// The data source another screen left, which the page's title shows
		DataSourceMng.DataSourceObject ds = new DataSourceMng.DataSourceObject();
		ds.items.put("who", new DataSourceMng.DataSourceNativeObject("Ann"));
		// The page's title template "Page $[who]" resolves $[who] from this data source's "who"
		// item, so "Ann" is expected.
		Utils.getApplication(home).setDataSourceBaseObject(ds);
		Activity page = tap(host, home, 0);
		assertEquals(ShowHTMLActivity.class, page.getClass());
		assertTrue(AppHost.texts(page).contains("Page Ann"));
		assertEquals("<p>Hello</p>", html(webView(page)));
		// Recreated (a rotation) once another screen changed the data source: the page keeps its own
		Utils.getApplication(home).setDataSourceBaseObject(ds);
		ActivityController<ShowHTMLActivity> again = Robolectric.buildActivity(ShowHTMLActivity.class, page.getIntent()).setup();
		ds = new DataSourceMng.DataSourceObject();
		ds.items.put("who", new DataSourceMng.DataSourceNativeObject("Bob"));
		Utils.getApplication(home).setDataSourceBaseObject(ds);
		// After the source was switched to Bob, recreate must still give "Page Ann", since the
		// screen keeps the value it had when it was created.
		assertTrue(AppHost.texts(again.recreate().get()).contains("Page Ann"));
		// Closed without its back key: that asks the WebView's history, which Robolectric's WebView doesn't keep as Android does
		page.finish();
		// Position 1 is the site state, which has a url instead of html.
		Activity site = tap(host, home, 1);
		assertEquals(ShowHTMLActivity.class, site.getClass());
		// The expected URL goes through host.localize, as every server address compared in these
		// tests does.
		assertEquals(host.localize("http://localhost:8765/site/index.html"), shadowOf(webView(site)).getLastLoadedUrl());
	}

	static WebView webView(Activity a) {
		return ((MMDCompoundWebView) a.findViewById(R.id.webview)).webView();
	}

	/**
	 * Two items: the first has a link, an escaped HTML description, a pubDate and a category, the
	 * second only a title and description. The list should show "Come all" without tags, and the
	 * item page should show "Come <b>all</b>".
	 */
	static final String RSS = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss version=\"2.0\"><channel><title>Town news</title>"
			+ "<link>http://localhost:8765/</link><item><title>Fair</title><link>http://localhost:8765/fair</link>"
			+ "<description>Come &lt;b&gt;all&lt;/b&gt;</description><pubDate>Tue, 21 May 2013 10:30:00 +0000</pubDate>"
			+ "<category>Events</category></item><item><title>Rain</title><description>Take an umbrella</description></item>"
			+ "</channel></rss>\n";

	/** The activity gets the window's focus, as Android gives it once the screen shows; the feed is fetched then. */
	static Activity focus(AppHost host, Activity a) throws Exception {
		// Called directly, because nothing in the test gives the activity window focus and the
		// feed is only fetched after it.
		a.onWindowFocusChanged(true);
		// Reads the activity's progressDialog field on each check; the wait ends as soon as that
		// field is null.
		until(host, () -> ((RSSStreamActivity) a).progressDialog == null);
		return a;
	}

	@Test
	public void rssStreamListsTheFeedItemsAndTapOpensTheItemPage() throws Exception {
		AppHost host = prepare("news", "", "", "<state id=\"news\" type=\"rssstream\"><url>http://localhost:8765/feed.xml</url></state>");
		host.serverFile("feed.xml", RSS);
		Activity news = focus(host, start(host));
		assertEquals(RSSStreamActivity.class, news.getClass());
		// Expects the channel title, both item titles, the first item's description without
		// markup, its category, and the second item's description.
		assertTrue(AppHost.texts(news).containsAll(Arrays.asList("Town news", "Fair", "Come all", "Events", "Rain", "Take an umbrella")));
		Activity item = tap(host, news, 0);
		assertEquals(RSSStreamPageActivity.class, item.getClass());
		assertTrue(AppHost.texts(item).contains("Fair"));
		assertTrue(html(webView(item)).contains("Come <b>all</b>"));
		// The item page links the item's link element in an href attribute with single quotes.
		assertTrue(html(webView(item)).contains("href='http://localhost:8765/fair'"));
	}

	@Test
	public void rssStreamReadsAtomFeedsKeepsTheLastCopyAndShowsTheErrorViewForAnUnreadableFeed() throws Exception {
		AppHost host = prepare("home", "", "", select("home", "atom", "gone"),
				"<state id=\"atom\" type=\"rssstream\"><url>http://localhost:8765/atom.xml</url></state>",
				"<state id=\"gone\" type=\"rssstream\"><url>http://localhost:8765/gone.xml</url></state>");
		// An Atom feed with one entry; the test expects the feed title, the entry title and the
		// summary to be listed like RSS fields.
		host.serverFile("atom.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\">"
				+ "<title>Blog</title><entry><title>Post one</title><link href=\"http://localhost:8765/p1\"/>"
				+ "<summary>First post</summary><updated>2013-05-21T10:30:00Z</updated></entry></feed>\n");
		Activity home = start(host);
		Activity atom = focus(host, tap(host, home, 0));
		assertTrue(AppHost.texts(atom).containsAll(Arrays.asList("Blog", "Post one", "First post")));
		// Leaves the feed screen so that the next tap on home opens a fresh one.
		back(atom);
		// Once the feed can't be read any more, the copy last read is shown
		new File(AppHost.serverData, "atom.xml").delete();
		// The file is gone from the server, yet the reopened screen still lists Blog and Post one
		// from its earlier read.
		Activity again = focus(host, tap(host, home, 0));
		assertTrue(AppHost.texts(again).containsAll(Arrays.asList("Blog", "Post one")));
		back(again);
		// gone.xml was never put on the server and no copy was read before, so the list is hidden
		// and the not-read message shows instead.
		Activity gone = focus(host, tap(host, home, 1));
		assertEquals(RSSStreamActivity.class, gone.getClass());
		assertEquals(View.GONE, gone.findViewById(R.id.list).getVisibility());
		assertTrue(AppHost.texts(gone).contains(gone.getString(R.string.rss_stream_not_read)));
	}

	@Test
	public void mediaStreamPlaysTheStateUrlAndPausesOnTap() throws Exception {
		AppHost host = prepare("radio", "", "", "<state id=\"radio\" type=\"mediastream\"><url>http://localhost:8765/song.mp3</url></state>");
		// A few bytes starting with an ID3 tag are enough for the served file to exist; the
		// playing itself is simulated below.
		host.serverFile("song.mp3", "ID3");
		Activity radio = start(host);
		assertEquals(MediaStreamActivity.class, radio.getClass());
		VideoView video = radio.findViewById(R.id.videoview);
		// The stream's type is read off the UI thread, then the stream is played
		until(host, () -> shadowOf(video).getVideoPath() != null);
		assertEquals(host.localize("http://localhost:8765/song.mp3"), shadowOf(video).getVideoPath());
		// The shadow's START state means the screen asked the VideoView to start after setting its
		// path.
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		// The device's player gets the stream ready and plays it
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(shadowOf(video).getVideoPath());
		player.prepare();
		player.start();
		shadowOf(video).setDuration(1000);
		// The screen's prepared listener gets a started player with a 1000 ms duration, which is
		// the state the play/pause tap is checked against.
		shadowOf(video).getOnPreparedListener().onPrepared(player);
		ImageView playPause = radio.findViewById(R.id.buttonplaypause);
		playPause.performClick();
		assertFalse(player.isPlaying());
		// After the pause, the button's drawable is the play icon, created from R.drawable.play.
		assertEquals(R.drawable.play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
		// Android destroys the screen once it is left (ending its position updates)
		radio.finish();
		// Destroying the screen explicitly runs its onDestroy, which finish alone does not do
		// under Robolectric.
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(radio);
	}

	@Test
	public void mediaStreamPlaysThePlaylistFirstUrlAndShowsTheStreamingError() throws Exception {
		AppHost host = prepare("home", "", "", select("home", "list", "gone"),
				"<state id=\"list\" type=\"mediastream\"><url>http://localhost:8765/radio.m3u</url></state>",
				"<state id=\"gone\" type=\"mediastream\"><url>http://localhost:8765/gone.mp3</url></state>");
		// A playlist with an #EXTM3U header, one #EXTINF line and two stream URLs; only the first,
		// live1, is expected to be played.
		host.serverFile("radio.m3u", host.localize("#EXTM3U\n#EXTINF:-1,Radio\nhttp://localhost:8765/live1\nhttp://localhost:8765/live2\n"));
		Activity home = start(host);
		Activity list = tap(host, home, 0);
		VideoView video = list.findViewById(R.id.videoview);
		// The device's player can't play the playlist itself: the screen reads it (off the UI thread) and plays its first stream
		shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		// The VideoView is looked up again on each check, so the wait still works if the screen
		// replaced it.
		until(host, () -> host.localize("http://localhost:8765/live1").equals(shadowOf((VideoView) list.findViewById(R.id.videoview)).getVideoPath()));
		assertEquals(host.localize("http://localhost:8765/live1"), shadowOf(video).getVideoPath());
		back(list);
		Activity gone = tap(host, home, 1);
		video = gone.findViewById(R.id.videoview);
		// After the first error on a plain stream URL there is still no dialog, even after 500 of
		// following.
		shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		host.follow(500);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		// Only the second error for the same screen brings the streaming error dialog.
		until(host, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(gone.getString(R.string.streaming_error), shadowOf(error).getTitle().toString());
		assertEquals(gone.getString(R.string.requested_stream_not_read), shadowOf(error).getMessage().toString());
	}

	@Test
	public void contactListsTheServerMessagesAndSwitchesToItsOtherScreens() throws Exception {
		AppHost host = prepare("talk", "", "", "<state id=\"talk\" type=\"contact\" visibility=\"public\"><title>Talk</title>"
				+ "<text>Write to us</text><icon></icon></state>");
		// One tab-separated message line for the talk state; its text field uses '+' for spaces,
		// and the screen shows it as "We open at 9".
		host.serverFile("myeapp/messages.txt", "1370000000\ttalk\tother\tother\t1\tAnn\t2\tOpening\tWe+open+at+9\n");
		Activity talk = start(host);
		assertEquals(ContactActivity.class, talk.getClass());
		until(host, () -> AppHost.texts(talk).contains("Opening"));
		assertTrue(AppHost.texts(talk).containsAll(Arrays.asList("Talk", "Opening", "We open at 9", "Ann")));
		Activity answer = tap(host, talk, 0);
		assertEquals(ContactTabNewMsgActivity.class, answer.getClass());
		// Tapping a listed message opens a new-message screen whose title is "Re: " plus the
		// message's title.
		assertEquals("Re: Opening", ((TextView) answer.findViewById(R.id.inputtitle)).getText().toString());
		assertTrue(AppHost.texts(answer).containsAll(Arrays.asList("Write to us", answer.getString(R.string.visibility_public))));
		back(answer);
		talk.findViewById(R.id.buttonaddx).performClick();
		Activity write = host.follow(300);
		assertEquals(ContactTabNewMsgActivity.class, write.getClass());
		// The add button opens the same screen type with an empty title.
		assertEquals("", ((TextView) write.findViewById(R.id.inputtitle)).getText().toString());
		back(write);
		talk.findViewById(R.id.buttonuser).performClick();
		assertEquals(ContactUserConfigActivity.class, host.follow(300).getClass());
	}

	@Test
	public void headerClicksBrowseTheirActionsAndBackKeyGoesBack() throws Exception {
		// leftimg and rightimg give the header images; leftclick and rightclick are the actions
		// they run. The menu is empty, so taps can only come from the header.
		AppHost host = host("home", "<state id=\"home\" type=\"select\"><title>Home</title><leftimg>welcome.png</leftimg>"
				+ "<leftclick>state:about</leftclick><rightimg>welcome.png</rightimg><rightclick>state:table</rightclick>"
				+ "<menu></menu></state>", ABOUT, TABLE);
		Activity home = host.last();
		home.findViewById(R.id.leftimg).performClick();
		Activity about = host.follow(300);
		assertEquals(DisplayTextActivity.class, about.getClass());
		back(about);
		// The back key finishes the opened screen, returning to home.
		assertTrue(about.isFinishing());
		home.findViewById(R.id.rightimg).performClick();
		assertEquals(TableEntriesActivity.class, host.follow(300).getClass());
	}

	@Test
	public void dockItemOpensItsStateWhichBecomesTheScreenToExitFrom() throws Exception {
		AppHost host = prepare("home", "<dockitem onselect=\"state:home\"><caption>Home</caption><icon>welcome.png</icon></dockitem>"
				+ "<dockitem onselect=\"state:table\"><caption>Prices</caption><icon></icon></dockitem>", "", HOME, TABLE);
		Activity home = start(host);
		dockItem(home.findViewById(R.id.bottombar), "Home").performClick();
		// Tapping the dock item of the screen already shown leaves that same activity last.
		assertEquals(home, host.follow(500));
		dockItem(home.findViewById(R.id.bottombar), "Prices").performClick();
		Activity table = host.follow(300);
		assertEquals(TableEntriesActivity.class, table.getClass());
		// Opening another dock state finishes the old screen, so the table becomes the screen the
		// app exits from.
		assertTrue(home.isFinishing());
		back(table);
		// The first back on that screen only shows the press-again toast and keeps it open; the
		// second one finishes it.
		assertEquals(table.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(table.isFinishing());
		back(table);
		assertTrue(table.isFinishing());
	}

	/** The dock item of that caption, under the view given. */
	static View dockItem(View v, String caption) {
		// A dockItem view matches when any TextView below it has exactly that caption.
		if (v.getId() == R.id.dockItem && hasText(v, caption))
			return v;
		// Depth-first, the first child with a match wins; its search runs twice, once to test it
		// and once to return the view. Null comes back when no dock item has the caption.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (dockItem(((ViewGroup) v).getChildAt(i), caption) != null)
				return dockItem(((ViewGroup) v).getChildAt(i), caption);
		return null;
	}

	static boolean hasText(View v, String text) {
		// A TextView matches only on its whole text. ViewGroups are searched child by child, and
		// other views never match.
		if (v instanceof TextView)
			return ((TextView) v).getText().toString().equals(text);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (hasText(((ViewGroup) v).getChildAt(i), text))
				return true;
		return false;
	}

	@Test
	public void topBarTextColourReachesTheTitle() throws Exception {
		// Start and end colours are black and textcolor is #FF0000, which the title must show as
		// Color.RED.
		AppHost host = prepare("home", "", "<custitem name=\"topbar\" startcolor=\"#000000\" endcolor=\"#000000\" textcolor=\"#FF0000\"/>", HOME);
		Activity home = start(host);
		assertEquals(Color.RED, ((TextView) home.findViewById(R.id.statetitle)).getCurrentTextColor());
	}
}
