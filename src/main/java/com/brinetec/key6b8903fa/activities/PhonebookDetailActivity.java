/*
 * Shows one phonebook contact on a screen framed by a configurable header, a dock footer and a
 * sliding menu, and lets the user dial the contact's numbers or open a mail composer. onCreate
 * resolves the phonebook state from the "stateid" extra and takes the contact from the saved
 * bundle or from GlobalState, then fills and wires every view. onSaveInstanceState stores the same
 * contact under "contact", so a recreated activity shows the same person. Lifecycle calls are
 * forwarded to MMDSocializer and to the sliding menu control. Leaving and cascade closing go
 * through the app's StateMachine, either from the back key, a RESULT_CLOSE_ALL result or a restart
 * broadcast.
 */
package com.brinetec.key6b8903fa.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class PhonebookDetailActivity extends Activity implements StateMachine.ControlCapableState {

	protected Configuration config;			
	private Configuration.PhonebookState state;
	protected Configuration.PhonebookState.PhonebookContact contact;
	GlobalState gs;
	Receiver broadcastReceiver;
	/**
	 * Set once in onCreate from UIHelper and used by every lifecycle callback; each use checks it
	 * for null first.
	 */
	private ControlCT slidingMenuControlCT;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		MMDSocializer.onCreate(this, savedInstanceState);
		
		slidingMenuControlCT = UIHelper.setupContentViewWithSlideMenu(this, R.layout.phonebookdetail, savedInstanceState);
		
		gs = Utils.getApplication(this);
    	config = gs.getConfiguration();      
    	
		// The state must be a PhonebookState, because the cast here fails on any other kind; its
		// header, footer and side-image settings drive the layout below.
		String stateId = getIntent().getStringExtra("stateid");
        state = (Configuration.PhonebookState)config.getStateFromId(this, stateId);
        // A saved bundle wins over GlobalState, so the contact shown before recreation comes back
        // even if GlobalState now holds another one. The contact's text fields are used with
        // length() below, so they must be non-null.
        if (savedInstanceState != null) {
        	contact = (Configuration.PhonebookState.PhonebookContact)savedInstanceState.getSerializable("contact");
        } else {
			contact = gs.getPhonebookContact();
        }
		// For firstname "Ana" and lastname "Ruiz" this gives "Ana Ruiz"; it is used both as the
		// header title and as the full name line.
		String fname = contact.firstname + " " + contact.lastname;
		LinearLayout headerBar = (LinearLayout)findViewById(R.id.stateheader);
		// The dock is built with no state and stretched to fill the bottom bar.
		MMDDock dock = new MMDDock(this, (Configuration.State) null);
		LinearLayout bottomBar = (LinearLayout)findViewById(R.id.bottombar);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		bottomBar.addView(dock, lp);

		if (!state.headerVisible)
			headerBar.setVisibility(View.GONE);
		if (!state.footerVisible)
			bottomBar.setVisibility(View.GONE);
					
		TextView tv = (TextView)findViewById(R.id.statetitle);
		// An empty headerimg keeps the text title; any other value hides the title and shows that
		// configured image in its place.
		if (state.headerimg.equals("")) {
			tv.setText(fname);
		} else {
			ImageView headerimg = (ImageView)findViewById(R.id.headerimg);
			tv.setVisibility(View.GONE);
			headerimg.setVisibility(View.VISIBLE);
			Utils.setConfigIconToImage(this, state.headerimg, headerimg, false);
		}		
		if (!state.leftimg.equals("")) {
			ImageView leftimg = (ImageView)findViewById(R.id.leftimg);
			leftimg.setVisibility(View.VISIBLE);
			// The side image is made square, with each side equal to the top bar height converted
			// from dp to px, so it fits the header exactly.
			ViewGroup.LayoutParams lpimg = leftimg.getLayoutParams();
			lpimg.width = Utils.convertDpToPx(this, gs.getConfiguration().customization.topBar.height);
			lpimg.height = lpimg.width;
			leftimg.setLayoutParams(lpimg);
			Utils.setConfigIconToImage(this, state.leftimg, leftimg, false);
			// With an image but no leftclick target, the image is shown but does nothing on tap.
			if (!state.leftclick.equals("")) {
				leftimg.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						// Navigation goes through the state machine with this state as the origin.
						gs.getStateMachine().browse(PhonebookDetailActivity.this, state.leftclick, null, null, state);						
					}
				});
			}
		}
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
					@Override
					public void onClick(View v) {
						gs.getStateMachine().browse(PhonebookDetailActivity.this, state.rightclick, null, null, state);						
					}
				});
			}
		}
        
        if (contact.picture.length() != 0) {
        	ImageView picture = (ImageView)findViewById(R.id.picture);
        	Utils.setConfigIconToImage(this, contact.picture, picture, true);        	
        }
        ((TextView)findViewById(R.id.fullname)).setText(fname);
        TextView position = (TextView)findViewById(R.id.position);
        position.setText(contact.position);
        TextView company = (TextView)findViewById(R.id.company);
        company.setText(contact.company);
        
        TextView mobilephone = (TextView)findViewById(R.id.mobilephone);
        ImageButton mobilephonepic = (ImageButton)findViewById(R.id.mobilephonepic);
        // Empty fields are collapsed to zero height instead of being hidden, so their rows take no
        // space while the views stay in the layout.
        if (contact.mobile_phone.length() == 0) {
        	mobilephonepic.setMaxHeight(0);
        	mobilephone.setHeight(0);
        } else {
        	mobilephone.setText(contact.mobile_phone);
        	mobilephonepic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					System.out.println("Making call to number " + contact.mobile_phone);
					try {
						// ACTION_DIAL opens the dialer with the number filled in; the user still
						// has to start the call. Any failure to launch is only printed.
						startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contact.mobile_phone)));
					} catch (Exception e) {	
						e.printStackTrace();
					}				
				}
			});
        }
        
        TextView otherphone = (TextView)findViewById(R.id.otherphone);
        ImageView otherphonepic = (ImageView)findViewById(R.id.otherphonepic);
        if (contact.other_phone.length() == 0) {
        	otherphonepic.setMaxHeight(0);
        	otherphone.setHeight(0);
        } else {
        	otherphone.setText(contact.other_phone);
        	otherphonepic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					System.out.println("Making call to number " + contact.other_phone);
					try {
						startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contact.other_phone)));
					} catch (Exception e) {	
						e.printStackTrace();
					}				
				}
			});        	
        }
        
        TextView email = (TextView)findViewById(R.id.email);        
        ImageButton emailpic = (ImageButton)findViewById(R.id.emailpic);
        if (contact.email.length() == 0) {
        	emailpic.setMaxHeight(0);
        	email.setHeight(0);
        } else {
        	email.setText(contact.email);
        	emailpic.setOnClickListener(new MailClickListener());
        }
        
        TextView notes = (TextView)findViewById(R.id.notes);
        ImageView notespic = (ImageView)findViewById(R.id.notespic);
        if (contact.notes.length() == 0) {
        	notespic.setMaxHeight(0);
        	notes.setHeight(0);
        } else {
        	notes.setText(contact.notes);
        }
        
        ImageButton call = (ImageButton)findViewById(R.id.call);
        // The call button is collapsed only when both numbers are empty.
        if (contact.mobile_phone.length() == 0 && contact.other_phone.length() == 0) {
        	call.setMaxHeight(0);
        } else {        	
        	call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String number;
					// The mobile number is preferred: with mobile "555" and other "777" it dials
					// "tel:555", and with an empty mobile it dials "tel:777".
					if (contact.mobile_phone.length() != 0) {
						number = contact.mobile_phone;
					} else {
						number = contact.other_phone;
					}
					System.out.println("Making call to number " + number);
					try {
						startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));					
					} catch (Exception e) {	
						e.printStackTrace();
					}				
				}
			});
        }
        
        ImageButton sms = (ImageButton)findViewById(R.id.sms);
        // The sms button depends on the email field and opens the same mail composer as the email
        // icon.
        if (contact.email.length() == 0) {
        	sms.setMaxHeight(0);
        } else {
        	sms.setOnClickListener(new MailClickListener());
        }

        CustomizationHelper.setHeaderHeight(findViewById(R.id.stateheader), config.customization.topBar.height);
        CustomizationHelper.setFooterHeight(findViewById(R.id.bottombar), config.customization.bottomBar.height);
        
   		broadcastReceiver = new Receiver();
   		// Registered at the end of onCreate and unregistered in onDestroy. A matching broadcast
   		// makes Receiver close this screen through the state machine.
   		registerReceiver(broadcastReceiver, new IntentFilter("com.brinetec.Restart"));

   		AnimationMng.activityStarting(this);
   		
    }

    @Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = super.dispatchTouchEvent(ev);
		// The view hierarchy handles the event first, and its result is then passed to UIManager,
		// which returns the final value.
		return UIManager.handlePrimaryTouchEvent(ret, ev);
	}

    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	// Runs whenever a child activity returns, before the result code is checked.
    	UIHelper.hideSlideHolder(this);
    	
    	AnimationMng.activityExited(this);
        switch(resultCode){         
           // A child that ended with RESULT_CLOSE_ALL makes this screen finish the same way, so
           // the close passes down the stack of activities.
           case StateMachine.RESULT_CLOSE_ALL:
              Log.v("Make me Droid", "Cascade close: activity " + this);
              GlobalState gs = Utils.getApplication(this);
              gs.getStateMachine().finishActivityForResult(this);
              break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back is always consumed and handed to the state machine instead of the default finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			GlobalState gs = Utils.getApplication(this);
	       	gs.getStateMachine().backPressed(this, null);			
			ret = true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			GlobalState gs = Utils.getApplication(this);
			// The state machine gets the menu key first, and the default handling runs only when
			// it returns false.
			ret = gs.getStateMachine().onMenuKeyPressed(keyCode, event, this, state);
			if (!ret)
				ret = super.onKeyDown(keyCode, event);
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	@Override
	public void onDestroy() {
		MMDSocializer.onDestroy(this);
		super.onDestroy();
		Log.v("BrineTec", "PhonebookDetailActivity is being destroyed");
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
		// Customization is stopped before super.onStop, and a garbage collection is requested
		// afterward.
		CustomizationHelper.onStop(findViewById(R.id.activitymainlayout));
		Runtime.getRuntime().gc();
		super.onStop();
	}

	private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent i){
			gs.getStateMachine().finishActivityForResult(PhonebookDetailActivity.this);
		}
	}
	
	/**
	 * Shared by the email icon and the sms button. It opens an ACTION_SEND composer with the
	 * contact's address, and shows a dismiss-only dialog when no app can handle it.
	 */
	private class MailClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The address is read at click time, not when the listener is attached.
			final String email = contact.email;
			System.out.println("Opening email editor for email " + email);
			try {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
				// ACTION_SEND needs a type to find a handler; "text/html" limits the choice to
				// apps that accept that type.
				emailIntent.setType("text/html");
				
				startActivity(emailIntent);
			} catch (ActivityNotFoundException e) {
				AlertDialog.Builder builder = new AlertDialog.Builder(PhonebookDetailActivity.this);
	    		builder.setMessage(R.string.no_email_handler).
	     		  setCancelable(false).
	     		  setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	     		  	public void onClick(DialogInterface dialog, int id) {
	     		  		dialog.dismiss();
	     		  	}
	     		  });
	    		AlertDialog alert = builder.create();
	    		alert.show();					
			}
		}		
	}

	@Override
	public ControlCT getMainControl() {
		// This screen has no main control for the state machine; only the sliding menu control is
		// exposed.
		return null;
	}
	@Override
	public ControlCT getSlidingMenuControl() {
		return slidingMenuControlCT;
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		System.out.println("onSaveInstanceState");
		savedState.putSerializable("contact", contact);
	}
	
}
