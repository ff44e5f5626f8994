/*
 * Stores and reads two settings, the server URL and the push check delay, in the app's
 * SharedPreferences file named by Utils.getSharedPrefsKey, opened in private mode 0. Each store
 * uses commit, which writes to disk before returning.
 */
package com.brinetec.key6b8903fa.model;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsPersistance {

	public static void storeServerUrl(Context context, String serverUrl) {
		SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("serverUrl", serverUrl);
		editor.commit();		
	}

	public static String getStoredServerUrl(Context context) {
		SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context), 0);
		// Returns null when no URL has been stored.
		String serverUrl = settings.getString("serverUrl", null);
		return serverUrl;
	}

	public static void storePushCheckDelay(Context context, int delay) {
		SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("pushCheckDelay", delay);
		editor.commit();		
	}

	/**
	 * Get push messages check delay
	 * @param context
	 * @return stored delay, 900 if none was stored
	 */
	public static int getPushCheckDelay(Context context) {
		SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context), 0);
		// RemoteInfo.DEFAULT_PUSH_CHECK_DELAY is returned when nothing has been stored yet.
		int delay = settings.getInt("pushCheckDelay", RemoteInfo.DEFAULT_PUSH_CHECK_DELAY);
		return delay;
	}

}
