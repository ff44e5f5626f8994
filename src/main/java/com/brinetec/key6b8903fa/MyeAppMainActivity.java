/*
 * Shows the first splash screen. If Utils reports that external storage is needed but not
 * accessible, a dialog that cannot be cancelled offers one button that closes the activity.
 * Otherwise the screen shows the welcome picture, background colour and optional sound taken from
 * the configuration held in the shared GlobalState. A Timer then runs SplashTimer after
 * screen1Duration seconds. That task either starts the state machine directly or, when welcome
 * text is configured, hands over to MyeAppMainActivitySecondSplash.
 */
package com.brinetec.key6b8903fa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.brinetec.key6b8903fa.model.AudioMng;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class MyeAppMainActivity extends Activity {
	Configuration config = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// When this check fails, no layout is set and no timer is scheduled, so the dialog's Ok
		// button is the only way forward.
		if (!Utils.SDCardNeededAndAccessible()) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(R.string.mmc_not_found)
    		       .setCancelable(false)
    		       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
  		           public void onClick(DialogInterface dialog, int id) {
  		        	   finish();
  		           }
    		       });
    		AlertDialog alert = builder.create();
    		alert.show();
		}
		else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.main);

			GlobalState myGlobalState = Utils.getApplication(this);
			config = myGlobalState.getConfiguration();

			System.out.println("Main activity: ready to show welcome screen");

			ImageView image = (ImageView) findViewById(R.id.welcomepicture);
			Utils.setConfigIconToImage(this, config.welcome.picture, image, false);
			
			// Maps the configured stretch mode to a scale type: MATCH_INSIDE to FIT_CENTER, FILL
			// to FIT_XY, and any other value to CENTER_INSIDE.
			if (config.welcome.stretchMode == Configuration.FreeLayoutState.PictureControl.StretchMode.MATCH_INSIDE) {
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			else if (config.welcome.stretchMode == Configuration.FreeLayoutState.PictureControl.StretchMode.FILL) {
				image.setScaleType(ImageView.ScaleType.FIT_XY);
			}
			else {
				image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}

			if(config.welcome.bgcolor!=null){
				View welcomebg = findViewById(R.id.welcomebg);
				// Color.parseColor throws IllegalArgumentException for a string it cannot parse,
				// and the empty catch keeps the layout's own background.
				try{
					welcomebg.setBackgroundColor(Color.parseColor(config.welcome.bgcolor));
				}catch(IllegalArgumentException e){
				}
			}

			// The sound path is the configuration folder for the app_key string followed by the
			// configured file name. No request is sent when the name is empty or when
			// AudioMng.inSilentMode returns true.
			if (!config.customization.welcome.sound.equals("")) {
                            if(!AudioMng.inSilentMode(this)){
                                String soundPath = Utils.getAppConfigurationFolder(getString(R.string.app_key)) + 
                                                   config.customization.welcome.sound;
                                AudioMng.sendPlaySoundRequest(soundPath);
                            }
			}

			//Start timer
			Timer splashScreenTimer = new Timer();
			// The duration is in seconds and is turned into milliseconds, so 3 gives a 3000 ms
			// delay. java.util.Timer runs the task on its own background thread, not the UI
			// thread.
			splashScreenTimer.schedule(new SplashTimer(), config.customization.welcome.screen1Duration * 1000); 
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	
	/**
	 * Runs once, when the first splash delay has passed.
	 */
	protected class SplashTimer extends TimerTask
	{
		@Override
		public void run() {
			GlobalState gs = Utils.getApplication(MyeAppMainActivity.this);
			String welcomeText = gs.getConfiguration().welcome.text;

			// A null or empty welcome text skips the second splash. Only the branch that launches
			// the second splash calls finish() here.
			if (welcomeText == null || welcomeText.equals("")) {
				gs.getStateMachine().start(MyeAppMainActivity.this);

				Log.v("BrineTec", "Exiting first splash timer task");
			}
			else {
				Intent intent = new Intent(MyeAppMainActivity.this, MyeAppMainActivitySecondSplash.class);
				Log.v("BrineTec", "Launching second splash");

				startActivity(intent);
				finish();
			}
		}
	}
}
