/*
 * Starts AppBackgroundService each time this receiver gets a broadcast; onReceive never looks at
 * the intent's action, so every delivered broadcast leads to the same start.
 */
package com.brinetec.key6b8903fa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinetec.key6b8903fa.services.AppBackgroundService;

public class BootReceiver extends BroadcastReceiver{
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Intent newIntent = new Intent(context, AppBackgroundService.class);
		context.startService(newIntent);
		
	}

}
