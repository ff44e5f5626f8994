/*
 * Tweets a shared entity's title and URL, running the OAuth handshake first when TwitterUtils
 * finds no stored authentication. Otherwise onCreate builds an OAuth consumer and provider from
 * the Twitter key and secret and starts OAuthRequestTokenTask. That task fetches a request token
 * and shows the authorization URL in a WebView dialog, and TwitterAuthWebViewClient reports the
 * outcome through AuthListener. A verified authorization starts RetrieveAccessTokenTask, which
 * stores the access token in the default shared preferences and then calls sendTweet. Sending runs
 * on a worker thread, while every dialog is posted to the UI thread and finishes the activity when
 * dismissed.
 */
package com.brinetec.key6b8903fa.social.twitter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.social.ShareEntity;
import com.brinetec.key6b8903fa.model.Utils;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

public class TwitterActivity extends Activity
{
	//Twitter config
	private SharedPreferences prefs;
	/**
	 * Created in onCreate only on the unauthenticated path; both OAuth tasks must share this
	 * provider and consumer so the request and access token steps use the same token.
	 */
	private OAuthProvider provider;
	private OAuthConsumer consumer;
	private ProgressDialog loadingPopup = null;
	/**
	 * Set when the access-token task starts and cleared when it ends, so repeated onAuthenticated
	 * reports start only one exchange at a time.
	 */
	private boolean requestingAccess = false;
	/**
	 * Set in onCreate before any thread starts, and read later by the sending thread.
	 */
	private ShareEntity shareEntity = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// Hide Title Bar
		
		// Tweet content passed through intents
		shareEntity = (ShareEntity) getIntent().getExtras().get("shareEntity");
		
		// Start Twitter workflow
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// When stored credentials are found, the whole OAuth flow is skipped and the tweet is sent
		// directly.
		if (TwitterUtils.isAuthenticated(this, prefs))
		{
			Log.d("MMDSCL", "User is already authenticated for Twitter. No need for full procedure.");
			sendTweet();
		}
		else
		{
			//If the user hasn't authorized this app then we need to present a login screen to do so
			try
			{
				consumer = new CommonsHttpOAuthConsumer(getString(R.string.twitter_key),
						getString(R.string.twitter_secret));
				provider = new CommonsHttpOAuthProvider(
						"https://api.twitter.com/oauth/request_token",
						"https://api.twitter.com/oauth/access_token",
						"https://api.twitter.com/oauth/authorize");
			}
			catch (Exception e)
			{
				Log.e("MMDSCL", "Error creating consumer / provider", e);
				showSharingError("OAuth error");
			}
	
			Log.i("MMDSCL", "Starting task to retrieve request token.");
			// The request-token network call runs in the task's background thread.
			new OAuthRequestTokenTask(this, consumer, provider).execute();
		}
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Utils
	/////////////////////////////////////////////////////////////////////////////////
	private void terminateActivity()
	{
		finish();
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Shared post to Twitter
	/////////////////////////////////////////////////////////////////////////////////
	public void showAuthenticationDialog(String authorizationUrl)
	{	
		// Holds a fixed-size WebView; the listener below dismisses it on success or cancel.
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LinearLayout mainView = new LinearLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// 5 dp of padding converted to pixels for the screen density.
		int dpSize = Utils.convertDpToPx(this, 5);
		mainView.setPadding(dpSize, dpSize, dpSize, dpSize);
		mainView.setLayoutParams(lp);
		mainView.setOrientation(LinearLayout.VERTICAL);
		
		//We create a browser, set it to display within our dialog and then direct it to the oauth form
		WebView webView = new WebView(this);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				Utils.convertDpToPx(this, 300), Utils.convertDpToPx(this, 500));
		// Don't use match parent for the width or it takes up the whole screen.
		webView.setLayoutParams(lp1);
		mainView.addView(webView);
		
		//Ok we link the webview and our custom class which implements WebViewClient events.
		//The WebViewClient we implement will handle closing the dialog once we are done.
		TwitterAuthWebViewClient webViewClient = new TwitterAuthWebViewClient(this);
		webViewClient.setAuthListener(new AuthListener()
		{
			@Override
			public void onAuthenticated(String authToken, String authVerifier)
			{
				//Authorization was successful
				dialog.dismiss();
				// Only the verifier is passed on; the consumer already holds the request token
				// from the earlier step.
				if (!requestingAccess)
				{
					// Avoids calling the following code twice
					requestingAccess = true;
					Log.d("MMDSCL", "Twitter: App has been authorized by the user");
					new RetrieveAccessTokenTask(TwitterActivity.this, consumer, provider, prefs).execute(authVerifier);
				}
			}

			@Override
			public void onCancel()
			{
				// Sharing canceled by user
				dialog.dismiss();
				terminateActivity();
			}
			
			// Unlike the other two callbacks, this one leaves the auth dialog open while the error
			// dialog is shown.
			@Override
			public void onError()
			{
				// Error with authorization
				showSharingError("Twitter application not authorized by the user (authorization url)");
			}
		});
		webView.setWebViewClient(webViewClient);
		
		// The URL comes from the request-token step and carries that token for the user to
		// approve.
		webView.loadUrl(authorizationUrl);
		dialog.setContentView(mainView);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.popupbackground);
		dialog.show();
	}
	
	public void sendTweet()
	{
		showLoadingPopup();
		// The network send stays off the UI thread, while the popup and result dialogs post
		// themselves back via runOnUiThread.
		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					// Title contains all content
					String msg = shareEntity.title + " " + shareEntity.url;
					TwitterUtils.sendTweet(TwitterActivity.this, prefs, msg);
					// Any exception from TwitterUtils.sendTweet goes to the catch, and its message
					// is shown only in debug signature builds.
					hideLoadingPopup();
					showSharingSuccess();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					hideLoadingPopup();
					showSharingError(ex.getMessage());
				}
			}
		};
		t.start();
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	// Message after sharing
	/////////////////////////////////////////////////////////////////////////////////
	private void showSharingSuccess()
	{
		// Posted to the UI thread because it is called from the sending thread.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(TwitterActivity.this);
				builder.setMessage(getString(R.string.mmdsoc_tweet_sent))
						.setCancelable(false)
						.setPositiveButton(R.string.done, new DialogInterface.OnClickListener()
						{
							public void onClick(
									DialogInterface dialog,
									int id)
							{
								dialog.dismiss();
								terminateActivity();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	private void showSharingError(final String debugMessage)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(TwitterActivity.this);
				String signature = getString(R.string.signature);
				String message = getString(R.string.mmdsoc_unable_to_publish);
				// The raw detail is appended only when the signature string resource is exactly
				// "debug".
				if (signature.equals("debug"))
					message += " - " + debugMessage;
				builder.setTitle(R.string.something_happened)
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton(R.string.done, new DialogInterface.OnClickListener()
						{
							public void onClick(
									DialogInterface dialog,
									int id)
							{
								dialog.dismiss();
								terminateActivity();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/////////////////////////////////////////////////////////////////////////////////
	// UI management helper methods
	/////////////////////////////////////////////////////////////////////////////////
	private void showLoadingPopup()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				loadingPopup = new ProgressDialog(TwitterActivity.this);
				loadingPopup.setTitle(getString(R.string.processing));
				loadingPopup.setMessage(getString(R.string.please_wait));
				loadingPopup.setCancelable(false);
				loadingPopup.setIndeterminate(true);
				loadingPopup.show();
			}
		});
	}
	
	private void hideLoadingPopup()
	{
		// Does nothing unless a popup is recorded; the dismiss and reset run on the UI thread.
		if (loadingPopup != null)
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					loadingPopup.dismiss();
					loadingPopup = null;
				}
			});
		}
	}

	////////////////////////////////////////////////////
	// Threads
	////////////////////////////////////////////////////
	public class RetrieveAccessTokenTask extends AsyncTask<String, Void, Void>
	{
		private OAuthConsumer consumer;
		private OAuthProvider provider;
		private SharedPreferences prefs;
	
		public RetrieveAccessTokenTask(Context context, OAuthConsumer consumer, OAuthProvider provider,
				SharedPreferences prefs)
		{
			this.consumer = consumer;
			this.provider = provider;
			this.prefs = prefs;
		}
	
		@Override
		protected Void doInBackground(String... params)
		{
			// The verifier reported by the authorization page; execute must be given at least one
			// string.
			final String oauth_verifier = params[0];
			try
			{
				// Exchanges the request token and verifier for an access token, which the provider
				// sets on the consumer.
				provider.retrieveAccessToken(consumer, oauth_verifier);
	
				// Persisted under oauth_token and oauth_token_secret, then read back and set on
				// the consumer before tweeting.
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("oauth_token", consumer.getToken());
				edit.putString("oauth_token_secret", consumer.getTokenSecret());
				edit.commit();
	
				String token = prefs.getString("oauth_token", "");
				String secret = prefs.getString("oauth_token_secret", "");
	
				consumer.setTokenWithSecret(token, secret);

				// sendTweet starts its own worker thread, so this returns before the tweet goes
				// out, and the outcome is shown by sendTweet's dialogs.
				executeAfterAccessTokenRetrieval();

				Log.i("MMDSCL", "OAuth - Access Token Retrieved");
			}
			catch (Exception e)
			{
				Log.e("MMDSCL", "OAuth - Access Token Retrieval Error", e);
				showSharingError("Twitter access authentication error. Check your twitter keys/secrets.");
			}
			// Reset on both success and failure, so a later onAuthenticated can start a new
			// exchange.
			requestingAccess = false;
			return null;
		}
	
		private void executeAfterAccessTokenRetrieval()
		{
			try
			{
				sendTweet();
			}
			catch (Exception e)
			{
				Log.e("MMDSCL", "OAuth - Error sending to Twitter", e);
				showSharingError("Twitter access authentication error. Check your twitter keys/secrets.");
			}
		}
	}

	public class OAuthRequestTokenTask extends AsyncTask<Void, Void, Void>
	{
		private OAuthConsumer consumer;
		private OAuthProvider provider;

		public OAuthRequestTokenTask(Context context, OAuthConsumer consumer, OAuthProvider provider)
		{
			this.consumer = consumer;
			this.provider = provider;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			
			try
			{
				Log.i("MMDSCL", "Retrieving request token");
				// Callback is needed as parameter for Twitter request token, but not used
				final String url = provider.retrieveRequestToken(consumer, "twittercb://www.anything.com");
				Log.i("MMDSCL", "Showing dialog with the authorize URL : " + url);

				// The dialog must be built on the UI thread, so it is posted from the background
				// task.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						showAuthenticationDialog(url);
					}
				});
			}
			catch (Exception e)
			{
				Log.e("MMDSCL", "Error during OAUth retrieve request token", e);
				// showSharingError posts itself to the UI thread, so it can be called from
				// doInBackground.
				showSharingError("Twitter application not authorized by the user (request)");
			}
			return null;
		}
	}
}
