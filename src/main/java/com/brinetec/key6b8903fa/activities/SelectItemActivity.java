/*
 * Shows a configured list of choices and moves to the state named by the chosen item. onCreate
 * looks up the state from the "stateid" extra and announces it to the state machine with
 * notifyNewState; onDestroy pairs this with notifyLeavedState. It then builds the header, dock,
 * icons, list and optional banner ad. Tapping a row calls StateMachine.browse with that item's
 * onselect target. The back key goes to the state machine, and a restart broadcast or a child
 * result of RESULT_CLOSE_ALL finishes the activity as part of a cascade close.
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdSize;
import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.controls.MMDAdView;
import com.brinetec.key6b8903fa.controls.MMDDock;
import com.brinetec.key6b8903fa.controls.ct.ControlCT;
import com.brinetec.key6b8903fa.model.AdsMng;
import com.brinetec.key6b8903fa.model.AnimationMng;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.CustomizationHelper;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.StateMachine;
import com.brinetec.key6b8903fa.model.UIHelper;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;
import com.brinetec.key6b8903fa.social.MMDSocializer;

import java.util.ArrayList;

/**
 * Implements ControlCapableState; like the RSS page, it exposes only the sliding menu control.
 */
public class SelectItemActivity extends Activity implements StateMachine.ControlCapableState {
	private ControlCT slidingMenuControlCT;
	protected Configuration config;
	/**
	 * Select-item configuration: header and footer flags, icons, click targets, the ad flag and
	 * the list items.
	 */
	private Configuration.SelectItemState state;
	MMDAdView adView = null;
	GlobalState gs;
    /**
     * Registered near the end of onCreate and unregistered in onDestroy; the two calls must stay
     * paired.
     */
    Receiver broadcastReceiver;
	
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        slidingMenuControlCT = UIHelper.setupContentViewWithSlideMenu(this, R.layout.selectitem, savedInstanceState);
		MMDSocializer.onCreate(this, savedInstanceState);
        gs = Utils.getApplication(this);
        config = gs.getConfiguration();
        // Reading state from configuration
        String stateId = getIntent().getStringExtra("stateid");
        // The cast assumes the id names a select-item state; any other state type throws
        // ClassCastException.
        state = (Configuration.SelectItemState)config.getStateFromId(this, stateId);
        // The state machine is told about this state before any UI is built; onDestroy reports
        // leaving it.
        gs.getStateMachine().notifyNewState(this, state);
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
        // Checking if an icon it's present
        TextView title = (TextView)findViewById(R.id.statetitle);
        // Without a header image the configured title text is shown; otherwise the title view is
        // hidden and the image takes its place.
        if(state.headerimg.equals(""))
        	title.setText(state.title);
        else {
    		ImageView headerimg = (ImageView)findViewById(R.id.headerimg);
    		title.setVisibility(View.GONE);
    		headerimg.setVisibility(View.VISIBLE);
        	Utils.setConfigIconToImage(this, state.headerimg, headerimg, false);        	
        }
        // Customizing Icons
        if(!state.leftimg.equals("")) {
    		ImageView leftimg = (ImageView)findViewById(R.id.leftimg);
    		leftimg.setVisibility(View.VISIBLE);
    		ViewGroup.LayoutParams lpimg = leftimg.getLayoutParams();
    		// The icon is square, sized to the top bar height in dp converted to pixels.
    		lpimg.width = Utils.convertDpToPx(SelectItemActivity.this, gs.getConfiguration().customization.topBar.height);
    		lpimg.height = lpimg.width;
    		leftimg.setLayoutParams(lpimg);
    		Utils.setConfigIconToImage(SelectItemActivity.this, state.leftimg, leftimg, false);
    		// Only icons with a configured click target become clickable; the click browses to
    		// that target with this state as origin.
    		if(!state.leftclick.equals(""))
        		leftimg.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    			        gs.getStateMachine().browse(SelectItemActivity.this, state.leftclick, null, null, state);
    				}});        	
        }

        if(!state.rightimg.equals("")) {
    		ImageView rightimg = (ImageView)findViewById(R.id.rightimg);
    		rightimg.setVisibility(View.VISIBLE);
    		ViewGroup.LayoutParams lpimg = rightimg.getLayoutParams();
    		lpimg.width = Utils.convertDpToPx(SelectItemActivity.this, gs.getConfiguration().customization.topBar.height);
    		lpimg.height = lpimg.width;
    		rightimg.setLayoutParams(lpimg);
    		Utils.setConfigIconToImage(SelectItemActivity.this, state.rightimg, rightimg, false);
    		if(!state.rightclick.equals(""))
        		rightimg.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    			        gs.getStateMachine().browse(SelectItemActivity.this, state.rightclick, null, null, state);
    				}});        	
		
        }
		// Header and footer heights are applied from the global customization, not from this
		// state.
		CustomizationHelper.setHeaderHeight(findViewById(R.id.stateheader), config.customization.topBar.height);
		CustomizationHelper.setFooterHeight(findViewById(R.id.bottombar), config.customization.bottomBar.height);
		
		// Adding list
		SelectItemAdapter adapter = new SelectItemAdapter(getBaseContext(), R.layout.text, state.items);  
		ListView list = (ListView) findViewById(R.id.list);  
		list.setAdapter(adapter);  
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
			// The row position is mapped back to its configured Item through the ListView, and
			// that item's onselect names the next state.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {  
					GlobalState gs = Utils.getApplication(SelectItemActivity.this);  
				           
			        //Getting clicked item  
			        Configuration.SelectItemState.Item item = (Configuration.SelectItemState.Item) ((ListView) parent).getItemAtPosition(position);  
			           
			        // Moving to next state  
			        gs.getStateMachine().browse(SelectItemActivity.this, item.onselect, null, null, state);  
			}});
		
		// Loading ads if needed
		if(!Utils.getDeviceId(this).equals("emulator") && AdsMng.getShowBannerAds(this) && state.showads) {		
			// The banner is added only when the device is not "emulator", ads are enabled and the
			// state allows them.
			adView = new MMDAdView(
					this, 
					AdSize.BANNER, 
					AdsMng.getBannerAdsActualID(this));
			LinearLayout layout = (LinearLayout)findViewById(R.id.adcontainer);
			layout.addView(adView);
		}
       	// Registering receiver for closing all activities in the chain
        broadcastReceiver = new Receiver();
        // A "com.brinetec.Restart" broadcast finishes this screen through the state machine.
        registerReceiver(broadcastReceiver, new IntentFilter("com.brinetec.Restart"));
       	AnimationMng.activityStarting(this);    
	}

    
	/**
	 * RESULT_CLOSE_ALL from a child makes this activity finish the same way, carrying the cascade
	 * close up the chain. Any other result only hides the slide holder and plays the exit
	 * animation.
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
    	boolean res;
	    // Back is always consumed here; the state machine receives this state and decides where to
	    // go.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {  
			GlobalState gs = Utils.getApplication(this);
			gs.getStateMachine().backPressed(this, state);
			res = true;
	    }
	    else if (keyCode == KeyEvent.KEYCODE_MENU) {
	        GlobalState gs = Utils.getApplication(this);
	    	// The menu key falls back to the framework default only when the state machine does
	    	// not handle it.
	    	res = gs.getStateMachine().onMenuKeyPressed(keyCode, event, this, state);
	    	if(!res)
	    		res = super.onKeyDown(keyCode, event);
	    }
	    else
	    	res = super.onKeyDown(keyCode, event);
	    return res;
    }
    
	@Override
	public void onDestroy() {
		MMDSocializer.onDestroy(this);
		super.onDestroy();
        Log.v("BrineTec", "SelectItemActivity is being destroyed");
        GlobalState gs = Utils.getApplication(this);
        // Paired with notifyNewState in onCreate so the state machine stops tracking this state.
        gs.getStateMachine().notifyLeavedState(this, state);        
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
		// An explicit garbage collection is requested each time the screen stops, before
		// super.onStop.
		Runtime.getRuntime().gc();
		super.onStop();
	}
	
	/**
	 * This screen has no main control, so null is returned to the state machine.
	 */
	public ControlCT getMainControl() {
		return null;
	}

	public ControlCT getSlidingMenuControl() {
		return slidingMenuControlCT;
	}
	
	/**
	 * UIManager receives each touch after normal dispatch and returns the final handled flag.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = super.dispatchTouchEvent(ev);
		return UIManager.handlePrimaryTouchEvent(ret, ev);
	}
	
	/**
	 * Builds each list row from a configured item, showing its icon, title and text.
	 */
	private class SelectItemAdapter extends ArrayAdapter<Configuration.SelectItemState.Item> {  
		   
		/**
		 * The same list that was handed to the base adapter, so positions line up with
		 * getItemAtPosition in the click handler.
		 */
		private ArrayList<Configuration.SelectItemState.Item> items;  
		   
		       public SelectItemAdapter(Context context, int textViewResourceId, ArrayList<Configuration.SelectItemState.Item> items) {  
		               super(context, textViewResourceId, items);  
		               this.items = items;  
		       }  
		   
		       @Override  
		       public View getView(int position, View convertView, ViewGroup parent) {  
		               // Recycled rows are reused; only a null convertView inflates a new row
		               // layout.
		               View v = convertView;  
		               if (v == null) {  
		                   LayoutInflater vi = (LayoutInflater)SelectItemActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		                   v = vi.inflate(R.layout.selectitemlistitem, null);  
		               }  
		               Configuration.SelectItemState.Item item = items.get(position);  
		               // An empty icon name clears the image so a recycled row does not keep the
		               // previous item's icon.
		               if (item.icon.equals(""))
		            	   ((ImageView)v.findViewById(R.id.itemicon)).setImageDrawable(null);
		               else
		            	   Utils.setConfigIconToImage(SelectItemActivity.this, item.icon, (ImageView)v.findViewById(R.id.itemicon), false);
		               if (item != null) {  
		            		TextView title = (TextView) v.findViewById(R.id.listitemtitle);  
		                    title.setText(item.title);  
		                    
		                    TextView text = (TextView) v.findViewById(R.id.listitemtext);
	                    	text.setText(item.text);	                    	
		                   }  
		     
		               // Every row gets 5-pixel padding on all sides, whether inflated or
		               // recycled.
		               v.setPadding(5,5,5,5);  
		               return v;  
		       }  
	}
	
    /**
     * Lets the restart broadcast finish this screen, using the GlobalState fetched in onCreate.
     */
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			gs.getStateMachine().finishActivityForResult(SelectItemActivity.this);	    			        		 
        }
    }
}
