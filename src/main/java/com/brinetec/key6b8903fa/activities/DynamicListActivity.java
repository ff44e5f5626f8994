/*
 * Hosts a list screen whose layout and data come from a configured state. onCreate looks up that
 * state through the "stateid" intent extra, builds its main control and wires it to a
 * DataSourceMng that shares the same data-source context object. The data read itself waits until
 * the window first gains focus. Lifecycle callbacks are forwarded to the main and sliding-menu
 * controls. Back, menu and child-activity results are routed through the app's state machine, and
 * a broadcast receiver lets the state machine close this screen.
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
import android.view.View;
import android.view.Window;

import com.brinetec.key6b8903fa.controls.ct.ControlCT;
import com.brinetec.key6b8903fa.controls.ct.DynamicListCT;
import com.brinetec.key6b8903fa.model.AnimationMng;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.Configuration.DynamicListState;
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

public class DynamicListActivity extends Activity implements StateMachine.ControlCapableState {
	protected Configuration config;
	protected DynamicListState state;
	/**
	 * Data-source context object: restored from the saved bundle when one is present, otherwise
	 * built fresh in onCreate, and written back in onSaveInstanceState.
	 */
	private DataSourceBaseObject dsobj = null;
	/**
	 * Guards the one-time data read in onWindowFocusChanged; it is set before the read so later
	 * focus gains skip it.
	 */
	protected boolean dsFetched = false;
	DynamicListCT dlc;
	DataSourceMng dsm;
	GlobalState gs;
	Receiver broadcastReceiver;
	private ControlCT mainControlCT;
	private ControlCT slidingMenuControlCT;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MMDSocializer.onCreate(this,savedInstanceState);		
		gs = Utils.getApplication(this);
		config = gs.getConfiguration();
		String stateId = this.getIntent().getStringExtra("stateid");
		// The cast assumes the state configured for this id is a DynamicListState; any other type
		// throws ClassCastException here.
		this.state = (DynamicListState)config.getStateFromId(this,stateId);
		gs.getStateMachine().notifyNewState(this, state);
		// With no main control only an error is logged, and no content view, data manager or
		// receiver is set up; the null checks in the other callbacks cover this case.
		if(this.state.mainControl == null)
		{
			Log.e("Make me Droid", "Dynamic List activity: no main control found");
		}else
		{
			mainControlCT = this.state.mainControl.makeCT(this);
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
			mainControlCT.initLayout(null,savedInstanceState);		
			
			View contentView = mainControlCT.getView();
			
				
			// The cast assumes the configured main control builds a DynamicListCT; dlc and
			// mainControlCT then refer to the same object.
			dlc = ((DynamicListCT)mainControlCT);
			// The control's view is installed together with the slide menu, and the returned menu
			// control receives the same lifecycle callbacks as the main control.
			slidingMenuControlCT = UIHelper.setupContentViewWithSlideMenu(this, contentView, savedInstanceState);
			// The manager is built around dlc and shares dsobj as its context, then is attached
			// back to dlc, so the two reference each other.
			dsm = new DataSourceMng(dlc,this);
			dsm.setContextDSBaseObject(dsobj);
			dsm.setDataSource(this.state.datasource);
			dlc.setDataSourceManager(dsm);
			broadcastReceiver = new Receiver();
			// Unregistered in onDestroy; only reached when a main control exists.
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
		// backKeyPressed returning true means the control handled Back itself; either way the key
		// is reported as consumed, so the platform's default Back handling is skipped.
		if(mainControlCT == null || !mainControlCT.backKeyPressed())
		{
			GlobalState gs = Utils.getApplication(this);
			gs.getStateMachine().backPressed(this,state);
			consumed = true;
		}else consumed = true;
	}
	else if(keyCode == KeyEvent.KEYCODE_MENU)
	{
		GlobalState gs = Utils.getApplication(this);
		// The menu key is offered to the state machine first and falls back to the default
		// handling when it is declined.
		consumed = gs.getStateMachine().onMenuKeyPressed(keyCode, event, this,state);
		if(!consumed) consumed = super.onKeyDown(keyCode, event);
	}       
	else
	{
		consumed = super.onKeyDown(keyCode, event);
	}
	return consumed;
	}
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	boolean ret = super.dispatchTouchEvent(ev);
	// UIManager receives the result of normal dispatch and decides the final return value.
	return UIManager.handlePrimaryTouchEvent(ret, ev);
	}
	@Override
	public void onDestroy() {
		Log.v("BrineTec","DynamicListActivity is being destroyed");
		MMDSocializer.onDestroy(this);
		// Background data work is stopped and the control is released before the platform
		// teardown.
		if(dsm != null)
			dsm.terminateAll();
		if(mainControlCT != null)
			mainControlCT.release();		
		super.onDestroy();
		if(broadcastReceiver != null)
			this.unregisterReceiver(broadcastReceiver);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The read waits for the first window focus rather than running in onCreate, and dsFetched
		// limits it to one read per instance; a recreated activity starts with false and reads
		// again.
		if(hasFocus && dsFetched == false && dlc != null)
		{
			dsFetched = true;
			dlc.readDataSource();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		MMDSocializer.onPause(this);
		if(mainControlCT != null)
			mainControlCT.onPause();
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
			mainControlCT.onResume();
		if(slidingMenuControlCT != null)
		{
			slidingMenuControlCT.onResume();
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		if(mainControlCT != null)
			mainControlCT.onStart();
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
			mainControlCT.onStop();
		if(slidingMenuControlCT != null)
		{
			slidingMenuControlCT.onStop();
		}
		if(mainControlCT != null)
			CustomizationHelper.onStop(mainControlCT.getView());
		System.gc();
		super.onStop();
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
		// Stored under the same key that onCreate and onRestoreInstanceState read back.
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
			mainControlCT.onRestoreInstanceState(savedInstanceState);	
}
	/**
	 * When the action registered in onCreate is broadcast, every live instance asks the state
	 * machine to finish it.
	 */
	private class Receiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			gs.getStateMachine().finishActivityForResult(DynamicListActivity.this);
			
		}
		
	}
	
}
