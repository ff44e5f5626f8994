/*
 * Activity with the same result, key, touch, save and broadcast handling as the HTML state screen,
 * but with a fixed layout and no state lookup. onCreate only inflates testactivitylayout, fetches
 * the application state, creates a WebView in code and registers the restart receiver.
 * slidingMenuControlCT is not assigned in this class, so the null checks in the lifecycle methods
 * skip forwarding to it.
 */
package com.brinetec.key6b8903fa.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.webkit.WebView;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.controls.MMDAdView;
import com.brinetec.key6b8903fa.controls.ct.ControlCT;
import com.brinetec.key6b8903fa.model.AnimationMng;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.StateMachine;
import com.brinetec.key6b8903fa.model.UIHelper;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;
import com.brinetec.key6b8903fa.social.MMDSocializer;

public class TestActivity extends Activity implements StateMachine.ControlCapableState {
	
	WebView mWebView;
	MMDAdView adView = null;
	protected Configuration config;
	protected Configuration.ShowHTMLState state;
	private GlobalState gs;
	private ControlCT slidingMenuControlCT;
	Receiver broadcastReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.testactivitylayout);
    	
    	gs = Utils.getApplication(this);
    	// Created in code rather than found in the layout; back handling, saving and onDestroy all
    	// use this instance.
    	mWebView = new WebView(this);

		// Registered here and unregistered in onDestroy; the pair must stay balanced.
		broadcastReceiver = new Receiver();        
		registerReceiver(broadcastReceiver, new IntentFilter("com.brinetec.Restart"));
    }

	/**
	 * Hides the slide holder, records the exit for animations, routes file chooser results to the
	 * state machine, and on RESULT_FIRST_USER finishes this activity too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		//Pop the slide stack of the current slide.
		UIHelper.hideSlideHolder(this);
		
    	AnimationMng.activityExited(this);
    	
		switch (requestCode) {
		case StateMachine.WEBVIEW_FILE_CHOOSER:
	    	gs.getStateMachine().handleActionResult(this, requestCode, resultCode, data);
	    	break;
		}
    	
		switch(resultCode)
		{
		case Activity.RESULT_FIRST_USER:
			Log.v("Make me Droid", "Cascade close: activity "+this);
			// This local shadows the field gs but comes from the same Utils.getApplication call.
			GlobalState gs = Utils.getApplication(this);
			gs.getStateMachine().finishActivityForResult(this);		
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
    /**
     * Back is always reported as handled: it walks web view history first and only with none left
     * goes to the state machine.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
    	boolean returnvalue = true;
    	if (keyCode == KeyEvent.KEYCODE_BACK)  
    	{
    	    if (mWebView.canGoBack())
    	        mWebView.goBack();
    	    else
    	    {
    	    	mWebView.stopLoading();
    	    	GlobalState gs = Utils.getApplication(this);
    	    	gs.getStateMachine().backPressed(this,state);
    	    }
    	} else {
    		returnvalue = super.onKeyDown(keyCode, event);
    	}
	      
    	return returnvalue;  
    }
    
	@Override
	public void onDestroy() {
		Log.v("BrineTec", "ShowHTMLActivity is being destroyed");
		
    	MMDSocializer.onDestroy(this);

		super.onDestroy();
    	// Loads an empty URL into the web view after super.onDestroy, then removes the receiver
    	// registered in onCreate.
    	mWebView.loadUrl("");
		unregisterReceiver(broadcastReceiver);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
    	MMDSocializer.onPause(this);

    	// The null check is needed because nothing in this class sets the control.
    	if (slidingMenuControlCT != null)
        	slidingMenuControlCT.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
    	MMDSocializer.onResume(this);
    	    	
    	if (slidingMenuControlCT != null)
        	slidingMenuControlCT.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();

    	if (slidingMenuControlCT != null)
        	slidingMenuControlCT.onStart();

	}
	
	@Override
	public void onStop() {
    	if (slidingMenuControlCT != null)
        	slidingMenuControlCT.onStop();
		
		// Only a hint to the runtime to collect garbage before stopping.
		Runtime.getRuntime().gc();
		super.onStop();
	}
    
	public ControlCT getMainControl() {
		return null;
	}
	
	@Override
	public ControlCT getSlidingMenuControl() {
		return slidingMenuControlCT;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = super.dispatchTouchEvent(ev);
		
		// The default dispatch runs first, and UIManager decides the returned value from its
		// result and the event.
		return UIManager.handlePrimaryTouchEvent(ret, ev);
	}
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
    	// Only the web view's state is added to the bundle; no data source is saved here.
    	super.onSaveInstanceState(savedInstanceState);
    	// save webview
   		mWebView.saveState(savedInstanceState);
    }
    
    @Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
	}
    
    // Allows closing from another activity.
    private class Receiver extends BroadcastReceiver {
    	  /**
    	   * Any broadcast with the restart action finishes this activity through the state
    	   * machine.
    	   */
    	  @Override
    	  public void onReceive(Context context, Intent intent) {
    		  gs.getStateMachine().finishActivityForResult(TestActivity.this);
    	  }
    }    
}
