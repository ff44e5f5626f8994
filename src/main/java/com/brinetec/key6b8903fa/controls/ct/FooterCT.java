/*
 * Inflates the footer layout and sizes it to the bottom-bar height from the application
 * configuration, without state or data loading of its own.
 */
package com.brinetec.key6b8903fa.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.CustomizationHelper;
import com.brinetec.key6b8903fa.model.Utils;

public class FooterCT extends ControlCT {
	public FooterCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
	}

	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		LayoutInflater vi = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   		
		view = vi.inflate(R.layout.ctfooter, parent, false);

		Configuration conf = Utils.getApplication(context).getConfiguration();
		// The height comes from the bottomBar customization even though the helper is the header
		// sizing routine.
		CustomizationHelper.setHeaderHeight(view, conf.customization.bottomBar.height);		
	}	
}
