package com.brinetec.key6b8903fa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;
import com.brinetec.key6b8903fa.services.AppBackgroundService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import myeappserver.MyeAppServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays Android's part for the app under Robolectric: starts the launcher activity the way Android does, runs the
 * app's timers and main looper, and opens each activity that the app asks for, printing what each screen shows.
 */
public class AppHost {
	public static MyeAppServer server;
	public static File serverData;
	public final List<Activity> screens = new ArrayList<Activity>();
	/** Intents the app started for other apps (dialer, browser, mail…). */
	public final List<Intent> outside = new ArrayList<Intent>();
	public final Application app = RuntimeEnvironment.getApplication();
	public final AppBackgroundService service;

	/** A fresh app: its static init state reset, the local server replacement on a free port with its own data folder. */
	public AppHost() throws Exception {
		Utils.resetInitState();
		// A new process holds no click taken by a former run's screens, nor a touch under way
		UIManager.clearClickEvent();
		UIManager.deleteTouchEventViewStack();
		// serverData is set whenever a server starts, so only the first host finds server null;
		// every later host stops the previous server and starts another on a new, empty data
		// folder.
		if (server == null || serverData != null) {
			// A fresh local server replacement for each run, with its own data folder
			if (server != null)
				server.stop();
			serverData = Files.createTempDirectory("myeappserver").toFile();
			// The URLs below are built from getPort, the port this server runs on.
			server = MyeAppServer.start(0, serverData);
		}
		System.setProperty("smartad.server", "http://localhost:" + server.getPort());
		// As Android does when it binds an app that targets Honeycomb MR1 or lower: its AsyncTasks run side by side
		if (app.getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.HONEYCOMB_MR1)
			AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// Background data is on, as Android has always answered since version 4
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
		// The device plays every sound and stream as a one-second medium
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The background service, created and bound as Android does when the app starts and binds it
		service = Robolectric.buildService(AppBackgroundService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppBackgroundService.class),
				service.onBind(new Intent()));
		// As on Android, unbinding does not call onServiceDisconnected (ServiceMng unbinds once it holds the Messenger)
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
	}

	/** Writes a file of the local server's data folder. */
	public void serverFile(String path, String text) throws Exception {
		File f = new File(serverData, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public String appFolder() {
		// Ends with "/", so a file name is appended directly.
		return app.getFilesDir().getAbsolutePath() + "/.brinetec/" + app.getString(R.string.app_key) + "/";
	}

	/** The shipped configuration's text, pointed at the local server's port. */
	public String shippedConfig() throws Exception {
		byte[] b = app.getResources().openRawResource(R.raw.myeappconfig).readAllBytes();
		return localize(new String(b, StandardCharsets.UTF_8));
	}

	public String localize(String config) {
		return config.replace("localhost:8765", "localhost:" + server.getPort());
	}

	/** Places a configuration where the app looks for an updated one (Utils.getUpdatedAppConfigFile). */
	public void useConfig(String config) throws Exception {
		File f = new File(appFolder() + "MyeAppConfig.xml");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), localize(config).getBytes(StandardCharsets.UTF_8));
	}

	/** Starts the app from its launcher activity, then follows the screens it opens for up to the given time. */
	public Activity start(long millis) throws Exception {
		// A configuration placed with useConfig before start is kept; the shipped one is written
		// only when none is there.
		if (!new File(appFolder() + "MyeAppConfig.xml").exists())
			useConfig(shippedConfig());
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		open(intent);
		return follow(millis);
	}

	public Activity open(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(c, intent).setup().windowFocusChanged(true).get();
		screens.add(a);
		// Runs what the activity posted while being set up, so the printed texts are those the
		// screen shows.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println(describe(a));
		return a;
	}

	/** Runs the app's timers and main looper, opening each activity it starts, until nothing happens for the given time. */
	public Activity follow(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedService();
			if (started != null)
				service.onStartCommand(started, 0, 1);
			Intent next = shadowOf(app).getNextStartedActivity();
			// An intent with no component, or one naming another package, is only recorded in
			// outside and never opened.
			if (next != null && next.getComponent() != null
					&& next.getComponent().getPackageName().equals(app.getPackageName())) {
				open(next);
				// Each screen the app opens restarts the quiet period, so following ends only
				// after millis pass with no new screen of the app.
				end = System.currentTimeMillis() + millis;
			} else if (next != null) {
				outside.add(next);
			} else {
				// The app's clock goes on with the real one, so its delayed posts run too
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			}
		}
		// The latest screen opened, possibly before this call; null only if no screen was ever
		// opened.
		return last();
	}

	public Activity last() {
		return screens.isEmpty() ? null : screens.get(screens.size() - 1);
	}

	/** The activity's name and its visible texts. */
	public static String describe(Activity a) {
		StringBuilder sb = new StringBuilder("[screen] " + a.getClass().getSimpleName() + ":");
		for (String t : texts(a))
			sb.append(" | ").append(t);
		return sb.toString();
	}

	public static List<String> texts(Activity a) {
		List<String> texts = new ArrayList<String>();
		collect(a.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View v, List<String> texts) {
		// An INVISIBLE or GONE view is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), texts);
	}
}
