/*
 * Shows a promotion screen before the app exits: a remotely configured featured app plus a Done
 * button that stays disabled during a countdown. PendingExitTimerTask counts down
 * payscreenduration seconds on a background thread and, through onProgressUpdate, updates the
 * button label each second. When the count ends it sets canLeave and enables the button. Done and
 * the back key, once canLeave is true, terminate the application. Views and clicks of the featured
 * app are reported in the background by SendFeaturedAppStatTask, which tries each configured
 * server in order.
 */
package com.brinetec.key6b8903fa.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;

import java.io.ByteArrayOutputStream;

public class PromoteAboutActivity extends Activity {
	protected GlobalState gs;
	/**
	 * Written by the countdown thread and read by onKeyDown on the UI thread; back does nothing
	 * until it is true.
	 */
	protected boolean canLeave = false;
	/**
	 * Shared countdown value: the background task decrements it, and onProgressUpdate reads it to
	 * build the label.
	 */
	private int pendingExitSecs;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);    	
		setContentView(R.layout.promoteabout);
		
		gs = Utils.getApplication(this);
    	
		LinearLayout featuredAppBox = (LinearLayout)findViewById(R.id.featuredAppBox);
		final int appId = gs.getRemoteInfo().featuredApp.id;
		// An id of -1 means there is no featured app, and the whole box is hidden.
		if (appId != -1) {
			TextView featuredAppTitle = (TextView)findViewById(R.id.featuredAppTitle);
			featuredAppTitle.setText(gs.getRemoteInfo().featuredApp.title);
			TextView featuredAppMsg = (TextView)findViewById(R.id.featuredAppMsg);
			featuredAppMsg.setText(gs.getRemoteInfo().featuredApp.msg);
			ImageView featuredAppIcon = (ImageView)findViewById(R.id.featuredAppIcon);
			UrlImageViewHelper.setUrlDrawable(featuredAppIcon, gs.getRemoteInfo().featuredApp.iconURL, false);				    			         
			featuredAppBox.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					// The click stat is started first, then the app's user URL is opened with
					// ACTION_VIEW.
					backgroundSendFeaturedAppStatClicked(appId);
					
					Intent i = new Intent(Intent.ACTION_VIEW);  							
					i.setData(Uri.parse(gs.getRemoteInfo().featuredApp.userURL)); 				 
					startActivity(i);						
				}
			});
			// A view stat is sent once each time the box is filled in onCreate.
			backgroundSendFeaturedAppStatViewed(appId);
		} else {
			featuredAppBox.setVisibility(View.GONE);
		}
		
		TextView localOffers = (TextView)findViewById(R.id.localOffers);
		localOffers.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
			}
		});
		LinearLayout localOffersBox = (LinearLayout)findViewById(R.id.localOffersBox);
		localOffersBox.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {			
		    }
		});

		
		Button buttondone = (Button)findViewById(R.id.buttondone);
		// Stays disabled until the countdown publishes 0.
		buttondone.setEnabled(false);
		buttondone.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				finish();
				Utils._terminateApplication();
			}
		});
		
		PendingExitTimerTask t = new PendingExitTimerTask();
		t.execute();
    }
	class PendingExitTimerTask extends AsyncTask<Void, Integer, Void> {
		protected Void doInBackground(Void... ignore) {
			// With a duration of 3 this publishes 3, 2 and 1 one second apart, then 0 after the
			// third second. A duration of 0 or less skips the loop and enables the button at once.
			pendingExitSecs = gs.getRemoteInfo().payscreenduration;					
			while (pendingExitSecs > 0) {				
				publishProgress(pendingExitSecs);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// An interrupt ends the task before canLeave is set, so the button stays
					// disabled and back stays blocked.
					return null;
				}
				pendingExitSecs--;
			}			
			canLeave = true;
			publishProgress(0);
			return null;
		}
		
		protected void onProgressUpdate(Integer... stepNumber) {
			int step = stepNumber[0];
			Button buttondone = (Button)findViewById(R.id.buttondone);
			// A nonzero step shows the remaining seconds; step 0 enables the button and switches
			// it to the close label.
			if (step != 0) {
				buttondone.setText(getString(R.string.promotewaitcount, pendingExitSecs));
			} else {
				buttondone.setEnabled(true);
				buttondone.setText(R.string.promoteclose);
			}
		}
	}	
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        switch(resultCode){         
           // Result code 1 makes this screen finish through the state machine, the same cascade
           // close used by the other activities.
           case 1:
              Log.v("Make me Droid", "Cascade close: activity " + this);
              GlobalState gs = Utils.getApplication(this);
              gs.getStateMachine().finishActivityForResult(this);
              break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Starts as true, so back is always consumed: before canLeave it is ignored, and after it
    	// the app is terminated.
    	boolean ret = true;
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		if (canLeave) {
	    		GlobalState gs = Utils.getApplication(this);
	           	gs.getStateMachine().backPressed(this, null);
	           	Utils._terminateApplication();
    		}
    	} else {
    		ret = super.onKeyDown(keyCode, event);
    	}
    	return ret;
    }
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = super.dispatchTouchEvent(ev);
		return UIManager.handlePrimaryTouchEvent(ret, ev);
	}
	
	public void backgroundSendFeaturedAppStatViewed(int featuredAppId) {
		SendFeaturedAppStatTask t = new SendFeaturedAppStatTask(featuredAppId, StatMode.VIEWED);
		t.execute();
	}	
	public void backgroundSendFeaturedAppStatClicked(int featuredAppId) {
		SendFeaturedAppStatTask t = new SendFeaturedAppStatTask(featuredAppId, StatMode.CLICKED);
		t.execute();
	}
	
	enum StatMode {
		VIEWED,
		CLICKED
	}
	
	class SendFeaturedAppStatTask extends AsyncTask<Void, String, Void> {
		private StatMode mode;
		private int featuredAppId = -1;
	    public SendFeaturedAppStatTask(int featuredAppId, StatMode mode) {
	    	this.featuredAppId = featuredAppId;
	    	this.mode = mode;
	    }
		/**
		 * Uses the first server that answers. For id 42 in view mode the request is serverUrl +
		 * "/remoting/sendfeatappinfo.php?id=42&did=<device>&a=v&appkey=<key>".
		 */
		protected Void doInBackground(Void... ignore) {
			GlobalState gs = Utils.getApplication(PromoteAboutActivity.this);
			String deviceID = Utils.getDeviceId(PromoteAboutActivity.this);
			
			String action;
			if (mode == StatMode.VIEWED) { // VIEWED: the featured app is being shown
				action = "v";
			} else { // CLICKED: the user clicked on the featured app box
				action = "c";
			}
			String appkey = getString(R.string.app_key);			
			for (int i = 0; i < gs.getConfiguration().serverList.size(); i++) {
				String serverUrl = gs.getConfiguration().serverList.get(i).url;
				String url = serverUrl + "/remoting/sendfeatappinfo.php";
				url += "?id=" + featuredAppId;
				url += "&did="+deviceID;
				url += "&a="+action;					
				url += "&appkey="+appkey;
				
				ByteArrayOutputStream baos = Utils.getRemoteUTF8File(url);
				// A null response means this server failed; the failure is logged and the next
				// server is tried. If every server fails, the stat is dropped.
				if (baos == null) {
					Log.e("BrineTec", "Failed to send featured app stat");
				} else {
					break;
				}
			} 
			return null;
		}
		protected void onProgressUpdate(String... result) {
		}
	}	

}
