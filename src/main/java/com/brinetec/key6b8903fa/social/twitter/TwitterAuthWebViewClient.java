package com.brinetec.key6b8903fa.social.twitter;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view client of Twitter's authorize page: catches the OAuth callback URL (twittercb://, the callback that
 * TwitterActivity gives when it asks for the request token) and tells the AuthListener how the sign-in ended.
 */
public class TwitterAuthWebViewClient extends WebViewClient {
	public static final String CALLBACK_SCHEME = "twittercb";

	private AuthListener authListener = null;

	public TwitterAuthWebViewClient(Context context) {
		super();
	}

	public void setAuthListener(AuthListener authListener) {
		this.authListener = authListener;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if (!CALLBACK_SCHEME.equals(uri.getScheme())) {
			return false;
		}

		String token = uri.getQueryParameter("oauth_token");
		String verifier = uri.getQueryParameter("oauth_verifier");
		Log.d("MMDSCL", "Twitter OAuth callback: " + url);
		if (authListener == null) {
			return true;
		}
		if (uri.getQueryParameter("denied") != null) {
			authListener.onCancel();
		} else if (token == null || verifier == null) {
			authListener.onError();
		} else {
			authListener.onAuthenticated(token, verifier);
		}
		return true;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Log.e("MMDSCL", "Twitter authorization page error " + errorCode + " " + description + " (" + failingUrl + ")");
		if (authListener != null) {
			authListener.onError();
		}
	}
}
