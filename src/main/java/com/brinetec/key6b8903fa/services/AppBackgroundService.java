/*
 * Runs in the background as both a started and a bound service. Clients bound through the
 * Messenger send play and stop sound messages, which IncomingHandler handles. PushNotificationMng
 * is created in onCreate, started in each onStartCommand and stopped in onDestroy, which also
 * stops any sound.
 */
package com.brinetec.key6b8903fa.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.brinetec.key6b8903fa.model.AudioMng;
import com.brinetec.key6b8903fa.model.PushNotificationMng;
import com.brinetec.key6b8903fa.model.Utils;

/**
 * The app's background service: plays and stops the sounds asked by the app (through ServiceMng's
 * Messenger), and runs the periodic check of push notifications.
 */
public class AppBackgroundService extends Service {

	private PushNotificationMng pushNotificationMng = null;

	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Utils.PLAY_SOUND_MESSAGE:
				// The message's obj must be the String that AudioMng.playSound takes; any other
				// type throws ClassCastException.
				AudioMng.playSound((String) msg.obj);
				break;
			case Utils.STOP_SOUND_MESSAGE:
				AudioMng.stopSound();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	final Messenger mMessenger = new Messenger(new IncomingHandler());

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v("BrineTec", "Background service created");
		pushNotificationMng = new PushNotificationMng(this);
		pushNotificationMng.create(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v("BrineTec", "Background service started");
		pushNotificationMng.start(this);
		// START_STICKY asks the system to recreate the service after killing it, which runs
		// onStartCommand, and so start, again.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public void onDestroy() {
		pushNotificationMng.stop(this);
		AudioMng.stopSound();
		super.onDestroy();
	}
}
