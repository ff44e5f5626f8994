// Stand-in for the Facebook Android SDK's Request (outside service, not rebuilt): a Graph API request. Nothing is sent
// to Facebook: without a signed-in session (the Session stand-in never signs in) it answers an error.
package com.facebook;

import android.os.Bundle;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	Response send() {
		if (session == null || !session.isOpened())
			return new Response(null, new FacebookRequestError(graphPath + ": no signed-in Facebook session"));
		return new Response(null, new FacebookRequestError(graphPath + ": Facebook is not reachable"));
	}

	Callback getCallback() {
		return callback;
	}
}
