package com.brinetec.key6b8903fa.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.brinetec.key6b8903fa.activities.PushNewsActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the day's news pushed by the app's server (getpushnews) on the push news screen,
 * unless the user asked not to see the news any more.
 */
public class PushNewsMng {

	/**
	 * Handles the getpushnews reply: a JSON object whose "result" is "available" when there is news.
	 * All its fields become the data source of the push news screen.
	 */
	public static void handlePushNewsResponse(String response, Activity activity) {
		SharedPreferences settings = activity.getSharedPreferences(Utils.getSharedPrefsKey(activity), 0);
		if (settings.getBoolean("stopShowingNews", false)) {
			Log.v("BrineTec", "Push news: the user doesn't want the news any more.");
			return;
		}

		int objStartPos = response.indexOf("{");
		if (objStartPos == -1) {
			Log.v("BrineTec", "Push news: no news today.");
			return;
		}

		DataSourceMng.DataSourceObject dsObj = new DataSourceMng.DataSourceObject();
		try {
			JSONObject json = new JSONObject(response.substring(objStartPos));
			if (!json.optString("result").equals("available")) {
				Log.v("BrineTec", "Push news: no news today.");
				return;
			}
			JSONHTTPDataSourceManager.recConvertJSONObjectToDSObject(json, dsObj);
		} catch (JSONException e) {
			Log.e("BrineTec", "Invalid JSON content in push news response.");
			e.printStackTrace();
			return;
		}

		GlobalState gs = Utils.getApplication(activity);
		if (gs.getConfiguration().getStateFromId(activity, Configuration.PUSH_NEWS_SCREEN_ID) == null) {
			Log.w("BrineTec", "Push news received, but the app has no push news screen.");
			return;
		}

		Log.v("BrineTec", "Showing push news");
		gs.setPushNewsDataSourceBaseObject(dsObj);
		Intent intent = new Intent(activity, PushNewsActivity.class);
		intent.putExtra("stateid", Configuration.PUSH_NEWS_SCREEN_ID);
		activity.startActivity(intent);
	}

	/** Remembers that the user doesn't want the pushed news any more. */
	public static void stopShowingNews(Context context) {
		SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("stopShowingNews", true);
		editor.commit();
	}
}
