/*
 * Robolectric tests that drive the whole app through AppHost. Each test puts files on the host's
 * local server (infos.properties, data sources, a newer configuration) and sets a configuration
 * built by config(). It then starts the app and waits with until, opened or follow for the
 * expected activity before checking its texts, its views by id, or the intents recorded in
 * host.outside. The helpers share no state of their own beyond the AppHost passed in. Some app
 * state is static, such as UIManager's click lock and Utils' init state, so tests call
 * Utils.resetInitState() before starting the same host a second time.
 */
package com.brinetec.key6b8903fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.agimind.widget.SlideHolder;
import com.brinetec.key6b8903fa.activities.BlockedApplicationActivity;
import com.brinetec.key6b8903fa.activities.DisplayTextActivity;
import com.brinetec.key6b8903fa.activities.DynamicListActivity;
import com.brinetec.key6b8903fa.activities.FullscreenPictureViewActivity;
import com.brinetec.key6b8903fa.activities.InterstitialActivity;
import com.brinetec.key6b8903fa.activities.PhonebookActivity;
import com.brinetec.key6b8903fa.activities.PhonebookDetailActivity;
import com.brinetec.key6b8903fa.activities.PromoteAboutActivity;
import com.brinetec.key6b8903fa.activities.PushNewsActivity;
import com.brinetec.key6b8903fa.activities.SelectItemActivity;
import com.brinetec.key6b8903fa.activities.UpdateAvailableActivity;
import com.brinetec.key6b8903fa.activities.UpdateAvailableIncompatibleActivity;
import com.brinetec.key6b8903fa.model.AppControl;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screens of issue 9's second half, each opened from the app's start on a configuration holding it. */
@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {
	/**
	 * String.format puts the action under test into the single menu item's onselect, for example
	 * "state:about", "state:empty" or "openslidemenu:".
	 */
	static final String HOME = "<state id=\"home\" type=\"select\"><title>Home</title><menu>"
			+ "<item title=\"Go\" icon=\"\" onselect=\"%s\"></item></menu></state>";

	/** A small configuration: the minimal header, its init state and its states. */
	static String config(String init, String... states) {
		// The modification date here is the value that server copies raise to 1262304100 to count
		// as newer. The server list points at localhost:8765, the same port the data-source and
		// user URLs use. The states are joined with newlines, and no states give an empty states
		// element.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<myeappconfig>\n<modificationdate value=\"1262304000\"/>"
				+ "<welcome/><serverlist><server>http://localhost:8765</server></serverlist>"
				+ "<customization><custitem name=\"welcome\" screen1duration=\"1\"/></customization>"
				+ "<dock/><init state=\"" + init + "\"/>\n<states>\n" + String.join("\n", states) + "\n</states>\n</myeappconfig>\n";
	}

	/** The app started on the configuration, the server's infos given. */
	static AppHost start(String infos, String init, String... states) throws Exception {
		AppHost host = new AppHost();
		// The caller's infos are appended after showmmdads=0 on a new line, so each caller line
		// must end with a newline to keep the next key separate.
		host.serverFile("myeapp/infos.properties", "showmmdads=0\n" + infos);
		host.useConfig(config(init, states));
		host.start(1500);
		return host;
	}

	/** A tap: the end of the previous touch frees the app's click lock (UIManager), then the view is clicked. */
	static void tap(AppHost host, View v) throws Exception {
		// performClick returns false when the view has no click listener, so the assertion also
		// fails for a view that ignores taps.
		UIManager.clearClickEvent();
		assertTrue(v.performClick());
		host.follow(1000);
	}

	/**
	 * Wraps the checked IOException so that the file can be read inside the BooleanSupplier
	 * lambdas given to until, which cannot throw checked exceptions.
	 */
	static List<String> lines(File f) {
		try {
			return Files.readAllLines(f.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Waits for the app to open the screen, and returns it. */
	static Activity opened(AppHost host, Class<? extends Activity> screen) throws Exception {
		// The check is for the exact class, so a subclass of the screen would not satisfy it.
		until(host, () -> host.last().getClass() == screen);
		return host.last();
	}

	static void idle() {
		// Runs the tasks queued on the main looper, for example the showing of a dialog or of the
		// slide menu after a click.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> texts(Activity a) {
		return AppHost.texts(a);
	}

	@Test
	public void phonebookListsContactsAndDetailButtonsStartTheirIntents() throws Exception {
		// The three %s take the first name, the last name and the main phone; the secondary phone
		// is always 456.
		String contact = "<contact><contact_firstname>%s</contact_firstname><contact_lastname>%s</contact_lastname>"
				+ "<contact_company>Co</contact_company><contact_position>Boss</contact_position>"
				+ "<contact_main_phone>%s</contact_main_phone><contact_secondary_phone>456</contact_secondary_phone>"
				+ "<contact_email>ann@example.com</contact_email><contact_notes>Met in May</contact_notes><picture></picture></contact>";
		// Bob has an empty main phone and is listed first in the state. The screen still shows Ann
		// Lee before Bob Zed.
		AppHost host = start("", "people", "<state id=\"people\" type=\"phonebook\"><title>People</title>"
				+ String.format(contact, "Bob", "Zed", "") + String.format(contact, "Ann", "Lee", "123") + "</state>");
		Activity list = host.last();
		assertEquals(PhonebookActivity.class, list.getClass());
		assertEquals(Arrays.asList("People", "Ann Lee", "Bob Zed"), texts(list));

		ListView lv = (ListView) list.findViewById(R.id.list);
		// The row's call picture dials the main phone, else the other one
		assertEquals("tel:456", started(host, lv.getChildAt(1).findViewById(R.id.callpic), Intent.ACTION_DIAL).getDataString());
		// Row 0 is Ann, so her detail screen shows every field of her contact.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Activity detail = host.follow(1000);
		assertEquals(PhonebookDetailActivity.class, detail.getClass());
		assertTrue(texts(detail).containsAll(Arrays.asList("Ann Lee", "Boss", "Co", "123", "456", "ann@example.com", "Met in May")));

		// Ann's main phone is 123, which both the call button and the mobile picture dial, while
		// the other-phone picture dials the secondary 456.
		assertEquals("tel:123", started(host, detail.findViewById(R.id.call), Intent.ACTION_DIAL).getDataString());
		assertEquals("tel:123", started(host, detail.findViewById(R.id.mobilephonepic), Intent.ACTION_DIAL).getDataString());
		assertEquals("tel:456", started(host, detail.findViewById(R.id.otherphonepic), Intent.ACTION_DIAL).getDataString());
		// The e-mail button and the message button both open the mail editor on the contact's address
		for (int id : new int[] { R.id.emailpic, R.id.sms })
			assertEquals("ann@example.com", started(host, detail.findViewById(id), Intent.ACTION_SEND).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	/** Clicks the view and returns the intent it started for another app, checking its action. */
	static Intent started(AppHost host, View v, String action) throws Exception {
		// Counting first and then asserting exactly one more intent proves that this click started
		// a single outside intent, found at index before.
		int before = host.outside.size();
		v.performClick();
		host.follow(300);
		assertEquals(before + 1, host.outside.size());
		Intent i = host.outside.get(before);
		assertEquals(action, i.getAction());
		return i;
	}

	/**
	 * The two %s set showsearchbox and showsortbutton to "1" or "0". Each record fills the row
	 * template's $[name] and $[age], so {"name":"P1","age":49} shows as "P1 (49)", and a tap opens
	 * /people/ followed by the name.
	 */
	static final String LIST = "<state id=\"list\" type=\"dynamiclist\" datasource=\"json:http://localhost:8765/ds/people|items\">"
			+ "<type>dynamiclist</type><showsearchbox>%s</showsearchbox><showsortbutton>%s</showsortbutton>"
			+ "<sortvalues><item>Age</item></sortvalues><sortcriteria><item>age</item></sortcriteria><c>"
			+ "<item><type>header</type><text>People</text></item><item><type>footer</type></item>"
			+ "<item><type>dynamiclistitem</type><onselect>openurl:http://localhost:8765/people/$[name]</onselect><c><item><type>text</type><text>$[name] ($[age])</text></item></c></item>"
			+ "</c></state>";

	/** The dynamic list of the init state, its window focused (when it reads its data source). */
	static Activity dynamicList(AppHost host, String search, String sort) throws Exception {
		// Twelve records, one JSON object per line: P1 to P12 with ages 50 - i, that is 49 down to
		// 38.
		StringBuilder people = new StringBuilder();
		for (int i = 1; i <= 12; i++)
			people.append("{\"name\":\"P" + i + "\",\"age\":" + (50 - i) + "}\n");
		host.serverFile("ds/people.jsonl", people.toString());
		host.serverFile("myeapp/infos.properties", "showmmdads=0\n");
		host.useConfig(config("list", String.format(LIST, search, sort)));
		Activity a = host.start(1500);
		assertEquals(DynamicListActivity.class, a.getClass());
		// Without this call the list never reaches 11 rows and the until below fails.
		a.onWindowFocusChanged(true);
		final ListView lv = (ListView) a.findViewById(R.id.dynlist);
		// Eleven adapter rows are what the first fetch gives; with all 12 records loaded the count
		// becomes 12.
		until(host, () -> lv.getAdapter().getCount() == 11);
		return a;
	}

	/** Follows the app until the condition holds (5 s at most). */
	static void until(AppHost host, BooleanSupplier condition) throws Exception {
		// At most 50 rounds of follow(100), about 5 s. The condition is checked before each round,
		// so a condition that already holds costs nothing, and the final assert reports a timeout
		// as a failure.
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++)
			host.follow(100);
		assertTrue(condition.getAsBoolean());
	}

	static List<String> rows(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.dynlist);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Each row is built fresh with a null convertView, so rows off the screen are read
			// too. A row is either a TextView itself or a group whose first child holds the text.
			View row = lv.getAdapter().getView(i, null, lv);
			rows.add(row instanceof TextView ? ((TextView) row).getText().toString() : ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString());
		}
		return rows;
	}

	@Test
	public void dynamicListFetchesPageByPageWithSearchAndSort() throws Exception {
		AppHost host = new AppHost();
		final Activity a = dynamicList(host, "1", "1");
		final ListView lv = (ListView) a.findViewById(R.id.dynlist);
		assertTrue(texts(a).containsAll(Arrays.asList("People", "P1 (49)", "P2 (48)")));
		// Scrolling to the end of the first page shows the progress row, which fetches the next page
		lv.setSelection(10);
		until(host, () -> lv.getAdapter().getCount() == 12);
		assertEquals("P12 (38)", rows(a).get(11));

		((EditText) a.findViewById(R.id.searchText)).setText("P1");
		a.findViewById(R.id.searchButton).performClick();
		until(host, () -> rows(a).equals(Arrays.asList("P1 (49)", "P10 (40)", "P11 (39)", "P12 (38)")));

		// Ascending on the single criterion age reverses the search result: P12 (38), P11 (39),
		// P10 (40), P1 (49). Picking a direction also closes the dialog.
		a.findViewById(R.id.sortbutton).performClick();
		idle();
		AlertDialog sort = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		sort.findViewById(R.id.buttonasc).performClick();
		assertFalse(sort.isShowing());
		until(host, () -> rows(a).equals(Arrays.asList("P12 (38)", "P11 (39)", "P10 (40)", "P1 (49)")));
		// A tap on a row follows the row template's action with the row's data
		lv.performItemClick(lv.getChildAt(1), 1, 0);
		host.follow(300);
		assertTrue(host.outside.get(0).getDataString().endsWith("/people/P11"));
	}

	@Test
	public void dynamicListWithoutSearchAndSort() throws Exception {
		// With "0" for both, the controls are hidden but the same 11 rows still load.
		Activity a = dynamicList(new AppHost(), "0", "0");
		assertEquals(View.GONE, a.findViewById(R.id.searchbox).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.sortbutton).getVisibility());
		assertEquals(11, ((ListView) a.findViewById(R.id.dynlist)).getAdapter().getCount());
		// A list state configured without controls opens empty, and back leaves it
		AppHost host = start("", "home", String.format(HOME, "state:empty"),
				"<state id=\"empty\" type=\"dynamiclist\" datasource=\"json:http://localhost:8765/ds/people|items\"></state>");
		ListView items = (ListView) host.last().findViewById(R.id.list);
		// Row 0 of the home list is the Go item, whose action is state:empty.
		items.performItemClick(items.getChildAt(0), 0, 0);
		Activity empty = host.follow(1000);
		assertEquals(DynamicListActivity.class, empty.getClass());
		// The back key is handed straight to onKeyDown rather than dispatched through the window.
		empty.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(empty.isFinishing());
	}

	@Test
	public void dynamicListOfANewsFeedShowsTheFeedItems() throws Exception {
		AppHost host = new AppHost();
		host.serverFile("news.xml", "<rss version=\"2.0\"><channel><title>News</title><link>http://localhost/</link>"
				+ "<item><title>First</title><link>http://localhost/1</link><description>One</description></item>"
				+ "<item><title>Second</title><link>http://localhost/2</link><description>Two</description></item></channel></rss>");
		host.serverFile("myeapp/infos.properties", "showmmdads=0\n");
		// The same list state is reused with a newsfeed source and a template of the feed fields,
		// so the item with title First and description One shows as "First: One".
		host.useConfig(config("list", String.format(LIST, "0", "0").replace("json:http://localhost:8765/ds/people|items",
				"newsfeed:http://localhost:8765/news.xml").replace("$[name] ($[age])", "$[title]: $[description]")));
		final Activity a = host.start(1500);
		assertEquals(DynamicListActivity.class, a.getClass());
		until(host, () -> rows(a).equals(Arrays.asList("First: One", "Second: Two")));
	}

	/**
	 * A display-text state with a text page "Hello" and an image page welcome.png. Several tests
	 * use it as the ordinary first screen.
	 */
	static final String ABOUT = "<state id=\"about\" type=\"displaytext\"><title>About</title><page>Hello</page>"
			+ "<page type=\"image\" path=\"welcome.png\"></page></state>";

	@Test
	public void pushNewsShowsTheDailyNewsUntilTheUserStopsIt() throws Exception {
		// The news template stacks $[title] and $[message], which are filled from the fields of
		// the served pushnews.json.
		String news = "<state id=\"__pushnews__\" type=\"pushnews\"><type>pushnews</type><c><item><type>vbar</type><c>"
				+ "<item><type>text</type><text>$[title]</text></item><item><type>text</type><text>$[message]</text></item>"
				+ "</c></item></c></state>";
		// A news state configured without controls opens empty, and back leaves it
		AppHost bare = new AppHost();
		bare.serverFile("myeapp/pushnews.json", "{\"title\":\"Big sale\",\"message\":\"All at half price\"}");
		bare.serverFile("myeapp/infos.properties", "showmmdads=0\n");
		// The news state here has no content, yet the news screen still opens over the about
		// screen.
		bare.useConfig(config("about", ABOUT, "<state id=\"__pushnews__\" type=\"pushnews\"></state>"));
		bare.start(1500);
		Activity empty = opened(bare, PushNewsActivity.class);
		empty.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(empty.isFinishing());
		AppHost host = new AppHost();
		host.serverFile("myeapp/pushnews.json", "{\"title\":\"Big sale\",\"message\":\"All at half price\"}");
		host.serverFile("myeapp/infos.properties", "showmmdads=0\n");
		// Configured top and bottom bar heights apply to the news screen's bars too
		host.useConfig(config("about", ABOUT, news).replace("<custitem name=\"welcome\"",
				"<custitem name=\"topbar\" startcolor=\"#003366\" endcolor=\"#001133\" textcolor=\"#FFFFFF\" height=\"44\"/>"
				+ "<custitem name=\"bottombar\" startcolor=\"#003366\" endcolor=\"#001133\" textcolor=\"#FFFFFF\" height=\"30\"/><custitem name=\"welcome\""));
		host.start(1500);
		Activity a = opened(host, PushNewsActivity.class);
		assertTrue(texts(a).containsAll(Arrays.asList("Big sale", "All at half price", "Hide", "Stop showing")));
		float density = a.getResources().getDisplayMetrics().density;
		// Heights are configured in dp and applied in pixels: at density 2, for example, 44
		// becomes 88.
		assertEquals(Math.round(44 * density), a.findViewById(R.id.stateheader).getLayoutParams().height);
		assertEquals(Math.round(30 * density), a.findViewById(R.id.bottombar).getLayoutParams().height);

		// After the delete button finishes the screen, a fresh start on the same host opens the
		// about screen with no news over it.
		a.findViewById(R.id.deletebutton).performClick();
		assertTrue(a.isFinishing());
		// Clears the static init state so that start runs the app's start-up again on the same
		// host.
		Utils.resetInitState();
		host.start(1500);
		assertEquals(DisplayTextActivity.class, host.last().getClass());
	}

	/**
	 * The %s sets displaymode; the tests use everytime, onceperday and never.
	 */
	static final String INTERSTITIAL = "<state id=\"__interstitial__\" type=\"interstitial\" displaymode=\"%s\"><type>interstitial</type>"
			+ "<c><item><type>text</type><text>Special offer</text></item></c></state>";

	@Test
	public void interstitialOpensOverTheFirstScreen() throws Exception {
		AppHost host = start("", "about", ABOUT, String.format(INTERSTITIAL, "everytime"));
		// The display-text screen is the second-last one opened and the interstitial the last, so
		// the interstitial is on top of the first screen.
		assertEquals(DisplayTextActivity.class, host.screens.get(host.screens.size() - 2).getClass());
		assertEquals(InterstitialActivity.class, host.last().getClass());
		assertTrue(texts(host.last()).contains("Special offer"));
	}

	@Test
	public void interstitialDisplayModes() throws Exception {
		// once a day: shown at the first start, not at the next one
		AppHost host = start("", "about", ABOUT, String.format(INTERSTITIAL, "onceperday"));
		assertEquals(InterstitialActivity.class, host.last().getClass());
		Utils.resetInitState();
		host.start(1500);
		assertEquals(DisplayTextActivity.class, host.last().getClass());
		// never: not shown
		host = start("", "about", ABOUT, String.format(INTERSTITIAL, "never"));
		assertEquals(DisplayTextActivity.class, host.last().getClass());
	}

	@Test
	public void slideMenuOpensFromTheOpenSlideMenuActionAndBrowses() throws Exception {
		String menu = "<state id=\"__slidemenu__\" type=\"slidemenu\"><type>slidemenu</type><c><item><type>vscroll</type><c>"
				+ "<item><type>button</type><text>To about</text><onselect>state:about</onselect></item></c></item></c></state>";
		// The Go item's action is openslidemenu:, and __slidemenu__ holds one button whose action
		// is state:about.
		AppHost host = start("", "home", String.format(HOME, "openslidemenu:"), ABOUT, menu);
		Activity home = host.last();
		SlideHolder holder = (SlideHolder) home.findViewById(R.id.slideHolder);
		// Child 0 of the SlideHolder is the menu pane, hidden until the action opens it.
		assertEquals(View.GONE, holder.getChildAt(0).getVisibility());
		ListView items = (ListView) home.findViewById(R.id.list);
		items.performItemClick(items.getChildAt(0), 0, 0);
		idle();
		assertEquals(View.VISIBLE, holder.getChildAt(0).getVisibility());
		// The item click just made holds the click lock, so tap clears it before clicking the
		// menu's button.
		tap(host, find(holder.getChildAt(0), "To about"));
		assertEquals(DisplayTextActivity.class, host.last().getClass());
		assertTrue(texts(host.last()).contains("About"));
	}

	/** The view showing the given text under the root. */
	static View find(View root, String text) {
		// Depth-first and parent before children, so the first matching view in tree order is
		// returned, or null when none matches.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), text);
				if (v != null)
					return v;
			}
		return null;
	}

	@Test
	public void tappingAPicturePageOpensItFullScreen() throws Exception {
		AppHost host = start("", "about", ABOUT);
		Activity about = host.last();
		Gallery pages = (Gallery) about.findViewById(R.id.gallery);
		// The right arrow moves the gallery from the text page to the image page; idle lets the
		// selection change be handled.
		about.findViewById(R.id.right).performClick();
		idle();
		ImageView picture = (ImageView) pages.getSelectedView().findViewById(R.id.picture);
		assertTrue(picture.performClick());
		Activity full = host.follow(1000);
		assertEquals(FullscreenPictureViewActivity.class, full.getClass());
		// The opened screen gets the page's configured path, not a resolved file path.
		assertEquals("welcome.png", full.getIntent().getStringExtra("picturepath"));
		assertNotNull(((ImageView) full.findViewById(R.id.picture)).getDrawable());
	}

	@Test
	public void promoteScreenShowsTheFeaturedAppAndCountsViewsAndClicks() throws Exception {
		// These infos make the promote screen open after the about screen. payscreenduration=1
		// sets the wait before the close button is enabled, and the featuredapp keys fill its box.
		AppHost host = start("showdonate=1\npayscreenshowratio=0\npayscreenduration=1\nfeaturedapp.id=7\nfeaturedapp.title=Other app\n"
				+ "featuredapp.msg=Try it\nfeaturedapp.userurl=http://localhost:8765/app\n", "about", ABOUT);
		Activity promote = opened(host, PromoteAboutActivity.class);
		assertTrue(texts(promote).containsAll(Arrays.asList("Other app", "Try it", "Offers around you")));
		// Tapping the featured app box opens its userurl outside the app.
		assertEquals("http://localhost:8765/app", started(host, promote.findViewById(R.id.featuredAppBox), Intent.ACTION_VIEW).getDataString());
		// The close button is enabled after the configured wait
		Button done = (Button) promote.findViewById(R.id.buttondone);
		until(host, done::isEnabled);
		assertEquals("Close", done.getText());
		// The server counted the view, then the click
		File statsFile = new File(AppHost.serverData, "myeapp/featappstats.txt");
		// The exists check must come first, because lines() on a missing file throws
		// UncheckedIOException and would end the wait.
		until(host, () -> statsFile.exists() && lines(statsFile).size() == 2);
		List<String> stats = lines(statsFile);
		// The lines are tab-separated: the first records the view of app 7 and ends with v, and
		// the second, from the tap, ends with c.
		assertTrue(stats.get(0).endsWith("\tv") && stats.get(0).contains("\t7\t"));
		assertTrue(stats.get(1).endsWith("\tc"));
	}

	@Test
	public void newerConfigurationOnTheServerIsDownloadedAndTheAppRestartsOnIt() throws Exception {
		AppHost host = new AppHost();
		host.serverFile("myeapp/infos.properties", "showmmdads=0\n");
		// The server copy has a later modification date and lists two resources, one with a space
		// in its path, to check that such names are downloaded too.
		host.serverFile("myeapp/MyeAppConfig.xml", host.localize(config("home", String.format(HOME, "state:about"), ABOUT)
				.replace("1262304000", "1262304100").replace("<dock/>", "<resources><resource path=\"new.png\" updated=\"1262304100\"/>"
						+ "<resource path=\"my pic.png\" updated=\"1262304100\"/></resources><dock/>")));
		host.serverFile("myeapp/new.png", "png");
		host.serverFile("myeapp/my pic.png", "png");
		host.useConfig(config("about", ABOUT));
		host.start(1500);
		Activity update = opened(host, UpdateAvailableActivity.class);
		assertTrue(texts(update).contains("Updated data is available. The application is being updated."));
		// The download starts 3 s after the screen opens, the app restarts half a second after it ends
		for (int i = 0; i < 20 && host.last() == update; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			host.follow(250);
		}
		host.follow(1500);
		// The new configuration's init state is home, a select state, so a SelectItemActivity
		// shows that the app restarted on it.
		assertEquals(SelectItemActivity.class, host.last().getClass());
		assertTrue(new File(host.appFolder() + "new.png").exists());
		assertTrue(new File(host.appFolder() + "my pic.png").exists());
	}

	@Test
	public void incompatibleConfigurationOnTheServerOpensTheIncompatibleScreen() throws Exception {
		AppHost host = new AppHost();
		host.serverFile("myeapp/infos.properties", "showmmdads=0\n");
		// The newer server copy gets formatversion 2 right after the modification date, which is
		// enough to open the incompatible screen instead of updating.
		host.serverFile("myeapp/MyeAppConfig.xml", config("about", ABOUT).replace("1262304000\"/>", "1262304100\"/><formatversion>2</formatversion>"));
		host.useConfig(config("about", ABOUT));
		host.start(1500);
		Activity a = opened(host, UpdateAvailableIncompatibleActivity.class);
		assertTrue(texts(a).contains(a.getString(R.string.new_version_available_but_incompatible)));
		a.findViewById(R.id.buttondone).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void appBlockedByItsServerShowsTheBlockedScreenAtTheNextStart() throws Exception {
		// The block does not stop the current run: the first screen still opens. allowedToRun
		// turns false only once the infos have been read.
		AppHost host = start("blockapplication=1\n", "about", ABOUT);
		assertEquals(DisplayTextActivity.class, host.last().getClass());
		until(host, () -> !AppControl.allowedToRun(host.app));
		Utils.resetInitState();
		Activity blocked = host.start(1500);
		assertEquals(BlockedApplicationActivity.class, blocked.getClass());
		assertEquals(Arrays.asList("Application blocked", "This application has been blocked by its owner.", "Quit"), texts(blocked));
		blocked.findViewById(R.id.buttoncancel).performClick();
		assertTrue(blocked.isFinishing());
	}

	@Test
	public void stateActionAnimationIsTheTransitionOfTheScreens() throws Exception {
		// In "state:about|fade|slideleft", fade is the transition into the new screen and
		// slideleft the one played on coming back.
		AppHost host = start("", "home", String.format(HOME, "state:about|fade|slideleft"), ABOUT);
		Activity home = host.last();
		ListView items = (ListView) home.findViewById(R.id.list);
		items.performItemClick(items.getChildAt(0), 0, 0);
		Activity about = host.follow(1000);
		assertEquals(DisplayTextActivity.class, about.getClass());
		assertEquals(R.anim.fadein, shadowOf(about).getPendingTransitionEnterAnimationResourceId());
		assertEquals(R.anim.fadeout, shadowOf(about).getPendingTransitionExitAnimationResourceId());
		// Coming back to the first screen plays the back animation
		about.finish();
		// receiveResult stands for the return to the home screen with RESULT_CANCELED, and that
		// return plays slideinright and slideoutleft.
		shadowOf(home).receiveResult(about.getIntent(), Activity.RESULT_CANCELED, null);
		assertEquals(R.anim.slideinright, shadowOf(home).getPendingTransitionEnterAnimationResourceId());
		assertEquals(R.anim.slideoutleft, shadowOf(home).getPendingTransitionExitAnimationResourceId());
	}
}
