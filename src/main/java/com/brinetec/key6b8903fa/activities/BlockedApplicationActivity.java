/*
 * Shows a full-screen notice whose only way out is a cancel button that asks the shared state
 * machine to exit the application. Every key press is consumed, so back cannot dismiss the screen.
 * A child activity that returns result code 1 makes this screen close itself through the same
 * state machine.
 */
package com.brinetec.key6b8903fa.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.CustomizationHelper;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.Utils;

/**
 * Activity to display information about the application being blocked.
 */
public class BlockedApplicationActivity extends Activity {

	protected GlobalState gs;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, otherwise Android throws; this
		// call therefore has to stay ahead of the layout call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.blockedapplication);

		// Retrieve application
		gs = Utils.getApplication(this);

		Button buttoncancel = (Button) findViewById(R.id.buttoncancel);
		buttoncancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Exit application
				gs.getStateMachine().exitApplication(BlockedApplicationActivity.this);
			}
		});

		// Customization
		Configuration config = gs.getConfiguration();

		// Header and footer heights come from the loaded configuration, so this runs after gs has
		// been retrieved.
		CustomizationHelper.setHeaderHeight(findViewById(R.id.stateheader), config.customization.topBar.height);
		CustomizationHelper.setFooterHeight(findViewById(R.id.bottombar), config.customization.bottomBar.height);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		switch (resultCode) {		
		// Result code 1 is handled as a cascade close: this activity finishes through the state
		// machine, which lets the close travel on to whatever started it.
		case 1: 
			// Cascade close
			Log.v("Make me Droid", "Cascade close: activity " + this);
			GlobalState gs = Utils.getApplication(this);
			gs.getStateMachine().finishActivityForResult(this);
			break;
		}
		super.onActivityResult(requestCode, resultCode, data); 
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true for every key code consumes back and menu as well, so the cancel button
		// is the only way to leave this screen.
		return true;
	}
}
