/*
 * Static helpers for the ad library: a connectivity check, re-encoding of a URL, building a
 * device-info query string, fetching a remote text file over HTTP into a byte buffer, and calling
 * Activity.overridePendingTransition by reflection. The helpers share one piece of state, the
 * reflected Method, which is looked up once when the class loads. setActivityAnimation only uses
 * that Method and does nothing when it is null. initEnv changes a JVM-wide property, so it affects
 * every HttpURLConnection in the process, not only the ones opened here.
 */
package com.obrovia.smartad.model;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Locale;

public class Utils {

	/**
	 * Resolved during class initialisation by findOverridePendingTransitionMethod; it stays null
	 * if the lookup throws, and setActivityAnimation then skips the call.
	 */
	private static final Method sOverridePendingTransitionMethod = findOverridePendingTransitionMethod();

	/** Prepares the environment of the library's HTTP requests (no reuse of pooled connections). */
	public static void initEnv() {
		// A system property is process-wide, so this holds for later requests from any code, and
		// it only affects connections opened after it is set.
		System.setProperty("http.keepAlive", "false");
	}

	public static String getSharedPrefsKey() {
		return "SmartadPrefs";
	}

	public static boolean deviceOnline(Context ctx) {
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, for example in airplane
		// mode, so the null check must come before isConnected.
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public static String getEncodedURLString(String unencodedURL) {
		String encodedURL = "";
		try {
			URL url = new URL(unencodedURL);
			// The multi-argument URI constructor quotes characters that are illegal in each
			// component, so a path "/a b" comes out as "/a%20b". Any port, query or fragment is
			// kept.
			URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
			encodedURL = uri.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encodedURL;
	}

	/**
	 * Adds to the URL the parameters describing the device: app id, device id, language,
	 * model, OS version, and the last known location (latitude, longitude, country, city) if any.
	 */
	public static String buildDeviceInfoURLParams(Context ctx, String url, String appID) {
		String params = "appid=" + appID;
		params += "&did=" + DeviceMgr.getDeviceId(ctx);
		params += "&lang=" + Locale.getDefault().getLanguage();
		params += "&model=" + android.os.Build.MODEL;
		params += "&osver=" + android.os.Build.VERSION.RELEASE;

		Location loc = LocationMgr.getLastKnownLocation(ctx);
		if (loc != null) {
			params += "&lat=" + loc.getLatitude();
			params += "&lng=" + loc.getLongitude();
			params += "&country=" + LocationMgr.getCountryCodeFromLocation(ctx, loc);
			params += "&city=" + LocationMgr.getCityNameFromLocation(ctx, loc);
		}

		// A URL without '?' gets "?appid=…" appended, while one already ending in "?k=1" gets
		// "&appid=…", so existing parameters are kept.
		if (url.contains("?"))
			return url + "&" + params;
		else
			return url + "?" + params;
	}

	public static ByteArrayOutputStream getRemoteUTF8File(String filePath) {
		Log.v("ObroVia", "Fetching file " + filePath);
		ByteArrayOutputStream baos = null;
		HttpURLConnection connection = null;

		try {
			// No connect() call is made; getResponseCode sends the request, and the second call
			// reuses the status already read.
			connection = (HttpURLConnection) new URL(filePath).openConnection();
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/536.5 (KHTML, like Gecko) Chrome/19.0.1084.52 Safari/536.5");
			Log.v("ObroVia", "Response status: " + connection.getResponseCode());
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e("ObroVia", "Failed to get remote file: " + filePath);
				connection.disconnect();
				return null;
			}

			String line = "";
			InputStream is = connection.getInputStream();
			BufferedReader buffer = new BufferedReader(new InputStreamReader(is, "UTF8"));
			baos = new ByteArrayOutputStream();

			// Reading by lines re-joins the body with the platform separator, so "a\r\nb" is
			// stored as "a\nb\n" on Android, and a final separator is always added.
			while ((line = buffer.readLine()) != null) {
				baos.write((line + System.getProperty("line.separator")).getBytes("UTF8"));
			}
			buffer.close();
			// Closing a ByteArrayOutputStream has no effect, so the caller can still read the
			// returned buffer.
			baos.close();
			connection.disconnect();
		} catch (IOException ioe) {
			Log.e("ObroVia", "Failed to get remote file: " + ioe);
			if (connection != null)
				connection.disconnect();
			return null;
		} catch (Exception e) {
			Log.e("ObroVia", "Failed to get remote file: " + e);
			if (connection != null)
				connection.disconnect();
			return null;
		}

		return baos;
	}

	/**
	 * Returns null when the method is missing or access is denied; the static field relies on this
	 * to mark the animation as unavailable.
	 */
	public static Method findOverridePendingTransitionMethod() {
		try {
			return Activity.class.getMethod("overridePendingTransition", new Class[] { int.class, int.class });
		} catch (SecurityException e) {
			return null;
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	public static void setActivityAnimation(Activity act, int fadeInId, int fadeOutId) {
		if (sOverridePendingTransitionMethod != null) {
			try {
				// The two ids are autoboxed for invoke. Each failure is printed and swallowed, so
				// a failed animation never reaches the caller.
				sOverridePendingTransitionMethod.invoke(act, fadeInId, fadeOutId);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}
}
