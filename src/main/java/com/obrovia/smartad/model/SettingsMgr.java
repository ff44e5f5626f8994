/*
 * Stores and reads the time the ad wall last showed, in whole seconds since the epoch, under one
 * key in the shared preferences named by Utils.getSharedPrefsKey(). Mode 0 is private mode. A
 * missing value reads as 0, so a fresh install counts as never shown.
 */
package com.obrovia.smartad.model;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsMgr {

        public static void storeWallLastShowingUpTime(Context context) {
                SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(), 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putLong("wallShowingUpTime", (System.currentTimeMillis() / 1000));
                editor.commit();
        }

        public static long getWallLastShowingUpTime(Context context) {
                SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(), 0);
                return settings.getLong("wallShowingUpTime", 0);
        }

}
