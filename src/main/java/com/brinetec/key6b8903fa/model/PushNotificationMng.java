/*
 * Polls a push endpoint on a repeating alarm and turns each returned entry into a status-bar
 * notification. start() runs handleStart() on a worker thread, which loads the check period,
 * registers a connectivity receiver and a receiver for the ping broadcast, then launches a
 * CheckMessageAsyncTask. Each task run fetches JSON, posts notifications by type, and always ends
 * by arming an RTC_WAKEUP alarm that sends the ping broadcast; PingSender then checks again or,
 * when offline, only re-arms the alarm, so the cycle sustains itself. create() must run first,
 * since the NotificationManager used by every show method is assigned only there; it and the
 * context are static and shared by all instances.
 */
package com.brinetec.key6b8903fa.model;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import com.brinetec.key6b8903fa.MyeAppMainActivity;
import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.activities.NotificationLaunchActivity;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationMng {
	/**
	 * Action of the broadcast the alarm sends; the same string registers PingSender and builds the
	 * alarm intent, so both uses must stay equal.
	 */
	private static final String PING_ACTION = "com.brinetec.ping";
	private static Context mContext = null;
	private static NotificationManager mNM = null;
	
    private PingSender pingSender;
    private NetworkConnectionIntentReceiver netConnReceiver;	
    
    /**
     * Seconds between checks; starts at 900 and is replaced by the stored setting in handleStart.
     */
    private int messageCheckPeriod = RemoteInfo.DEFAULT_PUSH_CHECK_DELAY;
    /**
     * Wall-clock time in ms of the last check made while online; 0 lets the first check pass the
     * throttle.
     */
    private long lastCheckTime = 0;
    
    /**
     * Fixed notification ID, so a newer app-update notice replaces the older one instead of
     * stacking.
     */
    private int	NOTIFICATION_APP_UPDATED = 15;
	
    public PushNotificationMng(Context context) {
    	mContext = context;
    }
        
    public void create(Context context) {
    	mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);    	
    }

    public void start(final Context context)
    {
    	mContext = context;
    	// Loads and initializes AsyncTask on the calling thread before the worker thread below
    	// creates the first task; a missing class is only logged.
    	try {
    		Class.forName("android.os.AsyncTask");
    	}
    	catch (ClassNotFoundException e) {
    		e.printStackTrace();
    	}
    	
    	new Thread(new Runnable() {
    		public void run() {
    			handleStart(context);
    		}
    	}, "MMDPushService").start();
    }
    
    public void stop(Context context)
    {
    }

    /**
     * synchronized together with the null checks, so each receiver is registered once per instance
     * even if start() is called repeatedly; receivers go on mContext, the context last passed to
     * start().
     */
    synchronized void handleStart(Context context) {
    	Log.v("BrineTec", "PushNotificationMng(): handleStart()");
    	
		messageCheckPeriod = SettingsPersistance.getPushCheckDelay(context);
		        
        if (netConnReceiver == null) {
            netConnReceiver = new NetworkConnectionIntentReceiver();
            mContext.registerReceiver(netConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        if (pingSender == null)	{
            pingSender = new PingSender();
            mContext.registerReceiver(pingSender, new IntentFilter(PING_ACTION));
        }        
        
		checkMessageAvailability();
	}
	    
    private void showNotification(String inTitle, String inMessage, String inActionUrl) {
    	Notification notification = new Notification(R.drawable.icon, inMessage, System.currentTimeMillis());
    	// Tapping opens NotificationLaunchActivity, which receives the title, text and action URL
    	// as extras.
    	Intent intent = new Intent(mContext, NotificationLaunchActivity.class);
    	intent.putExtra("title", inTitle);
    	intent.putExtra("text", inMessage);
    	intent.putExtra("actionurl", inActionUrl);    	
    	
    	// A time-based request code gives each notification its own PendingIntent, so a later
    	// notification's extras do not overwrite an earlier one's.
    	PendingIntent pendingIntent = PendingIntent.getActivity(mContext, (int)System.currentTimeMillis(), intent, 0);
    	notification.setLatestEventInfo(mContext, inTitle, inMessage, pendingIntent);
    	notification.flags |= Notification.FLAG_AUTO_CANCEL;
    	    	
    	// Random ID in 0..99999, so message notifications stack rather than replace one another.
    	mNM.notify((int)(Math.random() * 100000.0), notification);
	}
    
    private void showAppUpdateNotification() {
    	Notification notification = new Notification(R.drawable.icon, mContext.getString(R.string.application_updated_notif), System.currentTimeMillis());
    	Intent intent = new Intent(mContext, MyeAppMainActivity.class);    	
    	PendingIntent pendingIntent = PendingIntent.getActivity(mContext, (int)System.currentTimeMillis(), intent, 0);
    	notification.setLatestEventInfo(mContext, 
    			mContext.getString(R.string.app_name), 
    			mContext.getString(R.string.application_updated_notif), pendingIntent);
    	notification.flags |= Notification.FLAG_AUTO_CANCEL;
    	    	
    	mNM.notify(NOTIFICATION_APP_UPDATED, notification);
    }
    
    private void showEventOfferNotification(String inTitle, String inMessage) {
    	Notification notification = new Notification(R.drawable.icon, inTitle, System.currentTimeMillis());
    	Intent intent = new Intent(mContext, MyeAppMainActivity.class);    	
    	PendingIntent pendingIntent = PendingIntent.getActivity(mContext, (int)System.currentTimeMillis(), intent, 0);
    	notification.setLatestEventInfo(mContext, 
    			inTitle, 
    			inMessage, pendingIntent);
    	notification.flags |= Notification.FLAG_AUTO_CANCEL;
    	    	
    	mNM.notify((int)(Math.random() * 100000.0), notification);
    }
    
    private void showOpenURLNotification(String inTitle, String inMessage, String inURL) {
        Notification notification = new Notification(R.drawable.icon, inTitle, System.currentTimeMillis());
 
        // Tapping hands the URL to whatever activity handles ACTION_VIEW for it, not to this app.
        Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(inURL));
 
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
 
        notification.setLatestEventInfo(mContext, inTitle, inMessage, contentIntent);
    	notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNM.notify((int)(Math.random() * 100000.0), notification);

    }

    private String getClientId()
    {
    	return Utils.getDeviceId(mContext);
    }
    
    public void checkMessageAvailability() {
    	CheckMessageAsyncTask at = new CheckMessageAsyncTask();
    	at.execute();	
    }
    
    private void scheduleNextPing() {
    	Log.v("BrineTec", "PushNotificationMng: scheduling next ping");
    	// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, and
    	// AlarmManager.set replaces an alarm for the same PendingIntent, so at most one ping is
    	// pending.
    	PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(PING_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
    	Calendar wakeUpTime = Calendar.getInstance();
    	wakeUpTime.setTimeInMillis(System.currentTimeMillis());
    	// Example: messageCheckPeriod 900 sets the alarm 15 minutes from now; RTC_WAKEUP wakes the
    	// device for it.
    	wakeUpTime.add(Calendar.SECOND, messageCheckPeriod);
    	AlarmManager aMgr = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
    	aMgr.set(AlarmManager.RTC_WAKEUP, wakeUpTime.getTimeInMillis(), pendingIntent);    	
    }
    
    private boolean isOnline() {
    	boolean online = false;
    	
    	if (mContext != null) { 
	    	ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	
	    	if (cm != null) {
	            NetworkInfo ni = cm.getActiveNetworkInfo();
	            // Needs an active network that is both available and connected; a null context or
	            // manager counts as offline.
	            if (ni != null && ni.isAvailable() && ni.isConnected())
	            	online = true;
	    	};
    	}
    	
    	return online;
    }
    
    public class PingSender extends BroadcastReceiver {	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		// Offline pings skip the check but re-arm the alarm, so polling continues until a ping
    		// finds the network up.
    		if (isOnline())
    			checkMessageAvailability();
    		else
    			scheduleNextPing();
        }
    }	    
    
    private class NetworkConnectionIntentReceiver extends BroadcastReceiver {
    	public void onReceive(Context ctx, Intent intent) {
    		// The wake lock covers only the online test and the task launch; the task takes its
    		// own lock for the network work.
    		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
    		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MMD");
    		wl.acquire();
    		
            if (isOnline())
            	checkMessageAvailability();
            
    		wl.release();
        }
    }

	private class CheckMessageAsyncTask extends AsyncTask<Void, Void, Void> {
    	
	 	@Override
    	protected Void doInBackground(Void... params) {
    		PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
    		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MMD");
    		wl.acquire();
    	
    		// Throttle: runs only when more than 90% of the period has passed since the last
    		// online check, e.g. a period of 900 s needs over 810000 ms, so connectivity events
    		// and pings arriving close together trigger one request.
    		if ((System.currentTimeMillis() - lastCheckTime) > 0.9 * (messageCheckPeriod * 1000)) {
    			if (isOnline()) {
    				// Set before the request, so a failed fetch or disabled background data still
    				// counts as a check for the throttle.
    				lastCheckTime = System.currentTimeMillis();
    	        	ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    				
    				// With background data turned off no request is made, though the next ping is
    				// still scheduled below.
    				if (cm.getBackgroundDataSetting()) {
    					Log.v("BrineTec", "PushNotificationMng: checking messages");
    					String appkey = mContext.getString(R.string.app_key);
    					String did = getClientId();
    					String serverName = SettingsPersistance.getStoredServerUrl(mContext);
    					
    					if (serverName != null) {
		    				serverName = serverName.replace("http://", "http://push-");
		    				serverName = serverName.replace("https://", "https://push-");
    					
    						String serviceUrl = serverName + "/remoting/getpush.php";
		    				serviceUrl += "?appkey=" + appkey;
			    				
		    				// Final URL is
		    				// <server>/remoting/getpush.php?appkey=<app_key>&did=<device id>; a
		    				// null buffer means the fetch failed and nothing is shown.
		    				ByteArrayOutputStream baos = Utils.getRemoteUTF8File(serviceUrl + "&did=" + did);
			    				
		    				if (baos == null)
		    					Log.e("BrineTec", "Failed to retrieve PUSH message status from MMD service.");
		    				else {
		    					String jsonData = baos.toString();
		    					JSONObject jobj;
		    					
		    					try {
		    						jobj = new JSONObject(jsonData);
			    						    					
		    						// Only result "available" leads to notifications; a missing
		    						// result key throws JSONException and is logged like malformed
		    						// JSON.
		    						if (jobj != null && jobj.getString("result").equals("available")) {
		    							PushNotificationList notifs = new PushNotificationList(jobj);
		    							// Ends at the value set by the last MSG, EVTOFFER or
		    							// OPENURL entry in the batch: OPENURL resets it to false,
		    							// while APPUPDATE and invalid entries leave it unchanged.
		    							boolean playSound = false;
		    							
		    							for (int i = 0; i < notifs.notifications.size(); i++) {
		    								PushNotification notif = notifs.notifications.get(i);
		    								
		    								if (!notif.isValidNotification())
		    									Log.w("BrineTec", "Invalid notification format.");
		    								else if (notif.type.equals("MSG")) {
		    									Log.v("BrineTec", "Received user message!");
		    									playSound = true;		    									
		    									
		    									// The screen field becomes a state: action URL,
		    									// which NotificationLaunchActivity receives as an
		    									// extra.
		    									String actionUrl = "state:" + notif.screen;
		    									showNotification(notif.title, notif.message, actionUrl);
		    								}
		    								else if (notif.type.equals("APPUPDATE")) {
		    									Log.v("BrineTec", "Received app update notification!");
		    									showAppUpdateNotification();
		    								}
		    								else if (notif.type.equals("EVTOFFER")) {
		    									Log.v("BrineTec", "Received new event/offer notification!");
		    									playSound = true;
		    									showEventOfferNotification(notif.title, notif.message);
		    								}
		    								else if (notif.type.equals("OPENURL")) {
		    									Log.v("BrineTec", "Received URL to be opened!");
		    									playSound = false;
		    									// For OPENURL the screen field carries the URL
		    									// itself.
		    									showOpenURLNotification(notif.title, notif.message, notif.screen);
		    								}
		    							}
		    							
		    							// At most one sound per batch, and none in silent mode.
		    							if (playSound && !AudioMng.inSilentMode(mContext))
					        				AudioMng.playPushNotificationSoundFromSettings(mContext);
		    						}
		    					}
		    					catch (JSONException e) {
		    						Log.e("BrineTec", "Invalid JSON format for PUSH message reception.");
        							e.printStackTrace();
		    					}
		    				}
    					}
    				}
	            }
	    	}
    		
    		// Reached on every path, including throttled, offline and failed runs, which keeps the
    		// ping cycle alive.
    		scheduleNextPing();
    		
    		wl.release();
    		
    		return null;
    	}
        
        @Override
        protected void onProgressUpdate(Void... values) {
        }
	}	
}
