/*
 * Shows the "update available" screen with the update date, then runs the update in the background
 * and reports its progress on a progress bar. Three seconds after the first creation,
 * ProcessUpdateTask fetches the configuration file and then each updated resource in turn. It
 * activates the new configuration only if every fetch succeeded. Every run ends with progress step
 * 3, which fills the bar and, 500 ms later, restarts the state machine and finishes this activity.
 * The updating and done flags are shared between the main thread and the task's background thread.
 * updateStarted is saved with the instance state so that a recreated activity does not schedule a
 * second update.
 */
package com.brinetec.key6b8903fa.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.CustomizationHelper;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.StateMachine;
import com.brinetec.key6b8903fa.model.UpdateService;
import com.brinetec.key6b8903fa.model.Utils;

public class UpdateAvailableActivity extends Activity {
	protected Configuration config;
	protected Configuration.InputTextState currentState;
	protected int currentPage = 0;
	GlobalState gs;
	/**
	 * Starts true and is cleared by the task when it ends, on success and on failure alike; both
	 * the delayed start and the resource loop test it.
	 */
	boolean updating = true;
	/**
	 * Set only at the end of a pass in which the configuration was fetched.
	 */
	boolean done = false;
	/**
	 * Read back from the saved state in onCreate and onRestoreInstanceState, so only the first
	 * creation schedules the update task.
	 */
	boolean updateStarted = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Utils.setActivityAnimation(this, R.anim.fadein, R.anim.fadeout);
		
		
		setContentView(R.layout.updateavailable);
		
		gs = Utils.getApplication(this);
		config = gs.getConfiguration();
		
		TextView updateDate = (TextView)findViewById(R.id.updatedate);
		// The date comes from the update service's GMT timestamp, formatted and appended after two
		// spaces to the localized label.
		updateDate.setText(getString(R.string.update_date) + "  " + Utils.getFormattedDateFromGMTTimestamp(gs.getUpdateService().updateDate));
				
		CustomizationHelper.setHeaderHeight(findViewById(R.id.stateheader), config.customization.topBar.height);
		CustomizationHelper.setFooterHeight(findViewById(R.id.bottombar), config.customization.bottomBar.height);

		
		// A non-null bundle means the activity is being recreated, so the stored flag decides
		// whether the task was already scheduled.
		if(savedInstanceState != null)
			updateStarted = savedInstanceState.getBoolean("updateStarted");
		
		if(!updateStarted) {
			updateStarted = true;
			
			// The Handler is bound to the main thread, so after 3000 ms the runnable runs there;
			// it checks updating again before starting the task.
			Handler delayedOps = new Handler();
			delayedOps.postDelayed(new Runnable() {

				@Override
				public void run() {
					if(updating) {
						ProcessUpdateTask t = new ProcessUpdateTask();
						t.execute();
					}
				}
				
			}, 3000);
		}
				
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the cascade-close code is handled: the state machine finishes this activity with a
		// result, so the close passes on to the activity that started it. Other result codes only
		// reach the superclass.
		switch(resultCode) {
		case StateMachine.RESULT_CLOSE_ALL : // cascade close
			Log.v("Make me Droid", "Cascade close: activity " + this);
			GlobalState gs = Utils.getApplication(this);
			gs.getStateMachine().finishActivityForResult(this);
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		System.err.println("SAVING UPDATE AVAILABLE ACTIVITY INSTANCE!!!!");
    	// Stores the flag under the same key that onCreate and onRestoreInstanceState read.
    	savedInstanceState.putBoolean("updateStarted", this.updateStarted);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
		System.err.println("RESTORING UPDATE AVAILABLE ACTIVITY INSTANCE!!!!");
    	this.updateStarted = savedInstanceState.getBoolean("updateStarted");
    }

    
    /**
     * The background thread publishes step codes that onProgressUpdate maps onto the bar: 0 resets
     * the bar, 1 means the configuration was fetched (20%), each 2 is one more fetched resource
     * (spread over 20–80%), and 3 ends the run (100%, then restart).
     */
    class ProcessUpdateTask extends AsyncTask<Void, Integer, Void> {

		int intermediateStep;
		int progressSteps;
		
		@Override
		protected Void doInBackground(Void... params) {
			
			UpdateService us = gs.getUpdateService();

			System.err.println("DO IN BACKGROUND STARTING!!!!");
			publishProgress(0);

			
			// download configuration
			if(us.fetchConfigurationFile()) {
				// The resource count is the denominator for step 2. When it is zero the loop never
				// runs, so step 2 is never published and no division by zero occurs.
				progressSteps = us.updatedResources.size();
				publishProgress(1);

				
				// download resources files
				for(int i=0;i<us.updatedResources.size();i++) {
					if(updating) {
						// The first resource that fails to fetch ends the task at once, so the
						// configuration is not activated.
						if(us.fetchResource(i)) {
							publishProgress(2);
						} else {
							System.err.println("Error during resource update");
							publishProgress(3);
							updating = false;
							return null;						
						}
					}
				}
				
				// Activation happens only if no fetch failed in the loop above.
				if(updating)
					us.activateUpdatedConfiguration();

				// Step 3 is published on the success path and on both failure paths, so the screen
				// always ends by restarting the state machine.
				publishProgress(3);
				updating = false;
				done = true;
				return null;
			} else {
				System.err.println("Error during configuration update");
				publishProgress(3);
				updating = false;
				return null;
			}
		}
		
		protected void onProgressUpdate(Integer... stepNumber) {
			int myStep = stepNumber[0];
			
			ProgressBar progress = (ProgressBar)findViewById(R.id.progress);
			switch(myStep) {
			case 0:
				progress.setProgress(0);
				// intermediateStep counts the resources fetched so far. It lives on the task and
				// is only changed here on the main thread.
				intermediateStep = 0;
				break;
			case 1:
				progress.setProgress(20);
				break;
			case 2:
				intermediateStep++;
				// Integer arithmetic maps the resources onto 20–80%. Example: with 4 resources,
				// after the second one, 60 * 2 / 4 + 20 = 50.
				progress.setProgress(60 * intermediateStep / progressSteps + 20);
				break;
			case 3:
				progress.setProgress(100);			
				Handler delayedOps = new Handler();
				// The 500 ms delay leaves the full bar visible before the state machine restarts
				// from this activity and the activity finishes.
				delayedOps.postDelayed(new Runnable() {

					@Override
					public void run() {
						gs.getStateMachine().restart(UpdateAvailableActivity.this);
						finish();
					}
					
				}, 500);
				break;
			}
			
		}
    	
    }
	
}
