/*
 * Hosts the interstitial screen: onCreate looks up the state with id "__interstitial__" in the
 * global configuration, builds its main control, hands it a data source object, lays it out inside
 * a sliding-menu wrapper and reports the new state to the shared state machine. Lifecycle, key and
 * saved-state callbacks are then forwarded to the main control and the sliding-menu control. The
 * data source object survives recreation in the bundle under the key "dsobj". A broadcast on
 * "com.brinetec.Restart" or a cascade-close result from a child ends the activity through the
 * state machine.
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

import com.brinetec.key6b8903fa.controls.ct.ControlCT;
import com.brinetec.key6b8903fa.controls.ct.InterstitialCT;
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
 * Implements ControlCapableState so the state machine can reach both controls through
 * getMainControl and getSlidingMenuControl.
 */
public class InterstitialActivity extends Activity implements StateMachine.ControlCapableState {

	
	protected Configuration config;
	protected Configuration.InterstitialState currentState;
	/**
	 * Data source given to the main control; restored from the bundle when present, otherwise
	 * built fresh in onCreate.
	 */
	private DataSourceMng.DataSourceBaseObject dsobj = null;
    protected InterstitialCT interstitialCT = null;
	
	protected boolean dsFetched = false;

	private DataSourceMng dsm;
	/**
	 * Left null when onCreate finds no main control, which is why onDestroy checks it before
	 * unregistering.
	 */
	Receiver broadcastReceiver;

	private ControlCT mainControlCT;
	private ControlCT slidingMenuControlCT;

	private GlobalState gs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		MMDSocializer.onCreate(this, savedInstanceState);

		gs = Utils.getApplication(this);
		config = gs.getConfiguration();
		// The interstitial state is always looked up by this fixed id, never from the intent.
		currentState = (Configuration.InterstitialState)config.getStateFromId(this, "__interstitial__");
		if(currentState.mainControl == null)
			Log.e("Make me Droid", "Interstitial activity: no main control found");
		else {
			mainControlCT = currentState.mainControl.makeCT(this);
			// The instanceof test also rejects a missing entry, because null is never an instance;
			// in that case a fresh object is built by merging the application-wide data source
			// into an empty one.
			if(savedInstanceState != null && savedInstanceState.getSerializable("dsobj") instanceof DataSourceMng.DataSourceBaseObject) {
				dsobj = (DataSourceMng.DataSourceBaseObject)savedInstanceState.getSerializable("dsobj");			
			} else {
				dsobj = new DataSourceMng.DataSourceObject();
				dsobj = dsobj.mergeFromDSBaseObject(gs.getDataSourceBaseObject());
			}
			// The data source is set before initLayout so the layout is built with it.
			mainControlCT.setDataSourceBaseObject(dsobj);
			interstitialCT = (InterstitialCT)mainControlCT;
			mainControlCT.initLayout(null, savedInstanceState);
			// The returned control manages the slide menu wrapped around the main view; it stays
			// null when setup was skipped, and every lifecycle forwarder checks for that.
			slidingMenuControlCT = UIHelper.setupContentViewWithSlideMenu(this, mainControlCT.getView(), savedInstanceState);

			gs.getStateMachine().notifyNewState(this, currentState);

			broadcastReceiver = new Receiver();
			registerReceiver(broadcastReceiver, new IntentFilter("com.brinetec.Restart"));
			AnimationMng.activityStarting(this);			
		}		

	}

	/**
	 * Called when a subactivity finishes its work. The main functionality is cascade closing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		UIHelper.hideSlideHolder(this);
		GlobalState gs = Utils.getApplication(this);
		AnimationMng.activityExited(this);
		gs.getStateMachine().handleActionResult(InterstitialActivity.this, requestCode, resultCode, data);
		// The state machine sees every result first; RESULT_CLOSE_ALL then also cancels pending
		// downloads and finishes this activity through the state machine.
		switch (resultCode) {
			case StateMachine.RESULT_CLOSE_ALL:
				Log.v("Make me Droid", "Cascade close: activity " + this);
				MMDDownloadManager.cancel();
				gs.getStateMachine().finishActivityForResult(InterstitialActivity.this);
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
		
		boolean res;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is offered to the main control first; only when it returns false does the state
			// machine step back and the key count as consumed. With no main control the method
			// returns false without calling the platform default.
			if (mainControlCT != null && !mainControlCT.backKeyPressed()) {
				GlobalState gs = Utils.getApplication(this);
				// now let's go back in history
				gs.getStateMachine().backPressed(this, currentState);
				res = true;
			} else
				res = false;
		} else if (keyCode == KeyEvent.KEYCODE_MENU){
			GlobalState gs = Utils.getApplication(this);
			// Menu goes to the state machine first; the platform default runs only when the state
			// machine reports it unhandled.
			res = gs.getStateMachine().onMenuKeyPressed(keyCode, event, this, currentState);
			if(!res)
				res = super.onKeyDown(keyCode, event);
		} else
			res = super.onKeyDown(keyCode, event);

		return res;
	}
	
	@Override
	public void onDestroy() {
		MMDSocializer.onDestroy(this);
		super.onDestroy();
		Log.v("BrineTec", "InterstitialActivity is being destroyed");
		if(mainControlCT != null)
			mainControlCT.release();
		if(broadcastReceiver != null)
			unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onPause() {
		super.onPause();
		MMDSocializer.onPause(this);
		if(mainControlCT != null)
			mainControlCT.onPause();
		if(slidingMenuControlCT != null)
			slidingMenuControlCT.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MMDSocializer.onResume(this);
		if(mainControlCT != null)
			mainControlCT.onResume();
		if(slidingMenuControlCT != null)
			slidingMenuControlCT.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if(mainControlCT != null)
			mainControlCT.onStart();
		if(slidingMenuControlCT != null)
			slidingMenuControlCT.onStart();
		if(mainControlCT != null)
			CustomizationHelper.onStart(mainControlCT.getView());
	}
	
	@Override
	public void onStop() {
		if(mainControlCT != null) {
			mainControlCT.onStop();
		}
		if(slidingMenuControlCT != null) {
			slidingMenuControlCT.onStop();
		}
		if(mainControlCT != null)
			CustomizationHelper.onStop(mainControlCT.getView());
		// A garbage collection is requested after both controls have stopped and before the
		// activity itself stops.
		Runtime.getRuntime().gc();
		super.onStop();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = super.dispatchTouchEvent(ev);
		// The result of normal dispatch is passed through UIManager.handlePrimaryTouchEvent, whose
		// return value is what the window receives.
		return UIManager.handlePrimaryTouchEvent(ret, ev);
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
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
	    System.out.println("Interstitial activity onSaveInstanceState");
	    // Stored under the same "dsobj" key that onCreate and onRestoreInstanceState read back.
	    savedInstanceState.putSerializable("dsobj", dsobj);
	    if(mainControlCT != null)
	    	mainControlCT.onSaveInstanceState(savedInstanceState);
	  }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
	    if(savedInstanceState != null && savedInstanceState.getSerializable("dsobj") instanceof DataSourceMng.DataSourceBaseObject) {
	    	dsobj = (DataSourceMng.DataSourceBaseObject)savedInstanceState.getSerializable("dsobj");			
	    }
	    if(mainControlCT != null)
	    	mainControlCT.onRestoreInstanceState(savedInstanceState);
  }

    
	/**
	 * Any "com.brinetec.Restart" broadcast finishes this activity through the state machine, as a
	 * cascade close does.
	 */
	private class Receiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
			gs.getStateMachine().finishActivityForResult(InterstitialActivity.this);
	    }
	}

}
