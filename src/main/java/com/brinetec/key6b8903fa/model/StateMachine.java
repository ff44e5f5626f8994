/*
 * Turns action URLs from screens into navigation and side effects. browse() parses the URL into an
 * Action and dispatches on its type to a browse handler. A handler may open a screen activity,
 * fire an external intent, show a confirmation dialog or pass the work to a helper manager. Screen
 * activities are started for result, and the launchingActivity flag blocks a second launch until
 * notifyNewState() clears it. Camera, recorder, file-picker, payment and web-view chooser results
 * return through handleActionResult(), keyed by the request-code constants, with the captured
 * media URIs and the upload callback held in fields between launch and result. Exit is tied to an
 * exit state id kept in shared preferences.
 */
package com.brinetec.key6b8903fa.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.gsm.SmsManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.agimind.widget.SlideHolder;
import com.brinetec.key6b8903fa.MyeAppMainActivity;
import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.activities.BlockedApplicationActivity;
import com.brinetec.key6b8903fa.activities.ContactActivity;
import com.brinetec.key6b8903fa.activities.DisplayTextActivity;
import com.brinetec.key6b8903fa.activities.DynamicListActivity;
import com.brinetec.key6b8903fa.activities.FreeLayoutActivity;
import com.brinetec.key6b8903fa.activities.MediaStreamActivity;
import com.brinetec.key6b8903fa.activities.PhonebookActivity;
import com.brinetec.key6b8903fa.activities.RSSStreamActivity;
import com.brinetec.key6b8903fa.activities.SelectItemActivity;
import com.brinetec.key6b8903fa.activities.ShowHTMLActivity;
import com.brinetec.key6b8903fa.activities.TableEntriesActivity;
import com.brinetec.key6b8903fa.controls.ct.ControlCT;
import com.brinetec.key6b8903fa.paypal.MMDPaypalPayment;
import com.brinetec.key6b8903fa.paypal.MMDPaypalPaymentInfo;
import com.brinetec.key6b8903fa.social.MMDSocializer;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * State machine: navigates between states and handles the actions triggered from screens.
 * 
 */
public class StateMachine {

	// Interface used to describe states capable of having a sliding menu associated with them.
	public interface SlidingMenuCapableState {
		ControlCT getSlidingMenuControl();
	};

	// Interface used to mark a state that can have a control tree.
	public interface ControlCapableState {
		/**
		 * browseOpenFile() and browseLogin() search this tree for controls by identifier, so a
		 * state that returns null here cannot serve those actions.
		 */
		ControlCT getMainControl();

		ControlCT getSlidingMenuControl();
	};

	/**
	 * Resolves state ids to State objects in browseShowScreen() and supplies the init state that
	 * start() checks before launching anything.
	 */
	Configuration config;
	/**
	 * Only exitApplication() sets this to true, and nothing in this class resets it afterwards.
	 */
	boolean hasExited;
	/**
	 * Three text slots, each set to an empty string by the constructor.
	 */
	String[] textStorage;
	/**
	 * start() clears this once the init screen has been requested.
	 */
	boolean isRestarting;
	/**
	 * Set just before a screen activity is started and cleared in notifyNewState() when that
	 * screen reports in. While it is set, browseShowScreen() returns early, so a rapid double tap
	 * opens only one screen.
	 */
	private boolean launchingActivity;
	/**
	 * Time in milliseconds of the last warning-producing back press on the exit state. Starting at
	 * 0 means the first press always warns, because the current time minus 0 far exceeds the
	 * delay.
	 */
	private long previousExitAttemptTime = 0;
	/**
	 * Example: a warning at t=10000 stores 10000. A second press at 12000 gives a difference of
	 * 2000, which is not above 3000, so the app exits. A press at 14000 gives 4000, which warns
	 * again and restarts the window.
	 */
	private final long EXIT_DOUBLE_TAP_DELAY_MS = 3000; // double tap must be done withing 3 seconds in order to exit (if
														// exitStateId is set)

	// Constants used to pass information between the activity after a state returns.
	public static final int RESULT_CLOSE_ALL = 1;

	/**
	 * These request codes are passed to startActivityForResult and matched in
	 * handleActionResult(). They must stay distinct from each other, from the payment code and
	 * from WEBVIEW_FILE_CHOOSER, or a result would run the wrong branch.
	 */
	public static final int ACTION_REQUEST_SELECT_FILE = 0x1001; // Selected file returns from pick picture activities
																	// (from file or from camera).
	public static final int ACTION_REQUEST_OPEN_VOICE_RECORDER = 0x1002;
	public static final int ACTION_REQUEST_OPEN_CAMERA = 0x1003;
	public static final int ACTION_REQUEST_OPEN_VIDEO_RECORDER = 0x1004;
	// Constants used to interact with PayPal
	public static final int MMD_PAYPAL_PAYMENT_REQUEST = 15597806;

	/**
	 * Static so that backPressed() can cancel the "press again" warning left by an earlier press
	 * before the app exits.
	 */
	private static Toast toast = null;

	// State storing operation data.
	Configuration.MakeCallState makeCallState;
	/**
	 * The SMS dialog's send listener reads this field when the button is clicked, not when the
	 * dialog is built.
	 */
	Configuration.SendSMSState sendSMSState;
	/**
	 * notifyNewState() increments this and notifyLeavedState() decrements it, so it tracks screens
	 * that have started but not yet stopped.
	 */
	int activityCount;

	/**
	 * Request code for the web-view file chooser; its result is delivered to
	 * mWebViewFileUploadMsg.
	 */
	public static final int WEBVIEW_FILE_CHOOSER = 0xAA0001;

	// Used to handle Webview Open file.
	@SuppressLint("NewApi")
	private ValueCallback<Uri> mWebViewFileUploadMsg = null;
	// Media entries being captured by the camera or the video recorder.
	private Uri mCapturedImageURI = null;
	/**
	 * Media store entry created just before the video recorder is launched. It is read, or
	 * deleted, when the result arrives and then set back to null.
	 */
	private Uri mCapturedVideoURI = null;

	@SuppressLint("NewApi")
	public void setWebViewOpenFileCallback(ValueCallback<Uri> uploadMsg) {
		// The stored callback is called at most once: handleActionResult() hands it the chosen
		// URI, or null, and then clears the field.
		mWebViewFileUploadMsg = uploadMsg;
	}

	@SuppressLint("NewApi")
	public ValueCallback<Uri> getWebViewOpenFileCallback() {
		// Returns null when no chooser is pending or after a result has been delivered.
		return mWebViewFileUploadMsg;
	}

	/**
	 * Creates the state machine.
	 * 
	 * @param config
	 *            the application configuration.
	 */
	public StateMachine(Configuration config) {
		// Each StateMachine starts with no screen launching, an activity count of zero and
		// hasExited false.
		Log.v("BrineTec", "State machine is being created");
		this.config = config;
		this.activityCount = 0;
		hasExited = false;
		// Fixed size of three slots; each is set to "" so no slot is ever null after construction.
		textStorage = new String[3];
		for (int i = 0; i < 3; i++) {
			textStorage[i] = "";
		}
		isRestarting = false;
		launchingActivity = false;
	}

	/**
	 * Starts the initial activity for the application.
	 * 
	 * @param context
	 *            the context of the activity running the configuration.
	 */
	public void start(Activity context) {
		// A missing init block or an empty init state id leaves nothing to show, so the launching
		// activity finishes and no screen opens.
		if ((config.init) == null || config.init.state.equals("")) {
			System.err.println("Init state is not defined. The application cannot run.");
			context.finish();
			return;
		} else {
			// AppControl decides whether the app may run. When it refuses, the blocked-application
			// screen replaces the init state.
			if (AppControl.allowedToRun(context)) {
				Log.v("BrineTec", "App start: launching screen " + config.init.state);
				// Marks the first screen as the exit state, so back on that screen requires the
				// double press in backPressed().
				setExitStateId(context, config.init.state);
				// Null attached state, data source and state, since no calling screen exists yet.
				browse(context, "state:" + config.init.state, null, null, (Configuration.State) null);
				isRestarting = false;
			} else {
				// Application is blocked, show blocked application activity
				Intent intent = new Intent(context, BlockedApplicationActivity.class);
				Log.v("Make me Droid", "Showing blocked application intent");
				context.startActivity(intent);
			}
			// Runs in both branches so the launcher activity does not remain under the screen it
			// just opened.
			context.finish();
		}
	}

	/**
	 * Restarts the application, and launches the main activity for application re-creation.
	 * 
	 * @param context
	 *            the context of the activity running the configuration.
	 */
	public void restart(Activity context) {
		System.out.println("Exiting existing state machine activities");
		// Tell every activity that we are restarting
		Intent intent = new Intent();
		// Every activity that listens for this broadcast action is told to close before the app is
		// torn down.
		intent.setAction("com.brinetec.Restart");
		context.sendBroadcast(intent);

		// Finishes this activity with RESULT_CLOSE_ALL and terminates, as in a normal exit.
		exitApplication(context, true);

		// The init state is reset before the main activity starts again, so the new run re-reads
		// it.
		Utils.resetInitState();

		intent = new Intent(context, MyeAppMainActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Goes to another state based on an action URL.
	 * 
	 * @param context
	 *            the context of the activity running the configuration.
	 * @param actionURL
	 *            the action to follow (as an action URL).
	 */
	public void browse(Context context, String actionURL, ControlCapableState attachedState,
			DataSourceMng.DataSourceBaseObject localDSObj, Configuration.State state) {
		// Convenience overload for actions that do not come from a specific control; passes a null
		// calling control.
		browse(context, actionURL, attachedState, localDSObj, state, null);
	}

	/**
	 * Goes to another state based on an action URL.
	 * 
	 * @param context
	 *            the context of the activity running the configuration.
	 * @param actionURL
	 *            the action to follow (as an action URL).
	 * @param attachedState
	 *            the attached state where the action was initiated.
	 * @param localDSObj
	 *            the local data source context, which will be used to replace keywords in parameters that correspond to
	 *            keywords of the local data source.
	 * @param state
	 *            the state that receives caller and that will be used to find the top state in case we have to go back
	 *            to the previous screen.
	 * @param callingControl
	 *            control where action was initiated, if any.
	 */
	public void browse(Context context, String actionURL, ControlCapableState attachedState,
			DataSourceMng.DataSourceBaseObject localDSObj, Configuration.State state, ControlCT callingControl) {
		// Action parses the URL; a null type means the format could not be parsed, and nothing
		// happens.
		Action action = new Action(actionURL);
		try {
			// Dispatch on the action type string. Handlers that call startActivity without their
			// own catch rely on the ActivityNotFoundException handler below, so an action with no
			// matching app is only logged. Unknown types are logged as well.
			if (action.type() == null) {
				Log.e("BrineTec", "browse() failure because of invalid action format.");
			} else if (action.type().equals("state")) {
				browseShowScreen(context, action);
			} else if (action.type().equals("openslidemenu")) {
				browseOpenSlideMenu(context, action);
			} else if (action.type().equals("goback")) {
				browseGoBack(context, action, attachedState, state);
			} else if (action.type().equals("exitapp")) {
				browseExitApp(context, action, attachedState);
			} else if (action.type().equals("sendform")) {
				browseSendForm(context, action, attachedState, callingControl);
			} else if (action.type().equals("selectfile")) {
				browseSelectFile(context, action, attachedState);
			} else if (action.type().equals("openfile")) {
				browseOpenFile(context, action, attachedState, callingControl);
			} else if (action.type().equals("dlfile")) {
				browseDownloadFile(context, action, attachedState, localDSObj);
			} else if (action.type().equals("share") || action.type().equals("like")) {
				// For like, equivalent to share
				browseShare(context, action, attachedState, localDSObj);
			} else if (action.type().equals("openurl")) {
				browseOpenURL(context, action, attachedState, localDSObj);
			} else if (action.type().equals("showmap")) {
				browseShowMap(context, action, attachedState, localDSObj);
			} else if (action.type().equals("makecall")) {
				browseMakeCall(context, action, attachedState, localDSObj);
			} else if (action.type().equals("sendsms")) {
				browseSendSMS(context, action, attachedState, localDSObj);
			} else if (action.type().equals("sendemail")) {
				browseSendEmail(context, action, attachedState, localDSObj);
			} else if (action.type().equals("playsound")) {
				browsePlaySound(context, action, attachedState);
			} else if (action.type().equals("stopsound")) {
				browseStopSound(context, action, attachedState);
			} else if (action.type().equals("openvoicerec")) {
				browseOpenVoiceRecorder(context, action, attachedState);
			} else if (action.type().equals("opencamera")) {
				browseOpenCamera(context, action, attachedState);
			} else if (action.type().equals("openvideorecorder")) {
				browseOpenVideoRecorder(context, action, attachedState);
			} else if (action.type().equals("paypalpayment")) {
				browsePaypalPayment(context, action, attachedState, localDSObj);
			} else if (action.type().equals("login")) {
				browseLogin(context, action, attachedState, localDSObj);
			} else {
				Log.e("Make me Droid", "State machine browse(): unsupported action " + actionURL);
			}
		} catch (android.content.ActivityNotFoundException e) {
			e.printStackTrace();
			Log.e("Make me Droid", "State machine browse(): no activity found to handle action.");
		}
	}

	// Go to a screen
	public void browseShowScreen(Context context, Action action) {
		// The first action parameter is the target state id.
		String stateToGo = action.param(0);
		browseShowScreen(context, stateToGo, action);
	}

	public void browseShowScreen(Context context, String stateToGo, Action action) {
		// The context is cast to Activity, so callers must pass an Activity for any state type.
		Activity contextActivity = (Activity) context;
		// An unknown id returns null here; that case is logged before the launching guard is
		// checked.
		Configuration.State state = config.getStateFromId(context, stateToGo);

		if (state == null) {
			Log.e("BrineTec", "Unable to browse state " + stateToGo + ": state not found");
			return;
		}

		// Declines the request while an earlier screen launch has not yet reached
		// notifyNewState().
		if (launchingActivity) {
			// There is already an activity launching, do not do anything
			return;
		}

		// Each screen state type maps to its own activity class and receives the state id in the
		// "stateid" extra. Each is started for result with request code 0. The flag is set only
		// for these types, because the call, SMS, URL and email branches start no tracked screen.
		if (state.type == Configuration.StateType.STATE_SELECT_ITEM) {
			launchingActivity = true;
			Intent intent = new Intent(context, SelectItemActivity.class);
			intent.putExtra("stateid", stateToGo);
			// Lets AnimationMng adjust the intent or activity for the transition described by the
			// action before the launch.
			AnimationMng.beforeLaunchingScreen((Activity) context, intent, action);
			System.out.println("Browsing state " + stateToGo + " type " + "STATE_SELECT_ITEM");
			contextActivity.startActivityForResult(intent, 0);
		} else if (state.type == Configuration.StateType.STATE_DISPLAY_TEXT) {
			launchingActivity = true;
			Intent intent = new Intent(context, DisplayTextActivity.class);
			intent.putExtra("stateid", stateToGo);
			AnimationMng.beforeLaunchingScreen((Activity) context, intent, action);
			System.out.println("Browsing state " + stateToGo + " type " + "STATE_DISPLAY_TEXT");
			contextActivity.startActivityForResult(intent, 0);
		} else if (state.type == Configuration.StateType.STATE_CONTACT) {
			launchingActivity = true;
			Intent intent = new Intent(context, ContactActivity.class);
			intent.putExtra("stateid", stateToGo);
			AnimationMng.beforeLaunchingScreen((Activity) context, intent, action);
			System.out.println("Browsing state " + stateToGo + " type " + "STATE_CONTACT");
			contextActivity.startActivityForResult(intent, 0);
		} else if (state.type == Configuration.StateType.STATE_RSS_STREAM) {
			launchingActivity = true;
			Intent intent = new Intent(context, RSSStreamActivity.class);
			intent.putExtra("stateid", stateToGo);
			AnimationMng.beforeLaunchingScreen((Activity) context, intent, action);
			System.out.println("Browsing state " + stateToGo + " type " + "STATE_RSS_STREAM");
			contextActivity.startActivityForResult(intent, 0);
		} else if (state.type == Configuration.StateType.STATE_MEDIA_STREAM) {
			launchingActivity = true;
			Intent intent = new Intent(context, MediaStreamActivity.class);
			intent.putExtra("stateid", stateToGo);
			AnimationMng.beforeLaunchingScreen((Activity) context, intent, action);
			System.out.println("Browsing state " + stateToGo + " type " + "STATE_MEDIA_STREAM");
			contextActivity.startActivityForResult(intent, 0);
		} else if (state.type == Configuration.StateType.STATE_SHOW_HTML) {
			launchingActivity = true;
			Intent intent = new Intent(context, ShowHTMLActivity.class);
			intent.putExtra("stateid", stateToGo);
			AnimationMng.beforeLaunchingScreen((Activity) context, intent, action);
			System.out.println("Browsing state " + stateToGo + " type " + "STATE_SHOW_HTML");
			contextActivity.startActivityForResult(intent, 0);
		} else if (state.type == Configuration.StateType.STATE_TABLE_ENTRIES) {
			launchingActivity = true;
			Intent intent = new Intent(context, TableEntriesActivity.class);
			intent.putExtra("stateid", stateToGo);
			AnimationMng.beforeLaunchingScreen((Activity) context, intent, action);
			System.out.println("Browsing state " + stateToGo + " type " + "STATE_TABLE_ENTRIES");
			contextActivity.startActivityForResult(intent, 0);
		} else if (state.type == Configuration.StateType.STATE_FREE_LAYOUT) {
			launchingActivity = true;
			Intent intent = new Intent(context, FreeLayoutActivity.class);
			intent.putExtra("stateid", stateToGo);
			AnimationMng.beforeLaunchingScreen((Activity) context, intent, action);
			System.out.println("Browsing state " + stateToGo + " type " + "STATE_FREE_LAYOUT");
			contextActivity.startActivityForResult(intent, 0);
		} else if (state.type == Configuration.StateType.STATE_DYNAMIC_LIST) {
			launchingActivity = true;
			Intent intent = new Intent(context, DynamicListActivity.class);
			intent.putExtra("stateid", stateToGo);
			AnimationMng.beforeLaunchingScreen((Activity) context, intent, action);
			System.out.println("Browsing state " + stateToGo + " type " + "STATE_DYNAMIC_LIST");
			contextActivity.startActivityForResult(intent, 0);
		} else if (state.type == Configuration.StateType.STATE_PHONEBOOK) {
			launchingActivity = true;
			Intent intent = new Intent(context, PhonebookActivity.class);
			intent.putExtra("stateid", stateToGo);
			AnimationMng.beforeLaunchingScreen((Activity) context, intent, action);
			System.out.println("Browsing state " + stateToGo + " type " + "STATE_PHONEBOOK");
			contextActivity.startActivityForResult(intent, 0);
		} else if (state.type == Configuration.StateType.STATE_MAKE_CALL) {
			// Call states start no screen activity, so launchingActivity stays unchanged; the
			// number comes from the state itself.
			makeCallState = (Configuration.MakeCallState) state;
			String phoneNumber = makeCallState.phoneNumber;
			initiateCall(context, phoneNumber);
		} else if (state.type == Configuration.StateType.STATE_SEND_SMS) {
			sendSMSState = (Configuration.SendSMSState) state;
			// SMS is sent only after the user confirms in this dialog. Cancel does nothing, and
			// the dialog closes on either button.
			AlertDialog dlg = new AlertDialog.Builder(context)
					.setTitle(context.getString(R.string.sendsms))
					.setMessage(
							context.getString(R.string.doyouwanttosendsms,
									sendSMSState.phoneNumber))
					.setPositiveButton(context.getString(R.string.send), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface arg0, int arg1) {
							// Send SMS
							String phoneNumber = sendSMSState.phoneNumber;
							String message = sendSMSState.text;

							System.out.println("Message = " + message);
							System.out.println("Sending SMS state " + sendSMSState.id);
							try {
								// The message is sent directly through SmsManager with no sent or
								// delivery intents. Any exception is only printed.
								SmsManager smsManager = SmsManager.getDefault();
								smsManager.sendTextMessage(phoneNumber, null, message, null, null);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
			dlg.show();
		} else if (state.type == Configuration.StateType.STATE_OPEN_URL) {
			try {
				// The cast relies on the state type having been checked as STATE_OPEN_URL. A
				// missing browser is logged rather than passed up to browse().
				String url = ((Configuration.OpenUrlState) state).url;

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				context.startActivity(i);
			} catch (android.content.ActivityNotFoundException ex) {
				Log.v("Make me Droid", "No activity found for intent.");
			}
		} else if (state.type == Configuration.StateType.STATE_OPEN_EMAIL) {
			try {
				Configuration.OpenEmailState oes = (Configuration.OpenEmailState) state;
				// The mailto URI is built from the state's to, subject and body, joined as query
				// parameters.
				String command = "mailto:" + oes.to + "?subject=" + oes.subject + "&body=" + oes.body;
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(command));
				context.startActivity(i);
			} catch (android.content.ActivityNotFoundException ex) {
				Log.v("Make me Droid", "No activity found for intent.");
			}
		} else {
			// Any other state type is logged, and no activity is launched.
			Log.e("BrineTec", "Failed to show state for unknown type " + state.type);
		}
	}

	protected void initiateCall(final Context context, final String phoneNumber) {
		// Encodes the number so characters such as # stay part of the tel: URI; for example
		// "*123#" becomes "*123%23". The raw number is still shown in the dialog text.
		final String number = Uri.encode(phoneNumber);
		AlertDialog dlg = new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.makecall))
				.setMessage(context.getString(R.string.doyouwanttomakecall, phoneNumber))
				.setPositiveButton(context.getString(R.string.call), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dlg, int arg1) {
						System.out.println("Making call to number " + number);
						try {
							// ACTION_CALL places the call directly once the user confirms. Any
							// failure, such as a refused call, is only printed.
							context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		dlg.show();
	}

	public void browseOpenSlideMenu(Context context, Action action) {
		// Sliding menus live in a SlideHolder found in the current activity's layout. A screen
		// without one logs an error and ignores the action.
		SlideHolder slideHolder = UIHelper.getActivitySlideHolder((Activity) context);

		if (slideHolder == null) {
			Log.e("BrineTec", "No slide holder found, no way to open slide menu");
			return;
		}

		slideHolder.open();
	}

	public void browseGoBack(Context context, Action action, ControlCapableState attachedState,
			Configuration.State state) {
		// Without a state there is no id to compare with the exit state, so the action is ignored.
		if (state == null) {
			Log.v("BrineTec", "Can't go back from NULL state.");
		} else {
			// Delegates to the application-wide state machine from GlobalState rather than this
			// instance.
			GlobalState gs = Utils.getApplication(context);
			StateMachine sm = gs.getStateMachine();
			sm.goBack(context, state);
		}
	}

	public void browseExitApp(Context context, Action action, ControlCapableState attachedState) {
		exitApplication(context);
	}

	public void browseSendForm(Context context, Action action, ControlCapableState attachedState, ControlCT callingControl) {
		// Form collection and sending are done entirely by FormManager, starting from the attached
		// state and the calling control.
		FormManager.sendForm(context, attachedState, action, callingControl);
	}

	public void browseSelectFile(final Context context, Action action, ControlCapableState attachedState) {
		// Only "picture" selection is supported; any other kind is logged and ignored.
		if (!action.param(0).equals("picture")) {
			Log.e("BrineTec", "Unsupported file selection type " + action.param(0));
			return;
		}

		// Prepare the file selection where it is to be stored (destination source id).
		FormManager.prepareSelectFile(context, action, attachedState);

		// The selected file comes back through handleActionResult().
		// Open on dialog for user to choose between selecting an existing picture and taking a new picture.
		final CharSequence[] pictureOptions = { context.getResources().getString(R.string.pickfromfile),
				context.getResources().getString(R.string.pickfromcamera) };
		// A two-item list dialog lets the user pick the image source; the picked result is handled
		// by handleActionResult().
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.pickpicture));
		builder.setItems(pictureOptions, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {
				Intent intent = null;

				// Index 0 is the "pick from file" entry; any other index opens the camera. Both
				// are wrapped in a system chooser and started with ACTION_REQUEST_SELECT_FILE.
				if (item == 0) {
					// From file
					intent = new Intent();
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
				} else {
					// From camera
					intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				}

				((Activity) context)
						.startActivityForResult(Intent.createChooser(intent, null), ACTION_REQUEST_SELECT_FILE);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void browseOpenFile(Context context, Action action, ControlCapableState attachedState,
			ControlCT callingControl) {
		// The file is named either by a control on the screen ("control") or by a path under the
		// app configuration folder ("file"); other kinds are rejected.
		if ((!action.param(0).equals("control")) && (!action.param(0).equals("file"))) {
			Log.e("BrineTec", "Unsupported open file type " + action.param(0));
			return;
		}

		Uri openFileUri = null;

		if (action.param(0).equals("control")) {
			// Get uri from action data that is a proper control in the current screen.
			String sourceId = action.param(1);
			ControlCT sourceCT = null;

			// Without a calling control, the whole main tree of the attached state is searched, so
			// attachedState must be non-null here. With one, the search starts near that control.
			if (callingControl == null) {
				// Will look at main control tree for source CT
				sourceCT = FormManager.findIdentifierInTree(attachedState.getMainControl(), sourceId, null);
			} else {
				// Look for control tree nearest calling control
				sourceCT = FormManager.findIdentifierInTreeFromCaller(callingControl, sourceId);
			}

			if (sourceCT == null) {
				Log.e("BrineTec", "No control found with id " + sourceId + " for opening file");
				return;
			}

			// The control supplies its own URI; a control that has no file yields null, and the
			// action stops.
			openFileUri = sourceCT.getOpenFileUri();

			if (openFileUri == null) {
				Log.e("BrineTec", "Open file: Uri is null.");
				return;
			}
		} else if (action.param(0).equals("file")) {
			// Get uri from action data that is a file in the media folder
			String appkey = context.getString(R.string.app_key);
			// The second parameter is appended directly to the configuration folder path to form
			// the file path.
			String filePath = Utils.getAppConfigurationFolder(appkey) + action.param(1);
			File f = new File(filePath);
			openFileUri = Uri.fromFile(f);
		}

		// Route the file through the app's content provider, with a delimiter before the original Uri.
		openFileUri = Uri.parse("content://com.brinetec.key6b8903fa/DELIM" + openFileUri.toString());

		Intent intent = new Intent();
		MimeTypeMap myMime = MimeTypeMap.getSingleton();
		// The code drops the first character of the extension, so fileExtension is expected to
		// return it with its dot. For example ".PDF" becomes "pdf", which MimeTypeMap maps to
		// "application/pdf".
		String fileExt = Utils.fileExtension(openFileUri.getEncodedPath());
		// With no extension the type stays "", and an extension MimeTypeMap does not know gives
		// null.
		String mimeType = "";
		if (!fileExt.equals(""))
			mimeType = myMime.getMimeTypeFromExtension(fileExt.toLowerCase().substring(1));
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(openFileUri, mimeType);
		// NEW_TASK opens the viewer in its own task, and the read grant lets it read the content
		// URI.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			((Activity) context).startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			// The toast tells the user that no installed app can open the file.
			Toast.makeText(context, R.string.noapptoopenfile, 2000).show();
		}
	}

	public void browseOpenURL(Context context, Action action, ControlCapableState attachedState,
			DataSourceMng.DataSourceBaseObject localDSObj) {
		String openUrl = action.param(0);

		// Keywords in the URL are replaced from the list item's data source when the action comes
		// from one.
		if (localDSObj != null) {
			openUrl = localDSObj.replaceTextKeywords(context, openUrl);
		}

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(openUrl));
		context.startActivity(i);
	}

	public void browseShowMap(Context context, Action action, ControlCapableState attachedState,
			DataSourceMng.DataSourceBaseObject localDSObj) {
		String mapAddress = action.param(0);

		if (localDSObj != null) {
			mapAddress = localDSObj.replaceTextKeywords(context, mapAddress);
		}

		// The address, after keyword replacement, becomes the q query of a maps web URL opened in
		// the default viewer.
		String url = "http://maps.google.com/?q=" + mapAddress;
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		context.startActivity(i);
	}

	public void browseMakeCall(Context context, Action action, ControlCapableState attachedState,
			DataSourceMng.DataSourceBaseObject localDSObj) {
		String phoneNumber = action.param(0);

		if (localDSObj != null) {
			phoneNumber = localDSObj.replaceTextKeywords(context, phoneNumber);
		}
		// Encodes # as %23 before building the tel: URI, as in initiateCall(); for example "555#1"
		// becomes "555%231".
		phoneNumber = phoneNumber.replace("#", Uri.encode("#"));

		phoneNumber = "tel:" + phoneNumber;
		// ACTION_DIAL only fills in the dialer, whereas a call state goes through initiateCall(),
		// which places the call with ACTION_CALL after a dialog.
		Intent i = new Intent(Intent.ACTION_DIAL);
		i.setData(Uri.parse(phoneNumber));
		context.startActivity(i);

	}

	public void browseSendSMS(Context context, Action action, ControlCapableState attachedState,
			DataSourceMng.DataSourceBaseObject localDSObj) {
		String phoneNumber = action.param(0);
		String message = action.param(1);

		if (localDSObj != null) {
			phoneNumber = localDSObj.replaceTextKeywords(context, phoneNumber);
			message = localDSObj.replaceTextKeywords(context, message);
		}

		// The number goes in the sms: URI and the text in the "sms_body" extra for the messaging
		// app.
		String uri = "sms:" + phoneNumber;
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(uri));
		i.putExtra("sms_body", message);
		context.startActivity(i);

	}

	public void browseSendEmail(Context context, Action action, ControlCapableState attachedState,
			DataSourceMng.DataSourceBaseObject localDSObj) {
		String emailAddress = action.param(0);
		String subject = action.param(1);
		String message = action.param(2);

		if (localDSObj != null) {
			emailAddress = localDSObj.replaceTextKeywords(context, emailAddress);
			subject = localDSObj.replaceTextKeywords(context, subject);
			message = localDSObj.replaceTextKeywords(context, message);
		}

		// Address, subject and body are joined into one mailto URI after keyword replacement.
		String uri = "mailto:" + emailAddress + "?subject=" + subject + "&body=" + message;
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(uri));
		context.startActivity(i);
	}

	public void browsePlaySound(Context context, Action action, ControlCapableState attachedState) {
		// Only "file" sounds are supported; the path is relative to the app configuration folder.
		if (!action.param(0).equals("file")) {
			Log.e("BrineTec", "Unsupported play sound type " + action.param(0));
			return;
		} else {
			// Playing sound file from the app configuration folder
			String appkey = context.getString(R.string.app_key);
			String filePath = Utils.getAppConfigurationFolder(appkey) + action.param(1);
			// Playback is handed to AudioMng as a request; this method does not wait for it.
			AudioMng.sendPlaySoundRequest(filePath);
		}
	}

	public void browseStopSound(Context context, Action action, ControlCapableState attachedState) {
		// Stops the current sound through AudioMng; the action parameters are not read.
		AudioMng.sendStopSoundRequest();
	}

	public void browseOpenVoiceRecorder(Context context, Action action, ControlCapableState attachedState) {
		Log.v("BrineTec", "Launching voice recorder application");
		// The recording comes back through handleActionResult() under
		// ACTION_REQUEST_OPEN_VOICE_RECORDER.
		Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		((Activity) context).startActivityForResult(intent, ACTION_REQUEST_OPEN_VOICE_RECORDER);
	}

	public void browseOpenCamera(Context context, Action action, ControlCapableState attachedState) {
		Log.v("BrineTec", "Launching camera application");

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// A media store entry titled temp.jpg is created first, and its URI is passed as
		// EXTRA_OUTPUT so the camera writes there. The URI is kept in mCapturedImageURI so
		// handleActionResult() can save or delete it.
		String fileName = "temp.jpg";
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, fileName);
		mCapturedImageURI = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
		((Activity) context).startActivityForResult(intent, ACTION_REQUEST_OPEN_CAMERA);
	}

	public void browseOpenVideoRecorder(Context context, Action action, ControlCapableState attachedState) {
		Log.v("BrineTec", "Launching video recorder application");

		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.TITLE, "");
		// Same pattern as the camera, with an empty title; the entry is kept until the recorder
		// result arrives.
		mCapturedVideoURI = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedVideoURI);
		((Activity) context).startActivityForResult(intent, ACTION_REQUEST_OPEN_VIDEO_RECORDER);
	}

	public void browsePaypalPayment(Context context, Action action, ControlCapableState attachedState,
			DataSourceMng.DataSourceBaseObject localDSObj) {
		// Only "oneshot" payments are handled; any other type does nothing.
		String type = action.param(0);

		GlobalState gs = Utils.getApplication(context);
		Configuration config = gs.getConfiguration();

		if (type.equals("oneshot")) {
			MMDPaypalPaymentInfo paymentInfo = new MMDPaypalPaymentInfo();

			// Parameter positions: 1 description, 2 item name, 3 item id, 4 price, 5 currency, 6
			// notification URL, 7 success screen, 8 test flag.
			paymentInfo.description = action.param(1);
			paymentInfo.itemname = action.param(2);
			paymentInfo.itemid = action.param(3);
			paymentInfo.price = action.param(4);
			paymentInfo.currency = action.param(5);
			paymentInfo.ipn = action.param(6);
			paymentInfo.onsuccessscreen = action.param(7);
			// "1" selects test mode and any other number selects live. A non-numeric value throws
			// NumberFormatException, which browse() does not catch.
			if (Integer.parseInt(action.param(8)) == 1)
				paymentInfo.testmode = true;
			else
				paymentInfo.testmode = false;

			// Fill in payment info from configuration
			paymentInfo.merchantName = config.paypal.merchantName;
			paymentInfo.appID = config.paypal.liveAPPid;
			paymentInfo.merchantAccount = config.paypal.livePaymentAccount;
			paymentInfo.merchantTestAccount = config.paypal.testPaymentAccount;

			// Only description, item name, item id, price and the notification URL get keyword
			// replacement; currency and the success screen are used as written.
			if (localDSObj != null) {
				paymentInfo.description = localDSObj.replaceTextKeywords(context, paymentInfo.description);
				paymentInfo.itemname = localDSObj.replaceTextKeywords(context, paymentInfo.itemname);
				paymentInfo.itemid = localDSObj.replaceTextKeywords(context, paymentInfo.itemid);
				paymentInfo.price = localDSObj.replaceTextKeywords(context, paymentInfo.price);
				paymentInfo.ipn = localDSObj.replaceTextKeywords(context, paymentInfo.ipn);
			}

			// The payment result arrives in handleActionResult() under MMD_PAYPAL_PAYMENT_REQUEST.
			MMDPaypalPayment.initiatePayment((Activity) context, paymentInfo);
		}
	}

	public void browseDownloadFile(Context context, Action action, ControlCapableState attachedState,
			DataSourceMng.DataSourceBaseObject localDSObj) {
		String downloadUrl = action.param(0);
		// Only the exact string "1" requests opening the file after download.
		boolean openAfterDownload = (action.param(1).equals("1"));

		System.out.println("localDSObj=" + localDSObj);
		if (localDSObj != null) {
			downloadUrl = localDSObj.replaceTextKeywords(context, downloadUrl);
		}

		// Keyword replacement may leave the URL null or empty; in that case no download starts.
		if (downloadUrl == null || downloadUrl.equals("")) {
			return;
		}

		// MMDDownloadManager performs the download and the optional open.
		MMDDownloadManager.downloadAndOpen(context, downloadUrl, openAfterDownload);
	}

	public void browseShare(Context context, Action action, ControlCapableState attachedState,
			DataSourceMng.DataSourceBaseObject localDSObj) {
		String title = action.param(0);
		String androidurl = action.param(1);
		// Positions 0, 1 and 3 are read; position 2 is skipped.
		String comment = action.param(3);

		if (localDSObj != null) {
			title = localDSObj.replaceTextKeywords(context, title);
			androidurl = localDSObj.replaceTextKeywords(context, androidurl);
			comment = localDSObj.replaceTextKeywords(context, comment);
		}

		// The socializer is initialised on each share, before share() is called.
		MMDSocializer.init(context);
		MMDSocializer.share((Activity) context, title, androidurl, comment);
	}

	public void browseLogin(Context context, Action action, ControlCapableState attachedState,
			DataSourceMng.DataSourceBaseObject localDSObj) {
		// "external" checks the credentials against the URL in parameter 4, and "mmdremote" uses
		// LoginMng's remote check; other modes only log.
		String type = action.param(0);

		GlobalState gs = Utils.getApplication(context);
		gs.getConfiguration();

		// Get the login and password controls
		String loginControlID = action.param(1);
		String pwdControlID = action.param(2);

		// Both controls are looked up in the attached state's main tree, so attachedState must be
		// non-null.
		ControlCT loginCT = FormManager.findIdentifierInTree(attachedState.getMainControl(), loginControlID, null);
		ControlCT pwdCT = FormManager.findIdentifierInTree(attachedState.getMainControl(), pwdControlID, null);

		// A missing login or password control fails the login with a dialog instead of throwing.
		if (loginCT == null || pwdCT == null) {
			Log.w("BrineTec", "browseLogin(): login or password control not found in screen");

			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setTitle(R.string.login_result);
			alertDialog.setMessage(context.getString(R.string.login_failure));
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alertDialog.show();
			return;
		}

		// Both form values must be non-null Strings; anything else shows the same failure dialog.
		if (loginCT.getFormField() == null || (!(loginCT.getFormField() instanceof String)) || pwdCT.getFormField() == null
				|| (!(pwdCT.getFormField() instanceof String))) {
			Log.w("BrineTec", "browseLogin(): invalid login or password type/value");

			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setTitle(R.string.login_result);
			alertDialog.setMessage(context.getString(R.string.login_failure));
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alertDialog.show();
			return;
		}

		String login = (String) loginCT.getFormField();
		String pwd = (String) pwdCT.getFormField();
		String successScreen = action.param(3);

		// Store the login and password in the data source.
		DataSourceMng.DataSourceObject dsItem = new DataSourceMng.DataSourceObject();
		dsItem.items.put(loginControlID, new DataSourceMng.DataSourceNativeObject(login));
		dsItem.items.put(pwdControlID, new DataSourceMng.DataSourceNativeObject(pwd));

		gs.setDataSourceBaseObject(dsItem);

		// The success screen from parameter 3 is passed along, so LoginMng decides where to go
		// after a successful check.
		if (type.equals("external")) {
			String url = action.param(4);
			LoginMng.checkExternalLogin(context, loginControlID, pwdControlID, login, pwd, successScreen, url);
		} else if (type.equals("mmdremote")) {
			LoginMng.checkMMDRemoteLogin(context, loginControlID, pwdControlID, login, pwd, successScreen);
		} else {
			Log.w("BrineTec", "browseLogin(): unknown mode " + type);
		}
	}

	@SuppressLint("NewApi")
	public void handleActionResult(Context context, int requestCode, int resultCode, Intent data) {
		// Matches the request code used when each activity was started; codes not listed here are
		// ignored.
		switch (requestCode) {
		case StateMachine.MMD_PAYPAL_PAYMENT_REQUEST:
			// Payment and file-selection results are ignored when no data intent comes back, for
			// example after a cancel.
			if (data != null) {
				MMDPaypalPayment.handlePaymentResult((Activity) context, resultCode, data);
			}
			break;
		case StateMachine.ACTION_REQUEST_SELECT_FILE:
			if (data != null) {
				FormManager.handleFileSelected(context, data);
			}
			break;
		case StateMachine.ACTION_REQUEST_OPEN_VOICE_RECORDER:
			if (data != null) {
				// Handle audio recording result from audio recorder
				final String friendlyPath = AudioMng.saveAudioToStandardLocation(context, data.getDataString());

				if (friendlyPath != null) {
					AlertDialog alertDialog = new AlertDialog.Builder(context).create();
					alertDialog.setTitle(R.string.audiorecording);
					alertDialog.setMessage(context.getString(R.string.audiorecordingsuccess) + friendlyPath);
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertDialog.show();
				} else {
					AlertDialog alertDialog = new AlertDialog.Builder(context).create();
					alertDialog.setTitle(R.string.audiorecording);
					alertDialog.setMessage(context.getString(R.string.audiorecordingfailure));
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertDialog.show();
				}
			}
			break;
		case StateMachine.ACTION_REQUEST_OPEN_CAMERA: {
			// On cancel, the media store entry created before the launch is deleted so no empty
			// record is left behind.
			if (resultCode == Activity.RESULT_CANCELED) {
				if (mCapturedImageURI != null)
					context.getContentResolver().delete(mCapturedImageURI, null, null);
			} else {
				// Otherwise the captured picture is saved to the standard location; a null path
				// means failure, and the entry is deleted.
				final String picturePath = BitmapHelper.savePictureToStandardLocation(context, mCapturedImageURI);

				if (picturePath != null) {
					AlertDialog alertDialog = new AlertDialog.Builder(context).create();
					alertDialog.setTitle(R.string.picturerecording);
					alertDialog.setMessage(context.getString(R.string.picturerecordingsuccess) + picturePath);
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertDialog.show();
				} else {
					if (mCapturedImageURI != null)
						context.getContentResolver().delete(mCapturedImageURI, null, null);

					AlertDialog alertDialog = new AlertDialog.Builder(context).create();
					alertDialog.setTitle(R.string.picturerecording);
					alertDialog.setMessage(context.getString(R.string.picturerecordingfailure));
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertDialog.show();
				}
			}

			// Cleared after every camera result, so a later result cannot reuse the old entry.
			mCapturedImageURI = null;

			break;
		}
		case StateMachine.ACTION_REQUEST_OPEN_VIDEO_RECORDER: {
			if (resultCode == Activity.RESULT_CANCELED) {
				if (mCapturedVideoURI != null)
					context.getContentResolver().delete(mCapturedVideoURI, null, null);
			} else {
				// Same flow as the camera: save on success, delete the pre-created entry on cancel
				// or failure.
				final String videoPath = VideoMng.saveVideoToStandardLocation(context, mCapturedVideoURI);

				if (videoPath != null) {
					AlertDialog alertDialog = new AlertDialog.Builder(context).create();
					alertDialog.setTitle(R.string.videorecording);
					alertDialog.setMessage(context.getString(R.string.videorecordingsuccess) + videoPath);
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertDialog.show();
				} else {
					if (mCapturedVideoURI != null)
						context.getContentResolver().delete(mCapturedVideoURI, null, null);

					AlertDialog alertDialog = new AlertDialog.Builder(context).create();
					alertDialog.setTitle(R.string.videorecording);
					alertDialog.setMessage(context.getString(R.string.videorecordingfailure));
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertDialog.show();
				}
			}

			// Cleared after every recorder result, whatever the outcome.
			mCapturedVideoURI = null;

			break;
		}
		case StateMachine.WEBVIEW_FILE_CHOOSER:
			// A result with no pending callback is ignored.
			if (mWebViewFileUploadMsg != null) {
				Uri result = null;
				// Extract uri from intent.
				if (data != null) {
					// A cancelled chooser has no data intent, so the callback receives null.
					result = data.getData();
				}

				mWebViewFileUploadMsg.onReceiveValue(result);
				// Clearing the callback ensures a later chooser result does not call it a second
				// time.
				mWebViewFileUploadMsg = null;
			}
			break;
		default:
		}
	}

	/**
	 * Exits the currently running application.
	 * 
	 * @param context
	 *            the context of the activity that is running the application.
	 */
	public void exitApplication(Context context) {
		// Plain exit: same as a restart exit but with the flag false.
		exitApplication(context, false);
	}

	/**
	 * Exits the currently running application.
	 * 
	 * @param context
	 *            the context of the activity that is running the application.
	 * @param restarting
	 *            restarting the app
	 */
	public void exitApplication(Context context, boolean restarting) {
		Log.v("Make me Droid", "Application exit requested");

		// Set before the try, so hasExited() reports true even if termination throws.
		hasExited = true;

		try {

			// Finishes this activity with RESULT_CLOSE_ALL, hides it and then asks Utils to
			// terminate the application. Any exception is only printed.
			finishActivityForResult(context);
			((Activity) context).setVisible(false);
			Utils._terminateApplication();

		} catch (Exception e) {
			// Not dying gracefully
			e.printStackTrace();
		}
	}

	/**
	 * Sets the result indicating to closing one activity that app should also be terminated
	 */
	public void finishActivityForResult(Context context) {
		((Activity) context).setResult(RESULT_CLOSE_ALL);
		((Activity) context).finish();
	}

	public boolean hasExited() {
		// True once exitApplication() has run on this instance.
		return hasExited;
	}

	/**
	 * Changes the exit state identifier.
	 * 
	 * @param context
	 *            the context of the activity running the configuration.
	 * @param stateId
	 *            the new exit state identifier.
	 */
	public void setExitStateId(Context context, String stateId) {
		// The preference file name comes from Utils, so the setter and getExitStateId() read the
		// same file.
		String keyName = Utils.getSharedPrefsKey(context);

		SharedPreferences settings = context.getSharedPreferences(keyName, 0);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("exitStateId", stateId);
		// commit() writes synchronously, so a getExitStateId() call right after sees the new
		// value.
		editor.commit();

		Log.v("Make me Droid", "Exit state changed to " + stateId);
	}

	/**
	 * Gets the exit state identifier.
	 * 
	 * @param context
	 *            the context of the activity running the configuration.
	 * @return the current exit state identifier, or an empty string if undefined.
	 */
	public String getExitStateId(Context context) {
		String keyName = Utils.getSharedPrefsKey(context);
		SharedPreferences settings = context.getSharedPreferences(keyName, 0);
		// "" is returned when no exit state was ever stored.
		return settings.getString("exitStateId", "");
	}

	/**
	 * Back pressed by user
	 */
	public void backPressed(Context context, Configuration.State state) {
		// On the exit state, back needs two presses within EXIT_DOUBLE_TAP_DELAY_MS. On any other
		// state, or a null state, back just finishes the activity.
		if (state != null && state.id.equals(getExitStateId(context))) {
			long now = System.currentTimeMillis();
			// A press after the window has expired shows the warning and starts a new window; a
			// press inside it exits.
			if (now - this.previousExitAttemptTime > EXIT_DOUBLE_TAP_DELAY_MS) {
				// Display warning message.
				this.previousExitAttemptTime = now;

				toast = Toast.makeText(context, context.getResources().getString(R.string.press_again_to_exit),
						Toast.LENGTH_SHORT);
				toast.show();
			} else {
				// Terminate application after double-tap
				if (toast != null)
					toast.cancel();
				exitApplication(context);
			}
		} else {
			((Activity) context).finish();
		}
	}

	public boolean onMenuKeyPressed(int keyCode, KeyEvent event, final Activity activity, Configuration.State state) {
		// The debug menu appears only when the signature string is "debug"; otherwise false lets
		// the key be handled normally.
		String signature = activity.getString(R.string.signature);

		if (signature.equals("debug")) {
			// Right here, we are developing, so open a menu that allows us to capture the screen of the app.
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.app_name).setItems(R.array.menu_key_options, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Only the first menu entry (index 0), the screen capture, has an action.
					switch (which) {
					case 0: {
						View v1 = activity.getWindow().getDecorView();
						v1.setDrawingCacheEnabled(true);
						// The bitmap is copied from the drawing cache before the cache is
						// disabled, since disabling it releases the cached image.
						Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
						v1.setDrawingCacheEnabled(false);
						Toast.makeText(
								activity,
								"Sending screen capture to Make me Droid. Please check your dynamic content panel and save this screenshot to your computer.",
								Toast.LENGTH_LONG).show();
						// The screenshot is wrapped in a one-field form so FormManager can send it
						// like a form submission.
						LinkedHashMap<String, Object> fakeForm = new LinkedHashMap<String, Object>();
						fakeForm.put("screenshot", bitmap);
						FormManager.sendFakeFormToMMDDB(activity, "AppScreenShots", fakeForm);
					}
						break;
					}
				}
			});
			AlertDialog ad = builder.create();
			ad.show();
			return true;
		}

		return false;
	}

	/**
	 * Closes the state associated with the context. Allows application exit if we are back to the exit state defined.
	 * 
	 * @param context
	 *            the context of the activity running the configuration.
	 * @param state
	 *            the state associated with the context.
	 */
	public void goBack(Context context, Configuration.State state) {
		// Unlike backPressed(), reaching the exit state through a goback action exits at once,
		// with no double press.
		if (state != null && state.id.equals(getExitStateId(context))) {
			exitApplication(context);
		} else {
			((Activity) context).finish();
		}
	}

	/**
	 * Called after an activity that has a state associated with it is started.
	 * 
	 * @param context
	 *            the context of the activity running the configuration.
	 * @param state
	 *            the state to which the activity is associated.
	 */
	public void notifyNewState(Context context, Configuration.State state) {
		this.activityCount++;

		// Also clears launchingActivity, so browseShowScreen() accepts the next launch once this
		// screen has started.
		Log.v("Make me Droid", "Notification: state " + state.id + " starting");

		// Notify that we can launch another activity intent
		launchingActivity = false;

		// Every time we start an activity, check for an update if we have not yet. This will make sure that even if the
		// user keeps the app open a long time and does not exit it, he may get updates while using the app.
		GlobalState gs = Utils.getApplication(context);
		// The update check runs in the background only while the update service reports that it
		// has not checked yet.
		if (!gs.getUpdateService().checked()) {
			gs.getUpdateService().backgroundCheckForUpdate();
		}

		// If we have an interstitial screen, initialize it.
		Configuration.State interstitialState = gs.getConfiguration().getStateFromId(context, "__interstitial__");
		// The reserved id "__interstitial__" marks an interstitial state. It is cast to
		// InterstitialState and passed to InterstitialMgr on every new screen.
		if (interstitialState != null)
			InterstitialMgr.init(context, (Configuration.InterstitialState) interstitialState);
	}

	/**
	 * Called after an activity that has a state associated with it stopped.
	 * 
	 * @param context
	 *            the context of the activity running the configuration.
	 * @param state
	 *            the state associated with the context.
	 * @return always true.
	 */
	public boolean notifyLeavedState(Context context, Configuration.State state) {
		// Balances the increment in notifyNewState(); the method always returns true.
		this.activityCount--;

		Log.v("Make me Droid", "Notification: state " + state.id + " stopping");

		return true;
	}

	public int getActivityCount() {
		// Number of screens that have reported starting minus those that have reported stopping.
		return this.activityCount;
	}
}
