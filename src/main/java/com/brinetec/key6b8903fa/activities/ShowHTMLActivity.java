/*
 * Shows one configured HTML state in a web view, inside a layout with a sliding menu, a header bar
 * and a dock in the footer. onCreate looks up the state by the "stateid" intent extra and reports
 * it to the shared state machine. It then builds a data source object whose keyword replacement
 * fills the title, the HTML and the URL. Back presses walk the web view history first and only
 * then hand control to the state machine. Lifecycle calls are forwarded to the social helper and
 * the sliding menu control, and a broadcast receiver lets another activity close this one.
 */
package com.brinetec.key6b8903fa.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdSize;
import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.controls.MMDAdView;
import com.brinetec.key6b8903fa.controls.MMDCompoundWebView;
import com.brinetec.key6b8903fa.controls.MMDDock;
import com.brinetec.key6b8903fa.controls.ct.ControlCT;
import com.brinetec.key6b8903fa.model.AdsMng;
import com.brinetec.key6b8903fa.model.AnimationMng;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.CustomizationHelper;
import com.brinetec.key6b8903fa.model.DataSourceMng;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.StateMachine;
import com.brinetec.key6b8903fa.model.UIHelper;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;
import com.brinetec.key6b8903fa.social.MMDSocializer;

public class ShowHTMLActivity extends Activity implements StateMachine.ControlCapableState {
	
	WebView mWebView;
	MMDAdView adView = null;
    /**
     * Keyword source for the title, HTML and URL; it is saved under "dsi" so recreation keeps the
     * same values.
     */
    private DataSourceMng.DataSourceBaseObject dsobj = null;
	protected Configuration config;
	protected Configuration.ShowHTMLState state;
	private GlobalState gs;
	/**
	 * Set in onCreate from the layout setup; every lifecycle forward checks it for null before
	 * use.
	 */
	private ControlCT slidingMenuControlCT;
	Receiver broadcastReceiver;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Window features must be requested before any content view is set, so this precedes the
    	// layout setup below.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	// Inflates the showhtml layout inside the sliding menu holder and returns the control that
    	// the lifecycle methods forward to.
    	slidingMenuControlCT = UIHelper.setupContentViewWithSlideMenu(this, R.layout.showhtml, savedInstanceState);

    	MMDSocializer.onCreate(this, savedInstanceState);
    	
    	gs = Utils.getApplication(this);
    	config = gs.getConfiguration();
    	
    	String stateId = getIntent().getStringExtra("stateid");
    	// The cast requires the id to name a ShowHTMLState; any other state type throws
    	// ClassCastException here.
    	state = (Configuration.ShowHTMLState) config.getStateFromId(this, stateId);
    	
    	gs.getStateMachine().notifyNewState(this, state);
    	
    	// instanceof is false for a missing entry, so a first start or a bundle without "dsi"
    	// falls through to a fresh merge from the global data source.
    	if(savedInstanceState != null && savedInstanceState.getSerializable("dsi") instanceof DataSourceMng.DataSourceBaseObject) {
    		dsobj = (DataSourceMng.DataSourceBaseObject) savedInstanceState.getSerializable("dsi");
    	} else {
    		dsobj = new DataSourceMng.DataSourceObject();
    		dsobj = dsobj.mergeFromDSBaseObject(gs.getDataSourceBaseObject());
    	}
    	// Guarding the merge result keeps dsobj non-null for every later keyword replacement and
    	// for saving.
    	if(dsobj==null)
    		dsobj = new DataSourceMng.DataSourceObject();
    	
    	LinearLayout headerBar = (LinearLayout) findViewById(R.id.stateheader);
    	MMDDock dock = new MMDDock(this, state);

    	LinearLayout bottomBar = (LinearLayout) findViewById(R.id.bottombar);
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		bottomBar.addView(dock, lp);

		if (state.headerVisible == false)
    		headerBar.setVisibility(View.GONE);
    	if (state.footerVisible == false)
    		bottomBar.setVisibility(View.GONE);
    	
    	TextView tv = (TextView) findViewById(R.id.statetitle);
    	// An empty header image name shows the keyword-replaced title; otherwise the title is
    	// hidden and the configured image replaces it.
    	if (state.headerimg.equals(""))
    		tv.setText(dsobj.replaceTextKeywords(this, state.title));
    	else {
    		ImageView headerimg = (ImageView) findViewById(R.id.headerimg);
    		tv.setVisibility(View.GONE);
    		headerimg.setVisibility(View.VISIBLE);
    		Utils.setConfigIconToImage(this, state.headerimg, headerimg, false);
    	}
    	
    	if (!state.leftimg.equals("")) {
    		ImageView leftimg = (ImageView) findViewById(R.id.leftimg);
    		leftimg.setVisibility(View.VISIBLE);
    		ViewGroup.LayoutParams lpimg = leftimg.getLayoutParams();
    		// Side icons are square, sized to the configured top bar height converted from dp to
    		// pixels; a bar of 44 gives an icon 44 dp wide and 44 dp tall.
    		lpimg.width = Utils.convertDpToPx(this, gs.getConfiguration().customization.topBar.height);
    		lpimg.height = lpimg.width;
    		leftimg.setLayoutParams(lpimg);
    		Utils.setConfigIconToImage(this, state.leftimg, leftimg, false);
    		// Without a click target the icon is only decoration; with one, a tap browses through
    		// the state machine, passing the current state.
    		if (!state.leftclick.equals("")) {
    			leftimg.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	gs.getStateMachine().browse(ShowHTMLActivity.this,state.leftclick,null, null,state);
                    }
                });	
    		}
    	}
    	// Same setup as the left icon, using the right image and click target.
    	if (!state.rightimg.equals("")) {
    		ImageView rightimg = (ImageView) findViewById(R.id.rightimg);
    		rightimg.setVisibility(View.VISIBLE);
    		ViewGroup.LayoutParams lpimg = rightimg.getLayoutParams();
    		lpimg.width = Utils.convertDpToPx(this, gs.getConfiguration().customization.topBar.height);
    		lpimg.height = lpimg.width;
    		rightimg.setLayoutParams(lpimg);
    		Utils.setConfigIconToImage(this, state.rightimg, rightimg, false);
    		if (!state.rightclick.equals("")) {
    			rightimg.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	gs.getStateMachine().browse(ShowHTMLActivity.this,state.rightclick,null, null,state);
                    }
                });	
    		}
    	}
    	
        //check if we are reloading the activity, if so, restore browsing history
    	MMDCompoundWebView cv = (MMDCompoundWebView) findViewById(R.id.webview);
    	mWebView = cv.webView();
        // Lets the layout background show through pages that set no background of their own.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        
	    Log.d("BrineTec","URL="+state.url);	    
	    
	    // On a fresh start the content is loaded; on recreation the web view restores its saved
	    // history instead, so nothing is reloaded or re-replaced.
	    if(savedInstanceState==null) {
	    	String htmlData = state.html;
	    	String htmlURL = state.url;
	    	
	    	if(dsobj!=null) {
	    		htmlData = dsobj.replaceTextKeywords(this, htmlData);
	    		htmlURL = dsobj.replaceTextKeywords(this, htmlURL);
	    	}
	    	
	    	if(!htmlURL.equals("") && !htmlURL.equals("http://"))
	    		mWebView.loadUrl(htmlURL);
	    	else
	    		mWebView.loadDataWithBaseURL(null, htmlData, "text/html", "utf-8", null);
        } else {
	    	mWebView.restoreState(savedInstanceState);
	    }
        
		// A banner is added only when the device id is not "emulator", banner ads are enabled and
		// this state allows ads.
		if(!Utils.getDeviceId(this).equals("emulator") && AdsMng.getShowBannerAds(ShowHTMLActivity.this) && state.showads) {
			adView = new MMDAdView(this, AdSize.BANNER, AdsMng.getBannerAdsActualID(ShowHTMLActivity.this));
			LinearLayout layout = (LinearLayout)findViewById(R.id.adcontainer);
			layout.addView(adView);
		}

		CustomizationHelper.setHeaderHeight(findViewById(R.id.stateheader), config.customization.topBar.height);
		CustomizationHelper.setFooterHeight(findViewById(R.id.bottombar), config.customization.bottomBar.height);		

		// Registered here and unregistered in onDestroy; the pair must stay balanced, since
		// unregistering a receiver that is not registered throws.
		broadcastReceiver = new Receiver();        
		registerReceiver(broadcastReceiver, new IntentFilter("com.brinetec.Restart"));
	    
		AnimationMng.activityStarting(this);
    }
   	

	/**
	 * Runs when a child activity returns: hides the slide holder, records the exit for animations,
	 * and routes file chooser results to the state machine. RESULT_FIRST_USER from the child
	 * finishes this activity as well, passing the close down the stack.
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
     * Back is always reported as handled; Menu is offered to the state machine first and falls
     * back to the default handling when it returns false.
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
    	    	// Stops any page still loading before the state machine leaves this screen.
    	    	mWebView.stopLoading();
    	    	GlobalState gs = Utils.getApplication(this);
    	    	gs.getStateMachine().backPressed(this,state);
    	    }
    	} else if (keyCode == KeyEvent.KEYCODE_MENU) {
    		GlobalState gs = Utils.getApplication(this);
    		returnvalue = gs.getStateMachine().onMenuKeyPressed(keyCode, event, this, state);
        	if (!returnvalue)
        		returnvalue = super.onKeyDown(keyCode, event);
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
    	// Loading an empty URL after super.onDestroy clears the page; the receiver is unregistered
    	// last, matching its registration in onCreate.
    	mWebView.loadUrl("");
		unregisterReceiver(broadcastReceiver);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
    	MMDSocializer.onPause(this);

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

		CustomizationHelper.onStart(this.findViewById(R.id.activitymainlayout));
	}
	
	@Override
	public void onStop() {
    	if (slidingMenuControlCT != null)
        	slidingMenuControlCT.onStop();
		
		CustomizationHelper.onStop(this.findViewById(R.id.activitymainlayout));
		// Only a hint to the runtime to collect garbage; the runtime may ignore it.
		Runtime.getRuntime().gc();
		super.onStop();
	}
    
	/**
	 * Only the sliding menu control is exposed to the state machine; there is no main control.
	 */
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
		
		// The default dispatch runs first, and UIManager receives its result and the event; its
		// return value replaces the default.
		return UIManager.handlePrimaryTouchEvent(ret, ev);
	}
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
    	super.onSaveInstanceState(savedInstanceState);
    	// onCreate reads "dsi" back and restores the web view history only when this bundle is
    	// passed in again.
    	savedInstanceState.putSerializable("dsi", dsobj);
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
    		  gs.getStateMachine().finishActivityForResult(ShowHTMLActivity.this);
    	  }
    }    
}
