package com.obrovia.smartad;

import android.content.Context;
import android.util.Log;

import com.obrovia.smartad.model.Utils;
import com.obrovia.smartad.model.WallAds;

/**
 * This class manages the wall ads.
 */
public class MGD {

	/**
	 * Kept in a static field, so the context stays referenced after initWallAds returns.
	 */
	private static Context mContext = null;
	
	// the static method that is called to handle the wall ads
	public static void initWallAds(Context context, String MMDAppID) {
		
		Log.v("ObroVia", "MGD is initializing wall ads.");
		
		mContext = context;

		Utils.initEnv();
		
		// Offline devices return before any WallAds object is created, so nothing is fetched or
		// shown.
		if (!Utils.deviceOnline(mContext)) {
			return; // no online -> no ads will be displayed
		}

		WallAds wAds = new WallAds(mContext, MMDAppID);
		wAds.fetchWallAdInfo();

	}
	
}
