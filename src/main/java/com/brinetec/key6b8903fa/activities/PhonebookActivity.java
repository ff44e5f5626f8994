/*
 * Shows a phonebook screen built from the configuration state named by the "stateid" intent extra:
 * that state supplies the header, dock and corner images, and its contacts fill a list with a dial
 * picture for each contact that has a number. A tap on a contact stores it in GlobalState and
 * opens PhonebookDetailActivity for result with the same state id. The state machine is told of
 * this state in onCreate and of leaving it in onDestroy. The screen closes itself through the
 * state machine when a child returns RESULT_CLOSE_ALL or when the "com.brinetec.Restart" broadcast
 * arrives, and it forwards lifecycle calls to MMDSocializer and to the sliding menu control when
 * one exists.
 */
package com.brinetec.key6b8903fa.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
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

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.controls.MMDDock;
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

import java.util.ArrayList;

/**
 * The phonebook screen: lists the contacts of the state; a tap on a contact opens its detail.
 */
public class PhonebookActivity extends Activity implements StateMachine.ControlCapableState {
	/**
	 * Sliding menu control made with the content view; it may be null, so every lifecycle method
	 * checks it before forwarding.
	 */
	private ControlCT slidingMenuControlCT;
	protected Configuration config;
	private Configuration.PhonebookState state;
	GlobalState gs;
	Receiver broadcastReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android only accepts window features before any content is added, so this must come
		// before the content view is set up.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		slidingMenuControlCT = UIHelper.setupContentViewWithSlideMenu(this, R.layout.phonebook, savedInstanceState);
		MMDSocializer.onCreate(this, savedInstanceState);
		gs = Utils.getApplication(this);
		config = gs.getConfiguration();
		// Reading state from configuration
		String stateId = getIntent().getStringExtra("stateid");
		// The id must name a phonebook state, because the cast and every later read of its fields
		// depend on it.
		state = (Configuration.PhonebookState)config.getStateFromId(this, stateId);
		// Paired with notifyLeavedState in onDestroy, so the state machine sees this state for the
		// activity's whole life.
		gs.getStateMachine().notifyNewState(this, state);
		// Header bar
		LinearLayout headerBar = (LinearLayout) findViewById(R.id.stateheader);
		// Adding dock
		MMDDock dock = new MMDDock(this, state);
		LinearLayout bottomBar = (LinearLayout) findViewById(R.id.bottombar);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		// The dock fills the bottom bar, and the footer flag can still hide that bar afterwards.
		bottomBar.addView(dock, lp);
		if (!state.headerVisible)
			headerBar.setVisibility(View.GONE);
		if (!state.footerVisible)
			bottomBar.setVisibility(View.GONE);
		// Title or header picture
		TextView title = (TextView)findViewById(R.id.statetitle);
		// An empty headerimg means a text title; otherwise the picture takes the title's place and
		// the text is hidden.
		if (state.headerimg.equals(""))
			title.setText(state.title);
		else {
			ImageView headerimg = (ImageView)findViewById(R.id.headerimg);
			title.setVisibility(View.GONE);
			headerimg.setVisibility(View.VISIBLE);
			Utils.setConfigIconToImage(this, state.headerimg, headerimg, false);
		}
		if (!state.leftimg.equals("")) {
			ImageView leftimg = (ImageView)findViewById(R.id.leftimg);
			leftimg.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams lpimg = leftimg.getLayoutParams();
			// The left icon is made square, with both sides set from the configured top bar height
			// through Utils.convertDpToPx, so it matches the header's height.
			lpimg.width = Utils.convertDpToPx(this, config.customization.topBar.height);
			lpimg.height = lpimg.width;
			leftimg.setLayoutParams(lpimg);
			Utils.setConfigIconToImage(this, state.leftimg, leftimg, false);
			// Without a leftclick action the icon is only decoration and gets no listener; a tap
			// browses to the action with this state as the origin.
			if (!state.leftclick.equals(""))
				leftimg.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						gs.getStateMachine().browse(PhonebookActivity.this, state.leftclick, null, null, state);
					}});
		}
		if (!state.rightimg.equals("")) {
			ImageView rightimg = (ImageView)findViewById(R.id.rightimg);
			rightimg.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams lpimg = rightimg.getLayoutParams();
			// Sized the same way as the left icon, square and as tall as the top bar.
			lpimg.width = Utils.convertDpToPx(this, config.customization.topBar.height);
			lpimg.height = lpimg.width;
			rightimg.setLayoutParams(lpimg);
			Utils.setConfigIconToImage(this, state.rightimg, rightimg, false);
			if (!state.rightclick.equals(""))
				rightimg.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						gs.getStateMachine().browse(PhonebookActivity.this, state.rightclick, null, null, state);
					}});
		}
		// Bar heights are applied after all the header content has been set up.
		CustomizationHelper.setHeaderHeight(findViewById(R.id.stateheader), config.customization.topBar.height);
		CustomizationHelper.setFooterHeight(findViewById(R.id.bottombar), config.customization.bottomBar.height);

		// Contacts list
		PhonebookAdapter adapter = new PhonebookAdapter(this, R.layout.phonebookitem, state.contacts);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The intent below carries only the state id, so the tapped contact reaches the
				// detail screen through GlobalState.
				Configuration.PhonebookState.PhonebookContact contact = (Configuration.PhonebookState.PhonebookContact) parent.getItemAtPosition(position);
				gs.setPhonebookContact(contact);
				Intent intent = new Intent(PhonebookActivity.this, PhonebookDetailActivity.class);
				intent.putExtra("stateid", state.id);
				// Started for result, so a RESULT_CLOSE_ALL coming back from the detail screen
				// reaches onActivityResult.
				startActivityForResult(intent, 0);
			}});

		// Registering receiver for closing all activities in the chain
		broadcastReceiver = new Receiver();
		// Balanced by unregisterReceiver in onDestroy; the receiver finishes this screen when a
		// restart is broadcast.
		registerReceiver(broadcastReceiver, new IntentFilter("com.brinetec.Restart"));
		AnimationMng.activityStarting(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		UIHelper.hideSlideHolder(this);
		AnimationMng.activityExited(this);
		// Only RESULT_CLOSE_ALL is acted on; any other result just returns to this screen.
		switch (resultCode) {
		case StateMachine.RESULT_CLOSE_ALL:
			Log.v("Make me Droid", "Cascade close: activity "+ this);
			gs.getStateMachine().finishActivityForResult(this);
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is always consumed here, so this screen goes away only if the state
			// machine chooses to close it.
			gs.getStateMachine().backPressed(this, state);
			res = true;
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The state machine gets the menu key first; the default handling runs only when it
			// returns false.
			res = gs.getStateMachine().onMenuKeyPressed(keyCode, event, this, state);
			if (!res)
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
		Log.v("BrineTec", "PhonebookActivity is being destroyed");
		// Must run once per notifyNewState; doing it in onDestroy covers both the back key and a
		// cascade close.
		gs.getStateMachine().notifyLeavedState(this, state);
		// Without this the registered receiver would leak, and Android reports a leaked receiver
		// when the activity is destroyed.
		unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onPause() {
		super.onPause();
		MMDSocializer.onPause(this);
		if (slidingMenuControlCT != null)
			slidingMenuControlCT.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		MMDSocializer.onResume(this);
		if (slidingMenuControlCT != null)
			slidingMenuControlCT.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (slidingMenuControlCT != null)
			slidingMenuControlCT.onStart();
		CustomizationHelper.onStart(findViewById(R.id.activitymainlayout));
	}

	@Override
	public void onStop() {
		if (slidingMenuControlCT != null)
			slidingMenuControlCT.onStop();
		CustomizationHelper.onStop(findViewById(R.id.activitymainlayout));
		Runtime.getRuntime().gc();
		super.onStop();
	}

	public ControlCT getMainControl() {
		// This screen has no main control, only the optional sliding menu.
		return null;
	}

	public ControlCT getSlidingMenuControl() {
		return slidingMenuControlCT;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = super.dispatchTouchEvent(ev);
		// The normal dispatch runs first, and UIManager then decides the final return value from
		// its result.
		return UIManager.handlePrimaryTouchEvent(ret, ev);
	}

	private class PhonebookAdapter extends ArrayAdapter<Configuration.PhonebookState.PhonebookContact> {

		private ArrayList<Configuration.PhonebookState.PhonebookContact> contacts;

		public PhonebookAdapter(Context context, int textViewResourceId, ArrayList<Configuration.PhonebookState.PhonebookContact> contacts) {
			super(context, textViewResourceId, contacts);
			// A reference to the list is kept so getView can read contacts by position.
			this.contacts = contacts;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Rows handed back by the list are reused, so a layout is inflated only when there is
			// nothing to recycle.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)PhonebookActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.phonebookitem, null);
			}
			final Configuration.PhonebookState.PhonebookContact contact = contacts.get(position);
			((TextView) v.findViewById(R.id.name)).setText(contact.firstname + " " + contact.lastname);

			// The call picture dials the contact's phone, when he has one.
			ImageView callpic = (ImageView) v.findViewById(R.id.callpic);
			// The mobile number is preferred; the other number is used only when the mobile field
			// is empty, for example an empty mobile and a set other phone dial the other phone.
			final String number = contact.mobile_phone.length() != 0 ? contact.mobile_phone : contact.other_phone;
			if (number.length() == 0) {
				// INVISIBLE keeps the picture's space, so rows stay aligned. The listener is
				// cleared because a recycled row may still carry the previous contact's listener.
				callpic.setVisibility(View.INVISIBLE);
				callpic.setOnClickListener(null);
			} else {
				callpic.setVisibility(View.VISIBLE);
				callpic.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						System.out.println("Making call to number " + number);
						try {
							// ACTION_DIAL only opens the dialer with the number filled in and does
							// not place the call; the exception is caught so that a device with no
							// dialer does not crash.
							startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			return v;
		}
	}

	private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// On the restart broadcast this screen closes itself through the state machine, just
			// like a cascade close.
			gs.getStateMachine().finishActivityForResult(PhonebookActivity.this);
		}
	}
}
