package com.obrovia.smartad.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obrovia.smartad.R;
import com.obrovia.smartad.controls.MMDCompoundWebView;
import com.obrovia.smartad.model.RemoteAdsSettings;
import com.obrovia.smartad.model.Utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This activity shows an advertisement wall. It can only be closed once 
 * the wall duration has passed.
 */
public class WallActivity extends Activity {
	
	/**
	 * Set only by WallTimer once wallDuration seconds have passed (for example 15 gives 15000 ms)
	 * and never reset.
	 */
	boolean canCloseWall = false;	
	TextView closingText;
	Timer wallTimer;
		
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.v("ObroVia", "Wall activity running.");
		
		Utils.initEnv();
        requestWindowFeature(Window.FEATURE_NO_TITLE); // to get rid of the title bar
        setContentView(R.layout.smad_main);
        
        // get the settings passed
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry both adsSettings and mmdappid, because getExtras()
		// returns null when there are no extras.
		RemoteAdsSettings ras = (RemoteAdsSettings)extras.get("adsSettings"); 
		String MMDAppID = getIntent().getExtras().getString("mmdappid");
 		
		final FrameLayout mainLayout = (FrameLayout)findViewById(R.id.mainLayout);
		final MMDCompoundWebView webView = (MMDCompoundWebView)findViewById(R.id.webView);
		closingText = (TextView)findViewById(R.id.closingText);

		// setup the proper values from the passed settings
		closingText.setText(getString(R.string.closing_in, ras.wallDuration));
		// Color.parseColor throws IllegalArgumentException on strings it cannot read, so both
		// colors must be in a form such as "#RRGGBB".
		mainLayout.setBackgroundColor(Color.parseColor(ras.backgroundColor));
		closingText.setTextColor(Color.parseColor(ras.textColor));

	    // we need to load the web page 
		String requestURL = Utils.getEncodedURLString(Utils.buildDeviceInfoURLParams(this, ras.wallURL, MMDAppID));
		webView.webView().loadUrl(requestURL);
        
        // build a touch listener for the button
        closingText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Taps do nothing until the timer has fired.
				if (canCloseWall) {
					
	    			Log.d("ObroVia", "Exiting wall.");
		
					WallActivity.this.finish();
					
				}

			}
		});

        // run a timer after which the wall can be closed
        wallTimer = new Timer();

		// the wall duration is given in seconds
        wallTimer.schedule(new WallTimer(), 
        		ras.wallDuration * 1000);		

        Utils.setActivityAnimation(this,  
        		R.anim.slideinright,
        		R.anim.slideoutleft
        );
		
	}
	
	@Override
    public void onPause() {
		super.onPause();
	}

	@Override
    public void onResume() {
		super.onResume();
	}

	@Override
    public void onStop() {
	      super.onStop();
	    }

	@Override
    public void onDestroy() {
	      // Cancelling here stops a pending WallTimer from running and posting to closingText
	      // after the activity is gone.
	      wallTimer.cancel();
	      super.onDestroy();
	  }

	@Override
    protected void onActivityResult(int requestCode, final int resultCode,
    		final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (resultCode) {
	        // Only this result code closes the wall, and any other result leaves it open.
	        case 305414945:
	        	finish();
	        	break;
        }

	}
    
	/**
	 * Event handler that is needed so we can catch the Back button and prevent from exiting without user's consent.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_BACK)) { 

			if (!canCloseWall) { // disable back button until the wall can be closed

				// Returning without calling super keeps Activity from acting on Back.
				return false;
			
			}
			
	        return super.onKeyDown(keyCode, event);
		
		}
		

        return super.onKeyDown(keyCode, event);
        
	}
	
	/**
	 * One-shot task that unlocks closing once the wall duration has elapsed.
	 */
	protected class WallTimer extends TimerTask {

		@Override
		public void run() {

			Log.d("ObroVia", "Wall timer is called. Wall can now be closed");
				
			// we can now safely close the wall
			canCloseWall = true;
			// The task has already run, so cancel just releases the Timer's thread.
			wallTimer.cancel();
			
		    // run() executes on the Timer's background thread, so the text change is posted to the
		    // UI thread.
		    closingText.post(new Runnable() {
		         public void run() {

		    	    closingText.setText(Html.fromHtml("<b>" + getString(R.string.close) + "</b>"));
		    	    
		         }
		    });

			
		}
		
	}
	
}
