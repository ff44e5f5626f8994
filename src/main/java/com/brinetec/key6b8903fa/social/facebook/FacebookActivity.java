/*
 * Posts a shared link to the user's Facebook feed through the Facebook session API, using the
 * ShareEntity passed in the launching intent. onCreate builds a session if none exists and makes
 * it the active session. It then either opens the session for read or goes straight to the
 * publish-permission check. A single status callback drives the rest: OPENED leads to the
 * permission check, OPENED_TOKEN_UPDATED leads to publishing, and a failed login ends quietly or
 * with an error dialog. Publishing is an async POST to me/feed whose result shows a success or
 * error dialog, and each of those dialogs finishes the activity.
 */
package com.brinetec.key6b8903fa.social.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.social.ShareEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookActivity extends Activity
{
	/**
	 * The only permission requested by the reauthorization step, and the one hasPublishPermission
	 * looks for before posting.
	 */
	private static final List<String> PERMISSIONS = new ArrayList<String>()
	{
		{
			add("publish_actions");
		}
	};

	/**
	 * Built once by makeSession and also registered as the active session; the callback and
	 * publish steps receive it as a parameter instead.
	 */
	private Session session = null;
	// onActivityResult codes
	private final int REAUTHORIZE_ACTIVITY = 3;
	/**
	 * Shared by the read-open request and the publish-permission request, so both login steps
	 * report to the same state dispatch.
	 */
	private Session.StatusCallback statusCallback = null;
	/**
	 * Written and cleared only on the UI thread; null means no progress popup is recorded.
	 */
	private ProgressDialog loadingPopup = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// Hide Title Bar
		// Must run before the callback and the isOpened check below, which use the session field.
		makeSession(this);
		// The launching intent must carry the entity under the "shareEntity" key, as
		// ShareProviderFacebook puts it.
		final ShareEntity shareEntity = (ShareEntity) getIntent().getExtras().get("shareEntity");

		// Created after the session so it can capture the final shareEntity; it only takes effect
		// once handed to the requests made below.
		statusCallback = new Session.StatusCallback()
		{
			public void call(Session session, SessionState state, Exception exception)
			{
				// After a granted publish-permission request the same session reports an updated
				// token, so posting follows without another permission check.
				if (state == SessionState.OPENED_TOKEN_UPDATED)
				{
					// FB authorized for publishing, same session. No need to perform login step again 
					publishSharedContent(session, shareEntity);
				}
				else if (state == SessionState.CLOSED_LOGIN_FAILED)
				{
					Log.d("MMDSCL", "FB Login failed!");

					// Cancellation is recognized only by these substrings in the exception
					// message; any other failure text goes to the error dialog, which shows it
					// only in debug signature builds.
					if (exception.getMessage().contains("user denied the app") ||
							exception.getMessage().contains("canceled operation"))
					{
						// User canceled, don't show an error
						terminateActivity();
					}
					else
					{
						showSharingError(exception.getMessage());
					}
				}
				else if (state == SessionState.OPENED)
				{
					// FB user is opened, writing permissions not yet checked
					Log.d("MMDSCL", "FB session is opened.");
					// Reached after a read login succeeds; a session that already has
					// publish_actions posts at once, otherwise publish permission is requested
					// next.
					authenticateForWriteAndShare(session, shareEntity);
				}
				else if (state == SessionState.CLOSED)
				{
					// Closing here also clears the cached token, so no later session reuses it.
					session.closeAndClearTokenInformation();
				}
			}
		};

		// A session restored from a cached token can already be open, in which case the read login
		// is skipped.
		if (!session.isOpened())
		{
			// Need to authenticate
			authenticateForRead(shareEntity);
		}
		else
		{
			// FB user is opened, writing permissions not yet checked
			authenticateForWriteAndShare(session, shareEntity);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	// Session authentication
	////////////////////////////////////////////////////////////////////////////////////////////
	private void authenticateForRead(ShareEntity shareEntity)
	{
		Log.d("MMDSCL", "Opening FB session...");
		// The login result comes back through statusCallback; when another activity handles the
		// login, it arrives via onActivityResult.
		session.openForRead(new Session.OpenRequest(this)
				.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK)
				.setCallback(statusCallback));
	}

	/**
	 * Builds a session for the facebook_app_id string resource only when none exists yet, and
	 * registers it as the active session that hasPublishPermission and onActivityResult look up.
	 */
	private void makeSession(Activity activity)
	{
		// Initializes the Facebook session
		if (session == null)
		{
			session = new Session.Builder(activity)
					.setApplicationId(getString(R.string.facebook_app_id))
					.build();
			Session.setActiveSession(session);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Write authentication permissions, if needed
	// Then publish shared content. 
	/////////////////////////////////////////////////////////////////////////////////
	private void authenticateForWriteAndShare(Session session, ShareEntity shareEntity)
	{
		// Checks the active session rather than the parameter; both refer to the session
		// registered in makeSession.
		if (hasPublishPermission())
		{
			// We have publish permissions, publish to wall
			publishSharedContent(session, shareEntity);
		}
		else
		{
			// Session is already opened, request publish permissions
			Session.NewPermissionsRequest reauthRequest = new Session.NewPermissionsRequest(
					FacebookActivity.this, PERMISSIONS)
							.setRequestCode(REAUTHORIZE_ACTIVITY)
							.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK)
							.setCallback(statusCallback);
			// The request code lets onActivityResult route this result to the session; a grant
			// comes back through statusCallback as OPENED_TOKEN_UPDATED.
			session.requestNewPublishPermissions(reauthRequest);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	// Publish shared content to user's wall
	////////////////////////////////////////////////////////////////////////////////////////////
	private void publishSharedContent(final Session session, ShareEntity shareEntity)
	{
		Log.d("MMDSCL", "FB: Publishing post to user wall...");
		// Shown before the request is built; onCompleted hides it whatever the result.
		showLoadingPopup();
		final String appName = getString(R.string.app_name);

		Bundle postParams = new Bundle();
		postParams.putString("name", appName);
		postParams.putString("description", shareEntity.title);
		// comment must be non-null; an empty comment leaves the message field out of the post.
		if (!shareEntity.comment.equals(""))
			postParams.putString("message", shareEntity.comment);
		postParams.putString("link", shareEntity.url);

		Request.Callback callback = new Request.Callback()
		{
			public void onCompleted(Response response)
			{
				hideLoadingPopup();
				// A response without a graph object counts as failure, with "Empty response" as
				// the debug detail.
				if (response != null && response.getGraphObject() != null)
				{
					// Check response
					JSONObject innerJSONObject = response.getGraphObject().getInnerJSONObject();
					try
					{
						// Only probes for an id; when it is missing, the JSON error is logged and
						// shown, and the value itself is never used.
						innerJSONObject.getString("id");
					}
					catch (JSONException e)
					{
						Log.e("MMDSCL", "FB - JSON error " + e.getMessage());
						showSharingError(e.getMessage());
					}
					// An SDK error takes precedence; success is shown only when there is no error
					// and the object has an id.
					FacebookRequestError error = response.getError();
					if (error != null)
					{
						Log.e("MMDSCL", "FB response error: " + error.getErrorMessage());
						showSharingError(error.getErrorMessage());
					}
					else if (innerJSONObject.has("id"))
					{
						Log.d("MMDSCL", "FB: Post published, sharing completed!");
						showSharingSuccess();
					}
				}
				else
				{
					Log.e("MMDSCL", "Null or empty response for FB publishSharedContent()");
					showSharingError("Empty response");
				}
				
				// Close session after publishing completed
				session.closeAndClearTokenInformation();
			}
		};

		// Build and execute request
		Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);
		// Runs the POST in the background and hands the response to the callback above.
		RequestAsyncTask task = new RequestAsyncTask(request);
		task.execute();
	}

	private void terminateActivity()
	{
		finish();
	}

	/////////////////////////////////////////////////////////////////////////////////
	// UI management helper methods
	/////////////////////////////////////////////////////////////////////////////////
	private void showLoadingPopup()
	{
		// Posted to the UI thread so it can be called from any thread; the popup cannot be
		// cancelled by the user.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				loadingPopup = new ProgressDialog(FacebookActivity.this);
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
		// Does nothing when no popup is recorded; otherwise the dismiss and reset run on the UI
		// thread.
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

	private void showSharingSuccess()
	{
		// Non-cancelable, so Done is the only way out, and it finishes the activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.mmdsoc_published_on_fb))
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

	private void showSharingError(String debugMessage)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String signature = getString(R.string.signature);
		String message = getString(R.string.mmdsoc_unable_to_publish);
		// The raw message is appended only when the signature string resource is exactly "debug";
		// otherwise only the generic text is shown.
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
	
	/////////////////////////////////////////////////////////////////////////////////
	// Checks the writing permission for FB
	/////////////////////////////////////////////////////////////////////////////////
	private boolean hasPublishPermission()
	{
		Session session = Session.getActiveSession();
		// Returns false when there is no active session; otherwise checks that session's granted
		// permission list.
		return session != null && session.getPermissions().contains("publish_actions");
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Return from Android life cycle
	/////////////////////////////////////////////////////////////////////////////////
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Passes every result to the active session so the SDK can complete logins and the
		// REAUTHORIZE_ACTIVITY permission request.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}
}
