/*
 * Submits the values of a form container found in a control tree and fetches paged form records
 * back from the server into a data source. A submission goes to online storage, to an email
 * endpoint, to a custom web page, or only to a follow-up screen. sendForm reads the operation from
 * the action parameters and funnels into sendFormCore. sendFormCore locates the form, validates
 * identified fields, collects their values in tree order, then runs SendFormTask or goes straight
 * to handleFormSendingSuccess. Background tasks report to the UI thread with the keywords "found",
 * "empty" or "error". Static fields hold the shared progress dialog, the latest fetch task and the
 * pending file selection, so only one of each is tracked at a time.
 */
package com.brinetec.key6b8903fa.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.Log;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.controls.ct.ContainerCT;
import com.brinetec.key6b8903fa.controls.ct.ControlCT;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormManager {

	/**
	 * Largest side, in pixels, of the preview bitmaps built in handleFileSelected.
	 */
	public static final int PREVIEW_BITMAP_MAX_SIDE_SIZE = 300;

	/**
	 * Requests the next page of records for a form, trying configured servers in list order, then
	 * appends them to the data source manager on the UI thread.
	 */
	static class FetchFormTask extends AsyncTask<Void, String, Void> {

		Context context;

		DataSourceMng.DataSourceOperation dso;
		DataSourceMng.DataSourceFetch fetch;
		DataSourceMng dsm;
		String response;

		DataSourceMng.DataSourceReceiver dsr;


		public FetchFormTask( DataSourceMng.DataSourceReceiver dsr, DataSourceMng dsm, DataSourceMng.DataSourceOperation dso, DataSourceMng.DataSourceFetch fetch) {
			context = dsm.getContext();
			this.dsr = dsr;
			this.dso = dso;
			this.dsm = dsm;
			this.fetch = fetch;
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Stays false unless a server answers with a "success" prefix, in which case no
			// "error" is published at the end.
			Boolean sent = false;

			String formName = dso.action.param(0);

			GlobalState gs = Utils.getApplication(context);


			// With no network, "empty" makes the manager notify its receiver without showing an
			// error dialog.
			if (!Utils.isNetworkAvailable(context)) {
				publishProgress("empty");
				return null;
			}

			// The next server is tried only when the download returns null; any response,
			// successful or not, ends the loop at the break.
			for (int i=0; i<gs.getConfiguration().serverList.size(); i++) {

				String serverUrl = gs.getConfiguration().serverList.get(i).url;
				String account = context.getString(R.string.account);
				String appKey = context.getString(R.string.app_key);

				// prepare URL
				String url = serverUrl+"/remoting/listform.php";
				url += "?account="+account;
				url += "&appkey="+appKey;
				url += "&formname="+ URLEncoder.encode(formName);
				// The start index is the number of items already loaded, so each call asks for the
				// following page: with 40 items loaded and ITEM_COUNT 20 the query holds
				// si=40&cnt=20.
				int startIndex = 0;
				if (dsm.getDataSourceBaseObject() != null && dsm.getDataSourceBaseObject().getReferenceList() != null)
					startIndex = dsm.getDataSourceBaseObject().getReferenceList().items.size();
				url += "&si="+startIndex;
				url += "&cnt="+fetch.ITEM_COUNT;
				url += "&s="+ URLEncoder.encode(fetch.search);
				url += "&sort="+ URLEncoder.encode(fetch.sort);
				// Ascending is sent as 0, any other direction as 1.
				url += "&sortdir="+(fetch.sortDirection == DataSourceMng.SortDirection.SORT_ASCENDING ? 0: 1);
				// Filters are numbered from zero: two filters give fcount=2 followed by f0c, f0v,
				// f1c and f1v.
				url += "&fcount="+fetch.filters.size();
				for (int f=0; f<fetch.filters.size(); f++) {
					url += "&f"+f+"c="+URLEncoder.encode(fetch.filters.get(f).criteria);
					url += "&f"+f+"v="+URLEncoder.encode(fetch.filters.get(f).value);
				}

				System.out.println("Requesting form, si="+startIndex);

				ByteArrayOutputStream baos = Utils.getRemoteUTF8File(url);
				if (baos == null)
					continue;

				response = baos.toString();

				// A response without the prefix still breaks out of the loop, leaving sent false
				// so "error" is published.
				if (response.startsWith("success")) {
					publishProgress("found");
					sent = true;
				}
				break;
			}

			if (!sent)
				publishProgress("error");

			return null;
		}

		/**
		 * Runs on the UI thread, where dialogs and data source updates are allowed; response was
		 * written by doInBackground before publishing.
		 */
		@Override
		protected void onProgressUpdate(String... result) {
			String res = result[0];

			if (res.equals("found")) {
				// Drops the "success" prefix so only the payload after it reaches the list parser.
				response = response.substring("success".length());

				JSONHTTPDataSourceManager.appendResponseToDataSourceList(dsm, response);

				dsm.notifyDataSourceReceived();
			} else if (res.equals("empty")) {
				dsm.notifyDataSourceReceived();
			} else {

				// On error the receiver is notified only when the user presses OK, so it keeps
				// waiting while the dialog is open.
				AlertDialog alertDialog;
				alertDialog = new AlertDialog.Builder(context).create();
				Resources res2 = context.getResources();
				alertDialog.setTitle(res2.getString(R.string.something_happened));
				alertDialog.setMessage(context.getString(R.string.request_could_not_be_sent));
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
										int which) {
						dialog.cancel();
						dsm.notifyDataSourceReceived();
					}
				});
				alertDialog.show();
			}
			// Cleared after every keyword, including "error" before its dialog is dismissed.
			dso.executing = false;
		}
	}


	/**
	 * Shared by every send path: shown by sendFormCore and sendFakeFormToMMDDB, cancelled by
	 * handleFormSendingSuccess and handleFormSendingError.
	 */
	public static ProgressDialog progressDialog = null;
	/**
	 * Latest fetch task, kept so stopFetchingFormDataSource can cancel it.
	 */
	static FetchFormTask fetchFormTask = null;
	private static DataSourceMng dsm;

	/**
	 * Parameter layout: 0 is the form name, 1 the operation, 2 the screen shown afterwards. For
	 * the storage and "screen" operations parameter 3 is the message flag. For "email" and
	 * "webpage" parameter 3 is the destination and 4 the flag. "1" shows the sent message, another
	 * non-null value hides it, and null keeps the default true.
	 */
	public static void sendForm(
			Context context,
			StateMachine.ControlCapableState attachedState,
			Action action,
			ControlCT callingControl) {

		String formName = action.param(0);
		String operation = action.param(1);
		String afterSendingScreen = action.param(2);

		boolean showSentMessage = true;

		if (operation.equals("mmddb")) {
			if (action.param(3) != null)
				showSentMessage = action.param(3).equals("1");
			sendFormToOnlineStorage(context, operation, attachedState, formName, afterSendingScreen, showSentMessage, callingControl);
		} else if (operation.equals("email")) {
			String destinationEmail = action.param(3);
			if (action.param(4) != null)
				showSentMessage = action.param(4).equals("1");
			sendFormToEmail(context, operation, attachedState, formName, afterSendingScreen, destinationEmail, showSentMessage, callingControl);
		} else if (operation.equals("webpage")) {
			String webPage = action.param(3);
			if (action.param(4) != null)
				showSentMessage = action.param(4).equals("1");
			sendFormToWebPage(context, operation, attachedState, formName, afterSendingScreen, webPage, showSentMessage, callingControl);
		} else if (operation.equals("screen")) {
			if (action.param(3) != null)
				showSentMessage = action.param(3).equals("1");
			sendFormToScreen(context, operation, attachedState, formName, afterSendingScreen, showSentMessage, callingControl);
		} else {
			// An unknown operation is only logged; nothing is validated or sent.
			Log.e("Make me Droid", "Trying to send form to unknown location "+operation+".");
		}
	}


	/**
	 * Online storage needs neither an email address nor a web page, so both are passed as empty
	 * strings.
	 */
	public static void sendFormToOnlineStorage(
			Context context,
			String operation,
			StateMachine.ControlCapableState attachedState,
			String formName,
			String afterSendingScreen,
			boolean showSentMessage,
			ControlCT callingControl) {
		sendFormCore(context, operation, attachedState, formName, afterSendingScreen, "", "", showSentMessage, callingControl);
	}


	/**
	 * Same path as the storage send, with the address carried in the destinationEmail slot.
	 */
	public static void sendFormToEmail(
			Context context,
			String operation,
			StateMachine.ControlCapableState attachedState,
			String formName,
			String afterSendingScreen,
			String destinationEmail,
			boolean showSentMessage,
			ControlCT callingControl) {
		sendFormCore(context, operation, attachedState, formName, afterSendingScreen, destinationEmail, "", showSentMessage, callingControl);
	}


	/**
	 * Same path, with the target URL carried in the webPage slot.
	 */
	public static void sendFormToWebPage(
			Context context,
			String operation,
			StateMachine.ControlCapableState attachedState,
			String formName,
			String afterSendingScreen,
			String webPage,
			boolean showSentMessage,
			ControlCT callingControl) {
		sendFormCore(context, operation, attachedState, formName, afterSendingScreen, "", webPage, showSentMessage, callingControl);
	}



	/**
	 * sendFormCore recognises "screen" and skips the network, handing collected values straight to
	 * the success handler.
	 */
	public static void sendFormToScreen(
			Context context,
			String operation,
			StateMachine.ControlCapableState attachedState,
			String formName,
			String afterSendingScreen,
			boolean showSentMessage,
			ControlCT callingControl) {
		sendFormCore(context, operation, attachedState, formName, afterSendingScreen, "", "", showSentMessage, callingControl);
	}




	/**
	 * Order of steps: locate the form, resolve keywords in its name, validate, collect values,
	 * then send or go straight to success handling.
	 */
	private static void sendFormCore(
				Context context,
				String operation,
				StateMachine.ControlCapableState attachedState,
				String formName,
				String afterSendingScreen,
				String destinationEmail,
				String webPage,
				boolean showSentMessage,
				ControlCT callingControl) {

		if (attachedState == null) {
			Log.e("Make me Droid", "No attached stated found to send form. Stopping.");
			return;
		}

		// The lookup uses the raw name; keyword replacement below only changes the name sent to
		// the server.
		ContainerCT formContainer = (ContainerCT) findFormInTree(attachedState.getMainControl(), formName);

		if (formContainer == null) {
			Log.e("Make me Droid", "Form "+formName+" was not found in state");
			return;
		}


		// When the calling control belongs to a data source item, keywords in the form name are
		// replaced with that item's values.
		if (callingControl != null) {
			DataSourceMng.DataSourceBaseObject dsObj = DataSourceMng.getDataSourceBaseObjectForControl(callingControl);
			if (dsObj != null) {
				formName = dsObj.replaceTextKeywords(context, formName);
			}
		}


		// Validation comes before collection, so a single invalid field shows the dialog and
		// nothing is sent.
		boolean allFieldsValid = allFieldsValid(formContainer);

		if (!allFieldsValid) {
			Log.d("BrineTec", "Form "+formName+" has some invalid fields (incomplete inputs?)");

			AlertDialog alertDialog;
			alertDialog = new AlertDialog.Builder(context).create();
			Resources res2 = context.getResources();
			alertDialog.setTitle(res2.getString(R.string.something_happened));
			alertDialog.setMessage(context.getString(R.string.invalid_form_fields));
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
									int which) {
					dialog.cancel();
				}
			});
			alertDialog.show();

		} else {

			// Filled in pre-order of the control tree; a LinkedHashMap keeps that insertion order.
			LinkedHashMap<String, Object> fieldMap = new LinkedHashMap<String, Object>();
			fillFormFields(formContainer, fieldMap);

			// Reset so the "screen" branch, which shows no dialog, does not cancel a dialog left
			// over from an earlier send.
			progressDialog = null;

			if (!operation.equals("screen")) {

				SendFormTask sendTask = new SendFormTask(
						context,
						operation,
						formName,
						formContainer,
						fieldMap,
						afterSendingScreen,
						destinationEmail,
						webPage,
						showSentMessage
				);

				// Indeterminate and not cancelable by the user; it stays until a success or error
				// handler cancels it.
				progressDialog = ProgressDialog.show(context, "",
						context.getString(R.string.sending_request_please_wait), true,
						false);

				sendTask.execute();
			} else { // screen operation without sending
				// No server response exists here, so responseJson is null and only the form values
				// reach the data source object.
				JSONObject formJSON = new JSONObject(fieldMap);
				handleFormSendingSuccess(context, formJSON, null, showSentMessage, afterSendingScreen);
			}
		}
	}



	/**
	 * Starts a new fetch task; results arrive through the manager's notification methods rather
	 * than a return value.
	 */
	public static void fetchFormDataSource(DataSourceMng.DataSourceReceiver dsr, DataSourceMng dsm, DataSourceMng.DataSourceOperation dso, DataSourceMng.DataSourceFetch fetch) {
		dsm.getContext();

		FormManager.dsm = dsm;


		fetchFormTask = new FetchFormTask(dsr, dsm, dso, fetch);
		fetchFormTask.execute();

	}

	/**
	 * cancel(false) does not interrupt a running request, but AsyncTask drops publishProgress
	 * calls once cancelled, so no further keywords reach onProgressUpdate.
	 */
	public static void stopFetchingFormDataSource() {
		Log.v("Make me Droid", "Cancelling form data source fetching");
		fetchFormTask.cancel(false);
	}

	/**
	 * Depth-first pre-order search over children, matching container form names
	 * case-insensitively; the first match wins and non-container controls yield null. Each
	 * ContainerCT's control is cast to a Container, which is a precondition of this method.
	 */
	public static ControlCT findFormInTree(ControlCT startCT, String formName) {
		ControlCT answer = null;

		if (startCT instanceof ContainerCT) {
			ContainerCT container = (ContainerCT) startCT;
			if (((Configuration.FreeLayoutState.Container) container.control).formName.equalsIgnoreCase(formName)) {
				return startCT;
			}

			for (int i=0; i<container.children.size(); i++) {
				ControlCT c = findFormInTree(container.children.get(i), formName);
				if (c != null) {
					answer = c;
					break;
				}
			}

		}

		return answer;
	}

	/**
	 * Depth-first search by control id, case-insensitive. A container with dynamic children is
	 * searched only through those, otherwise through its static children. ctToSkip is skipped at
	 * this level only; null is passed deeper.
	 */
	public static ControlCT findIdentifierInTree(ControlCT startCT, String identifier, ControlCT ctToSkip) {
		ControlCT answer = null;

		if (startCT.control.id.equalsIgnoreCase(identifier)) {
			return startCT;
		}

		if (startCT instanceof ContainerCT) {
			ContainerCT container = (ContainerCT) startCT;

			if (container.dynamicChildren != null) {
				for (int i = 0; i < container.dynamicChildren.size(); i++) {
					if (container.dynamicChildren.get(i) == ctToSkip)
						continue;
					ControlCT c = findIdentifierInTree(container.dynamicChildren.get(i), identifier, null);
					if (c != null)
						return c;
				}
			} else {
				for (int i = 0; i < container.children.size(); i++) {
					if (container.children.get(i) == ctToSkip)
						continue;

					ControlCT c = findIdentifierInTree(container.children.get(i), identifier, null);
					if (c != null)
						return c;
				}
			}
		}

		return answer;
	}

	/**
	 * Walks up from the caller, searching each ancestor's subtree while skipping the branch just
	 * climbed out of, so the nearest match wins. For caller C under P under root R: C's own id is
	 * checked, then P's subtree without C, then R's subtree without P. C's own descendants are
	 * never searched.
	 */
	public static ControlCT findIdentifierInTreeFromCaller(ControlCT callingCT, String identifier) {

		if (callingCT.control.id.equalsIgnoreCase(identifier))
			return callingCT;

		// searching in ancestor
		ControlCT previousCT = callingCT;
		for (ControlCT p = callingCT.parentCT; p != null; p = p.parentCT) {
			ControlCT answer = findIdentifierInTree(p, identifier, previousCT);
			if (answer != null)
				return answer;
			previousCT = p;
		}

		return null;
	}


	/**
	 * Children are checked first and the first invalid one returns false at once. After that, a
	 * control with an empty id passes, while one with an id is decided by its own
	 * isFormFieldValid.
	 */
	private static boolean allFieldsValid(ControlCT ct) {
		boolean allFieldsValid = true;

		if (ct instanceof ContainerCT) {
			ContainerCT container = (ContainerCT) ct;
			for (int i=0; i<container.children.size(); i++) {
				ControlCT currentCT = container.children.get(i);
				allFieldsValid = allFieldsValid && allFieldsValid(currentCT);

				if (!allFieldsValid)
					return false;
			}
		}

		if (ct.control.id.equals(""))
			return allFieldsValid;
		return ct.isFormFieldValid();
	}


	/**
	 * Pre-order walk adding each control with a non-empty id and a non-null value. A duplicate id
	 * overwrites the earlier value but keeps the key's first position.
	 */
	public static void fillFormFields(ControlCT ct, LinkedHashMap<String, Object> map) {
		if (!ct.control.id.equals("") && ct.getFormField() != null) {
			Object formField = ct.getFormField();
			if (formField == null)
				formField = "";
			map.put(ct.control.id, formField);
		}

		if (ct instanceof ContainerCT) {
			ContainerCT container = (ContainerCT) ct;
			for (int i=0; i<container.children.size(); i++) {
				ControlCT currentCT = container.children.get(i);
				fillFormFields(currentCT, map);
			}
		}
	}


	/**
	 * Builds a data source object from the sent values, then copies the first element of the
	 * response's "items" array over it. Response keys with the same name replace form values.
	 */
	public static void finalizeFormSendingSuccess(Context context, JSONObject formJSON, JSONObject responseJson, String afterSendingScreen) {
		GlobalState gs = Utils.getApplication(context);

		DataSourceMng.DataSourceObject dsobj = new DataSourceMng.DataSourceObject();
		try {
			Iterator<String> iter = formJSON.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				dsobj.items.put(key, new DataSourceMng.DataSourceNativeObject(formJSON.get(key)));
			}
		} catch (JSONException e) {
			Log.e("BrineTec", "Invalid JSON content in sendForm task.");
		}


		// A missing or empty "items" array throws and is logged; keys copied before the exception
		// stay in the object.
		if (responseJson != null) {
			try {
				JSONArray jsonItemArray = responseJson.getJSONArray("items");
				JSONObject jsonFirstItem = jsonItemArray.getJSONObject(0);

				Iterator<String> iter = jsonFirstItem.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					dsobj.items.put(key, new DataSourceMng.DataSourceNativeObject(jsonFirstItem.get(key)));
				}
			} catch (JSONException e) {
				Log.e("BrineTec", "Invalid JSON response content in sendForm task.");
			} catch (Exception e) {
				Log.e("BrineTec", "Invalid JSON response content in sendForm task.");
			}
		}

		// Stored before navigation so the next screen can read the submitted and returned values.
		gs.setDataSourceBaseObject(dsobj);

		// Null or empty means staying on the current screen.
		if (afterSendingScreen != null && !afterSendingScreen.equals(""))
			gs.getStateMachine().browseShowScreen(context, afterSendingScreen, null);
	}

	/**
	 * With the message enabled, storing the data and navigating wait until the user presses OK;
	 * without it they happen immediately.
	 */
	public static void handleFormSendingSuccess(final Context context, final JSONObject formJSON, final JSONObject responseJson, boolean showSentMessage, final String afterSendingScreen) {

  		if (progressDialog != null)
  			progressDialog.cancel();
  		if (showSentMessage) {
  			AlertDialog alertDialog;
  			alertDialog = new AlertDialog.Builder(context).create();
  			Resources res2 = context.getResources();
  			alertDialog.setTitle(res2.getString(R.string.information_sent));
  			alertDialog.setMessage(context.getString(R.string.data_successfully_sent));
  			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
  				public void onClick(DialogInterface dialog,
  						int which) {
  					dialog.cancel();
					finalizeFormSendingSuccess(context, formJSON, responseJson, afterSendingScreen);
  				}
  			});
  			alertDialog.show();
  		} else {
			finalizeFormSendingSuccess(context, formJSON, responseJson, afterSendingScreen);
		}
  	}

	/**
	 * Dismisses the progress dialog and reports the failure; no data source object is stored and
	 * no screen change happens.
	 */
	static void handleFormSendingError(final Context context) {
		if (progressDialog != null)
			progressDialog.cancel();
		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(context).create();
		Resources res2 = context.getResources();
		alertDialog.setTitle(res2.getString(R.string.something_happened));
		alertDialog.setMessage(context.getString(R.string.request_could_not_be_sent));
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();

	}


	/**
	 * Uploads picture and bitmap attachments, then sends the form in one query to the endpoint
	 * matching the destination. Only the first configured server is used here.
	 */
	static class SendFormTask extends AsyncTask<Void, String, Void> {

		boolean showSentMessage;
		String destination;
		String webPage;

		Context context;
		ContainerCT formContainer;
		LinkedHashMap<String, Object> fieldMap;
		JSONObject json;
		JSONObject responseJson = null;
		String formName;
		String destinationEmail;
		String afterSendingScreen;

		public SendFormTask(Context context, String destination, String formName, ContainerCT formContainer, LinkedHashMap<String, Object> fieldMap, String afterSendingScreen, String destinationEmail, String webPage, boolean showSentMessage) {
			this.context = context;
			this.destination = destination;
			this.formContainer = formContainer;
			this.fieldMap = fieldMap;
			this.formName = formName;
			this.afterSendingScreen = afterSendingScreen;
			this.destinationEmail = destinationEmail;
			this.webPage = webPage;
			this.showSentMessage = showSentMessage;
		}

		@Override
		protected Void doInBackground(Void... params) {

			boolean sent = false;
			boolean noHandler = false;

			GlobalState gs = Utils.getApplication(context);
			String serverUrl = gs.getConfiguration().serverList.get(0).url;
			String account = context.getString(R.string.account);
			String appKey = context.getString(R.string.app_key);
			String deviceID = Utils.getDeviceId(context);


			// search for attached images
			if (formContainer.attachedFormItems != null) {
				Iterator<String> iter = formContainer.attachedFormItems.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					ContainerCT.AttachedFormItem item = formContainer.attachedFormItems.get(key);
					if (item.type == ContainerCT.AttachedFormItemType.PICTURE || item.type == ContainerCT.AttachedFormItemType.BITMAP) {
						if (destination.equals("mmddb") || destination.equals("webpage")) {
							RemoteStorageMng.RemoteStorageInfo rsi = new RemoteStorageMng.RemoteStorageInfo();
							rsi.serverURL = serverUrl;
							rsi.account = account;
							rsi.appKey = appKey;
							rsi.deviceID = deviceID;
							if (item.type == ContainerCT.AttachedFormItemType.PICTURE)
								rsi.type = RemoteStorageMng.RemoteStorageFileType.PICTURE;
							else
								rsi.type = RemoteStorageMng.RemoteStorageFileType.BITMAP;
							rsi.source = item.value;

							String postURL = null;
							// null for online storage; the target page for "webpage".
							if (destination.equals("mmddb")) {
								postURL = null;
							} else {
								postURL = webPage;
							}

							String stdFilePath = RemoteStorageMng.sendFileOnline(postURL, context, rsi);
							if (stdFilePath != null)
								fieldMap.put(key, stdFilePath);
							else {
								// One failed upload aborts the whole send before any form request
								// is made.
								publishProgress("error");
								return null;
							}
						}
					}
				}
			}

			// Kept in a field so onProgressUpdate can pass the final values, including upload
			// paths, to the success handler.
			json = new JSONObject(fieldMap);

			String url = null;
			if (destination.equals("mmddb")) {
				url = serverUrl+"/remoting/sendform.php";
				url += "?account="+account;
				url += "&appkey="+appKey;
				url += "&deviceID="+deviceID;
				url += "&formname="+ URLEncoder.encode(formName);
				// The whole form is serialised as JSON and URL-encoded into a single query
				// parameter.
				url += "&form="+URLEncoder.encode(json.toString());
			} else if (destination.equals("email")) {
				url = serverUrl+"/remoting/sendformemail.php";
				url += "?account="+account;
				url += "&appkey="+appKey;
				url += "&deviceID="+deviceID;
				url += "&formname="+ URLEncoder.encode(formName);
				url += "&destemail="+ URLEncoder.encode(destinationEmail);
				url += "&form="+URLEncoder.encode(json.toString());
			} else if (destination.equals("webpage")) {
				// The same parameters as the storage request, appended to the configured page URL.
				url = webPage;
				url += "?account="+account;
				url += "&appkey="+appKey;
				url += "&deviceID="+deviceID;
				url += "&formname="+ URLEncoder.encode(formName);
				url += "&form="+URLEncoder.encode(json.toString());
			} else {
				noHandler = true;
				publishProgress("error");
			}
			if (!noHandler) { // handler found above, continue process

				ByteArrayOutputStream baos = Utils.getRemoteUTF8File(url);

				if (baos == null) {
					noHandler = true;
				} else { // no error

					String response = baos.toString();

					System.out.println(response);

					// Any response starting with "success" counts as sent; the rest is parsed as
					// optional JSON, and a parse failure leaves responseJson null without failing
					// the send.
					if (response.startsWith("success")) {
						String responseJSONString = response.substring("success".length());

						try {
							responseJson = new JSONObject(responseJSONString);
							Log.i("BrineTec", "JSON object found in response.");
						} catch (JSONException e) {
							Log.i("BrineTec", "No JSON object in response.");
						}

						publishProgress("found");
						sent = true;
					}
				}
			}

			if (!sent) {
				publishProgress("error");
			}
			return null;
		}

		/**
		 * "found" leads to the success handler; any other keyword leads to the error dialog.
		 */
		@Override
		protected void onProgressUpdate(String... result) {
			final String action = result[0];
			Utils.getApplication(context);

			if (action.equals("found")) { // successful sending

				handleFormSendingSuccess(context, json, responseJson, showSentMessage, afterSendingScreen);

			} else {
				handleFormSendingError(context);

			}

		}
	}


	/**
	 * Sends a caller-built map to the storage endpoint, trying servers in order until one returns
	 * a response. Bitmap values are uploaded as screenshots and replaced by their stored path.
	 */
	static class SendFakeFormTask extends AsyncTask<Void, String, Void> {

		Activity activity;
		LinkedHashMap<String, Object> fieldMap;
		JSONObject json;
		JSONObject responseJson = null;
		String formName;

		public SendFakeFormTask(Activity activity, String formName, LinkedHashMap<String, Object> fieldMap) {
			this.activity = activity;
			this.fieldMap = fieldMap;

			this.formName = formName;
		}

		@Override
		protected Void doInBackground(Void... params) {

			boolean sent = false;
			boolean noHandler = false;

			GlobalState gs = Utils.getApplication(activity);

			for (int i=0; i<gs.getConfiguration().serverList.size(); i++) {

				String serverUrl = gs.getConfiguration().serverList.get(i).url;
				String account = activity.getString(R.string.account);
				String appKey = activity.getString(R.string.app_key);
				String deviceID = Utils.getDeviceId(activity);

				// Replacing a value for an existing key is not a structural change to an
				// insertion-ordered LinkedHashMap, so the iteration continues. Values already
				// replaced by path strings are no longer Bitmaps and are not uploaded again on a
				// later server.
				Iterator<String> iter = fieldMap.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					if (fieldMap.get(key) instanceof Bitmap) {
						RemoteStorageMng.RemoteStorageInfo rsi = new RemoteStorageMng.RemoteStorageInfo();
						rsi.serverURL = serverUrl;
						rsi.account = account;
						rsi.appKey = appKey;
						rsi.deviceID = deviceID;
						rsi.type = RemoteStorageMng.RemoteStorageFileType.SCREENSHOT;
						rsi.source = fieldMap.get(key);

						String stdFilePath = RemoteStorageMng.sendFileOnline(null, activity, rsi);
						if (stdFilePath != null)
							fieldMap.put(key, stdFilePath);
						else {
							publishProgress("error");
							return null;
						}
					}
				}

				json = new JSONObject(fieldMap);

				String url = serverUrl+"/remoting/sendform.php";
				url += "?account="+account;
				url += "&appkey="+appKey;
				url += "&deviceID="+deviceID;
				url += "&formname="+ URLEncoder.encode(formName);
				url += "&form="+URLEncoder.encode(json.toString());

				if (!noHandler) { 

					ByteArrayOutputStream baos = Utils.getRemoteUTF8File(url);

					if (baos == null) {
						// A null download moves on to the next server; any response breaks out
						// below.
						continue;
					} else { 

						String response = baos.toString();

						System.out.println(response);

						if (response.startsWith("success")) {
							String responseJSONString = response.substring("success".length());

							try {
								responseJson = new JSONObject(responseJSONString);
								Log.i("BrineTec", "JSON object found in response.");
							} catch (JSONException e) {
								Log.i("BrineTec", "No JSON object in response.");
							}

							publishProgress("found");
							sent = true;
						}
						break;
					}
				}
			}

			if (!sent) {
				publishProgress("error");
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... result) {
			final String action = result[0];

			if (action.equals("found")) { 

				// Always shows the sent message and stays on the current screen.
				handleFormSendingSuccess(activity, json, responseJson, true, null);
			} else {
				handleFormSendingError(activity);
			}
		}
	}


	/**
	 * Shows the shared progress dialog, replacing any previous reference, before starting the task
	 * that cancels it through the handlers.
	 */
	public static void sendFakeFormToMMDDB(
			Activity activity,
			String formName,
			LinkedHashMap<String, Object> fakeForm
	) {
		SendFakeFormTask fakeTask = new SendFakeFormTask(activity, formName, fakeForm);
		progressDialog = ProgressDialog.show(activity, "",
				activity.getString(R.string.sending_request_please_wait), true, false);
		fakeTask.execute();
	}


	/**
	 * Set by prepareSelectFile and read by handleFileSelected; only one selection is pending at a
	 * time.
	 */
	private static SelectFileItem fileSelectionInProgress = null;

	public static class SelectFileItem {
		public Action action;
		public StateMachine.ControlCapableState attachedState;
	}


	/**
	 * Must run before a picker result arrives, because handleFileSelected takes the target form
	 * and field from the action stored here.
	 */
	public static void prepareSelectFile(Context context, Action action, StateMachine.ControlCapableState attachedState) {

		fileSelectionInProgress = new SelectFileItem();
		fileSelectionInProgress.action = action;
		fileSelectionInProgress.attachedState = attachedState;
	}


	/**
	 * Parameters 1 to 3 of the stored action give the form name, the field id receiving the file
	 * and the id of a preview control. A data URI becomes a PICTURE attachment holding the URI.
	 * Otherwise a Bitmap in the "data" extra becomes a BITMAP attachment. Either way a preview
	 * scaled to at most 300 pixels per side is built.
	 */
	public static void handleFileSelected(Context context, Intent resultIntent) {
		if (fileSelectionInProgress == null) {
			Log.e("BrineTec", "handleFileSelected error: fileSelectionInProgress has not been set!");
			return;
		}

		String formName = fileSelectionInProgress.action.param(1);
		String idInForm = fileSelectionInProgress.action.param(2);
		String previewId = fileSelectionInProgress.action.param(3);
		ControlCT mainControlCT = fileSelectionInProgress.attachedState.getMainControl();

		ContainerCT formCT = (ContainerCT) FormManager.findFormInTree(mainControlCT, formName);

		if (formCT == null)
			return;

		// Checked after the form lookup, so a missing form returns silently even for a null
		// intent.
		if (resultIntent == null) {
			Log.e("BrineTec", "handleFileSelected error: returned intent is null!");
			return;
		}

		Bitmap previewBitmap = null;
		if (resultIntent.getData() != null) {
			Uri fileURI = resultIntent.getData();
			InputStream is = BitmapHelper.getResizedBitmapISFromUri(context, fileURI, PREVIEW_BITMAP_MAX_SIDE_SIZE);
			previewBitmap = BitmapHelper.getBitmapFromInputStream(is);

			formCT.setAdditionalFormData(idInForm, ContainerCT.AttachedFormItemType.PICTURE, fileURI);
		} else if (resultIntent.getExtras() != null) {
			// Extras without a Bitmap under "data" attach nothing and leave the preview null.
			if (resultIntent.getExtras().get("data") instanceof Bitmap) {
				Bitmap bitmap = (Bitmap) resultIntent.getExtras().get("data");
				InputStream is = BitmapHelper.getResizedBitmapISFromBitmap(context, bitmap, PREVIEW_BITMAP_MAX_SIDE_SIZE);
				previewBitmap = BitmapHelper.getBitmapFromInputStream(is);

				formCT.setAdditionalFormData(idInForm, ContainerCT.AttachedFormItemType.BITMAP, bitmap);
			}
		} else {
			Log.e("BrineTec", "handleFileSelected error: Unknown returned format!");
			return;
		}

		// show preview, if required
		ControlCT previewCT = FormManager.findIdentifierInTree(mainControlCT, previewId, null);
		if (previewCT != null && previewBitmap != null) {
			previewCT.setPreview(previewBitmap);
		}
	}


	/**
	 * Uses the device's user-selected date format.
	 */
	public static String convertCalendarToDateString(Context context, Calendar c) {
		java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
		String dateStr = dateFormat.format(c.getTime());
		return dateStr;
	}

	/**
	 * Uses the device's user-selected time format, which may be 12- or 24-hour.
	 */
	public static String convertCalendarToTimeString(Context context, Calendar c) {
		java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);
		String dateStr = timeFormat.format(c.getTime());
		return dateStr;
	}

	public static String convertSpecialFieldToString(Context context, String sourceStr) {

		try {
			if (sourceStr.startsWith("date://")) {

				long unixTimestamp = Integer.parseInt(sourceStr.substring("date://".length()));
				Calendar c = new GregorianCalendar();
				// Seconds are scaled to milliseconds as a long.
				c.setTimeInMillis(unixTimestamp * 1000L);

				sourceStr = FormManager.convertCalendarToDateString(context, c);
			} else if (sourceStr.startsWith("time://")) {
				int timeSec = Integer.parseInt(sourceStr.substring("time://".length()));
				int hour = timeSec / 3600;
				int minute = (timeSec - hour * 3600) / 60;

				Calendar c = new GregorianCalendar();
				// Starts from the epoch so only the hour and minute set below carry meaning.
				c.setTimeInMillis(0L);
				c.set(Calendar.HOUR_OF_DAY, hour);
				c.set(Calendar.MINUTE, minute);

				sourceStr = FormManager.convertCalendarToTimeString(context, c);
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return sourceStr;
	}

}
