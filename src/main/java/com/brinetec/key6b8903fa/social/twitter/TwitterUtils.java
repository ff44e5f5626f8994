/*
 * Reads the OAuth token pair that sign-in left in the preferences and uses it to post a status
 * update to Twitter. isAuthenticated only checks that both stored strings are non-empty. sendTweet
 * signs a form POST with the app's consumer key and secret plus that token pair. On an HTTP 401 it
 * wipes the pair, so isAuthenticated turns false and sign-in has to run again.
 */
package com.brinetec.key6b8903fa.social.twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.brinetec.key6b8903fa.R;

import java.util.ArrayList;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Twitter access with the OAuth token that TwitterActivity stores in the preferences ("oauth_token",
 * "oauth_token_secret").
 */
public class TwitterUtils {
	private static final String UPDATE_STATUS_URL = "https://api.twitter.com/1.1/statuses/update.json";

	/**
	 * Both strings must be non-empty. A missing key reads as the empty default, so a token without
	 * its secret (or the reverse) counts as signed out.
	 */
	public static boolean isAuthenticated(Context context, SharedPreferences prefs) {
		String token = prefs.getString("oauth_token", "");
		String secret = prefs.getString("oauth_token_secret", "");
		return !token.equals("") && !secret.equals("");
	}

	public static void sendTweet(Context context, SharedPreferences prefs, String msg) throws Exception {
		CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(context.getString(R.string.twitter_key),
				context.getString(R.string.twitter_secret));
		// Missing keys become empty strings here rather than an error, so isAuthenticated should
		// be checked before calling this.
		consumer.setTokenWithSecret(prefs.getString("oauth_token", ""), prefs.getString("oauth_token_secret", ""));

		HttpPost post = new HttpPost(UPDATE_STATUS_URL);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("status", msg));
		// The form entity is set before consumer.sign because the OAuth signature covers the
		// form-encoded body parameters, here the UTF-8 "status" value.
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		consumer.sign(post);

		HttpResponse response = new DefaultHttpClient().execute(post);
		int status = response.getStatusLine().getStatusCode();
		// The body is read before the status checks so that the failure log can include Twitter's
		// error text. A response with no entity logs an empty body.
		String body = (response.getEntity() != null) ? EntityUtils.toString(response.getEntity()) : "";
		if (status == HttpStatus.SC_UNAUTHORIZED) {
			// The stored token is no longer valid: sign in again next time.
			prefs.edit().remove("oauth_token").remove("oauth_token_secret").commit();
		}
		// Any status other than 200, 401 included, throws, so on a 401 the caller gets the
		// exception after the stored tokens are already cleared.
		if (status != HttpStatus.SC_OK) {
			Log.e("MMDSCL", "Twitter status update failed: HTTP " + status + " " + body);
			throw new Exception("Twitter answered HTTP " + status);
		}
		Log.d("MMDSCL", "Tweet sent");
	}
}
