/*
 * Shows HTML in a compound web view, either the configured text loaded as an inline page or a URL,
 * with keywords replaced from the control's data object in both cases. On recreation the web view
 * state is restored from the bundle instead of loading again. The back key closes a fullscreen
 * custom view first.
 */
package com.brinetec.key6b8903fa.controls.ct;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;

import com.brinetec.key6b8903fa.controls.MMDCompoundWebView;
import com.brinetec.key6b8903fa.model.Configuration.FreeLayoutState.Control;
import com.brinetec.key6b8903fa.model.Configuration.FreeLayoutState.HTMLControl;
import com.brinetec.key6b8903fa.model.DataSourceMng;
import com.brinetec.key6b8903fa.model.DataSourceMng.DataSourceBaseObject;
import com.brinetec.key6b8903fa.model.UIHelper;

/**
 * HTML control. Used to display and render in an embedded browser simple HTML.
 * 
 */
public class HTMLCT extends ControlCT {
	protected String text = "";
	/**
	 * Null until initLayout runs; the back-key and save handlers check for that.
	 */
	MMDCompoundWebView htmlView = null;


	public HTMLCT(Context context, Control control) {
		super(context, control);
	}

	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		this.view = new MMDCompoundWebView(context);
		htmlView = (MMDCompoundWebView) this.view;
		HTMLControl tc = (HTMLControl) control;
		htmlView.setControl(this);
		htmlView.setUseZoom(false);
		// A transparent web view lets the compound view's own background colour show through.
		htmlView.webView().setBackgroundColor(Color.TRANSPARENT);
		
		htmlView.setBackgroundColor(control.bgColor, control.bgColorTransparency);
		htmlView.setBorder(control.borderColor, control.borderSize);

		DataSourceBaseObject dsi = DataSourceMng.getDataSourceBaseObjectForControl(this);

		// A null bundle means a fresh load; otherwise the state saved by onSaveInstanceState is
		// reused.
		if (savedInstanceState == null) {
			if (tc.url.equals("") || tc.url.equals("http://")) {
				String modifiedText;
				if (dsi != null) {
					modifiedText = dsi.replaceTextKeywords(context, tc.text);
				} else {
					modifiedText = tc.text;
				}
				// The text is loaded as HTML encoded in UTF-8, with no base URL.
				htmlView.webView().loadDataWithBaseURL(null, modifiedText, "text/html", "utf-8", null);
			} else {
				String modifiedText;
				if (dsi != null) {
					modifiedText = dsi.replaceTextKeywords(context, tc.url);
				} else {
					modifiedText = tc.url;
				}
				htmlView.webView().loadUrl(modifiedText);
			}
		} else {
			htmlView.webView().restoreState(savedInstanceState);
		}
		
		UIHelper.setPaddingDp(view, control.padding.left, 
				control.padding.top, control.padding.right, 
				control.padding.bottom);
		
	}
	
	/**
	 * Returns true only when a fullscreen view was open and has been hidden, so the back event
	 * goes no further.
	 */
	@Override
	public boolean backKeyPressed() {
		// Allow embedded webview to hide fullscreen view in response to physical back-key.
		if (htmlView != null && htmlView.isCustomViewVisible()) {
			htmlView.hideCustomView();
			return true; // Stop the event here.
		}
		return false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves nothing when called before initLayout has built the view.
		if (htmlView != null && htmlView.webView() != null) {
			htmlView.webView().saveState(savedInstanceState);
		}
	}
	
	@Override 
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// The webview state is restored in initLayout.
	}

}
