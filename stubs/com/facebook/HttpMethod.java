// Stand-in for the Facebook Android SDK's HttpMethod (outside service, not rebuilt).
package com.facebook;

public enum HttpMethod {
	POST
}
