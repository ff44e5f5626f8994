/*
 * Wraps one WebView in a vertical LinearLayout and sets it up with JavaScript and image loading
 * on, file access and zoom controls off, and DOM storage turned on by reflection where the
 * platform has it. Navigation is split: a link whose URL equals the string stored by loadURLInside
 * loads in place, while any other link, and every download, goes out as a browsable VIEW intent to
 * whatever app the system picks. The inner chrome client shows JavaScript alerts and confirms as
 * native dialogs and shows full-screen video by hiding the root view's children and forcing
 * landscape, which hideCustomView undoes. Both inner clients get the constructor's Context cast to
 * Activity, so the control must be created with an Activity context.
 */
package com.obrovia.smartad.controls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Shows a web view GUI element. Can open other apps.
 */
public class MMDCompoundWebView extends LinearLayout {

	private float initialX;
	private float initialY;
	WebView mWebView;
	private boolean mUseProgressBar = true;
	/**
	 * Chooses between a "Page not found" page and a blank page in onReceivedError; both
	 * constructors set it to true.
	 */
	protected boolean showErrors;
	private int slop = 0;
	Context mContext;

	
	protected Paint bgColorPaint = null;
	protected Paint borderColorPaint = null;
	protected MMDWebChromeClient mWebChromeClient = null;
	protected String urlInside = ""; // the URL that stays inside the web view; other URLs are handed to the OS

	public MMDCompoundWebView(Context context) {
		super(context);

		mContext = context;
		this.showErrors = true;
		initControl();
		
	}
	
	public MMDCompoundWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		this.showErrors = true;
		initControl();
		
	}
	
	protected void initControl() {
		
		slop = ViewConfiguration.get(mContext).getScaledTouchSlop();
		
		setPadding(1, 1, 1, 1);
		setOrientation(LinearLayout.VERTICAL);

		// create the web control
		mWebView = new WebView(mContext);

		// Weight 1 lets the web view take the layout's spare vertical space even though its own
		// height is WRAP_CONTENT.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		addView(mWebView, lp);

		// setup the settings for this web view
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		mWebView.getSettings().setPluginsEnabled(true);

		mWebView.getSettings().setBuiltInZoomControls(false);

		mWebView.getSettings().setAllowFileAccess(false);
		mWebView.getSettings().setLoadsImagesAutomatically(true);
	
		// try to enable DOM storage through reflection
		try
		{
		
		    // The method is looked up at runtime so this still runs where WebSettings lacks it;
		    // any exception from lookup or call is swallowed and DOM storage stays off.
		    Method m = WebSettings.class.getMethod("setDomStorageEnabled", boolean.class);
		    m.invoke(mWebView.getSettings(),true);

		}
		catch (SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException ex) {
		       // older OS with no DOM storage
			}
		
	
		// The cast throws ClassCastException if the view was built with a non-Activity context;
		// this client keeps the full-screen video state that isCustomViewVisible and
		// hideCustomView read.
		mWebChromeClient = new MMDWebChromeClient((Activity)mContext);
		mWebView.setWebChromeClient(mWebChromeClient);
		mWebView.setWebViewClient(new MMDWebViewClient((Activity)mContext));
		mWebView.setDownloadListener(new MMDDownloadListener());
		
	}

    /**
     * Loading a URL straight through the returned WebView leaves urlInside unchanged, so links are
     * still compared against the last URL passed to loadURLInside.
     */
    public WebView webView() {
    	
    	return mWebView;
    	
    }
    
    /**
     * The URL is stored before loading so shouldOverrideUrlLoading keeps exactly this string
     * inside the view; a link that differs in any character, such as a trailing slash, is sent to
     * another app.
     */
    public void loadURLInside(final String url) {
    	
    	this.urlInside = url;
    	
    	mWebView.loadUrl(url);

    }

    public void setShowErrors(final boolean inShowErrors) {
    	
    	this.showErrors = inShowErrors;
    	
    }

    /**
     * True from the moment onShowCustomView accepts a FrameLayout until hideCustomView restores
     * the layout.
     */
    public boolean isCustomViewVisible() {

    	return mWebChromeClient.isCustomViewVisible();

    }

    /**
     * Does nothing when no video is shown, because the chrome client's hideCustomView checks that
     * its container is set.
     */
    public void hideCustomView() {

    	mWebChromeClient.hideCustomView();

    }
    
    /**
     * Every download is handed to the system as a browsable VIEW intent instead of being saved; if
     * no app handles the URL the exception is printed and the download is dropped.
     */
    private class MMDDownloadListener implements DownloadListener {
    	
    	@Override
    	public void onDownloadStart(String url, String userAgent,
    			String contentDisposition, String mimeType, long size) {
    		
    		Log.v("Make me Droid", "Download request type=" + mimeType + " URL=" + url);
    	
            Intent viewIntent = new Intent("android.intent.action.VIEW");
            viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            viewIntent.setData(Uri.parse(url));
	
            try {

	            mContext.startActivity(viewIntent);
	            
	        } catch (ActivityNotFoundException ex) {
	            ex.printStackTrace();
	        }


    	}
    	
    }
    
    public class MMDWebViewClient extends WebViewClient {

		public ProgressDialog loadingPageDialog = null;

    	public MMDWebViewClient(final Activity parentActivity) {
    		
    		
    	}
    	
		@Override
		public void onPageFinished(final WebView view, final String url)  {
			super.onPageFinished(view, url);
			
			System.out.println("onPageFinished: " + url);
			
		}
	

		/**
		 * Returning true in both branches means the WebView never navigates by itself: the
		 * matching URL is reloaded explicitly, and any other URL leaves for an external app, with
		 * the current page staying put if no app accepts it.
		 */
		@Override
	    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

			System.out.println("shouldOverrideUrlLoading " + url);
            
	            if (url.equals(urlInside)) { // still inside app
	            	
	            	view.loadUrl(url);
	            	
	            } else { // go outside and let the OS decide what to do with it
	            	
		            Intent i = new Intent(Intent.ACTION_VIEW);
		            i.addCategory(Intent.CATEGORY_BROWSABLE);
		            i.setData(Uri.parse(url));
		            try {
		            	mContext.startActivity(i);
		            } catch (ActivityNotFoundException ex) {
		            	ex.printStackTrace();
		            }
    	    	
	            }
            
	        return true;

	    }

	    /**
	     * Replaces the failed page's content with a centred grey "Page not found" message on white
	     * when showErrors is true, or with an empty document otherwise.
	     */
	    @Override
	    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
	    	
	    	System.out.println("onReceivedError: " + errorCode);
	    	
	    	// we got an error - display the error page
	    	if (showErrors) { // show an error
	    	
		    	String content = "";
	
		    	content += "<html><head><style type=\"text/css\">";
		    	content += "body {background-color:white;font-size:15px;color:gray;line-height:25px;}";
		    	content += "</style></head><body>";
		    	content += "<table width='100%' height='100%'><tr><td align='center'>";
		    	content += "Page not found";
		    	content += "</td></tr></table>";
		    	content += "</body></html>";
		    	
				mWebView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
	    	
	    	} else {
	    		
	    		mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
	    		
	    	}
	    	
	        super.onReceivedError(view, errorCode, description, failingUrl);
	        
	    }

    }
    
	 private void startLocalMailer(final String url) {
		 
		 try {
			 
			 Intent i = new Intent(Intent.ACTION_VIEW);
			 
			 i.setData(Uri.parse(url));
			 mContext.startActivity(i);
			 
		 } catch (android.content.ActivityNotFoundException anfe) {
			 
		 }
		 
	 }
	 
    /**
     * Turns page dialogs into native AlertDialogs and swaps the whole activity layout for a
     * full-screen landscape video view, keeping the container, video view and callback in fields
     * between show and hide.
     */
    public class MMDWebChromeClient extends WebChromeClient {

		protected CustomViewCallback customViewCallback;
		protected ProgressDialog loadingPageDialog = null;
	   
	    protected boolean customViewShown = false;
	    protected ViewGroup mainActivityContainer = null;

        protected View videoView = null;
        protected ViewGroup videoParent = null;
      

	    public MMDWebChromeClient(final Activity parentActivity) {
	    		    		
	    }
	
		/**
		 * Returning true tells the WebView the dialog is handled here; OK, Cancel and dismissing
		 * the dialog each resolve the JsResult, so the page script waiting on it always gets an
		 * answer.
		 */
		@Override
		public boolean onJsConfirm(final WebView view, final String url, final String message, final JsResult result) {
			
			new AlertDialog.Builder(view.getContext())
			.setTitle("")
			.setMessage(message)
			.setPositiveButton(android.R.string.ok,
		    new AlertDialog.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            result.confirm();
		        }
		    })
		    .setNegativeButton(android.R.string.cancel,
		            new AlertDialog.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            result.cancel();
		        }
		    })
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					result.cancel();
				}
			})
			.create()
			.show();
			return true;
		}

		@Override
		public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {

			// The alert is built non-cancelable, so only OK closes it and confirms the result.
			new AlertDialog.Builder(view.getContext())
			.setTitle("")
			.setMessage(message)
			.setPositiveButton(android.R.string.ok,
		    new AlertDialog.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            result.confirm();
		        }
		    }).setCancelable(false)
			.create()
			.show();
			return true;

		}
    
		public boolean isCustomViewVisible() {

			return customViewShown;
			
		}
		
	    @SuppressLint("NewApi") 
	    @Override
	    public void onShowCustomView(final View view, final CustomViewCallback inCallback) {

	        customViewCallback = inCallback;

			// Only a FrameLayout is taken over; for any other view just the callback is stored and
			// customViewShown stays false.
			if (view instanceof FrameLayout) {

	            videoView = view;

	            Activity activity = (Activity) getContext();  // calling activity
	            
	            // The root view is the top of the activity's hierarchy; each of its children is
	            // hidden, then the video is added as one more child so it is the only one visible.
	            mainActivityContainer = (ViewGroup) MMDCompoundWebView.this.getRootView();  // main container of all activity components
	            
	            for (int i = 0; i < mainActivityContainer.getChildCount(); i++) {  // hide all the content from the main activity 
	            	
	            	mainActivityContainer.getChildAt(i).setVisibility(View.GONE);
	            	
	            }

	            // add video 
	            mainActivityContainer.addView(videoView);
	            
	            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);  // turn on landscape view
	            
	            // turn on fullscreen
	            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();

                // The flag is ORed into a copy of the window attributes, which must be written
                // back with setAttributes for full screen to apply.
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;

                activity.getWindow().setAttributes(attrs);
	            
	            customViewShown = true;  // let the world know this view is being presented
	    		
	    		}
		}
	    
        @Override
        public void onHideCustomView() {

        	System.out.println("onHideCustomView");
        	
            hideCustomView();
            
        }
        
        @SuppressLint("NewApi") 
        public void hideCustomView() {

        	System.out.println("hideCustomView");
        	
	        // The container is cleared at the end, so a second call, or a call with no video
	        // shown, does nothing.
	        if (mainActivityContainer != null) {

	        	Activity activity = (Activity) getContext();
	        	
	            mainActivityContainer.removeView(videoView);

	            // Every remaining child becomes visible, including any that was already GONE
	            // before the video appeared.
	            for (int i = 0; i < mainActivityContainer.getChildCount(); i++) {
	            	
	            	mainActivityContainer.getChildAt(i).setVisibility(View.VISIBLE);
	            	
	            }

	            // Orientation goes back to the user's preference, not to whatever was requested
	            // before the video.
	            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

                WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();

                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;

                activity.getWindow().setAttributes(attrs);

	            mainActivityContainer = null;
	            customViewShown = false;
	            // The WebView is told last, after layout and window are restored, that the
	            // full-screen view is gone.
	            customViewCallback.onCustomViewHidden();
	            
	        }
	    }
     
    }
	    
}
