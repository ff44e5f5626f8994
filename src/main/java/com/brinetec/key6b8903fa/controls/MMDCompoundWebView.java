/*
 * Hosts a web page in a vertical LinearLayout: an MMDWebView above a thin horizontal progress bar.
 * initControl turns on JavaScript, plugins, zoom, file access, DOM storage and multiple windows.
 * MMDWebViewClient rewrites _blank links after each page load and sends special URL schemes to
 * activities or to the app's state machine. MMDWebChromeClient drives the progress bar, shows JS
 * dialogs, opens the file chooser and swaps in full-screen custom views, while MMDDownloadListener
 * passes downloads to a media player or an external viewer. When a ControlCT is set, onMeasure
 * takes the size from it, and onDraw paints the optional background and border; several paths cast
 * the context to Activity.
 */
package com.brinetec.key6b8903fa.controls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.activities.MediaStreamActivity;
import com.brinetec.key6b8903fa.controls.ct.ControlCT;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.ControlHelper;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.StateMachine;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MMDCompoundWebView extends LinearLayout implements UIManager.UIManagableView{
	private float initialX;
	private float initialY;
	Context mContext;
	MMDWebView mWebView;
	ProgressBar mProgress;
	/**
	 * When false, onProgressChanged leaves the bar alone, so after setUseProgressBar(false) it
	 * stays GONE.
	 */
	private boolean mUseProgressBar = true;
	/**
	 * Read by onReceivedError: true loads a centred message page, false loads an empty document.
	 */
	protected boolean showErrors = true;
	/**
	 * Null lets LinearLayout measure normally; otherwise onMeasure forces the control's configured
	 * width and height.
	 */
	protected ControlCT ct = null;
	private int slop = 0;
	/**
	 * Both paints stay null until setBackgroundColor or setBorder gets a non-zero value, and
	 * onDraw skips a null paint.
	 */
	protected Paint bgColorPaint = null;
	protected Paint borderColorPaint = null;
	/**
	 * Kept in a field so isCustomViewVisible and hideCustomView can forward to the same client the
	 * web view uses.
	 */
	protected MMDWebChromeClient mWebChromeClient = null;

	public MMDCompoundWebView(Context context) {
		super(context);
		mContext = context;
		this.initControl();
	}

	public MMDCompoundWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		this.initControl();
	}

	@SuppressLint("NewApi")
	protected void initControl() {
		slop = ViewConfiguration.get(mContext).getScaledTouchSlop();
		setPadding(1, 1, 1, 1);
		
		setOrientation(LinearLayout.VERTICAL);

		mWebView = new MMDWebView(mContext);
		// On API 16, force software rendering of the web view
		if (Build.VERSION.SDK_INT == 16) {
			// Try setting software rendering
			try {
				@SuppressWarnings("all")
				Method m = View.class.getMethod("setLayerType", int.class, Paint.class);
				m.invoke(mWebView, View.LAYER_TYPE_SOFTWARE, null);
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Weight 1 gives the web view all the vertical space left after the fixed-height progress
		// bar added below it.
		lp.weight = 1;
		addView(mWebView, lp);

		mWebView.getSettings().setJavaScriptEnabled(true);
		// Below API 8 the boolean setPluginsEnabled is used; later levels use setPluginState(ON)
		// instead.
		if (Build.VERSION.SDK_INT < 8) {
			mWebView.getSettings().setPluginsEnabled(true);
		} else {
			mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		mWebView.getSettings().setBuiltInZoomControls(true);
		
		mWebView.getSettings().setAllowFileAccess(true);
		
		// Needed for onCreateWindow in MMDWebChromeClient to be called when a page opens a new
		// window.
		mWebView.getSettings().setSupportMultipleWindows(true);	// JS windows
		
		String userAgent = mWebView.getSettings().getUserAgentString();
		// If the default string has no "Version/4.0" token, replace returns it unchanged.
		userAgent = userAgent.replace("Version/4.0", "Chrome/18.0.1025.133");
		System.out.println("Modified user agent = "+userAgent);
		mWebView.getSettings().setUserAgentString(userAgent);
		mWebView.getSettings().setLoadsImagesAutomatically(true);
		mWebView.getSettings().setSavePassword(true);
		mWebView.getSettings().setSaveFormData(true);
		try{
			@SuppressWarnings("all")
			Method m =  WebSettings.class.getMethod("setDomStorageEnabled", Boolean.TYPE);
			m.invoke(mWebView.getSettings(), true);
		} catch(SecurityException e){			
		}catch(NoSuchMethodException e){
		}catch(IllegalArgumentException e){
		}catch(IllegalAccessException e){
		}catch(InvocationTargetException e){
		}

		// The cast throws ClassCastException unless the view was created with an Activity context.
		mWebChromeClient = new MMDWebChromeClient((Activity)mContext);
		mWebView.setWebChromeClient(mWebChromeClient);
		mWebView.setWebViewClient(new MMDWebViewClient((Activity)mContext));
		mWebView.setDownloadListener(new MMDDownloadListener());
		
		mProgress = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
		mProgress.setPadding(5,5,5,5);
		mProgress.setProgress(0);
		mProgress.setIndeterminate(false);
		mProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_horizontal));
		// Full width, 15 pixels tall, and added after the web view, so it sits at the bottom of
		// the layout.
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 15);
		addView(mProgress, lp2);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	public WebView webView(){
		return mWebView;
	}
	
	/**
	 * Applies visibility at once; later progress updates change visibility only while the flag is
	 * true.
	 */
	public void setUseProgressBar(boolean use){
		mUseProgressBar = use;
		if(use){
			mProgress.setVisibility(VISIBLE);
		}else{
			mProgress.setVisibility(GONE);
		}
	}

	public void setUseZoom(boolean use){
		mWebView.getSettings().setBuiltInZoomControls(use);
	}
	
	public void setControl(ControlCT ICT) {
		ct = ICT;
	}

    @Override
	public boolean onTouchEvent(MotionEvent event){
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			UIManager.addTouchEventView(this);
		}
		super.onTouchEvent(event);
		return false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(ct == null){
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}else{
			int resolvedWidth, resolvedHeight;
			// Percent sizes scale the screen with integer maths: width 33 on a 1080 px screen
			// gives 35640 / 100 = 356 px. resolveSize then clamps it to the parent's spec, and the
			// result is forced as EXACTLY.
			if(ct.control.sizeUnit == Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT){
				int width = ct.control.width;
				resolvedWidth = resolveSize(Utils.getScreenWidth((Activity)getContext()) * width / 100, widthMeasureSpec);
				int height = ct.control.height;
				resolvedHeight = resolveSize(Utils.getScreenHeight((Activity)getContext()) * height / 100, heightMeasureSpec);
			}else{
				// Non-percent sizes are treated as dp and converted to pixels before the same
				// resolve-and-force step.
				resolvedWidth = resolveSize(Utils.convertDpToPx(getContext(), ct.control.width), widthMeasureSpec);
				resolvedHeight = resolveSize(Utils.convertDpToPx(getContext(), ct.control.height), heightMeasureSpec);
			}
			int msw = MeasureSpec.makeMeasureSpec(resolvedWidth, MeasureSpec.EXACTLY);
			int msh = MeasureSpec.makeMeasureSpec(resolvedHeight, MeasureSpec.EXACTLY);
			super.onMeasure(msw, msh);
		}
	}

	@Override
	protected void onDraw (Canvas canvas){
		// The border rectangle is inset by half a dp using integer division, so 3 px per dp gives
		// an inset of 1 px on each side.
		int oneDpPixel = Utils.convertDpToPx(getContext(), 1.0f);
		if(bgColorPaint != null){
			canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), bgColorPaint);
		}
		super.onDraw(canvas);
		if(borderColorPaint != null){
			canvas.drawRect(new Rect(oneDpPixel / 2, oneDpPixel / 2, getWidth() - oneDpPixel / 2, getHeight() - oneDpPixel / 2), borderColorPaint);
		}
	}

	/**
	 * A transparency of 0 keeps the previous paint. setWillNotDraw(false) is needed because a
	 * LinearLayout skips onDraw by default.
	 */
	public void setBackgroundColor(String color, int transparency){
		if(transparency != 0){
			bgColorPaint = ControlHelper.getBackgroundColorPaint(color, transparency);
			this.setWillNotDraw(false);
		}
	}

	/**
	 * A size of 0 keeps the previous border paint. Otherwise, like the background, it turns
	 * drawing on so onDraw runs.
	 */
	public void setBorder(String color, int size){
		if(size != 0){
			borderColorPaint = ControlHelper.getBorderColorPaint(getContext(), color, size);
			this.setWillNotDraw(false);
		}
	}

	public void setShowErrors(boolean inShowErrors){
		showErrors = inShowErrors;
	}

	public boolean isCustomViewVisible(){
		return mWebChromeClient.isCustomViewVisible();
	}

	public void hideCustomView(){
		mWebChromeClient.hideCustomView();
	}

	/**
	 * The URL travels in the "externalURL" extra; if no activity can be found, the request is
	 * silently dropped.
	 */
	private void startLocalMediaPlayer(String url){
		// Start media streamer activity
		Intent viewIntent = new Intent(mContext, MediaStreamActivity.class);
		viewIntent.putExtra("externalURL", url);
		try{
			mContext.startActivity(viewIntent);
		}catch(ActivityNotFoundException e){
		}
	}

	/**
	 * Opens the URL with ACTION_VIEW; shouldOverrideUrlLoading uses it for both mailto: and
	 * market: links.
	 */
	private void startLocalMailer(String url){
		try{
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			mContext.startActivity(i);
		}catch(ActivityNotFoundException e){
		}
	}

	public class MMDWebViewClient extends WebViewClient {
		public ProgressDialog loadingPageDialog = null;

		public MMDWebViewClient(Activity parentActivity){
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			System.out.println("onPageFinished: "+url);
			// After every page load this script retargets each link whose target is _blank to
			// _self and prefixes its href, so href H becomes newtab:H. The click then reaches
			// shouldOverrideUrlLoading as a newtab: URL.
			view.loadUrl("javascript: " +
					"var allLinks = document.getElementsByTagName('a'); " +
					"if (allLinks) {" +
					  "var i;" +
					  "for (i=0; i<allLinks.length; i++) {" +
					    "var link = allLinks[i];" +
					    "var target = link.getAttribute('target'); " +
					    "if (target && target == '_blank') {" +
					      "link.setAttribute('target','_self');" +
					      "link.href = 'newtab:'+link.href;" +
					    "}" +
					  "}" +
					"}");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The first matching prefix wins. Every special scheme returns true, so the WebView
			// itself never loads it.
			boolean ret;
			System.out.println("shouldOverrideUrlLoading "+url);
			if(url.startsWith("newtab:")){
				Intent i = new Intent(Intent.ACTION_VIEW);
				// substring(7) drops the seven characters of "newtab:", and the real URL opens in
				// an external viewer.
				i.setData(Uri.parse(url.substring(7)));
				try{
					mContext.startActivity(i);
				}catch(ActivityNotFoundException e){
				}
				ret = true;
			}else if(url.startsWith("rtsp:")){
				startLocalMediaPlayer(url);
				ret = true;
			}else if(url.startsWith("market:")){
				startLocalMailer(url);
				ret = true;
			}else if(url.startsWith("mailto:")){
				startLocalMailer(url);
				ret = true;
			}else if(url.startsWith("about:")){
				// about: URLs are consumed and nothing loads.
				ret = true;
			}else if(url.startsWith("showscreen:")){
				// Open the screen named in the URL
				GlobalState gs = Utils.getApplication(mContext);
				// substring(11) drops "showscreen:", so showscreen:Home browses the state machine
				// to "state:Home".
				String screenToOpen = url.substring(11);
				gs.getStateMachine().browse(mContext,
						"state:"+screenToOpen,
						null,
						null,
						null,
						null
						);
				ret = true;
			}else{
				// Any other URL is loaded explicitly in this same web view, and the method returns
				// false.
				view.loadUrl(url);
				ret = false;
			}

			return ret;
		}

		@Override
		public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, String host, String realm) {
			final View textEntryView = LayoutInflater.from(view.getContext()).inflate(R.layout.error401, null);
			new AlertDialog.Builder(view.getContext())
			.setTitle(R.string.error401title).setView(textEntryView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					EditText login = (EditText) textEntryView.findViewById(R.id.login);
					EditText password = (EditText) textEntryView.findViewById(R.id.password);
					handler.proceed(login.getText().toString(), password.getText().toString());
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					handler.cancel();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					handler.cancel();
				}
			}).create().show();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			System.out.println("onReceivedError: "+errorCode);
			if(showErrors){
				String content = "";
				content += "<html><head><style type=\"text/css\">";
				content += "body {background-color:white;font-size:15px;color:gray;line-height:25px;}";
				content += "</style></head><body>";
				content += "<table width='100%' height='100%'><tr><td align='center'>";
				content += mContext.getString(R.string.unabletodisplayhtmlpage);
				content += "</td></tr></table>";
				content += "</body></html>";
				mWebView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
			}else{
				mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
			}
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	public class MMDWebChromeClient extends WebChromeClient{
		protected ProgressDialog loadingPageDialog = null;
		protected CustomViewCallback customViewCallback;
		protected boolean customViewShown = false;
		protected ViewGroup mainActivityContainer = null;
		protected View videoView = null;
		protected ViewGroup videoParent = null;
		
		public MMDWebChromeClient(Activity parentActivity) {}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if(mUseProgressBar){
				mProgress.setProgress(newProgress);
				if(newProgress == 100){
					// Loading done: hide the progress bar
					mProgress.setVisibility(GONE);
				}else if(newProgress >= 0){
					// Still loading: show the progress bar
					mProgress.setVisibility(VISIBLE);
				}
			}
		}
		
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			new AlertDialog.Builder(view.getContext()).
			setTitle("").
			setMessage(message).
			setPositiveButton(android.R.string.ok,
					new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			}).
			setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			}).
			setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					result.cancel();
				}
			}).
			create().
			show();
			return true;
		}
		
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			new AlertDialog.Builder(view.getContext()).
			setTitle("").
			setMessage(message).
			setPositiveButton(android.R.string.ok,
					new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			}).
			setCancelable(false).
			create().
			show();
			return true;
		};
		
		@SuppressLint("NewApi")
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType){
			GlobalState gs = Utils.getApplication(mContext);
			gs.getStateMachine().setWebViewOpenFileCallback(uploadMsg);
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("*/*");
			((Activity)mContext).startActivityForResult(
					Intent.createChooser(
							i,
							mContext.getString(R.string.choosefile)),
					StateMachine.WEBVIEW_FILE_CHOOSER);
		}

		public boolean isCustomViewVisible(){
			return this.customViewShown;
		}
		
		@Override
		@SuppressLint("NewApi")
		public void onShowCustomView(View view, CustomViewCallback inCallback) {
			customViewCallback = inCallback;
			if (view instanceof FrameLayout) {
				videoView = view;
				Activity activity = (Activity) getContext();
				mainActivityContainer = (ViewGroup) getRootView();
				for(int i = 0 ; i < mainActivityContainer.getChildCount(); i++){
					mainActivityContainer.getChildAt(i).setVisibility(View.GONE);
				}
				mainActivityContainer.addView(videoView);
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
				attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				activity.getWindow().setAttributes(attrs);
				customViewShown = true;
			}
		}

		@Override
		public void onHideCustomView() {
			System.out.println("onHideCustomView");
			hideCustomView();
		}

		@SuppressLint("NewApi")
		public void hideCustomView(){
			System.out.println("hideCustomView");
			if(mainActivityContainer != null){
				Activity activity = (Activity) getContext();
				mainActivityContainer.removeView(videoView);
				for(int i = 0 ; i < mainActivityContainer.getChildCount(); i++){
					mainActivityContainer.getChildAt(i).setVisibility(View.VISIBLE);
				}
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
				attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
				activity.getWindow().setAttributes(attrs);
				mainActivityContainer = null;
				customViewShown = false;
				customViewCallback.onCustomViewHidden();
			}
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean dialog,
				boolean userGesture, Message resultMsg) {
			System.out.println("onCreateWindow");
			WebView newWebView = new WebView(getContext());
			addView(newWebView);
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(newWebView);
			resultMsg.sendToTarget();
			return true;
		}
	}	

	private class MMDDownloadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition,
				String mimeType,
				long contentLength){
			Log.v("Make me Droid", "Download request type="+mimeType+" URL="+url);
			// Types the media player supports go to MediaStreamActivity; everything else opens
			// with ACTION_VIEW, and a missing handler is only logged.
			if(Utils.mediaPlayerCanHandle(mimeType)){
				startLocalMediaPlayer(url);
			}else{
				Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				viewIntent.setData(Uri.parse(url));
				try{
					mContext.startActivity(viewIntent);
				}catch(ActivityNotFoundException ex){
					ex.printStackTrace();
				}
			}
		}              
	}

	// UIManagableView
	@Override
	public void finalizeAfterGrabLost() {
	}

	@Override
	public boolean getWantsToShowPressed() {
		return false;
	}

	@Override
	public void setWantsToShowSomething(boolean wantsToShow) {
	}
}
