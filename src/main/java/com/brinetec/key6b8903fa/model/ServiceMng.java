package com.brinetec.key6b8903fa.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.brinetec.key6b8903fa.services.AppBackgroundService;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Static helper to manage communication with the service
 *
 */
public class ServiceMng {

	// Background service binding
	private static LinkedBlockingQueue<Message> msgQueue = new LinkedBlockingQueue<Message>();
	/**
	 * Process-wide state shared by every caller; only one binding and one dispatcher are tracked
	 * at a time.
	 */
	private static Messenger mService = null;
	private static ServiceConnection mConnection = null;
	private static Thread t = null;


	public static void attachBackgroundService(final Context context) {

		mConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder service) {
				Log.v("AppForge","Background service connected to context.");
				// Only a connection arriving while mService is null creates a messenger and a
				// dispatcher; otherwise the callback just unbinds.
				if (mService == null) {
					mService = new Messenger(service);

					// Stop previous dispatcher thread
					if ( t != null )
						t.interrupt();

					// Start dispatcher thread
					t = new Thread(new Runnable () {

						public void run() {

							// Messages queued before any connection wait here and are sent in
							// queue order.
							while (true) {
								try {
									Message m = msgQueue.take(); // block until an element is availabile
									Log.v("AppForge","Background service queue is read");
									// A message taken while disconnected is dropped, not requeued.
									if ( mService != null )
										mService.send(m);
								} catch (InterruptedException e) {
									// Any failure ends the dispatcher. A new one starts only on a
									// later connection while mService is null.
									break; // stop thread gracefully
								} catch (RemoteException e) {
									break; // stop thread gracefully
								} catch (Exception e) {
									Log.e("AppForge","Unhandled exception in background service thread.");
									e.printStackTrace();
									break;
								}
							}

						}
					});
					t.start();
				} 

				try {
					// Unbinds right after connecting while keeping the Messenger in mService for
					// sending.
					context.unbindService(mConnection);
				}
				catch (IllegalArgumentException e) {
					// Ignore if we couldn't unbind
				}
			}

			public void onServiceDisconnected(ComponentName className) {
				Log.v("AppForge","Background service disconnected.");

				// The queue stays usable: a new connection starts a new dispatcher on it
				mService = null;
			}
		};
		// Flags 0 omit BIND_AUTO_CREATE, so this connects only to a service that is already
		// running.
		context.bindService(new Intent(context, AppBackgroundService.class), mConnection, 0);		
	}	

	public static void queueBackgroundServiceMessage(Message m) {
		Log.v("AppForge","Queuing message to background service");
		// The queue is unbounded, so add never blocks or fails for capacity.
		msgQueue.add(m);
	}

}
