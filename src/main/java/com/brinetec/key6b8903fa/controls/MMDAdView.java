/*
 * An ad banner view built for an activity, size and ad unit, which requests an ad as soon as it is
 * constructed.
 */
package com.brinetec.key6b8903fa.controls;

import android.app.Activity;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class MMDAdView extends AdView {
	boolean exiting = false;
	
	public MMDAdView(Activity activity, AdSize size, String adUnitId) {
		super(activity, size, adUnitId);
				
		AdRequest r = new AdRequest();
		loadAd(r);
		
	}
	
}
