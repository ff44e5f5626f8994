/*
 * Shows a DisplayTextState as a horizontally paged gallery with one page per entry in the state's
 * pages list. onCreate resolves the state from the "stateid" intent extra, tells the state machine
 * the state has started, and adds a dock to the bottom bar. It then wires the previous and next
 * arrows and attaches DisplayTextAdapter. The adapter builds each page: text pages go into a web
 * view, and every other page type shows an image file that opens full screen on tap. Restart
 * broadcasts and cascade-close results finish the activity through the state machine.
 */
package com.brinetec.key6b8903fa.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.controls.MMDCompoundWebView;
import com.brinetec.key6b8903fa.controls.MMDDock;
import com.brinetec.key6b8903fa.controls.MMDWebViewGallery;
import com.brinetec.key6b8903fa.model.AnimationMng;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.CustomizationHelper;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;

import java.io.File;

// Activity that is shown when a DisplayTextState is displayed
public class DisplayTextActivity extends Activity {

	protected Configuration.DisplayTextState currentState;
	protected int currentPage=0;
	protected Configuration config;
	/**
	 * Assigned only after the arrow listeners are created; they read it at click time, so this
	 * order works.
	 */
	MMDWebViewGallery gallery;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.displaytext);

		// get root entities
		gs = Utils.getApplication(this);
		config = gs.getConfiguration();
		
		// Get root for this state
		String stateId = getIntent().getStringExtra("stateid");
		Configuration.DisplayTextState state = (Configuration.DisplayTextState)config.getStateFromId(this, stateId);
        // Kept in a field because the adapter and the back handler both read it after onCreate
        // returns.
        currentState = state;	
        
	    // Tell state machine that current state just started
        gs.getStateMachine().notifyNewState(this, currentState);
        
        // init dock (if any)
        MMDDock dock = new MMDDock(this, state);
		LinearLayout bottomBar = (LinearLayout)findViewById(R.id.bottombar);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // The dock fills the bottom bar in both directions.
        bottomBar.addView(dock, lp);
        
        // title		
		TextView title = (TextView)findViewById(R.id.statetitle);
		title.setText(state.title);
		
		// previous/next buttons
		ImageView previouspage = (ImageView)findViewById(R.id.left);
		previouspage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Steps back one page with animation and clamps at 0, so at position 0 a tap stays
				// on page 0.
				gallery.setSelection(Math.max(gallery.getSelectedItemPosition()-1, 0), true);
			}
		});
		ImageView nextpage = (ImageView)findViewById(R.id.right);
		nextpage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Steps forward and clamps at count minus 1; with 3 pages, a tap at position 2
				// stays on position 2.
				gallery.setSelection(Math.min(gallery.getSelectedItemPosition()+1, gallery.getCount()-1), true);
			}
		});    
		// With one page or none, paging is impossible, so both arrows are hidden.
		if (currentState.pages.size() <= 1)
		{
			previouspage.setVisibility(View.GONE);
			nextpage.setVisibility(View.GONE);
		}
		
		// text
		gallery = (MMDWebViewGallery) findViewById(R.id.gallery);
        // The adapter reads currentState, so this must come after currentState is set above.
        gallery.setAdapter(new DisplayTextAdapter(this));	

		// Setup header and footer height parameters
		CustomizationHelper.setHeaderHeight(findViewById(R.id.stateheader), config.customization.topBar.height);
		CustomizationHelper.setFooterHeight(findViewById(R.id.bottombar), config.customization.bottomBar.height);

		// Create restart receiver
		broadcastReceiver = new Receiver();
		registerReceiver(broadcastReceiver, new IntentFilter("com.brinetec.Restart"));
		AnimationMng.activityStarting(this);
    }

	/* Called when an activity returns (used only for restart/finish)*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		AnimationMng.activityExited(this);
		switch (resultCode)
		{
		case Activity.RESULT_FIRST_USER: //cascade close
			Log.v("Make me Droid", "Cascade close: activity "+this);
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
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Check for "back"
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			GlobalState gs = Utils.getApplication(this);
			// Passes the current state to the state machine and returns true, so the default back
			// handling does not also run.
			gs.getStateMachine().backPressed(this, currentState);
			result = true;
		}
		else
			result = super.onKeyDown(keyCode, event);
		
		return result;
	}
	
	/* Called when the activity is destroyed*/
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("BrineTec", "DisplayTextActivity is being destroyed");	
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(broadcastReceiver);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = super.dispatchTouchEvent(ev);
		return UIManager.handlePrimaryTouchEvent(ret, ev);	}
	
	// Gesture detector (not used)
	private GestureDetector gestureScanner;
	/**
	 * Set in onCreate and read by the restart receiver.
	 */
	private GlobalState gs;
	
	/* -------------------------------- RESTART RECEIVER -------------------------------- */
	Receiver broadcastReceiver;

	private class Receiver extends BroadcastReceiver{

	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	DisplayTextActivity.this.gs.getStateMachine().finishActivityForResult(DisplayTextActivity.this);
	    }
	}

	public class DisplayTextAdapter extends BaseAdapter {
        public DisplayTextAdapter(Context c) {
        }

        @Override
        public int getCount() {
            // The page count is the size of the state's pages list, so the gallery shows exactly
            // those entries.
            return DisplayTextActivity.this.currentState.pages.size();
        }

        @Override
        public Object getItem(int position) {
            return DisplayTextActivity.this.currentState.pages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) DisplayTextActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
            // A new view is inflated on every call; convertView is not reused.
            View v = inflater.inflate(R.layout.displaytextitem, null);
            v.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            MMDCompoundWebView wv = (MMDCompoundWebView) v.findViewById(R.id.webview);
            ImageView iv = (ImageView) v.findViewById(R.id.picture);
            
            // Single-column layout with scroll bars hidden, a transparent background, no progress
            // bar and no zoom, so the page shows only its text.
            wv.webView().getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            wv.webView().setHorizontalScrollBarEnabled(false);
            wv.webView().setVerticalScrollBarEnabled(false);
    	    wv.webView().setBackgroundColor(Color.TRANSPARENT);
    	    wv.setUseProgressBar(false);
    	    wv.setUseZoom(false);

    	    // Set initial text
    	    if (DisplayTextActivity.this.currentState.pages.get(index).type.equals("text"))
    	    {
        	    System.out.println("setting text "+DisplayTextActivity.this.currentState.pages.get(index).text);
                iv.setVisibility(View.GONE);
                wv.setVisibility(View.VISIBLE);
                String text = DisplayTextActivity.this.currentState.pages.get(index).text;
                if (DisplayTextActivity.this.currentState.pages.get(index).textformat.equals("raw"))
                	text = TextUtils.htmlEncode(text).replace("\n", "<br/>");
    		    wv.webView().loadDataWithBaseURL(null, text, "text/html", "UTF8", null);
    	    }
    	    else
    	    {
                wv.setVisibility(View.GONE);
                iv.setVisibility(View.VISIBLE);
        	    System.out.println("setting image "+Utils.getRootFolder()+File.separator+getString(R.string.app_key)+File.separator+DisplayTextActivity.this.currentState.pages.get(index).path);
    		    // The file location joins the root folder, the app_key string resource and the
    		    // page's path with the platform separator.
    		    iv.setImageURI(Uri.parse(Utils.getRootFolder()+File.separator+getString(R.string.app_key)+File.separator+DisplayTextActivity.this.currentState.pages.get(index).path));
    		    iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    		    // A tap shows the picture full screen
    		    final String picturePath = DisplayTextActivity.this.currentState.pages.get(index).path;
    		    iv.setOnClickListener(new View.OnClickListener() {
    			    public void onClick(View view) {
    				    Intent intent = new Intent(DisplayTextActivity.this, FullscreenPictureViewActivity.class);
    				    // Passes the page's relative path, not the full location built above.
    				    intent.putExtra("picturepath", picturePath);
    				    startActivity(intent);
    			    }
    		    });
    	    }
    		    
            return v;
        }
    }	
}
