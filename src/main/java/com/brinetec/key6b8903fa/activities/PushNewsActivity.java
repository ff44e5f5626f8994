/*
 * Shows one configured main control bound to a data-source object that was pushed to the
 * application, inside a content view that carries a slide menu. onCreate resolves the state from
 * the "stateid" intent extra, builds the control, gives it the data object, lays it out and
 * reports the state to the shared StateMachine. Lifecycle, save and restore calls are forwarded to
 * the main and sliding-menu controls whenever they exist. A receiver for the
 * "com.brinetec.Restart" broadcast closes the activity through the state machine, as a
 * RESULT_CLOSE_ALL result from a child does after cancelling downloads.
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

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.controls.ct.ControlCT;
import com.brinetec.key6b8903fa.model.AnimationMng;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.CustomizationHelper;
import com.brinetec.key6b8903fa.model.DataSourceMng;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.MMDDownloadManager;
import com.brinetec.key6b8903fa.model.StateMachine;
import com.brinetec.key6b8903fa.model.UIHelper;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;
import com.brinetec.key6b8903fa.social.MMDSocializer;

/**
 * Implementing ControlCapableState lets the state machine reach this activity's controls through
 * getMainControl and getSlidingMenuControl.
 */
public class PushNewsActivity extends Activity implements StateMachine.ControlCapableState {
	
	private GlobalState gs;
	protected Configuration config;
	protected Configuration.PushNewsState currentState;
	private ControlCT mainControlCT;
	private ControlCT slidingMenuControlCT; 
	Receiver broadcastReceiver;

	/**
	 * Kept as a field so onSaveInstanceState can store it under "dsobj" and onCreate can read it
	 * back after recreation; it stays null when the state has no main control.
	 */
	DataSourceMng.DataSourceBaseObject dsobj=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

	    super.onCreate(savedInstanceState);
	    // Must run before the content view is installed by setupContentViewWithSlideMenu below,
	    // because Android rejects window features requested after that.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);

	    MMDSocializer.onCreate(this, savedInstanceState);

		gs = Utils.getApplication(this);

	    config = gs.getConfiguration();

	    // Remember the current state (to forward app callouts).
	    String stateId = this.getIntent().getStringExtra("stateid");
	    // The cast throws ClassCastException if the id resolves to a state of any other type.
	    currentState = (Configuration.PushNewsState) config.getStateFromId(this, stateId);

	    // Without a main control every step below is skipped: no content view, no state
	    // notification and no receiver. This is why the other callbacks test for null.
	    if (currentState.mainControl == null) {
	    	Log.e("Make me Droid", "Free layout activity: no main control found");
	    } else {
	    	mainControlCT = currentState.mainControl.makeCT(this);
	
	    	// Restore the data source object, or take the one pushed to the application.
	    	if(savedInstanceState!=null)
	    		dsobj=(DataSourceMng.DataSourceBaseObject)savedInstanceState.getSerializable("dsobj");
	    	else
	    		dsobj=gs.getPushNewsDataSourceBaseObject();
	    	
	    	// A saved bundle takes priority over the application's pushed object. After a
	    	// rotation, for example, the object saved in onSaveInstanceState is used even if
	    	// GlobalState now holds a newer one.
	    	mainControlCT.setDataSourceBaseObject(dsobj);
	    	
		    mainControlCT.initLayout(null,savedInstanceState);
		    // The content view is built around the main control's view, and the returned
		    // sliding-menu control is kept so lifecycle calls can be forwarded to it.
		    slidingMenuControlCT = UIHelper.setupContentViewWithSlideMenu(this,mainControlCT.getView(),savedInstanceState);
	
		    // Log the visit (needed in case of cross-back to this activity).		
			StateMachine monitor = gs.getStateMachine();
			monitor.notifyNewState(this, currentState);

		    // Manage the header and footer heights.
		    CustomizationHelper.setHeaderHeight(this.findViewById(R.id.stateheader), config.customization.topBar.height);
		    CustomizationHelper.setFooterHeight(this.findViewById(R.id.bottombar), config.customization.bottomBar.height);
		    
	        // Listen for a cross-activity termination push, and suicide if you get it.
	        broadcastReceiver = new Receiver();  
	        // The receiver is registered only on this path, so onDestroy unregisters it only when
	        // it is non-null.
	        registerReceiver(broadcastReceiver, new IntentFilter("com.brinetec.Restart"));		
		    
			AnimationMng.activityStarting(this);

	    }
	   
	}

	protected void onActivityResult (int requestCode, int resultCode, Intent data) {

		// Cross-activity animations

		UIHelper.hideSlideHolder(this);

	    GlobalState gs = Utils.getApplication(this);

		AnimationMng.activityExited(this);

	    // The state machine sees every result first; the switch below then reacts only to the
	    // cascade-close code.
	    gs.getStateMachine().handleActionResult(this, requestCode, resultCode, data);

	    switch(resultCode) {

	    // A child that closes with RESULT_CLOSE_ALL makes this activity cancel the
	    // MMDDownloadManager downloads and then finish through the state machine.
	    case StateMachine.RESULT_CLOSE_ALL:
	    	// CASCADE CLOSE
	    	{
	    		Log.v("Make me Droid", "Cascade close: activity " + this);
	    	
	    		// Cancel all cross-activity downloads by the state.
	    		MMDDownloadManager.cancel();
	    		       		
	    		// Ask the state machine for a close properly.
	    		gs.getStateMachine().finishActivityForResult(this);
	    		
	    	}
	    	break;
	    }

		super.onActivityResult(requestCode, resultCode, data);

	}
	
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
	    boolean ret;

	    if (keyCode == KeyEvent.KEYCODE_BACK) {

	    	// The main control handles back first. The state machine handles it only when there is
	    	// no control or the control returns false. Both branches return true, so the
	    	// platform's default back handling never runs for this key.
	    	if (mainControlCT == null || mainControlCT.backKeyPressed() == false) {

		    	GlobalState gs = Utils.getApplication(this);
				StateMachine monitor = gs.getStateMachine();
		    	monitor.backPressed(this, currentState);
		    	
		        ret = true;
	    	} else {
		         ret = true;  // The main control has handled it
	    	}

	    } else {
	    	ret = super.onKeyDown(keyCode, event);
	    }

	    return ret;
	}
	

	@Override
	public void onDestroy() {

		MMDSocializer.onDestroy(this);

		super.onDestroy();

		Log.v("BrineTec", "FreeLayoutActivity is being destroyed");
		// The control is released after the framework's own teardown has run.
		if (mainControlCT != null) mainControlCT.release();
		
        //remove Receiver receiver
        if (broadcastReceiver != null) unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		MMDSocializer.onPause(this);

		if (mainControlCT != null) mainControlCT.onPause();
		if (slidingMenuControlCT != null) slidingMenuControlCT.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		MMDSocializer.onResume(this);

		if (mainControlCT != null) mainControlCT.onResume();
		if (slidingMenuControlCT != null) slidingMenuControlCT.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (mainControlCT != null) mainControlCT.onStart();
		if (slidingMenuControlCT != null) slidingMenuControlCT.onStart();
	    if (mainControlCT != null) CustomizationHelper.onStart(mainControlCT.getView());
	}

	@Override
	public void onStop() {
		if (mainControlCT != null) mainControlCT.onStop();
		if (slidingMenuControlCT != null) slidingMenuControlCT.onStop();
	    if (mainControlCT != null) CustomizationHelper.onStop(mainControlCT.getView());
	    // Requests a garbage collection each time the activity stops.
	    Runtime.getRuntime().gc();
		super.onStop();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = super.dispatchTouchEvent(ev);
		// The result of the normal view dispatch is passed to UIManager, and its answer becomes
		// the value returned for the event.
		return UIManager.handlePrimaryTouchEvent(ret, ev);
	}
	
	@Override
	public ControlCT getMainControl() {
		return mainControlCT;
	}

	@Override
	public ControlCT getSlidingMenuControl() {
		return slidingMenuControlCT;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	  super.onSaveInstanceState(savedInstanceState);
	  // Stored under the same "dsobj" key that onCreate reads, so the object must be Serializable
	  // at runtime.
	  savedInstanceState.putSerializable("dsobj", dsobj);	
	  if (mainControlCT != null) mainControlCT.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only the main control gets the restored bundle; the sliding menu is not given it here.
        if (mainControlCT != null) mainControlCT.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * Any broadcast that matches the "com.brinetec.Restart" filter closes this activity. It uses
	 * the gs field set in onCreate.
	 */
	private class Receiver extends BroadcastReceiver 
	{  
        @Override  
        public void onReceive(Context context, Intent intent) 
        {  
			StateMachine monitor = gs.getStateMachine();
            monitor.finishActivityForResult(PushNewsActivity.this);
        }  
  
}  
	
}
