/*
 * Lets the user choose a messaging pseudonym and one of five avatar pictures and saves both to the
 * app's shared preferences. onCreate resolves the contact state from the "stateid" intent extra
 * and builds the top bar from it: a title or header image, plus optional left and right images
 * that navigate through the state machine. It then wires the select, cancel and five picture taps,
 * and loads the saved values. profilePicChoice is the shared value: the initial load and the
 * picture taps set it, and the select button saves it with the pseudo before finishing. A receiver
 * registered in onCreate and removed in onDestroy closes the screen when a restart broadcast
 * arrives.
 */
package com.brinetec.key6b8903fa.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.controls.ct.ControlCT;
import com.brinetec.key6b8903fa.model.AnimationMng;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.CustomizationHelper;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.StateMachine;
import com.brinetec.key6b8903fa.model.UIHelper;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;
import com.brinetec.key6b8903fa.social.MMDSocializer;

// A configuration screen for the contact chat (set pseudo and avatar)
public class ContactUserConfigActivity extends Activity implements StateMachine.ControlCapableState{

	/**
	 * Resolved once in onCreate; its header, left and right fields shape the top bar, and its
	 * leftclick and rightclick targets are passed to the state machine.
	 */
	private Configuration.ContactState state;
	protected Configuration config;
	/**
	 * Defaults to 1 when nothing is saved, and picture taps set 1 to 5; a stored value outside 2
	 * to 5 shows picture 1 but is kept as is and saved back unless a picture is tapped.
	 */
	protected int profilePicChoice;

	/**
	 * Returned by the layout helper and may be null, which is why every lifecycle method checks it
	 * before forwarding.
	 */
	private ControlCT slidingMenuControlCT;

	GlobalState gs;
	
	// CREATION 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MMDSocializer.onCreate(this, savedInstanceState);
		// Sets the content view, so it must run before any findViewById call below.
		slidingMenuControlCT = UIHelper.setupContentViewWithSlideMenu(this, R.layout.contactuserconfig, savedInstanceState);

		// Get state ID
		gs = Utils.getApplication(this);
		config = gs.getConfiguration();
		String stateId = getIntent().getStringExtra("stateid");
		// The cast requires the state with this id to be a ContactState; any other state type
		// throws ClassCastException here.
		state = (Configuration.ContactState) config.getStateFromId(this, stateId);


		// profile pic
		final ImageView profilePic = ((ImageView)findViewById(R.id.profilepic));
	   
	    // Set title image
	    TextView tv = ((TextView)findViewById(R.id.statetitle));
	    // An empty headerimg means the text title is shown; otherwise the text view is hidden and
	    // the configured image replaces it.
	    if (state.headerimg.equals(""))
	    	tv.setText(state.title);
	    else
	    {
	    	ImageView headerimg = ((ImageView)findViewById(R.id.headerimg));
	    	tv.setVisibility(View.GONE);
	    	headerimg.setVisibility(View.VISIBLE);
	    	Utils.setConfigIconToImage(this, state.headerimg, headerimg, false);
	    }
	    
	  // Show/hide the header
	    LinearLayout headerBar = ((LinearLayout)findViewById(R.id.stateheader));
	    if (!state.headerVisible)
			headerBar.setVisibility(View.GONE);

	    // Set left side image if present
		if (!state.leftimg.equals(""))
		{
	    	ImageView leftimg = ((ImageView)findViewById(R.id.leftimg));
	    	leftimg.setVisibility(View.VISIBLE);

            // size the image as a square matching the top bar height
            ViewGroup.LayoutParams lpimg = leftimg.getLayoutParams();
            // Width and height both come from the top bar height converted from dp to pixels, so
            // the icon is a square exactly as tall as the bar.
            lpimg.width = Utils.convertDpToPx(this, gs.getConfiguration().customization.topBar.height);
            lpimg.height = lpimg.width;
            leftimg.setLayoutParams(lpimg);
            
	    	Utils.setConfigIconToImage(this, state.leftimg, leftimg, false);
	    	
	    	// Set left side action if present
	    	if (!state.leftclick.equals(""))
	    	{
	        	leftimg.setOnClickListener(new View.OnClickListener() {

	    			@Override
	    			public void onClick(View v) {
						// Navigates to the leftclick target, passing this screen's state as the
						// origin; the two middle arguments are null.
						ContactUserConfigActivity.this.gs.getStateMachine().browse(ContactUserConfigActivity.this, ContactUserConfigActivity.this.state.leftclick, null, null, ContactUserConfigActivity.this.state);
	    			}
	    		});
	    	}
		}

		// Set right side image if present
		if (!state.rightimg.equals(""))
		{
	    	ImageView rightimg = ((ImageView)findViewById(R.id.rightimg));
	    	rightimg.setVisibility(View.VISIBLE);

            // size the image as a square matching the top bar height
            ViewGroup.LayoutParams lpimg = rightimg.getLayoutParams();
            lpimg.width = Utils.convertDpToPx(this, gs.getConfiguration().customization.topBar.height);
            lpimg.height = lpimg.width;
            rightimg.setLayoutParams(lpimg);
            
	    	Utils.setConfigIconToImage(this, state.rightimg, rightimg, false);
	    	
	    	// Set right side action if present
	    	if (!state.rightclick.equals(""))
	    	{
	        	rightimg.setOnClickListener(new View.OnClickListener() {

	    			@Override
	    			public void onClick(View v) {
						ContactUserConfigActivity.this.gs.getStateMachine().browse(ContactUserConfigActivity.this, ContactUserConfigActivity.this.state.rightclick, null, null, ContactUserConfigActivity.this.state);
	    			}
	    		});
	    	}
		}

	    // set button select function
	    Button buttonselect = (Button)findViewById(R.id.buttonselect);
	    buttonselect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				EditText pseudo = (EditText)findViewById(R.id.inputpseudo);
				// Uses the same preferences file and keys that onCreate reads at the end, so
				// reopening the screen shows what was saved here.
				SharedPreferences settings = getSharedPreferences(Utils.getSharedPrefsKey(ContactUserConfigActivity.this), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("messagingPseudo", pseudo.getText().toString());
				editor.putInt("messagingAvatar",  profilePicChoice);
				// commit writes synchronously, so the values are stored before finish closes the
				// screen.
				editor.commit();
				finish();
			}
		});
	    Button buttoncancel = (Button)findViewById(R.id.buttoncancel);
	    buttoncancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Cancel leaves preferences untouched, dropping any pseudo edits and picture taps.
				finish();
			}
		});
	    
	    // set profile pic choice function
	    ImageView profilePic1 = ((ImageView)findViewById(R.id.profilepic1));
	    profilePic1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Each tap only updates the preview and the pending choice; nothing is stored
				// until select is pressed.
				profilePic.setImageResource(R.drawable.profilepic1);
				profilePicChoice = 1;
			}
		});
	    ImageView profilePic2 = ((ImageView)findViewById(R.id.profilepic2));
	    profilePic2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				profilePic.setImageResource(R.drawable.profilepic2);
				profilePicChoice = 2;
			}
		});
	    ImageView profilePic3 = ((ImageView)findViewById(R.id.profilepic3));
	    profilePic3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				profilePic.setImageResource(R.drawable.profilepic3);
				profilePicChoice = 3;
			}
		});
	    ImageView profilePic4 = ((ImageView)findViewById(R.id.profilepic4));
	    profilePic4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				profilePic.setImageResource(R.drawable.profilepic4);	
				profilePicChoice = 4;
			}
		});
	    ImageView profilePic5 = ((ImageView)findViewById(R.id.profilepic5));
	    profilePic5.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				profilePic.setImageResource(R.drawable.profilepic5);
				profilePicChoice = 5;
			}
		});
	    
	    
	    // Setup initial values (loaded from preferences)
		EditText pseudo = (EditText)findViewById(R.id.inputpseudo);
		SharedPreferences settings = getSharedPreferences(Utils.getSharedPrefsKey(this), Context.MODE_PRIVATE);
		pseudo.setText(settings.getString("messagingPseudo", ""));
		// Example: with nothing saved yet the choice is 1 and the default branch shows picture 1;
		// a saved 4 shows picture 4.
		profilePicChoice = settings.getInt("messagingAvatar", 1);
		switch (profilePicChoice)
		{
		case 2: profilePic.setImageResource(R.drawable.profilepic2); break;
		case 3: profilePic.setImageResource(R.drawable.profilepic3); break;
		case 4: profilePic.setImageResource(R.drawable.profilepic4); break;
		case 5: profilePic.setImageResource(R.drawable.profilepic5); break;
		default: profilePic.setImageResource(R.drawable.profilepic1); break;
		}
	    
		CustomizationHelper.setHeaderHeight(findViewById(R.id.stateheader), config.customization.topBar.height);
		CustomizationHelper.setFooterHeight(findViewById(R.id.bottombar), config.customization.bottomBar.height);
		
		// Create restart receiver
		broadcastReceiver = new Receiver();
		// Registration here is paired with unregisterReceiver in onDestroy.
		registerReceiver(broadcastReceiver, new IntentFilter("com.brinetec.Restart"));
		AnimationMng.activityStarting(this);
	}
	
	/* Called when an activity returns (used only for restart/finish)*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		// Any returning child hides the slide holder and records the exit animation; only
		// RESULT_FIRST_USER goes further.
		UIHelper.hideSlideHolder(this);

		AnimationMng.activityExited(this);
		switch (resultCode)
		{
		case Activity.RESULT_FIRST_USER: //cascade close
			Log.v("Make me Droid", "Cascade close: activity "+this);
			GlobalState gs = Utils.getApplication(this);
			// A child closed with RESULT_FIRST_USER makes this screen finish through the state
			// machine as well, so the close cascades up the stack.
			gs.getStateMachine().finishActivityForResult(this);
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Check for "back"
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			GlobalState gs = Utils.getApplication(this);
			// Back goes to the state machine with a null state, and returning true keeps the
			// default back handling from also running.
			gs.getStateMachine().backPressed(this, null);
			result = true;
		}
		// Check for menu
		else if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			GlobalState gs = Utils.getApplication(this);
			// The state machine gets the menu key first; the default handling runs only when it
			// reports the key as unhandled.
			result = gs.getStateMachine().onMenuKeyPressed(keyCode, event, this, this.state);
			if (!result)
				result = super.onKeyDown(keyCode, event);
		}
		else
			result = super.onKeyDown(keyCode, event);
		
		return result;
	}
	
	/* Called when the activity is destroyed*/
	@Override
	public void onDestroy() {
		MMDSocializer.onDestroy(this);
		super.onDestroy();
		Log.v("BrineTec", "ContactUserConfigActivity is being destroyed");	
		unregisterReceiver(broadcastReceiver);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		MMDSocializer.onPause(this);
		if (slidingMenuControlCT!=null) 
			slidingMenuControlCT.onPause();
	};
	
	@Override
	public void onResume()
	{
		super.onResume();
		MMDSocializer.onResume(this);
		if (slidingMenuControlCT!=null) 
			slidingMenuControlCT.onResume();
	};
	
	@Override
	public void onStart()
	{
		super.onStart();
		if (slidingMenuControlCT!=null) 
			slidingMenuControlCT.onStart();	
		CustomizationHelper.onStart(findViewById(R.id.activitymainlayout));
	};
	
	@Override
	public void onStop()
	{
		if (slidingMenuControlCT!=null) 
			slidingMenuControlCT.onStop();
		CustomizationHelper.onStop(findViewById(R.id.activitymainlayout));
		// Requests a garbage collection each time the screen stops, before the superclass call.
		Runtime.getRuntime().gc();
		super.onStop();
	};

	@Override
	public ControlCT getMainControl() {
		// This screen has no main control; only the sliding menu control is exposed.
		return null;
	}

	@Override
	public ControlCT getSlidingMenuControl() {
		return slidingMenuControlCT;
	}
	
	/* -------------------------------- RESTART RECEIVER -------------------------------- */
	Receiver broadcastReceiver;

	private class Receiver extends BroadcastReceiver{

	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	// Any "com.brinetec.Restart" broadcast closes this screen through the state machine
	    	// rather than by calling finish directly.
	    	ContactUserConfigActivity.this.gs.getStateMachine().finishActivityForResult(ContactUserConfigActivity.this);
	    }
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = super.dispatchTouchEvent(ev);
		// Normal dispatch runs first and its result is passed through UIManager, which decides the
		// value returned.
		return UIManager.handlePrimaryTouchEvent(ret, ev);
	}
	
}
