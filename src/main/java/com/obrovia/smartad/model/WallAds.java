/*
 * Fetches ad-wall settings from the server on an AsyncTask, then opens WallActivity if enough time
 * has passed since the last showing. doInBackground builds the request URL with device details,
 * downloads the JSON and copies its fields into the RemoteAdsSettings this object holds.
 * publishProgress then moves control to the UI thread, where onProgressUpdate compares the stored
 * last-show time with wallMinShowupPause. If the download or parsing fails, the defaults stay in
 * place and the wall check still runs.
 */
package com.obrovia.smartad.model;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.obrovia.smartad.activities.WallActivity;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class WallAds {

	private Context mContext                = null;
	private String MMDAppID			= "";
	private RemoteAdsSettings ras		= null;

	public WallAds(Context context, String appID) {
		mContext = context;
		MMDAppID = appID;

		ras = new RemoteAdsSettings();
	}

	/**
	 * Each call starts a new task. AsyncTask.execute must be called from the main thread.
	 */
	public void fetchWallAdInfo() {
		FetchWallAdsInfoTask t = new FetchWallAdsInfoTask();
		t.execute();
	}

	class FetchWallAdsInfoTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... data) {
			
			Log.d("ObroVia", "Fetching wall information.");
			
			String serverURL    = "http://adv.obrovia.com";
			// The smartad.server system property, when set, replaces the default server.
			serverURL = System.getProperty("smartad.server", serverURL);
			String requestURL = serverURL + "/remoting/getwallsettings.php";
				
			requestURL = Utils.getEncodedURLString(Utils.buildDeviceInfoURLParams(mContext, requestURL, MMDAppID));

			ByteArrayOutputStream jsonCodeBuffer = null;

			jsonCodeBuffer = Utils.getRemoteUTF8File(requestURL);

			if (jsonCodeBuffer == null) {
				Log.e("ObroVia", "Failed to retrieve ads information.");
			}
			else {
				String jsonResponse = jsonCodeBuffer.toString();

				// Fields are copied in order, so a missing or mistyped key throws after the
				// earlier fields have already been overwritten, and the later fields keep their
				// defaults.
				try {
					JSONObject json = new JSONObject(jsonResponse); 

					ras.wallURL = json.getString("wallURL");
					ras.wallDuration = json.getInt("wallDuration");
					ras.wallMinShowupPause = json.getInt("wallMinShowupPause");
					ras.backgroundColor = json.getString("bgColor");
					ras.textColor = json.getString("textColor");
										
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			Log.v("ObroVia", "Exiting wall information task.");
			// The wall check runs in onProgressUpdate on the UI thread after this call, even when
			// the fetch failed.
			publishProgress();
			
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
                        // Show the wall if the pause time between the previous showup has expired.

			long currentTimeSec = System.currentTimeMillis() / 1000;
			long wallLastShowingTime = SettingsMgr.getWallLastShowingUpTime(mContext);
			
			// wallMinShowupPause is in hours: with the default of 1, the wall shows again only
			// once more than 3600 seconds have passed since the stored time. A stored time in the
			// future, such as after the clock has been set back, also lets the wall show.
			if ( (currentTimeSec > (wallLastShowingTime + (ras.wallMinShowupPause * 60 * 60))) || 
					(wallLastShowingTime > currentTimeSec) )
			{
				Log.d("ObroVia", "Launching ads wall");

				// The time is stored before the activity starts, so the next check is measured
				// from this showing.
				SettingsMgr.storeWallLastShowingUpTime(mContext);

				Intent showAdsWall = new Intent(mContext, WallActivity.class);
				showAdsWall.putExtra("adsSettings", ras);
				showAdsWall.putExtra("mmdappid", MMDAppID);
				
				mContext.startActivity(showAdsWall);
			}
			else {
				Log.d("ObroVia", "Not showing up ads wall because it's not the right time yet. Current=" + currentTimeSec + 
						" Next=" + (wallLastShowingTime + (ras.wallMinShowupPause * 60 * 60)) );
			}
		}

	}


}
