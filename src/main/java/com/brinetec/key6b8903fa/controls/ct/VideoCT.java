/*
 * Shows a video inside a compound web view whose URL comes from configuration, with keywords
 * filled in from the control's data object. It forwards the back key, state saving and lifecycle
 * calls to the embedded WebView. initLayout must run before release, onPause, onStop or onResume,
 * since those call videoView.webView() with no null check.
 */
package com.brinetec.key6b8903fa.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.controls.MMDCompoundWebView;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.DataSourceMng;
import com.brinetec.key6b8903fa.model.UIHelper;

import java.lang.reflect.InvocationTargetException;

public class VideoCT extends ControlCT {
	MMDCompoundWebView videoView = null;
	/**
	 * Holds the loaded URL only after a fresh start; after a restore it stays empty.
	 */
	String videoURL = "";
	
	public VideoCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
	}
	
	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		
		// set the view in my global variable 
		this.view = inflater.inflate(R.layout.ctvideo, parent, false);
		
		videoView = (MMDCompoundWebView)this.view;
		
		final Configuration.FreeLayoutState.VideoControl vc = (Configuration.FreeLayoutState.VideoControl)this.control;
		
		videoView.setControl(this);
		videoView.setUseZoom(false);
		// A transparent WebView lets the compound view's own background color and border show
		// through.
		videoView.webView().setBackgroundColor(0x0);			// Transparent WebView.
		videoView.setBackgroundColor(control.bgColor, control.bgColorTransparency);
		videoView.setBorder(control.borderColor, control.borderSize);
		videoView.setShowErrors(false);
		
		// A fresh start loads the URL. A restored start rebuilds the WebView from the bundle
		// written by onSaveInstanceState, so the page is not reloaded.
		if(savedInstanceState == null) {
			DataSourceMng.DataSourceBaseObject dsi = DataSourceMng.getDataSourceBaseObjectForControl(this);
			if(dsi != null) {
				// The data object supplies values for keywords in the configured URL; with no
				// object the URL is used as configured.
				videoURL = dsi.replaceTextKeywords(context, vc.url);
			} else {
				videoURL = vc.url;
			}
			videoView.webView().loadUrl(videoURL);
			System.out.println("videoURL = " + videoURL);
		} else {
			videoView.webView().restoreState(savedInstanceState);
		}		

		UIHelper.setPaddingDp(this.view, control.padding.left, control.padding.top, control.padding.right, control.padding.bottom);
	}
	
	@Override
	public void release() {
		Log.v("BrineTec", "Destroying video control");
		videoView.webView().destroy();
	}
	
	@Override
	public boolean backKeyPressed() {
		// A visible full-screen custom view is closed first, and true consumes the key; otherwise
		// false leaves the back press to the caller.
		if(videoView != null && videoView.isCustomViewVisible()) {
			videoView.hideCustomView();
			return true;
		} else {
			return false;
		}
	}	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Skipped when initLayout has not yet created the view.
		if(videoView != null) {
			videoView.webView().saveState(savedInstanceState);
		}
	}	
	
	/**
	 * Left empty because restoring happens in initLayout, which receives the saved bundle
	 * directly.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}
	
	@Override
	public void onPause() {
		// Invoked through reflection; failures are ignored.
		try {
			// The method is looked up by name on the WebView class at runtime; if the lookup or
			// the call fails, the WebView is simply left in its current state.
			Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(videoView.webView(), (Object[]) null);
		} catch (ClassNotFoundException cnfe) {
		} catch (NoSuchMethodException nsme) {
		} catch (InvocationTargetException ite) {
		} catch (IllegalAccessException ie) {
		}
	}
	
	@Override
	public void onStop() {
		// Invoked through reflection; failures are ignored.
		try {
			Class.forName("android.webkit.WebView").getMethod("onStop", (Class[]) null).invoke(videoView.webView(), (Object[]) null);
		} catch (ClassNotFoundException cnfe) {
		} catch (NoSuchMethodException nsme) {
		} catch (InvocationTargetException ite) {
		} catch (IllegalAccessException ie) {
		}		
	}
	
	@Override
	public void onResume() {
		// Invoked through reflection; failures are ignored.
		try {
			Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(videoView.webView(), (Object[]) null);
		} catch (ClassNotFoundException cnfe) {
		} catch (NoSuchMethodException nsme) {
		} catch (InvocationTargetException ite) {
		} catch (IllegalAccessException ie) {
		}			
	}	
}
