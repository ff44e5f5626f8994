/*
 * Shows a compose screen for sending a titled message to remote servers. The screen is set up from
 * a contact state looked up by the "stateid" intent extra. onCreate builds the header from that
 * state, prefills the title and body from the intent, and wires the send and cancel buttons. Send
 * checks both fields, shows a blocking progress dialog and starts SendContactTask, which calls the
 * configured servers with an HTTP GET. The task reports "found" or "error" to onProgressUpdate,
 * which closes the dialog and shows an alert whose OK finishes the activity.
 */
package com.brinetec.key6b8903fa.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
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

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

/**
 * Implements StateMachine.ControlCapableState so the state machine can ask this screen for its
 * main and sliding-menu controls.
 */
public class ContactTabNewMsgActivity extends Activity implements StateMachine.ControlCapableState {
	protected int currentPage = 0;
	protected Configuration config;
	protected Configuration.ContactState currentState;
	Receiver broadcastReceiver;
    GlobalState gs;
    String threadContentData = "";
	/**
	 * Set by the send button just before the task starts and cancelled in onProgressUpdate, so it
	 * must exist before any progress is published.
	 */
	ProgressDialog progressDialog;
	private ControlCT slidingMenuControlCT;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		MMDSocializer.onCreate(this,savedInstanceState);
		// The layout is installed through the slide-menu helper, and the returned control is kept
		// for the lifecycle callbacks below, each of which checks it for null.
		slidingMenuControlCT = UIHelper.setupContentViewWithSlideMenu(this, R.layout.contacttabnewmsg, savedInstanceState);
		gs = Utils.getApplication(this);	
		config = gs.getConfiguration();	

		String stateId = getIntent().getStringExtra("stateid");

		// The cast assumes the id maps to a ContactState; the variable is final so the click
		// listeners below can capture it.
		final Configuration.ContactState state = (Configuration.ContactState)config.getStateFromId(this,stateId);
		currentState = state;
		
		ImageView imageview = (ImageView)findViewById(R.id.stateicon);
		Utils.setConfigIconToImage(this, state.icon, imageview, false);

		TextView tv = (TextView)findViewById(R.id.statetitle);
		// An empty headerimg means a text title; otherwise the title text is hidden and the
		// configured image is shown in its place.
		if (state.headerimg.equals("")) {
			tv.setText(state.title);
		} else {
			ImageView headerimg = (ImageView)findViewById(R.id.headerimg);
			tv.setVisibility(View.GONE);
			headerimg.setVisibility(View.VISIBLE);
			Utils.setConfigIconToImage(this, state.headerimg, headerimg, false);    			
		}

		LinearLayout headerBar = (LinearLayout)findViewById(R.id.stateheader);
		if (state.headerVisible == false) {
			headerBar.setVisibility(View.GONE);
		}
		
		// Optional left image in the header
		if (!state.leftimg.equals("")) {
			ImageView leftimg = (ImageView)findViewById(R.id.leftimg);
			leftimg.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams lpimg = leftimg.getLayoutParams();
			// The side image is made square, with width and height both set to the top bar height
			// converted from dp to pixels.
			lpimg.width = Utils.convertDpToPx(this, gs.getConfiguration().customization.topBar.height);
			lpimg.height = lpimg.width;
			leftimg.setLayoutParams(lpimg);
			Utils.setConfigIconToImage(this, state.leftimg, leftimg, false);   
			// A click handler is attached only when a target is configured; it browses to that
			// target with this state passed as the origin.
			if (!state.leftclick.equals("")) {
				leftimg.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {				
						gs.getStateMachine().browse(ContactTabNewMsgActivity.this, state.leftclick, null, null, state);
					}
				});				
			}
		}
		// Mirrors the left image setup for the right side, using rightimg and rightclick.
		if (!state.rightimg.equals("")) {
			ImageView rightimg = (ImageView)findViewById(R.id.rightimg);
			rightimg.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams lpimg = rightimg.getLayoutParams();
			lpimg.width = Utils.convertDpToPx(this, gs.getConfiguration().customization.topBar.height);
			lpimg.height = lpimg.width;
			rightimg.setLayoutParams(lpimg);
			Utils.setConfigIconToImage(this, state.rightimg, rightimg, false); 
			if (!state.rightclick.equals("")) {
				rightimg.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						gs.getStateMachine().browse(ContactTabNewMsgActivity.this, state.rightclick, null, null, state);
					}
				});				
			}
		}

		TextView text = (TextView)findViewById(R.id.text);
		text.setText(state.text);

		// Visibility of the remote message
		TextView msgvisibility = (TextView)findViewById(R.id.msgvisibility);
		// Only the exact value "public" shows the public label; any other value, including empty,
		// shows private. The same test sets the public flag sent to the server.
		if (currentState.visibility.equals("public")) {
			msgvisibility.setText(R.string.visibility_public);
		} else {
			msgvisibility.setText(R.string.visibility_private);			
		}

		Button buttonselect = (Button)findViewById(R.id.buttonselect);
		buttonselect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				TextView message = (TextView)findViewById(R.id.input);
				TextView title = (TextView)findViewById(R.id.inputtitle);
				// Both title and message must be non-empty; otherwise a "missing fields" alert is
				// shown and nothing is sent. Text made only of spaces still counts as filled.
				if ((message.getText().length() == 0) || (title.getText().length() == 0)) {
					AlertDialog alertDialog = new AlertDialog.Builder(ContactTabNewMsgActivity.this).create();
					alertDialog.setTitle(R.string.missing_fields);
					alertDialog.setMessage(getString(R.string.fill_in_all_fields_before_sending));
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					alertDialog.show();
					return;
				}
				// The progress dialog is indeterminate and not cancelable, so it stays on screen
				// until onProgressUpdate cancels it.
				progressDialog = ProgressDialog.show(ContactTabNewMsgActivity.this, "" , getString(R.string.sending_request_please_wait), true, false);
				backgroundSendContact();
			}
		});

		Button buttoncancel = (Button)findViewById(R.id.buttoncancel);
		buttoncancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});		

		String title = getIntent().getStringExtra("title");
		String message = getIntent().getStringExtra("message");
		TextView titleView = (TextView)findViewById(R.id.inputtitle);
		TextView messageView = (TextView)findViewById(R.id.input);

		// Adds "Re: " at most once, so "Hello" becomes "Re: Hello" while "Re: Hello" stays as it
		// is; an empty title stays empty.
		if ((title.length() > 0) && !title.startsWith("Re: ")) {
			title = "Re: " + title;
		}
		titleView.setText(title);
		messageView.setText(message);

		// Set the applicable custom configuration for each view
		CustomizationHelper.setHeaderHeight(findViewById(R.id.stateheader), config.customization.topBar.height);
		CustomizationHelper.setFooterHeight(findViewById(R.id.bottombar), config.customization.bottomBar.height);

		// Registering the back receiver that will allow this activity to close itself if the app is restarted during its display.
		broadcastReceiver = new Receiver();
		// Paired with the unregisterReceiver call in onDestroy.
		registerReceiver(broadcastReceiver, new IntentFilter("com.brinetec.Restart"));

		// Add animation to the inter-activity transition
		AnimationMng.activityStarting(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		UIHelper.hideSlideHolder(this);
		
		// Add animation to the inter-activity transition
		AnimationMng.activityExited(this);
		// A child returning RESULT_CLOSE_ALL makes this activity finish through the state machine
		// too, so the close cascades down the stack; other result codes only hide the slide holder
		// and run the exit animation.
		switch (resultCode) {
		case StateMachine.RESULT_CLOSE_ALL:
			Log.v("Make me Droid","Cascade close: activity " + this);

			GlobalState gs = Utils.getApplication(this);
			gs.getStateMachine().finishActivityForResult(this);
			break;
		default:
		}		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		// Back is always consumed and handed to the state machine instead of the default finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			GlobalState gs = Utils.getApplication(this);
			gs.getStateMachine().backPressed(this, null);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			GlobalState gs = Utils.getApplication(this);
			// Menu goes to the state machine with the current state, and the default handling runs
			// only if it was not consumed.
			boolean consumed = gs.getStateMachine().onMenuKeyPressed(keyCode, event, this, currentState);
			if (!consumed) {
				return super.onKeyDown(keyCode, event);
			} else {
				return true;
			}				
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onDestroy() {
		MMDSocializer.onDestroy(this);
		super.onDestroy();
		Log.v("BrineTec", "ContactTabNewMsgActivity is being destroyed");
		// Removes the receiver registered in onCreate, so a later restart broadcast cannot reach
		// this destroyed activity.
		unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onPause() {
		super.onPause();	
		MMDSocializer.onPause(this);
		if (slidingMenuControlCT != null) {			
			slidingMenuControlCT.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MMDSocializer.onResume(this);
		if (slidingMenuControlCT != null) {
			slidingMenuControlCT.onResume();
		}		
	}

	@Override
	public void onStart() {
		super.onStart();
		if (slidingMenuControlCT != null) {
			slidingMenuControlCT.onStart();
			
		}
		CustomizationHelper.onStart(findViewById(R.id.activitymainlayout));
	}

	@Override
	public void onStop() {
		if (slidingMenuControlCT != null) {			
			slidingMenuControlCT.onStop();
		}
		CustomizationHelper.onStop(findViewById(R.id.activitymainlayout));

		// Force a GC cycle to release memory when leaving this section
		java.lang.Runtime.getRuntime().gc();

		super.onStop();
	}

	public ControlCT getMainControl() {
		// This screen offers no main control, only the sliding menu one.
		return null;
	}

	public ControlCT getSlidingMenuControl() {
		return slidingMenuControlCT;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = super.dispatchTouchEvent(ev);
		// The normal dispatch runs first, and its result is passed with the event to UIManager,
		// whose return value is the final answer.
		return UIManager.handlePrimaryTouchEvent( ret, ev);
	}

	public void backgroundSendContact() {
		// A new task is created for each send because an AsyncTask instance can run only once.
		final SendContactTask t = new SendContactTask();
		t.execute();		
	}

	class SendContactTask extends AsyncTask<Void, String, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Get the pseudo and avatar to use from the preferences
			Boolean sent = false;			
			SharedPreferences settings = getSharedPreferences(Utils.getSharedPrefsKey(ContactTabNewMsgActivity.this), Context.MODE_PRIVATE);
			String pseudo = settings.getString("messagingPseudo", "");
			// Defaults are an empty pseudo and avatar 1 when the preferences hold no values.
			int avatar = settings.getInt("messagingAvatar", 1);
			GlobalState gs = Utils.getApplication(ContactTabNewMsgActivity.this);

			// Servers are tried in list order. A null response skips to the next server, but any
			// non-null response ends the loop, whether it reported success or not. With an empty
			// list no request is made and "error" is published.
			for (int i = 0; i < gs.getConfiguration().serverList.size(); i++) {
				String serverUrl = gs.getConfiguration().serverList.get(i).url;

				String account = getString(R.string.account);
				String appKey = getString(R.string.app_key);
				TextView inputtitle = (TextView)findViewById(R.id.inputtitle);
				String msgtitle = inputtitle.getText().toString();
				TextView input = (TextView)findViewById(R.id.input);
				String msg = input.getText().toString();
				String deviceID = Utils.getDeviceId(ContactTabNewMsgActivity.this);
				// Visibility of the remote message
				int visibility = 0;		
				// The flag is 1 only when the state's visibility is exactly "public", else 0.
				if (currentState.visibility.equals("public")) {
					visibility = 1;
				} 
				// Send contact message request
				String url = serverUrl + "/remoting/sendmsg_v2.php";
				// Pseudo, state id, title and message are URL-encoded; account, app key, device
				// id, avatar and the public flag are appended as they are.
				url = url + "?account=" + account;
				url = url + "&appkey=" + appKey;
				url = url + "&deviceID=" + deviceID;
				url = url + "&pseudo=" + URLEncoder.encode(pseudo);
				url = url + "&avatar=" + avatar;
				url = url + "&state=" + URLEncoder.encode(currentState.id);
				url = url + "&title=" + URLEncoder.encode(msgtitle);
				url = url + "&msg=" + URLEncoder.encode(msg);		
				url = url + "&public=" + visibility;	

				System.out.println("pseudo = " + pseudo);

				ByteArrayOutputStream baos = Utils.getRemoteUTF8File(url);
				if (baos == null) {
					continue;
				}
				String response = baos.toString();
				System.out.println(response);		        
				// Only a body starting with "success" counts as delivered, so "success:42" passes
				// while "error" or an empty body does not.
				if (response.startsWith("success")) {
					this.publishProgress("found");
					sent = true;
				}
				// A server answered: stop trying the other ones
				break;
			}		

			// Covers every failure: no server gave a response, or the one that answered did not
			// report success.
			if (sent == false) {			
				this.publishProgress("error");			
			}

			return null;	    
		}

		protected void onProgressUpdate(String... result) {
			// Any value other than "found" shows the failure alert; in both cases pressing OK
			// cancels the dialog and finishes the activity.
			if (result[0].equals("found")) {
				progressDialog.cancel();
				AlertDialog alertDialog = new AlertDialog.Builder(ContactTabNewMsgActivity.this).create();
				alertDialog.setTitle(R.string.request_sent);
				alertDialog.setMessage(getString(R.string.request_sent_to_app_owner));
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						finish();
					}
				});
				alertDialog.show();
			} else {
				progressDialog.cancel();
				AlertDialog alertDialog = new AlertDialog.Builder(ContactTabNewMsgActivity.this).create();
				alertDialog.setTitle(R.string.something_happened);
				alertDialog.setMessage(getString(R.string.request_could_not_be_sent));
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						finish();
					}
				});
				alertDialog.show();				
			}
		}
	}

	// Broadcast receiver that closes this activity when the app is restarted
	private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Finishes through the state machine rather than calling finish directly, the same
			// path used for a cascade close.
			gs.getStateMachine().finishActivityForResult(ContactTabNewMsgActivity.this);
		}
	}
}
