package com.brinetec.key6b8903fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinetec.key6b8903fa.activities.BlockedApplicationActivity;
import com.brinetec.key6b8903fa.activities.SelectItemActivity;
import com.brinetec.key6b8903fa.model.AppControl;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.StateMachine;
import com.brinetec.key6b8903fa.model.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * JUnit makes a new instance per test, so the sounds list starts empty each time.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/** Data sources of the sounds the app plays. */
	private final List<DataSource> sounds = new ArrayList<DataSource>();

	@Test
	public void startShowsSplashSecondSplashThenInitState() throws Exception {
		AppHost host = new AppHost();
		host.serverFile("myeapp/infos.properties", "showmmdads=0\n");
		// Set before the start so the provider sees the sound the background service plays.
		recordSounds();
		Activity first = host.start(3000);
		assertEquals(MyeAppMainActivity.class, host.screens.get(0).getClass());
		assertEquals(MyeAppMainActivitySecondSplash.class, host.screens.get(1).getClass());
		assertTrue(AppHost.texts(host.screens.get(1)).contains("Welcome to MyeApp"));
		assertEquals(SelectItemActivity.class, first.getClass());
		// GlobalState set up the crash reporting (its reports go to a host that does not resolve here)
		assertTrue(host.app instanceof GlobalState);
		assertNotNull(ACRA.getErrorReporter().getCustomData("packageBuildDate"));
		// configres unpacked into the app's folder; the splash shows welcome.png, stretch 0, on #000000
		for (String f : new String[] { "welcome.png", "welcome.wav", "push.wav" })
			assertTrue(f, new File(host.appFolder() + f).length() > 0);
		ImageView picture = (ImageView) host.screens.get(0).findViewById(R.id.welcomepicture);
		assertNotNull(picture.getDrawable());
		// Stretch 0 gives CENTER_INSIDE, 1 gives FIT_XY and 2 gives FIT_CENTER, as the other tests
		// check.
		assertEquals(ImageView.ScaleType.CENTER_INSIDE, picture.getScaleType());
		assertEquals(Color.BLACK, background(host.screens.get(0)));
		assertEquals(Color.BLACK, background(host.screens.get(1)));
		// The welcome text's colour is used as its shadow colour.
		assertEquals(Color.WHITE, ((TextView) host.screens.get(1).findViewById(R.id.welcometext)).getShadowColor());
		// welcome.wav played by the background service
		assertEquals(1, sounds.size());
		assertTrue(host.screens.get(0).isFinishing() && host.screens.get(1).isFinishing());
	}

	@Test
	public void givenConfigShowsItsWelcomeTextColoursAndInitState() throws Exception {
		AppHost host = host();
		host.useConfig(config("text=\"Hello tester\" textcolor=\"#FF0000\" bgcolor=\"#00FF00\" bgstretchmode=\"1\"", "",
				"t", "Given"));
		Activity first = host.start(2000);
		// The splash, the second splash and the init state.
		assertEquals(3, host.screens.size());
		assertEquals(ImageView.ScaleType.FIT_XY,
				((ImageView) host.screens.get(0).findViewById(R.id.welcomepicture)).getScaleType());
		assertEquals(Color.GREEN, background(host.screens.get(0)));
		Activity second = host.screens.get(1);
		assertEquals(MyeAppMainActivitySecondSplash.class, second.getClass());
		assertEquals("Hello tester", ((TextView) second.findViewById(R.id.welcometext)).getText().toString());
		assertEquals(Color.RED, ((TextView) second.findViewById(R.id.welcometext)).getShadowColor());
		assertEquals(Color.GREEN, background(second));
		// an updated configuration as new as the shipped one is the one used
		assertEquals(SelectItemActivity.class, first.getClass());
		assertTrue(AppHost.texts(first).contains("Given"));
	}

	@Test
	public void withoutWelcomeTextGoesStraightToInitStateAndSilentModePlaysNoSound() throws Exception {
		AppHost host = host();
		recordSounds();
		((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		host.useConfig(config("bgstretchmode=\"2\"", "sound=\"welcome.wav\"", "t", "Given"));
		Activity first = host.start(2000);
		// Without welcome text there is no second splash: only the splash and the init state.
		assertEquals(2, host.screens.size());
		assertEquals(ImageView.ScaleType.FIT_CENTER,
				((ImageView) host.screens.get(0).findViewById(R.id.welcomepicture)).getScaleType());
		assertTrue(AppHost.texts(first).contains("Given"));
		assertTrue(host.screens.get(0).isFinishing());
		// The sound is configured, yet none plays while the ringer is silent.
		assertEquals(0, sounds.size());
	}

	@Test
	public void olderUpdatedConfigIsIgnoredForTheShippedOne() throws Exception {
		AppHost host = host();
		// One second older than the shipped configuration, so it is ignored.
		host.useConfig(config("", "", "t", "Given").replace("1262304000", "1262303999"));
		host.start(2000);
		// the shipped configuration's second splash and init state (its server, localhost:8765, is not the test's)
		assertEquals(MyeAppMainActivitySecondSplash.class, host.screens.get(1).getClass());
		assertTrue(AppHost.texts(host.screens.get(2)).contains("About"));
	}

	@Test
	public void blockedAppOpensBlockedScreenAndNoInitStateFinishesTheApp() throws Exception {
		AppHost host = host();
		// Set before the start so the app opens the blocked screen instead of its init state.
		AppControl.setAllowedToRun(host.app, false);
		host.useConfig(config("", "", "t", "Given"));
		Activity first = host.start(2000);
		assertEquals(BlockedApplicationActivity.class, first.getClass());
		assertTrue(AppHost.texts(first).contains(host.app.getString(R.string.blockedapplicationinfo)));
		assertEquals(2, host.screens.size());

		host = host();
		// No init state: after the splash the app finishes, leaving one screen.
		host.useConfig(config("", "", "", ""));
		host.start(2000);
		assertEquals(1, host.screens.size());
		assertTrue(host.last().isFinishing());
	}

	@Test
	public void restartAfterUpdateStartsAgainOnTheNewConfiguration() throws Exception {
		AppHost host = host();
		host.useConfig(config("", "", "t", "Before"));
		Activity before = host.start(2000);
		StateMachine old = Utils.getApplication(before).getStateMachine();
		// the update placed a new configuration, then restarts the app
		host.useConfig(config("", "", "t", "After"));
		old.restart(before);
		Activity after = host.follow(2000);
		assertTrue(before.isFinishing());
		// The screen before the last is the new splash, so the restart went through the start
		// again.
		assertEquals(MyeAppMainActivity.class, host.screens.get(host.screens.size() - 2).getClass());
		assertTrue(AppHost.texts(after).contains("After"));
		assertNotSame(old, Utils.getApplication(after).getStateMachine());
	}

	/** A small configuration: welcome attributes, welcome custitem attributes, init state and its select screen's title. */
	private static String config(String welcome, String custom, String init, String title) {
		// The init element is left out when init is empty, as the test of a missing init state
		// needs.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<myeappconfig>\n"
				+ "<modificationdate value=\"1262304000\"/>\n"
				+ "<welcome background=\"welcome.png\" " + welcome + "/>\n"
				+ "<serverlist><server>http://localhost:8765</server></serverlist>\n"
				+ "<customization><custitem name=\"welcome\" screen1duration=\"1\" screen2duration=\"1\" " + custom
				+ "/></customization>\n<dock/>\n"
				+ (init.isEmpty() ? "" : "<init state=\"" + init + "\"/>\n")
				+ "<states>\n<state id=\"t\" type=\"select\"><title>" + title + "</title><menu>"
				+ "<item title=\"One\" icon=\"\" onselect=\"state:t\"><text>One</text></item></menu></state>\n"
				+ "</states>\n</myeappconfig>\n";
	}

	/** A fresh app whose server shows no ad wall. */
	private static AppHost host() throws Exception {
		AppHost host = new AppHost();
		host.serverFile("myeapp/infos.properties", "showmmdads=0\n");
		return host;
	}

	private void recordSounds() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sounds.add(source);
			// A duration of 1000 ms with no preparation delay, so playback can be prepared.
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
	}

	private static int background(Activity a) {
		// Fails with ClassCastException if the background is not a plain colour.
		return ((ColorDrawable) a.findViewById(R.id.welcomebg).getBackground()).getColor();
	}
}
