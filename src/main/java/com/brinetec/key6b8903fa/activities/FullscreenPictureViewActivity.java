/*
 * Shows one configured picture full screen inside nested vertical and horizontal scroll views and
 * pans it by hand. onTouchEvent turns finger movement into scrollBy calls on both scroll views.
 * When the finger lifts, it flings each axis whose last step was large enough. The picture path
 * comes from the "picturepath" intent extra. Back and child results go through the app's state
 * machine, and a broadcast receiver lets it close the screen.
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
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.model.AnimationMng;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.StateMachine;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;

public class FullscreenPictureViewActivity extends Activity {
	protected Configuration config;
	protected String picturePath;
	private ScrollView vScroll;
	private HorizontalScrollView hScroll;
	GlobalState gs;
	Receiver broadcastReceiver;
	
	/**
	 * Last processed touch position; each move scrolls by the change since this point and then
	 * moves the point to the finger.
	 */
	private float mx;
	private float my;
	private float curX = 0;
	private float curY = 0;
	
	/**
	 * Position before the latest move; ACTION_UP compares the final point against it to get the
	 * last step for the fling decision.
	 */
	private float prevX = 0;
	private float prevY = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.fullscreenpictureview);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        gs = Utils.getApplication(this);
        config = gs.getConfiguration();
        picturePath = this.getIntent().getStringExtra("picturepath");
        vScroll = (ScrollView)this.findViewById(R.id.vScroll);
		hScroll = (HorizontalScrollView)this.findViewById(R.id.hScroll);
        ImageView picture = (ImageView)findViewById(R.id.picture);
        Utils.setConfigIconToImage(this,picturePath, picture, false);
        broadcastReceiver = new Receiver();
        this.registerReceiver(broadcastReceiver,new IntentFilter("com.brinetec.Restart"));
        AnimationMng.activityStarting(this);
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    boolean ret = super.dispatchTouchEvent(ev);
    return UIManager.handlePrimaryTouchEvent(ret, ev);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	AnimationMng.activityExited(this);
    	switch(resultCode)
		{
		case StateMachine.RESULT_CLOSE_ALL:
			Log.v("Make me Droid", "Cascade close: activity "+this);
			GlobalState gs = Utils.getApplication(this);
			gs.getStateMachine().finishActivityForResult(this);
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns true for every action, so the activity keeps receiving the rest of the gesture
		// after ACTION_DOWN.
		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			mx = event.getX();
			my = event.getY();
			curX = prevX = mx;
			curY = prevY = my;
			break;
		case MotionEvent.ACTION_MOVE:
			prevX = curX;
			prevY = curY;
			curX = event.getX();
			curY = event.getY();
			// Both scroll views get the same delta, and each moves only along its own axis.
			// Example: the finger moves from x=100 to x=80, both get +20 horizontally, and the
			// picture moves left with the finger.
			vScroll.scrollBy((int)(mx-curX), (int)(my-curY));
			hScroll.scrollBy((int)(mx-curX), (int)(my-curY));
			
			mx = curX;
			my = curY;
			break;
		case MotionEvent.ACTION_UP:
			curX = event.getX();
			curY = event.getY();
			// A last step over 5 pixels on an axis starts a fling at -20 times that step, so a
			// final move of +10 on y flings vScroll at -200. Smaller steps just apply the
			// remaining delta.
			if(Math.abs(curY-prevY)>5) vScroll.fling((int)(curY-prevY)*-20);
			else vScroll.scrollBy((int)(mx-curX), (int)(my-curY));
			if(Math.abs(curX-prevX)>5) hScroll.fling((int)(curX-prevX)*-20);
			else hScroll.scrollBy((int)(mx-curX), (int)(my-curY));
			break;
		}
		return true;
	}
    
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed;
		// Back is handed to the state machine.
	if(keyCode == KeyEvent.KEYCODE_BACK)
	{
		GlobalState gs = Utils.getApplication(this);
		// Passes no state, since this screen is not created from a configured state.
		gs.getStateMachine().backPressed(this,null);
		consumed = true;
	}else consumed = super.onKeyDown(keyCode, event);
	return consumed;
	}
    @Override
	public void onDestroy() {
		super.onDestroy();
        this.unregisterReceiver(broadcastReceiver);
	}
    private class Receiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			gs.getStateMachine().finishActivityForResult(FullscreenPictureViewActivity.this);
			
		}
		
	}
}
