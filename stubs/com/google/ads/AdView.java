// Stand-in for the Google AdMob SDK's AdView (outside code, not served by any registry): a banner-sized view that
// requests no ad and stays an empty banner.
package com.google.ads;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

public class AdView extends LinearLayout {
	private final String adUnitId;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		this.adUnitId = adUnitId;
		float density = activity.getResources().getDisplayMetrics().density;
		setMinimumWidth((int) (size.getWidth() * density));
		setMinimumHeight((int) (size.getHeight() * density));
	}

	public void loadAd(AdRequest request) {
		// No ad service here: nothing is requested, the banner stays empty.
		Log.v("AdView", "Ad unit " + adUnitId + ": no ad requested, empty banner");
	}
}
