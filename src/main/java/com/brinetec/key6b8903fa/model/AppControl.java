/*
 * Stores a block flag in shared preferences, and allowedToRun returns its inverse, so the app may
 * run until setAllowedToRun(false) is called.
 */
package com.brinetec.key6b8903fa.model;

import android.content.Context;
import android.content.SharedPreferences;

public class AppControl {

	// By default we allow the app to run.
	public static boolean allowedToRun(Context context) {
		SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context), 0);
		boolean blocked = settings.getBoolean("blockedapplication", false);
		return !blocked;
	}
	
	public static void setAllowedToRun(Context context, boolean allowed) {
		SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context), 0);
		SharedPreferences.Editor editor = settings.edit();
		// Stored inverted so that a missing key reads as allowed.
		editor.putBoolean("blockedapplication", !allowed);
		editor.commit();
	}	
}
