// Stand-in for the Facebook Android SDK's SessionState (outside sign-in service, not rebuilt): the states the app's
// FacebookActivity checks, plus CREATED for a session not yet opened.
package com.facebook;

public enum SessionState {
	CREATED,
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
