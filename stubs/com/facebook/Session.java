// Stand-in for the Facebook Android SDK's Session (outside sign-in service, not rebuilt): sign-in never succeeds.
// Opening the session, or asking it for more permissions, ends in CLOSED_LOGIN_FAILED, given to the request's
// callback on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		private String applicationId = null;

		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(applicationId);
		}
	}

	public static class OpenRequest {
		private StatusCallback callback = null;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private StatusCallback callback = null;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
		}

		public NewPermissionsRequest setRequestCode(int requestCode) {
			return this;
		}

		public NewPermissionsRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private static Session activeSession = null;

	private final String applicationId;
	private SessionState state = SessionState.CREATED;
	private final List<String> permissions = new ArrayList<String>();

	private Session(String applicationId) {
		this.applicationId = applicationId;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	/**
	 * The Facebook SDK starts its sign-in flow here, but this stub never opens the session. It
	 * sets CLOSED_LOGIN_FAILED and posts that state with an exception to the request's callback.
	 */
	public void openForRead(OpenRequest request) {
		failSignIn(request.callback);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		failSignIn(request.callback);
	}

	public void closeAndClearTokenInformation() {
		if (isOpened())
			state = SessionState.CLOSED;
		permissions.clear();
	}

	/**
	 * The SDK's Session handles the result of its sign-in activity here, while this stub always
	 * answers false.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// No sign-in activity is ever started, so no result is ours.
		return false;
	}

	private void failSignIn(final StatusCallback callback) {
		state = SessionState.CLOSED_LOGIN_FAILED;
		final Exception exception = new Exception("Facebook sign-in is not available (app id " + applicationId + ")");
		if (callback == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.call(Session.this, SessionState.CLOSED_LOGIN_FAILED, exception);
			}
		});
	}
}
