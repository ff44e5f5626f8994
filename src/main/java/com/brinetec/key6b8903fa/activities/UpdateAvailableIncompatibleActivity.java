/*
 * Shows a screen telling the user that an update is available but incompatible; its done button
 * closes the screen. Like other activities driven by the state machine, it passes a cascade-close
 * result on by finishing itself through the state machine.
 */
package com.brinetec.key6b8903fa.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.model.AnimationMng;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.StateMachine;
import com.brinetec.key6b8903fa.model.Utils;

public class UpdateAvailableIncompatibleActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
				
		setContentView(R.layout.updateavailableincompatible);
		
		// Done only finishes this activity and sends no result of its own.
		Button buttondone = (Button)findViewById(R.id.buttondone);
		buttondone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();				
			}
			
		});
		
		// Called after the layout and listener are set up.
		AnimationMng.activityStarting(this);
				
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// On the cascade-close code, the state machine finishes this activity with a result so the
		// close travels back up the chain. Other result codes are only handed to the superclass.
		switch(resultCode) {
		case StateMachine.RESULT_CLOSE_ALL : // cascade close
			Log.v("Make me Droid", "Cascade close: activity " + this);
			GlobalState gs = Utils.getApplication(this);
			gs.getStateMachine().finishActivityForResult(this);
			break;
		}
		
		
		super.onActivityResult(requestCode, resultCode, data);
		
	}

	
}
