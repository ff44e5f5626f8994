/*
 * Reports how a Twitter web authorization ended: verified, cancelled, or failed.
 */
package com.brinetec.key6b8903fa.social.twitter;

public interface AuthListener {
	public void onAuthenticated(String token, String verifier);
	public void onCancel();
	public void onError();
}
