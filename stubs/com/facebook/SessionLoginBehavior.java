// Stand-in for the Facebook Android SDK's SessionLoginBehavior (outside sign-in service, not rebuilt).
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK
}
