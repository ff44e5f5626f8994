package com.brinetec.key6b8903fa.model;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.brinetec.key6b8903fa.R;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MMD system login manager.
 *
 */
public class LoginMng {

    /**
     * Progress dialog shown during the service execution.
     */
    public static ProgressDialog progressDialog = null;

    /**
     * Checks if the external login parameters provided by the end-user are valid. If the
     * credentials are valid, the "successScreen" screen is shown.
     *
     * @param context
     * @param loginControlID
     * @param pwdControlID
     * @param login
     * @param password
     * @param successScreen
     * @param externalURL URL of the login server (json)
     */
    public static void checkExternalLogin(Context context, String loginControlID, String pwdControlID, String login, String password, String successScreen, String externalURL) {
    	
    	// The task is built before the dialog is shown but only started after it, so
    	// progressDialog is already set when onProgressUpdate cancels it.
    	CheckExternalLoginTask t = new CheckExternalLoginTask(context, loginControlID, pwdControlID, login, password, successScreen, externalURL);
		
		// Indeterminate and not cancelable, so the user waits for the result.
		progressDialog = ProgressDialog.show(context, "", context.getString(R.string.login_in_please_wait), true, false);

		t.execute();
    }

    /**
     * Checks if the login parameters provided by the end-user are valid. If the
     * credentials are valid, the "successScreen" screen is shown.
     *
     * @param context
     * @param loginControlID
     * @param pwdControlID
     * @param login
     * @param password
     * @param successScreen
     */
    public static void checkMMDRemoteLogin(Context context, String loginControlID, String pwdControlID, String login, String password, String successScreen) {
    	
    	CheckMMDRemoteLoginTask t = new CheckMMDRemoteLoginTask(context, loginControlID, pwdControlID, login, password, successScreen);
		
		progressDialog = ProgressDialog.show(context, "", context.getString(R.string.login_in_please_wait), true, false);

		t.execute();
    }
    
    /**
     * Only the login is written, under "credLogin" plus the control ID. pwdControlID and password
     * are not stored.
     */
    private static void saveCredentials(Context context, String loginControlID, String pwdControlID, String login, String password) {
    	// Save the configuration changes.
    	SharedPreferences settings = context.getSharedPreferences( Utils.getSharedPrefsKey(context), android.content.Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putString("credLogin"+loginControlID, login);
    	editor.commit();
    }

	/**
	 * Return the information stored within SharedPrefs for "login" control ID. 
	 * @param context
	 * @param controlID
	 * @return
	 */
	public static String getStoredInformation(Context context, String controlID) {
		
		SharedPreferences settings = context.getSharedPreferences( Utils.getSharedPrefsKey(context), android.content.Context.MODE_PRIVATE);
    	// Reads the key written by saveCredentials. Returns null when nothing was saved for this
    	// control ID.
    	String login = settings.getString("credLogin"+controlID, null);
    	return login!=null ? login : null;
	}
    
    static class CheckMMDRemoteLoginTask extends AsyncTask<Void, String, Void> {
    	
    	String response;
    	Context context;
    	JSONObject responseJson;
    	String loginControlID;
    	String pwdControlID;
    	String login;
    	String pwd;
    	String successScreen;
    	
    	public CheckMMDRemoteLoginTask(Context context, String loginControlID, String pwdControlID, String login, String password, String successScreen) {
    		this.context = context;
    		this.loginControlID = loginControlID;
    		this.pwdControlID = pwdControlID;
    		this.login = login;
    		this.pwd = password;
    		this.successScreen = successScreen;
    	}
    
	   	@Override
	   	protected Void doInBackground( Void... params ) {
	    	
	    	GlobalState gs = Utils.getApplication(context);

	    	int i = 0;
	    	String account = context.getString(R.string.account);
    		String appKey = context.getString(R.string.app_key);
	    	String url;
	    	// Servers are tried in list order, moving on only when no body comes back. The first
	    	// body received ends the loop, even if it is not JSON or reports a failure.
	    	while ( i  < gs.getConfiguration().serverList.size() ) {
	   			// Get the server URL
	   			String serverURL = gs.getConfiguration().serverList.get(i).url;

		   		// Create the query for the login operation on the server
	   			url = serverURL;
		   		url += "/remoting/login.php";
				url += "?account=" + account;
				url += "&appkey=" + appKey;
				url += "&login=" + URLEncoder.encode(login);

		   		// Fetch the web page server (the password posted in the body) and parse the remote response
				ByteArrayOutputStream baos = Utils.getRemoteUTF8File(url, "pwd=" + URLEncoder.encode(pwd));
				if (baos != null) {
					response = baos.toString();
					Log.d("BrineTec", "response=" + response);
					try {

						// Check if the response is JSON
						responseJson = new JSONObject(response);

						// response is JSON
						Log.i("BrineTec", "JSON object found in response.");
						// Throws JSONException when "result" is missing, which ends in the catch
						// and reports "error".
						responseJson.getString("result");
						// "loginok" leads to the success screen and "loginfailed" to the
						// wrong-login alert. Any other value gives the generic failure alert.
						if (responseJson.getString("result").equals("loginok")) {
							publishProgress("found");
						} else {
							if (responseJson.getString("result").equals("loginfailed")) {
								publishProgress("invalid");
							} else {
								publishProgress("error");
							}
						}
		
				    } catch (JSONException ex) {
				    	Log.i("BrineTec", "No JSON object in response.");
				         publishProgress("error");
				    }
			   		break;
				} else {
					// Log, increment next server
					Log.e("BrineTec", "CheckExternalLoginTask: response is empty");
					i++;
				}
	    	}
	    	// No server answered
	    	if (i == gs.getConfiguration().serverList.size())
	    		publishProgress("error");
	   		

	   		return null;
	   	}
	   	    	
    	/**
    	 * Each task publishes exactly one result, so the shared dialog is dismissed once, before
    	 * any outcome is handled.
    	 */
    	protected void onProgressUpdate( String... result ) {
	   		String res = result[0];
	   		
	   		// Kill the progress dialog
    		progressDialog.cancel();
	   		
	   		if (res.equals("found")) {
	   			
	   			// Save on the device the user credentials
	   			saveCredentials(context, loginControlID, pwdControlID, login, pwd);
	   			
        	   	// Navigate to the success screen
	   			GlobalState gs = Utils.getApplication(context);
	   			// Navigation happens only after the login has been saved.
	   			gs.getStateMachine().browseShowScreen(context, successScreen, null);
	   		} else if (res.equals("invalid")) {
	   			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
	   			alertDialog.setTitle(R.string.login_result);
	   			alertDialog.setMessage( context.getString(R.string.wrong_login) );
	   			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	   				public void onClick(DialogInterface dialog, int which) {
	   					dialog.cancel();
	   				}
	   			} );
	   			alertDialog.show();
	   		} else {
	   			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
	   			alertDialog.setTitle(R.string.login_result);
	   			alertDialog.setMessage( context.getString(R.string.login_failure) );
	   			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	   				public void onClick(DialogInterface dialog, int which) {
	   					dialog.cancel();
	   				}
	   			} );
	   			alertDialog.show();
	   		}
	   	}
	}
	
    /**
     * Same flow as CheckMMDRemoteLoginTask but against a single external URL, with no fallback
     * server.
     */
    static class CheckExternalLoginTask extends AsyncTask<Void, String, Void> {
    	
    	String response;
    	Context context;
    	JSONObject responseJson;
    	String loginControlID;
    	String pwdControlID;
    	String login;
    	String pwd;
    	String successScreen;
    	String externalURL;
    	
    	public CheckExternalLoginTask(Context context, String loginControlID, String pwdControlID, String login, String password, String successScreen, String externalURL) {
    		this.context = context;
    		this.loginControlID = loginControlID;
    		this.pwdControlID = pwdControlID;
    		this.login = login;
    		this.pwd = password;
    		this.successScreen = successScreen;
    		this.externalURL = externalURL;
    	}
    
	   	@Override
	   	protected Void doInBackground( Void... params ) {
	    	
	    	Utils.getApplication(context);

	    	context.getString(R.string.account);
    		context.getString(R.string.app_key);

    		// Create the query for the login operation on the server
    		String url = externalURL;

    		// The login is added with "?", so externalURL is expected to carry no query string.
    		url += "?login=" + URLEncoder.encode(login);

			Log.d("BrineTec", "Check login url="+externalURL);
	   		// Fetch the web page server (the password posted in the body) and parse the remote response
			ByteArrayOutputStream baos = Utils.getRemoteUTF8File(url, "pwd=" + URLEncoder.encode(pwd));
			if (baos != null) {
				response = baos.toString();
				Log.d("BrineTec", "response=" + response);
				try {

					// Check if the response is JSON
					responseJson = new JSONObject(response);

					// response is JSON
					Log.i("BrineTec", "JSON object found in response.");
					responseJson.getString("result");
					if (responseJson.getString("result").equals("loginok")) {
						publishProgress("found");
					} else {
						if (responseJson.getString("result").equals("loginfailed")) {
							publishProgress("invalid");
						} else {
							publishProgress("error");
						}
					}

			    } catch (JSONException ex) {
			    	Log.i("BrineTec", "No JSON object in response.");
			         publishProgress("error");
			  	}
			} else {
				// No response received
				Log.e("BrineTec", "CheckExternalLoginTask: response is empty");
				// With no body there is no retry, and the generic failure alert follows.
				publishProgress("error");
			}
	   		
	   		return null;
	   	}
	   	    	
    	protected void onProgressUpdate( String... result ) {
	   		String res = result[0];
	   		
	   		// Kill the progress dialog
    		progressDialog.cancel();
	   		
	   		if (res.equals("found")) {
	   			
	   			// Save on the device the user credentials
	   			saveCredentials(context, loginControlID, pwdControlID, login, pwd);

	   			// Navigate to the success screen
	   			GlobalState gs = Utils.getApplication(context);
	   			gs.getStateMachine().browseShowScreen(context, successScreen, null);
	   		} else if (res.equals("invalid")) {
	   			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
	   			alertDialog.setTitle(R.string.login_result);
	   			alertDialog.setMessage( context.getString(R.string.wrong_login) );
	   			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	   				public void onClick(DialogInterface dialog, int which) {
	   					dialog.cancel();
	   				}
	   			} );
	   			alertDialog.show();
	   		} else {
	   			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
	   			alertDialog.setTitle(R.string.login_result);
	   			alertDialog.setMessage( context.getString(R.string.login_failure) );
	   			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	   				public void onClick(DialogInterface dialog, int which) {
	   					dialog.cancel();
	   				}
	   			} );
	   			alertDialog.show();
	   		}
	   	}
	}    
}
