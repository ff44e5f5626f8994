package com.brinetec.key6b8903fa.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.Utils;

/**
 * Opened by a push notification: follows the notification's action ("actionurl" extra,
 * e.g. state:<screen id>) in the app, then goes away.
 */
public class NotificationLaunchActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String actionUrl = getIntent().getStringExtra("actionurl");
		Log.v("BrineTec", "Notification opened: " + getIntent().getStringExtra("title") + ", action " + actionUrl);

		GlobalState gs = Utils.getApplication(this);
		if (gs != null && actionUrl != null)
			gs.getStateMachine().browse(this, actionUrl, null, null, null);

		finish();
	}
}
