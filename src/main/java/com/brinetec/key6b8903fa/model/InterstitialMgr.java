package com.brinetec.key6b8903fa.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brinetec.key6b8903fa.activities.InterstitialActivity;

public class InterstitialMgr 
{


	public static void init(Context context, Configuration.InterstitialState interstitialState)
	{
		GlobalState gs = Utils.getApplication(context);

		boolean showInterstitial;
		// Once shown in this process, the interstitial is skipped whatever the display mode.
		if (gs.interstitialAlreadyShown)
			showInterstitial = false;
		else if (interstitialState.displayMode.equals("never"))
			showInterstitial = false;
		else if (interstitialState.displayMode.equals("everytime"))
			showInterstitial = true;
		else
		{
			// We check "per day" and "per week".
			// First, loads the latest interstitial appearance timestamp (0 means never).
			long latestAppearance = getLatestInterstitialAppearance(context);

			// Checks the latest appearance depending on the configuration.
			long currentTimestamp = System.currentTimeMillis() / 1000;
			// 86400 seconds; the week below is 604800.
			long oneDayInSeconds = 24 * 3600;
			long sevenDaysInSeconds = 7 * 24 * 3600;
			// The comparison is strict: exactly one day or week after the last showing does not
			// yet show it. Unknown modes never show.
			if (interstitialState.displayMode.equals("onceperday")) 
				showInterstitial = currentTimestamp > latestAppearance + oneDayInSeconds;
			else if (interstitialState.displayMode.equals("onceperweek")) 
				showInterstitial = currentTimestamp > latestAppearance + sevenDaysInSeconds;
			else
				showInterstitial = false;
			}
		
		if (showInterstitial)
		{
			// The flag and timestamp are stored before launching, so a failed launch still counts
			// as shown.
			gs.interstitialAlreadyShown = true;
			saveLatestInterstitialAppearance(context);
			
			// The cast requires the context to be an Activity; the result comes back with request
			// code 0.
			Intent intent = new Intent(context, InterstitialActivity.class);
			((Activity)context).startActivityForResult(intent, 0);
			
			}
		}


    /** Loads the latest interstitial appearance timestamp from the shared preferences file. */
    private static long getLatestInterstitialAppearance(Context context)	
	{
		String prefsKey = Utils.getSharedPrefsKey(context);
		// Mode 0 is private to the app; the same key and file are used by the saver below.
		final SharedPreferences settings = context.getSharedPreferences(prefsKey, 0);
		return settings.getLong("interstitialLatestAppearance", 0);
		} // getLatestInterstitialAppearance().

    /** Saves the latest interstitial appearance timestamp to the shared preferences file. */
    private static void saveLatestInterstitialAppearance(Context context)	
	{
		String prefsKey = Utils.getSharedPrefsKey(context);
		final SharedPreferences settings = context.getSharedPreferences(prefsKey, 0);
		final SharedPreferences.Editor prefsEditor = settings.edit();
		prefsEditor.putLong("interstitialLatestAppearance", System.currentTimeMillis() / 1000);
		
		// commit() writes synchronously, so the timestamp is stored before the activity starts.
		prefsEditor.commit();
		}

	}
