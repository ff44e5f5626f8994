/*
 * Shows a map page from the control's URL in an embedded web view, with keywords filled from the
 * control's data source, plus a button that opens the page externally. Web view history is saved
 * in onSaveInstanceState and restored in initLayout, and a restored view skips the fresh load.
 */
package com.brinetec.key6b8903fa.controls.ct;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.controls.MMDCompoundWebView;
import com.brinetec.key6b8903fa.controls.MMDRelativeLayout;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.DataSourceMng;
import com.brinetec.key6b8903fa.model.UIHelper;

public class GMapCT extends ControlCT {
	MMDRelativeLayout rView = null;
	MMDCompoundWebView htmlView = null;
	
	public GMapCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
	}

	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   		
		view = vi.inflate(R.layout.ctgmap, parent, false);	
		htmlView = (MMDCompoundWebView)view.findViewById(R.id.webView);
		Configuration.FreeLayoutState.GMapControl tc = (Configuration.FreeLayoutState.GMapControl)control;
		final String url, origin, destination; 
		rView = (MMDRelativeLayout)view;
		rView.setControl(this);
		rView.setBackgroundColor(control.bgColor, control.bgColorTransparency);
		rView.setBorder(control.borderColor, control.borderSize);

		htmlView.setUseZoom(false);
		htmlView.webView().setBackgroundColor(Color.TRANSPARENT);
        
        DataSourceMng.DataSourceBaseObject dsi = DataSourceMng.getDataSourceBaseObjectForControl(this);
		if (savedInstanceState != null)
			htmlView.webView().restoreState(savedInstanceState);
		if (!tc.url.equals("") && !tc.url.equals("http://")) {				
			if (dsi != null)
				url = dsi.replaceTextKeywords(context, tc.url);
			else
				url = tc.url;
			
			String controlURL = url;
			if (controlURL.contains("maps.google") && (controlURL.contains("output=embed") == false))
				controlURL += "&output=embed";
			
			// After restoreState the restored page is kept instead of loading the URL again.
			if (savedInstanceState == null)
				htmlView.webView().loadUrl(controlURL);

			// exclude if info was selected, in such case origin --> destination
			if (url.contains("maps.google") && (url.contains("q=") == false) && 
					(tc.destination.equals("") == false) &&
					(controlURL.contains("msid=") == false)) {
				// The external URL gets "&q=" plus the destination only for a maps URL without q=
				// or msid= and with a non-empty destination; e.g. "...?saddr=X" with destination
				// "Y" becomes "...?saddr=X&q=Y".
				if (dsi != null)
					destination = dsi.replaceTextKeywords(context, tc.destination);
				else
					destination = tc.destination;
				origin = url + "&q=" + destination;
			}
			else
				origin = url;
			
			ImageView openExternal = (ImageView)view.findViewById(R.id.openExternal);
			openExternal.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(origin));
					context.startActivity(i);						
				}
			});
		}

		UIHelper.setPaddingDp(view, control.padding.left, control.padding.top, control.padding.right, control.padding.bottom);
	}	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// htmlView is null until initLayout runs, so saving before then stores nothing.
		if (htmlView != null && htmlView.webView() != null)
			htmlView.webView().saveState(savedInstanceState);
	}	
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}	
}
