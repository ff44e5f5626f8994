/*
 * Reads and writes ad settings in the app's shared preferences. A stored value wins over a
 * default, which comes either from the remote info held by the application object or from string
 * resources. The setters write the same keys the getters read, so once a value is stored the
 * default is no longer consulted.
 */
package com.brinetec.key6b8903fa.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.brinetec.key6b8903fa.R;

public class AdsMng {

	public static String getBannerAdsActualID(Context context) {
		SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context), 0);
		
		// If the preference is there, use it. Otherwise default to the one fetched from server. 
		GlobalState gs = Utils.getApplication(context);
		// The remote ID is only the fallback when "bannerAdUserId" has never been stored.
		String riUserAdsId = gs.getRemoteInfo().userAdsID;
		
		String adId = settings.getString("bannerAdUserId", riUserAdsId);
		return adId;
	}	
	
	public static void setBannerAdsActualID(Context context, String userAdsID) {
		SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("bannerAdUserId", userAdsID);
		// commit writes before returning, so a later getter sees the new value; its boolean result
		// is ignored.
		editor.commit();
	}
	
	public static boolean getShowBannerAds(Context context) {
		SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context), 0);
		
		GlobalState gs = Utils.getApplication(context);
		// As with the banner ID, the remote flag is used only while "showBannerAds" is absent.
		boolean riShowAds = gs.getRemoteInfo().showUserAds;
		
		boolean showBannerAds = settings.getBoolean("showBannerAds", riShowAds);
		return showBannerAds;
	}	
	
	public static void setShowBannerAds(Context context, boolean showBannerAds) {
		SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context), 0);
		System.out.println("setShowBannerAds = " + showBannerAds);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("showBannerAds", showBannerAds);
		editor.commit();
	}

	public static boolean getShowMMDAds(Context context) {
		SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context), 0);
		// A resource value of exactly "1" means true; any other string means false.
		boolean showAds = settings.getBoolean("showMMDAds", context.getResources().getString(R.string.show_ads).equals("1") ? true : false);
		// Permanent removal overrides both the stored preference and the resource default.
		boolean permanentAdsRemoval = context.getResources().getString(R.string.permanent_ad_removal).equals("1") ? true : false;
		if(permanentAdsRemoval) {
			// Permanent ad removal: never show ads.
			showAds = false;
		}
		return showAds;
	}
	
	public static void setShowMMDAds(Context context, boolean showAds) {
		SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("showMMDAds", showAds);
		editor.commit();
	}
	
	public static boolean getShowLogoInMediaPlayer(Context context) {
		// The logo follows the same rule as the ads, including permanent removal.
		boolean showLogo = getShowMMDAds(context);
				
		return showLogo;
	}
}
