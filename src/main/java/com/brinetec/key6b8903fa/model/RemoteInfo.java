/*
 * Holds per-app settings with their defaults, such as ads, pay screen, donate and featured-app
 * fields plus the push check delay; at construction only showMMDAds is read, from AdsMng.
 */
package com.brinetec.key6b8903fa.model;

import android.content.Context;

import java.io.Serializable;

public class RemoteInfo implements Serializable	{										
	public int stat = -1;
	public boolean showDonate = false;
	public String userAdsID = "";
	public boolean blockApplication = false;
	public int	pushServiceCheckDelay = DEFAULT_PUSH_CHECK_DELAY;

	public FeaturedApp featuredApp = new FeaturedApp();
	public int	payscreenduration = 5;
	public int	payscreenshowratio = 5;	
	public double appcost = 1.95;
	public String paypalpaymentreceiver = "";
	public String paypalappid = "";
	public boolean showUserAds;
	public boolean showMMDAds;

	public String adsID = "YOUR_ADS_PUBLISHER_ID";
	public int userAdRatio = 3;
	public int adsDisplayTime = 30;
	
	/**
	 * 900 seconds; PushNotificationMng uses it as the check period until the stored setting is
	 * loaded.
	 */
	public static final int DEFAULT_PUSH_CHECK_DELAY = 15*60;	//	push service is checked every X second (15 min by default)
	
	public class FeaturedApp implements Serializable {
		public int		id = -1;
		public String	title = "";
		public String	msg = "";
		public String	iconURL = "";
		public String	userURL = "";
	}

	public RemoteInfo(Context inContext) {
		super();
		showMMDAds = AdsMng.getShowMMDAds(inContext);
	}
}
