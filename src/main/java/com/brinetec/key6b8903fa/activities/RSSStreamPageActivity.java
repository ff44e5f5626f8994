/*
 * Shows one RSS feed entry as a styled HTML page inside the app's configurable state framework.
 * onCreate looks up the state named by the "stateid" intent extra and takes the entry from the
 * saved bundle or from the application's GlobalState. It then builds the header, dock, icons and
 * optional banner ad, and loads the wrapped entry HTML into the embedded WebView. The back key
 * walks WebView history before handing control to the state machine. A restart broadcast, or a
 * child result of RESULT_CLOSE_ALL, finishes this activity as part of a cascade close.
 */
package com.brinetec.key6b8903fa.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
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
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.RSSStream;
import com.brinetec.key6b8903fa.model.StateMachine;
import com.brinetec.key6b8903fa.model.UIHelper;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;
import com.brinetec.key6b8903fa.social.MMDSocializer;

/**
 * Implements ControlCapableState so the state machine can ask for this screen's controls; only the
 * sliding menu control is exposed.
 */
public class RSSStreamPageActivity extends Activity implements StateMachine.ControlCapableState {
	/**
	 * Returned by the UIHelper layout setup and null-checked before every lifecycle forward below.
	 */
	private ControlCT slidingMenuControlCT;
	public ProgressDialog progressDialog;
    Receiver broadcastReceiver;
	protected Configuration config;
	/**
	 * Configuration entry for this screen; it supplies header and footer visibility, icons, click
	 * targets and the ad flag.
	 */
	protected Configuration.RSSStreamState state;
	protected String rtspURL = "";
	/**
	 * Entry being displayed; onSaveInstanceState stores it under "streamItem" so a recreated
	 * activity does not depend on GlobalState still holding it.
	 */
	RSSStream.Item streamItem = null;
	MMDAdView adView = null;
	/**
	 * Full HTML document built in onCreate: style header, entry body, optional read-more link,
	 * then the closing body tag.
	 */
	String content;
	WebView mWebView;
	GlobalState gs;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        slidingMenuControlCT = UIHelper.setupContentViewWithSlideMenu(RSSStreamPageActivity.this, R.layout.rssstreampage, savedInstanceState);        
		MMDSocializer.onCreate(this, savedInstanceState);
        gs = Utils.getApplication(this);
        // Reading configuration
        config = gs.getConfiguration();
        // Retrieving state
        String stateId = getIntent().getStringExtra("stateid");
        // The cast assumes the id names an RSS stream state; any other state type throws
        // ClassCastException here.
        state = (Configuration.RSSStreamState)config.getStateFromId(this, stateId);
        // On recreation the entry is read back from the bundle written by onSaveInstanceState, not
        // from GlobalState.
        if(savedInstanceState != null)
        	streamItem = (RSSStream.Item) savedInstanceState.getSerializable("streamItem");
        else
        	streamItem = gs.getStreamItem();
        // Customizing header bar
    	LinearLayout headerBar = (LinearLayout) findViewById(R.id.stateheader); 
        // Adding dock
        MMDDock dock = new MMDDock(this, state);
        LinearLayout bottomBar = (LinearLayout) findViewById(R.id.bottombar);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        bottomBar.addView(dock, lp);

        // and optionally disables them
        if(!state.headerVisible)
        	headerBar.setVisibility(View.GONE);
        if(!state.footerVisible)
        	bottomBar.setVisibility(View.GONE);
        if(streamItem.link != null && streamItem.link.length() > 0);
        // Customizing title
		TextView tv = (TextView)findViewById(R.id.statetitle);
        // With no header image configured, the entry title is shown as text, and Html.fromHtml
        // renders any markup the feed put in it.
        if(state.headerimg.equals(""))
        	tv.setText(Html.fromHtml(streamItem.title));
        else {
    		ImageView headerimg = (ImageView)findViewById(R.id.headerimg);
    		tv.setVisibility(View.GONE);
    		headerimg.setVisibility(View.VISIBLE);
        	Utils.setConfigIconToImage(RSSStreamPageActivity.this, state.headerimg, headerimg, false);
        }        
        // Customizing Icons
        if(!state.leftimg.equals("")) {
    		ImageView leftimg = (ImageView)findViewById(R.id.leftimg);
    		leftimg.setVisibility(View.VISIBLE);
    		ViewGroup.LayoutParams lpimg = leftimg.getLayoutParams();
    		// The icon is made square, with its side equal to the configured top bar height
    		// converted from dp to pixels.
    		lpimg.width = Utils.convertDpToPx(RSSStreamPageActivity.this, gs.getConfiguration().customization.topBar.height);
    		lpimg.height = lpimg.width;
    		leftimg.setLayoutParams(lpimg);
    		Utils.setConfigIconToImage(RSSStreamPageActivity.this, state.leftimg, leftimg, false);
    		// A click navigates to the configured target state, passing this state as the origin.
    		if(!state.leftclick.equals(""))
        		leftimg.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    			        gs.getStateMachine().browse(RSSStreamPageActivity.this, state.leftclick, null, null, state);
    				}});        	
        }

        if(!state.rightimg.equals("")) {
    		ImageView rightimg = (ImageView)findViewById(R.id.rightimg);
    		rightimg.setVisibility(View.VISIBLE);
    		ViewGroup.LayoutParams lpimg = rightimg.getLayoutParams();
    		lpimg.width = Utils.convertDpToPx(RSSStreamPageActivity.this, gs.getConfiguration().customization.topBar.height);
    		lpimg.height = lpimg.width;
    		rightimg.setLayoutParams(lpimg);
    		Utils.setConfigIconToImage(RSSStreamPageActivity.this, state.rightimg, rightimg, false);
    		if(!state.rightclick.equals(""))
        		rightimg.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    			        gs.getStateMachine().browse(RSSStreamPageActivity.this, state.rightclick, null, null, state);
    				}});        	
		
        }
		// Reading Webview content, and adding styling information
		MMDCompoundWebView mWebViewCtr = (MMDCompoundWebView)findViewById(R.id.webview);
		mWebView = mWebViewCtr.webView();
		content = "";
		// content_encoded is preferred; description is used only when content_encoded is null or
		// empty.
		if(streamItem.content_encoded == null || streamItem.content_encoded.equals("")) {
			content = streamItem.description;
		} else {
			content = streamItem.content_encoded;
		}
		String header = "";
		header += "<html><head><style type=\"text/css\">";
		header += "body {background-color:white;font-size:16px;line-height:24px;text-align:justify;}";
		header += "img {display:block;padding-bottom:10px;}";
		header += "p {padding-bottom:5px;}";
		header += "</style></head><body>";
		// For example, a body of "<p>Hi</p>" becomes "<html><head><style
		// ...></style></head><body><p>Hi</p>" before the footer is appended.
		content = header + content;
		// Footer
		String footer = "";
		// A read-more link is added only when the entry has a non-empty link; its label comes from
		// string resources.
		if(streamItem.link != null && streamItem.link.length() > 0) {
			footer += "<br/><center>";
			footer += "<a href='" + streamItem.link + "'>" + getString(R.string.readmore) + "</a>";
			footer += "</center><br/>";
		}
		footer += "</body>";
		content = content + footer;
		// A fresh start loads the built HTML with no base URL. After recreation the WebView
		// restores its own saved page and history, so the HTML built above is not loaded.
		if(savedInstanceState == null)
		mWebView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
		else {
			mWebView.restoreState(savedInstanceState);
		}
		// Loading ads if needed
		if(!Utils.getDeviceId(this).equals("emulator") && AdsMng.getShowBannerAds(this) && state.showads) {		
			adView = new MMDAdView(
					this, 
					AdSize.BANNER, 
					AdsMng.getBannerAdsActualID(this));
			LinearLayout layout = (LinearLayout)findViewById(R.id.adcontainer);
			layout.addView(adView);
		}
		CustomizationHelper.setHeaderHeight(findViewById(R.id.stateheader), config.customization.topBar.height);
		CustomizationHelper.setFooterHeight(findViewById(R.id.bottombar), config.customization.bottomBar.height);

		// Registering receiver for closing all activities in the chain
		broadcastReceiver = new Receiver();
        // Any "com.brinetec.Restart" broadcast finishes this activity through the state machine;
        // onDestroy unregisters the receiver.
        registerReceiver(broadcastReceiver, new IntentFilter("com.brinetec.Restart"));
       	AnimationMng.activityStarting(this);
    }

	/**
	 * A child that ends with RESULT_CLOSE_ALL makes this activity finish the same way, so the
	 * whole chain closes back to front. Other result codes only hide the slide holder and play the
	 * exit animation.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		UIHelper.hideSlideHolder(this);
		AnimationMng.activityExited(this);
    	switch (resultCode) {
    		case StateMachine.RESULT_CLOSE_ALL:
    			Log.v("Make me Droid", "Cascade close: activity "+ this);
    	        GlobalState gs = Utils.getApplication(this);
    			gs.getStateMachine().finishActivityForResult(this);	    			        		 
    			break;
    	}
    	super.onActivityResult(requestCode, resultCode, intent);
    }	
    
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		boolean result;
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {  
	    	// Back first steps through pages opened from links inside the WebView; the key is
	    	// consumed in both branches.
	    	if (mWebView.canGoBack()) {
	    		mWebView.goBack();
	    		result = true;
	    	}
	    	else {
	    		// If there's no history, letting state machine decide what to do
	    		mWebView.stopLoading();
	    		GlobalState gs = Utils.getApplication(this);
    			// With no WebView history left, the state machine decides where back leads; no
    			// state is passed here.
    			gs.getStateMachine().backPressed(this, null);
    			result = true;
	    	}
	    }
	    else if (keyCode == KeyEvent.KEYCODE_MENU) {
	        GlobalState gs = Utils.getApplication(this);
	    	// The menu key is offered to the state machine first, and the framework default runs
	    	// only if it returns false.
	    	result = gs.getStateMachine().onMenuKeyPressed(keyCode, event, this, state);
	    	if(!result)
	    		result = super.onKeyDown(keyCode, event);
	    }
	    else
	    	result = super.onKeyDown(keyCode, event);
	    return result;
	}    
	
	
	@Override
	public void onDestroy() {
		MMDSocializer.onDestroy(this);
		super.onDestroy();
		mWebView.loadUrl("");
        Log.v("BrineTec", "RSSStreamPageActivity is being destroyed");
        unregisterReceiver(broadcastReceiver);              
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MMDSocializer.onPause(this);
		if(slidingMenuControlCT != null)
    		slidingMenuControlCT.onPause();
		}
	
	@Override
	public void onResume() {
		super.onResume();
		MMDSocializer.onResume(this);
		if(slidingMenuControlCT != null)
    		slidingMenuControlCT.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		if(slidingMenuControlCT != null)
    		slidingMenuControlCT.onStart();
		CustomizationHelper.onStart(findViewById(R.id.activitymainlayout));
	}
	
	@Override
	public void onStop() {
		if(slidingMenuControlCT != null)
    		slidingMenuControlCT.onStop();
		CustomizationHelper.onStop(findViewById(R.id.activitymainlayout));
		Runtime.getRuntime().gc();
		super.onStop();
	}
	
	/**
	 * This screen has no main control, so the state machine receives null.
	 */
	public ControlCT getMainControl() {
		return null;
	}

	public ControlCT getSlidingMenuControl() {
		return slidingMenuControlCT;
	}
	
	/**
	 * Normal dispatch runs first, then UIManager sees every touch and decides the final handled
	 * flag.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = super.dispatchTouchEvent(ev);
		return UIManager.handlePrimaryTouchEvent(ret, ev);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Stores the entry and the WebView state; these are what onCreate reads back when
		// savedInstanceState is non-null.
		savedInstanceState.putSerializable("streamItem", streamItem);
		mWebView.saveState(savedInstanceState);
	}
	
	@Override
	public void onRestoreInstanceState(final Bundle savedInstanceState) {
	}

    
    /**
     * Restart broadcasts reach this screen through this receiver.
     */
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			gs.getStateMachine().finishActivityForResult(RSSStreamPageActivity.this);	    			        		 
        }
    }
}
