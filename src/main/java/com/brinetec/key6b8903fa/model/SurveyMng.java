/*
 * Sends survey results to an email address through a GET request to the first configured server,
 * run on an AsyncTask while a modal progress dialog is shown. The static progressDialog holds the
 * latest dialog; a new send dismisses the previous one, and each task dismisses its own dialog in
 * onProgressUpdate and clears the static field only if it still points to that dialog. Each path
 * of doInBackground that returns normally publishes exactly one "success" or "failed" update, and
 * that update is what removes the dialog.
 */
package com.brinetec.key6b8903fa.model;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.brinetec.key6b8903fa.R;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

import org.json.JSONObject;

public class SurveyMng {

	// Progress dialog shown during sending by email
	static public ProgressDialog progressDialog = null;	

	public static void sendJSONSurveyToEmail(Context context, JSONObject surveyJSON, String email) {

		SendByEmailTask emailTask = new SendByEmailTask(context, surveyJSON, email);

		if ( progressDialog != null )
			progressDialog.dismiss();

		// Indeterminate and not cancelable, so the user cannot dismiss it; only the task's
		// progress update does.
		progressDialog = ProgressDialog.show(context, "", context.getString(R.string.sending_survey_results), true, false); // show progress
		// The task keeps its own dialog reference, so a later send that replaces the static field
		// cannot make this task dismiss the newer dialog.
		emailTask.dialog = progressDialog;
		// AsyncTask.execute must be called on the UI thread.
		emailTask.execute(new Void[] {});
	}

	// Asynchronous sending of survey results
	static class SendByEmailTask extends AsyncTask<Void, String, Void> {

		Context context;
		JSONObject surveyJSON;
		String email;
		String response;
		ProgressDialog dialog;	// This sending's progress dialog

		public SendByEmailTask(Context context, JSONObject surveyJSON, String email) {
			this.context = context;
			this.surveyJSON = surveyJSON;
			this.email = email;
		}

		@Override
		protected Void doInBackground(Void... params) {

			Boolean callSuccess = false;

			// Check connectivity
			if (!Utils.isNetworkAvailable(context))
			{
				publishProgress("failed");
			} 
			else {
				GlobalState gs = Utils.getApplication(context);
				if (gs.getConfiguration().serverList.size() == 0)
				{
					publishProgress("failed");
				}
				else
				{
					String serverUrl = gs.getConfiguration().serverList.get(0).url;

					// Get configuration constants from strings
					String account = context.getString(R.string.account);
					String appKey = context.getString(R.string.app_key);

					// Data is an URL formatted string
					String url = serverUrl + "/remoting/sendsurveyresultsbyemail.php";

					// Add get parameters
					url += "?account=" + account;
					url += "&appkey=" + appKey;
					// The one-argument URLEncoder.encode uses the platform default charset.
					url += "&destemail=" + URLEncoder.encode(email); // destination email for survey results
					url += "&surveyresult=" + URLEncoder.encode(surveyJSON.toString()); // JSON URL encoded survey results

					// Make remote call
					Log.d("AppForge", "Sending survey result by email...");	
					// A null result is handled as a failed call.
					ByteArrayOutputStream baos = Utils.getRemoteUTF8File(url);

					if (baos != null) 
					{
						// ByteArrayOutputStream.toString never returns null, so any non-null
						// result counts as success whatever the server replied.
						response = baos.toString();
						if (response != null) {
							publishProgress("success");
							callSuccess = true;
						}
					}

					if(!callSuccess)
						publishProgress("failed");
				}
			}

			return null;
		}

		protected void onProgressUpdate(String... result)
		{
			String res = result[0];
			// Both outcomes are handled the same way; the update only dismisses the dialog.
			if (res.equals("success"))
			{
				// None
			}
			else if (res.equals("failed"))
			{
				// None
			}

			// Remove this sending's progress indicator
			dialog.dismiss();
			if (progressDialog == dialog)
				progressDialog = null;
		}
	}

}
