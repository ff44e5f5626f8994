/*
 * Hosts a free-form layout screen driven by a configured state, found through the "stateid" intent
 * extra. onCreate builds the main control and gives it a data-source context object and a
 * DataSourceMng before laying it out. It then installs the view with the slide menu and only
 * afterwards reports the state to the state machine. The data read waits for the first window
 * focus that has a network connection. Lifecycle callbacks are forwarded to both controls. Back,
 * menu and child-activity results go through the state machine, and a broadcast receiver lets it
 * close the screen.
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
import com.brinetec.key6b8903fa.controls.ct.FreeLayoutCT;
import com.brinetec.key6b8903fa.model.AnimationMng;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.Configuration.FreeLayoutState;
import com.brinetec.key6b8903fa.model.CustomizationHelper;
import com.brinetec.key6b8903fa.model.DataSourceMng;
import com.brinetec.key6b8903fa.model.DataSourceMng.DataSourceBaseObject;
import com.brinetec.key6b8903fa.model.DataSourceMng.DataSourceObject;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.MMDDownloadManager;
import com.brinetec.key6b8903fa.model.StateMachine;
import com.brinetec.key6b8903fa.model.UIHelper;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;
import com.brinetec.key6b8903fa.social.MMDSocializer;

public class FreeLayoutActivity extends Activity implements StateMachine.ControlCapableState {
	protected Configuration config;
	protected FreeLayoutState currentState;
	private GlobalState gs;
	private ControlCT mainControlCT;
	private ControlCT slidingMenuControlCT;
	/**
	 * Data-source context object: restored from the saved bundle when present, otherwise built
	 * fresh in onCreate, and saved again in onSaveInstanceState.
	 */
	private DataSourceBaseObject dsobj = null;
	private DataSourceMng dsm;
	protected FreeLayoutCT flc = null;
	/**
	 * Set just before the one data read in onWindowFocusChanged, so that read happens at most once
	 * per instance.
	 */
	protected boolean dsFetched = false;
	
	Receiver broadcastReceiver;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MMDSocializer.onCreate(this,savedInstanceState);	
		gs = Utils.getApplication(this);
		config = gs.getConfiguration();
		String stateId = this.getIntent().getStringExtra("stateid");
		// The cast assumes the state configured for this id is a FreeLayoutState; any other type
		// throws ClassCastException.
		this.currentState = (FreeLayoutState)config.getStateFromId(this,stateId);
		// Without a main control only an error is logged; notifyNewState, the receiver and the
		// content view are skipped too, since they sit inside the else branch.
		if(this.currentState.mainControl == null)
		{
			Log.e("Make me Droid", "Free layout activity: no main control found");
		}else
		{
			mainControlCT = this.currentState.mainControl.makeCT(this);
			// A dsobj saved by a previous instance takes precedence; otherwise a new
			// DataSourceObject is merged from the application-wide base object held by
			// GlobalState.
			if(savedInstanceState != null && savedInstanceState.getSerializable("dsobj") instanceof DataSourceBaseObject)
				dsobj = (DataSourceBaseObject)savedInstanceState.getSerializable("dsobj");
			else
			{
				DataSourceObject ds = new DataSourceObject();
				dsobj = ds.mergeFromDSBaseObject(gs.getDataSourceBaseObject());
			}
			mainControlCT.setDataSourceBaseObject(dsobj);
			// The cast assumes the configured main control builds a FreeLayoutCT; flc and
			// mainControlCT then refer to the same object.
			flc = (FreeLayoutCT)mainControlCT;
			// The manager is built around flc, shares dsobj as its context and is attached to flc
			// before initLayout, so the control already holds both when its layout is built.
			dsm = new DataSourceMng(flc,this);
			String ds = this.currentState.datasource;
			dsm.setContextDSBaseObject(dsobj);
			dsm.setDataSource(ds);
			flc.setDataSourceManager(dsm);
			mainControlCT.initLayout(null,savedInstanceState);	
			// The control's view is installed together with the slide menu; the returned menu
			// control then receives the same lifecycle callbacks as the main control.
			slidingMenuControlCT = UIHelper.setupContentViewWithSlideMenu(this, mainControlCT.getView(), savedInstanceState);
			// The state is reported only after the view and menu are in place.
			gs.getStateMachine().notifyNewState(this, currentState);
			broadcastReceiver = new Receiver();
	        this.registerReceiver(broadcastReceiver,new IntentFilter("com.brinetec.Restart"));
	        AnimationMng.activityStarting(this);
		}
    }
	/**
	 * Every result goes to the state machine first; RESULT_CLOSE_ALL also cancels downloads and
	 * finishes this screen, so the close passes on to whichever screen started this one.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		UIHelper.hideSlideHolder(this);
		GlobalState gs = Utils.getApplication(this);
		AnimationMng.activityExited(this);
		gs.getStateMachine().handleActionResult(this,requestCode,resultCode,data);
		switch(resultCode)
		{
		case StateMachine.RESULT_CLOSE_ALL:
			Log.v("Make me Droid", "Cascade close: activity "+this);
			MMDDownloadManager.cancel();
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
		boolean consumed;
		// Back goes to the state machine unless the main control handles it.
	if(keyCode == KeyEvent.KEYCODE_BACK)
	{
		// If the control handles Back itself, nothing else happens; otherwise the state machine
		// handles it. Both paths report the key as consumed, so the platform's default Back
		// handling never runs.
		if(mainControlCT == null || !mainControlCT.backKeyPressed())
		{
			GlobalState gs = Utils.getApplication(this);
			gs.getStateMachine().backPressed(this,currentState);
			consumed = true;
		}else consumed = true;
	}
	else if(keyCode == KeyEvent.KEYCODE_MENU)
	{
		GlobalState gs = Utils.getApplication(this);
		// The state machine gets the menu key first; the default handling runs only when it
		// declines.
		consumed = gs.getStateMachine().onMenuKeyPressed(keyCode, event, this,currentState);
		if(!consumed) consumed = super.onKeyDown(keyCode, event);
	}       
	else
	{
		consumed = super.onKeyDown(keyCode, event);
	}
	return consumed;
	}
	/**
	 * The control is released and the receiver unregistered only when they exist; with no main
	 * control neither was created.
	 */
	@Override
	public void onDestroy() {
		MMDSocializer.onDestroy(this);
		super.onDestroy();
		Log.v("BrineTec","FreeLayoutActivity is being destroyed");
		if(mainControlCT != null)
			mainControlCT.release();
		if(broadcastReceiver != null)
			this.unregisterReceiver(broadcastReceiver);
	}
	@Override
	public void onPause() {
		super.onPause();
		MMDSocializer.onPause(this);
		if(mainControlCT != null)
			this.mainControlCT.onPause();
		if(slidingMenuControlCT != null)
		{
			slidingMenuControlCT.onPause();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		MMDSocializer.onResume(this);
		if(mainControlCT != null)
			this.mainControlCT.onResume();
		if(slidingMenuControlCT != null)
		{
			slidingMenuControlCT.onResume();
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		if(mainControlCT != null)
			this.mainControlCT.onStart();
		if(slidingMenuControlCT != null)
		{
			slidingMenuControlCT.onStart();
		}
		if(mainControlCT != null)
			CustomizationHelper.onStart(mainControlCT.getView());
	}
	@Override
	public void onStop() {
		if(mainControlCT != null)
			this.mainControlCT.onStop();
		if(slidingMenuControlCT != null)
		{
			slidingMenuControlCT.onStop();
		}
		if(mainControlCT != null)
			CustomizationHelper.onStop(mainControlCT.getView());
		System.gc();
		super.onStop();
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	boolean ret = super.dispatchTouchEvent(ev);
	return UIManager.handlePrimaryTouchEvent(ret, ev);
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// A read needs network, focus and a built control. If the network is down at the first
		// focus gain, dsFetched stays false, so the read is tried again on a later focus gain.
		if(Utils.isNetworkAvailable(this) && hasFocus == true && dsFetched == false && flc != null)
		{
			dsFetched = true;
			flc.readDataSource();
		}
	}
	public ControlCT getMainControl() {
		return mainControlCT;
	}
	public ControlCT getSlidingMenuControl() {
		return slidingMenuControlCT;
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		System.out.println("freelayout activity onSaveInstanceState");
		// Stored under the key that onCreate and onRestoreInstanceState read back.
		savedInstanceState.putSerializable("dsobj", dsobj);
		if(mainControlCT != null)
			mainControlCT.onSaveInstanceState(savedInstanceState);
	}
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// dsobj is replaced here but not passed again to the control or the manager, which keep
		// the reference given in onCreate.
		if(savedInstanceState != null && savedInstanceState.getSerializable("dsobj") instanceof DataSourceBaseObject)
			dsobj = (DataSourceBaseObject)savedInstanceState.getSerializable("dsobj");
		if(mainControlCT != null)
			this.mainControlCT.onRestoreInstanceState(savedInstanceState);	
	}
	/**
	 * When the action registered in onCreate is broadcast, every live instance asks the state
	 * machine to finish it.
	 */
	private class Receiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			gs.getStateMachine().finishActivityForResult(FreeLayoutActivity.this);
			
		}
		
	}
    
}
