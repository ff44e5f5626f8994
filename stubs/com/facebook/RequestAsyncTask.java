// Stand-in for the Facebook Android SDK's RequestAsyncTask (outside service, not rebuilt): runs a Request stand-in in
// the background and gives its Response to the request's callback on the main thread.
package com.facebook;

import android.os.AsyncTask;

public class RequestAsyncTask extends AsyncTask<Void, Void, Response> {
	private final Request request;

	public RequestAsyncTask(Request request) {
		this.request = request;
	}

	@Override
	protected Response doInBackground(Void... params) {
		return request.send();
	}

	@Override
	protected void onPostExecute(Response response) {
		if (request.getCallback() != null)
			request.getCallback().onCompleted(response);
	}
}
