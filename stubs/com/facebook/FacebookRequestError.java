// Stand-in for the Facebook Android SDK's FacebookRequestError (outside service, not rebuilt): the error of a request.
package com.facebook;

public class FacebookRequestError {
	private final String errorMessage;

	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
