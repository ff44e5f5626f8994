/*
 * Shows the second splash screen with the configured welcome text, text shadow colour and
 * background colour, all read from the GlobalState configuration. After screen2Duration seconds, a
 * task on the Timer's thread starts the GlobalState state machine with this activity. The first
 * splash's timer launches this screen when welcome text is non-empty.
 */
package com.brinetec.key6b8903fa;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class MyeAppMainActivitySecondSplash extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState); 
		System.out.println("Main activity second: showing second splash");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mainsecond);

		GlobalState myGlobalState = Utils.getApplication(this);
		Configuration config = myGlobalState.getConfiguration();

		TextView welcometext = (TextView)findViewById(R.id.welcometext);

		welcometext.setText(config.welcome.text); 

		// The text colour is applied only as a 1.5-pixel shadow with no offset. A colour string
		// that cannot be parsed leaves the text without this shadow.
		try{
			welcometext.setShadowLayer(1.5f, 0f, 0f, Color.parseColor(config.welcome.textcolor));
		}catch(IllegalArgumentException e){

		}
    	

		if(config.welcome.bgcolor!=null){
			View welcomebg = findViewById(R.id.welcomebg);
			try{
				welcomebg.setBackgroundColor(Color.parseColor(config.welcome.bgcolor));
			}catch(IllegalArgumentException e){

			}
		}

		Timer splashScreenTimer = new Timer();
		// screen2Duration is in seconds, so a value of 2 schedules the task 2000 ms later.
		splashScreenTimer.schedule(new SplashTimer(), config.customization.welcome.screen2Duration * 1000); 
   
  	}


	
	protected class SplashTimer extends TimerTask
	{
		@Override
		public void run() {
			GlobalState gs = Utils.getApplication(MyeAppMainActivitySecondSplash.this);
			gs.getStateMachine().start(MyeAppMainActivitySecondSplash.this);

			Log.v("BrineTec", "Exiting second splash timer task");
		}
	}
}
