/*
 * Shows one page of a contact message thread for a configured contact state and lets the user page
 * through it, refresh it, reply, write a new message or open user settings. Paging and refresh
 * change messageStartIndex and call retrieveMessages, which shows a progress dialog and starts a
 * GetThreadTask. The task tries the configured servers in order and parses the first response it
 * gets. It then reports "init", "found" or "error" back on the UI thread, where threadItems, the
 * list shared with the adapter, is cleared and refilled and the dialog is dismissed. A receiver
 * registered in onCreate and unregistered in onDestroy finishes the activity when the restart
 * broadcast arrives.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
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
import com.brinetec.key6b8903fa.model.ContactMessageItem;
import com.brinetec.key6b8903fa.model.CustomizationHelper;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.StateMachine;
import com.brinetec.key6b8903fa.model.UIHelper;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;
import com.brinetec.key6b8903fa.parsers.ContactThreadParser;
import com.brinetec.key6b8903fa.social.MMDSocializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Activity to browse contact page.
 */
public class ContactActivity extends Activity implements StateMachine.ControlCapableState {

	// //////////////////////////
	// Controls
	private ControlCT slidingMenuControlCT;

	// //////////////////////////
	// Inner classes
	private class MessageListAdapter extends ArrayAdapter<ContactMessageItem> {

		/**
		 * The same list object the superclass was built with, so changes made to threadItems
		 * elsewhere show up here after notifyDataSetChanged.
		 */
		private ArrayList<ContactMessageItem> items;

		public MessageListAdapter(Context context, int textViewResourceId, ArrayList<ContactMessageItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused as is and only a missing one is inflated;
			// setMsgItemViewContent then overwrites every field, so no data from an earlier
			// position remains.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.contactmessageitem, null);
			}
			ContactMessageItem o = items.get(position);
			setMsgItemViewContent(v, o);
			v.setPadding(5, 5, 5, 5);
			return v;
		}
	}

	/**
	 * Internal receiver to listen to broadcasts message.
	 */
	private class Receiver extends BroadcastReceiver {
		/**
		 * Registered for the "com.brinetec.Restart" action; it closes this screen through the
		 * state machine rather than calling finish directly.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {			
			if (ContactActivity.this != null) {
				GlobalState gs = Utils.getApplication(ContactActivity.this);
				if (gs != null) {
					gs.getStateMachine().finishActivityForResult(ContactActivity.this);
				}
			}
		}
	}

	// //////////////////////////
	// Constants
	final int NEW_MSG_REQUEST = 0;

	// //////////////////////////
	// Members
	protected GlobalState gs;
	protected Configuration config;
	protected int currentPage = 0;
	MessageListAdapter threadAdapter;
	ProgressDialog progressDialog;
	ArrayList<ContactMessageItem> threadItems;
	String threadContentData = "";
	protected Configuration.ContactState currentState;
	/**
	 * Zero-based index of the first message requested from the server; prev and next move it by
	 * 10, and it is sent as the "start" parameter.
	 */
	private int messageStartIndex = 0;
	/**
	 * Set only in onCreate when no network is available; it stops onResume from starting a fetch
	 * while the warning dialog is showing.
	 */
	private boolean noConnection = false;
	Receiver broadcastReceiver;

	// //////////////////////////
	// Public methods

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The social helper receives each lifecycle callback in turn (create, pause, resume,
		// destroy) to match this activity.
		MMDSocializer.onCreate(this, savedInstanceState);

		// Setup content view with sliding menu
		slidingMenuControlCT = UIHelper.setupContentViewWithSlideMenu(this, R.layout.contact,
				savedInstanceState);

		// Retrieve application
		final GlobalState gs = Utils.getApplication(this);

		config = gs.getConfiguration();

		// Identify page
		String stateId = this.getIntent().getStringExtra("stateid");

		// The cast requires the "stateid" extra to resolve to a ContactState; any other state type
		// throws ClassCastException here.
		final Configuration.ContactState state = (Configuration.ContactState) config.getStateFromId(this, stateId);
		currentState = state;

		// Notify
		gs.getStateMachine().notifyNewState(this, currentState);

		// Header
		TextView title = (TextView) findViewById(R.id.statetitle);
		// An empty header image keeps the text title; otherwise the image replaces the title,
		// which is hidden.
		if (state.headerimg.equals("")) {
			// Set title			
			title.setText(state.title);
		} else {
			// Set multimedia header
			ImageView headerimg = (ImageView) findViewById(R.id.headerimg);

			// Show/hide
			title.setVisibility(View.GONE);
			headerimg.setVisibility(View.VISIBLE);

			// Show media
			Utils.setConfigIconToImage(this, state.headerimg, headerimg, false);	
		}		

		if (!state.leftimg.equals("")) {
			final ImageView leftimg = (ImageView) findViewById(R.id.leftimg);			
			leftimg.setVisibility(View.VISIBLE);

			// Set size according to configuration
			ViewGroup.LayoutParams lpimg = leftimg.getLayoutParams();
			// The icon is made square and as tall as the top bar: the configured dp height is
			// converted to pixels and used for both width and height.
			lpimg.width = Utils.convertDpToPx(this, gs.getConfiguration().customization.topBar.height);
			lpimg.height = lpimg.width;
			leftimg.setLayoutParams(lpimg);

			// Show media
			Utils.setConfigIconToImage(this, state.leftimg, leftimg, false);	

			// A click target is attached only when the configuration names one; the icon is shown
			// either way.
			if (!state.leftclick.equals("")) {
				leftimg.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						gs.getStateMachine().browse(ContactActivity.this, state.leftclick, null, null, state);
					}
				});
			}
		}
		if (!state.rightimg.equals("")) {
			final ImageView rightimg = (ImageView) findViewById(R.id.rightimg);			
			rightimg.setVisibility(View.VISIBLE);

			// Set size according to configuration
			ViewGroup.LayoutParams lpimg = rightimg.getLayoutParams();
			lpimg.width = Utils.convertDpToPx(this, gs.getConfiguration().customization.topBar.height);
			lpimg.height = lpimg.width;
			rightimg.setLayoutParams(lpimg);

			// Show media
			Utils.setConfigIconToImage(this, state.rightimg, rightimg, false);	

			if (!state.rightclick.equals("")) {
				rightimg.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						gs.getStateMachine().browse(ContactActivity.this, state.rightclick, null, null, state);
					}
				});
			}
		}
		
		// Check network
		if (!Utils.isNetworkAvailable(this)) {
			// The fetch in onResume is suppressed from here on, and pressing OK in the dialog
			// finishes the activity.
			noConnection = true;
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(R.string.conn_warning);
			alertDialog.setMessage(getString(R.string.no_conn_msg_cannot_be_sent));
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			alertDialog.show();
		}
		
		threadItems = new ArrayList<ContactMessageItem>();
		// The adapter is backed by threadItems, so GetThreadTask changes that list directly and
		// then calls notifyDataSetChanged.
		threadAdapter = new MessageListAdapter(getBaseContext(), R.layout.text, threadItems);

		// Create a tab representation
		final LinearLayout headerBar = (LinearLayout) findViewById(R.id.stateheader);
		MMDDock dock = new MMDDock(this, state);

		LinearLayout bottomBar = (LinearLayout) findViewById(R.id.bottombar);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		bottomBar.addView(dock, lp);

		if (!state.headerVisible) {
			headerBar.setVisibility(View.GONE);
		}

		if (!state.footerVisible) {
			bottomBar.setVisibility(View.GONE);
		}

		// Create list view
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(threadAdapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Replying starts a new message with the tapped item's title and an empty body;
				// RESULT_OK from that activity triggers a refresh in onActivityResult.
				final ContactMessageItem item = (ContactMessageItem) parent.getItemAtPosition(position);				

				// Launch new activity to answer the message
				Log.v("BrineTec", "Launching new message activity");
				Intent intent = new Intent(ContactActivity.this, ContactTabNewMsgActivity.class);
				intent.putExtra("stateid", currentState.id);
				intent.putExtra("title", item.title);
				intent.putExtra("message", "");
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(intent, NEW_MSG_REQUEST);
			}
		});

		// Contact buttons
		ImageView tvprev = (ImageView) findViewById(R.id.buttonprev);
		tvprev.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Steps back one page of 10 and clamps at zero, e.g. 20 becomes 10 and 5 becomes
				// 0.
				messageStartIndex = messageStartIndex - 10;
				if (messageStartIndex < 0) {
					messageStartIndex = 0;					
				}
				
				retrieveMessages();
			}
		});
		ImageView tvnext = (ImageView) findViewById(R.id.buttonnext);
		tvnext.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// No upper bound is applied here; if the server returns an empty page,
				// GetThreadTask steps the index back by 10 and fetches again.
				messageStartIndex = messageStartIndex + 10;	
				retrieveMessages();
			}
		});
		ImageView tvrefresh = (ImageView) findViewById(R.id.buttonrefresh);
		tvrefresh.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				retrieveMessages();
			}
		});
		ImageView tvadd = (ImageView) findViewById(R.id.buttonaddx);
		tvadd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Launch new activity
				Intent intent = new Intent(v.getContext(), ContactTabNewMsgActivity.class);
				intent.putExtra("stateid", currentState.id);
				intent.putExtra("title", "");
				intent.putExtra("message", "");
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(intent, NEW_MSG_REQUEST);
			}
		});
		ImageView tvuser = (ImageView) findViewById(R.id.buttonuser);
		tvuser.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Launch new activity
				Intent intent = new Intent(v.getContext(), ContactUserConfigActivity.class);
				intent.putExtra("stateid", currentState.id);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
		});

		// Apply header and footer sizes
		CustomizationHelper.setHeaderHeight(findViewById(R.id.stateheader), config.customization.topBar.height);
		CustomizationHelper.setFooterHeight(findViewById(R.id.bottombar), config.customization.bottomBar.height);

		// Register broadcast receiver to close this activity on restart
		broadcastReceiver = new Receiver();
		// Must be matched by the unregisterReceiver call in onDestroy, since each onCreate
		// registers a new receiver.
		registerReceiver(broadcastReceiver, new IntentFilter("com.brinetec.Restart"));
		
		// Animate state screen opening
		AnimationMng.activityStarting(this);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// hide sliding menu
		UIHelper.hideSlideHolder(this);

		// Set transition when activity returns
		AnimationMng.activityExited(this);

		// A message posted from the new-message activity is shown by fetching the current page
		// again.
		if (requestCode == NEW_MSG_REQUEST) {
			if (resultCode  == RESULT_OK) {
				// New message has been posted from the new message activity
				// Force refresh thread
				retrieveMessages();
			}
		}

		switch (resultCode) {		
		// The close-all result is passed on by finishing this activity through the state machine
		// as well.
		case StateMachine.RESULT_CLOSE_ALL: 
			// Cascade close
			Log.v("Make me Droid", "Cascade close: activity " + this);
			GlobalState gs = Utils.getApplication(this);
			gs.getStateMachine().finishActivityForResult(this);
			break;
		}
		super.onActivityResult(requestCode, resultCode, data); 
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
		
		// This is also where the first page loads after onCreate, and where the page reloads each
		// time the activity comes back to the front.
		if (!noConnection) {
			retrieveMessages();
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
		// Requests a garbage collection on every stop, before the superclass call.
		Runtime.getRuntime().gc();
		super.onStop();
	}

	// /////////////////////////////////////////
	// ControlCapableState implementation

	@Override
	public ControlCT getMainControl() {
		// This screen has no main control; only the sliding menu control is exposed to the state
		// machine.
		return null;
	}

	@Override
	public ControlCT getSlidingMenuControl() {
		return slidingMenuControlCT;
	}

	// /////////////////////////////////////////
	// Others

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = true;

		// Back is always handed to the state machine and reported as consumed; menu falls through
		// to the default handling only if the state machine does not use it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			GlobalState gs = Utils.getApplication(this);
			gs.getStateMachine().backPressed(this, currentState);
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			GlobalState gs = Utils.getApplication(this);
			result = gs.getStateMachine().onMenuKeyPressed(keyCode, event, this, currentState);
			if (!result) {
				// Propagate up if not used
				result = super.onKeyDown(keyCode, event);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public void onDestroy() {
		MMDSocializer.onDestroy(this);
		super.onDestroy();
		Log.v("BrineTec", "ContactActivity is being destroyed");
		// The receiver is unregistered after the superclass call, pairing with the registration in
		// onCreate.
		unregisterReceiver(broadcastReceiver);
	}

	/**
	 * Handles touch event to manage gestures and others.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result = super.dispatchTouchEvent(ev);
		// The framework dispatch runs first, then UIManager receives both its result and the event
		// and decides the value returned.
		return UIManager.handlePrimaryTouchEvent(result, ev);
	}

	/**
	 * Shows a progress dialog and retrieves messages in the background.
	 */
	public void retrieveMessages() {
		// Start background task, in place of any fetch still waiting
		if (progressDialog != null) {
			// Only the old dialog is cancelled; an earlier GetThreadTask is not stopped and can
			// still post its updates to the shared list.
			progressDialog.cancel();
		}
		// Indeterminate and cancelable, so the user can dismiss the dialog with back while the
		// fetch continues.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.getting_thread_info), true, true);
		backgroundGetThread();
	}

	/**
	 * Copies informations of a message into a list item view.
	 */
	public void setMsgItemViewContent(View msgItem, ContactMessageItem item) {
		if (item != null) {
			TextView title = (TextView) msgItem.findViewById(R.id.listitemtitle);
			if (!item.title.equals("")) {
				// Display title
				title.setText(item.title);
			} else {
				// Hide title
				title.setText("");
			}

			TextView message = (TextView) msgItem.findViewById(R.id.listitemtext);
			message.setText(Html.fromHtml(item.message));

			TextView from = (TextView) msgItem.findViewById(R.id.listitemfrom);
			ImageView profilePic = (ImageView) msgItem.findViewById(R.id.profilepic);

			// An empty sender means the message comes from the manager, shown with the admin
			// picture; otherwise the pseudo is shown, or "anonymous" when it is empty.
			if (item.from.equals("")) {
				from.setText(R.string.manager);					
				profilePic.setImageResource(R.drawable.profilepicadmin);
			} else {
				if (item.pseudo.equals("")) {
					from.setText(R.string.anonymous);
				} else {
					from.setText(item.pseudo);
				}

				int id = R.drawable.profilepic1;
				// Avatars 1 to 5 select matching pictures; any other value keeps profilepic1.
				switch (item.avatar) {
				case 1: id = R.drawable.profilepic1; break;
				case 2: id = R.drawable.profilepic2; break;
				case 3: id = R.drawable.profilepic3; break;
				case 4: id = R.drawable.profilepic4; break;
				case 5: id = R.drawable.profilepic5; break;
				default:
				}
				profilePic.setImageResource(id);
			}				

			TextView month = (TextView) msgItem.findViewById(R.id.listitemmonth);
			TextView day = (TextView) msgItem.findViewById(R.id.listitemday);
			TextView time = (TextView) msgItem.findViewById(R.id.listitemtime);

			// The server's unix time, shown in the device's time zone
			if (item.date != null) {
				Calendar calendarDate = Calendar.getInstance();
				calendarDate.setTime(item.date);

				// Month names come from the default locale and are cut to three characters, e.g.
				// "September" becomes "Sep".
				String monthName = new DateFormatSymbols().getMonths()[calendarDate.get(Calendar.MONTH)];
				if (monthName.length() > 3) monthName = monthName.substring(0, 3);

				month.setText(monthName);					
				day.setText(calendarDate.get(Calendar.DAY_OF_MONTH) + "");

				// Hours and minutes are zero-padded to two digits, e.g. 9 h 5 min becomes "09:05".
				NumberFormat formatter = new DecimalFormat("00"); 
				String hour = formatter.format(calendarDate.get(Calendar.HOUR_OF_DAY));
				String min = formatter.format(calendarDate.get(Calendar.MINUTE));

				time.setText("" + hour + ":" + min);
			} else {			
				month.setText("");					
				day.setText("");
				time.setText("");
			}
		}		
	}

	/**
	 * Start background process to get the thread.
	 */
	public void backgroundGetThread() {
		// An AsyncTask instance can run only once, so each fetch creates a new task.
		GetThreadTask t = new GetThreadTask();
		t.execute();
	}

	// /////////////////////////////////////////
	// Private Classes

	// Background task to fetch thread with MMD server
	class GetThreadTask extends AsyncTask<Void, String, Void> {

		/**
		 * Written on the background thread and read in onProgressUpdate on the UI thread; it stays
		 * null when no server answered or the answer was an error.
		 */
		ArrayList<ContactMessageItem> messages = null;

		@Override
		protected Void doInBackground(Void... params) {
			
			// Get Remote File							
			GlobalState gs = Utils.getApplication(ContactActivity.this);

			// Servers are tried in list order, and the loop stops at the first one that returns
			// any content, including an error response.
			for (int i = 0; i < gs.getConfiguration().serverList.size(); i++) {
				String mainServerUrl = gs.getConfiguration().serverList.get(i).url;

				// Initialize web service connection parameters
				String accountId = ContactActivity.this.getString(R.string.account);
				String appKey = ContactActivity.this.getString(R.string.app_key);
				String uid = Utils.getDeviceId(ContactActivity.this);

				String url = mainServerUrl;
				url = url + "/remoting/listmsg_v2.php";
				url = url + "?account=" + accountId;
				url = url + "&appkey=" + appKey;
				url = url + "&deviceID=" + uid;
				url = url + "&state=" + URLEncoder.encode(currentState.id);
				url = url + "&start=" + messageStartIndex;
				// A page request looks like "...&start=20&range=10", matching the page size of 10
				// used by the prev and next buttons.
				url = url + "&range=" + 10;

				ByteArrayOutputStream baos = Utils.getRemoteUTF8File(url);
				if (baos != null) {
					String response = baos.toString();

					// An error response leaves messages null, so the check after the loop
					// publishes "error" a second time; each one only cancels the dialog.
					if (response.startsWith("error")) {
						publishProgress("error");
					} else {
						// "init" is published before parsing, so the UI thread clears the old page
						// before the new items arrive.
						publishProgress("init");
						ContactThreadParser ctp = new ContactThreadParser();
						messages = ctp.readMessages(new ByteArrayInputStream(response.getBytes()));
						publishProgress("found");
					}	 
					break;
				}
			}
			// Also covers an empty server list and the case where every server returned nothing.
			if (messages == null) {
				// Nothing read from any server: done waiting
				publishProgress("error");
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... result) {
			// Each update carries exactly one action string.
			String action = result[0];

			if (action.equals("init")) {
				ContactActivity.this.threadItems.clear();
				ContactActivity.this.threadAdapter.notifyDataSetChanged();
			}

			if (action.equals("found")) {
				// Done waiting
				ContactActivity.this.progressDialog.cancel();

				if (messages != null) {
					for (int i = 0; i < messages.size(); i++) {
						ContactActivity.this.threadItems.add(messages.get(i));
					}
					ContactActivity.this.threadAdapter.notifyDataSetChanged();
					
					// An empty page beyond the first steps back one page and fetches again, e.g.
					// an empty result at start 30 leads to a request at start 20.
					if (messages.size() == 0 && messageStartIndex != 0) {						
						// Scroll back to last page with items
						messageStartIndex = messageStartIndex - 10;										
						retrieveMessages();
					}					
				}

			} else if (action.equals("error")) {
				// Done waiting
				ContactActivity.this.progressDialog.cancel();
			}
		}
	}
}
