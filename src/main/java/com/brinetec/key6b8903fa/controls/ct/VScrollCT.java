/*
 * Builds a scrollable vertical container control whose children come either from the static
 * configuration or, when a data source string is set, from fetched data, with one copy of the
 * first configured child made for each item in the returned list. initLayout inflates the scroll
 * view and picks the mode from the data source string. In static mode it lays out the children at
 * once. In data source mode it shows a loading view and starts a fetch whose result arrives in
 * handleDataSourceReceived. Both paths place children through setupChildItem, and lifecycle calls
 * are forwarded only to static children.
 */
package com.brinetec.key6b8903fa.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.controls.MMDScrollView;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.DataSourceMng;
import com.brinetec.key6b8903fa.model.UIHelper;

import java.util.ArrayList;

public class VScrollCT extends ContainerCT implements DataSourceMng.DataSourceReceiver {

	protected Configuration.FreeLayoutState.VScrollControl cControl;
	protected DataSourceMng dsm = null;
	/**
	 * Set in initLayout and read by every lifecycle method, so those methods depend on initLayout
	 * having run first.
	 */
	protected boolean dataSourceMode;
	
	/**
	 * Created in the constructor; its referenceDSObj is filled in just before each fetch is
	 * started.
	 */
	DataSourceMng.DataSourceFetch dsFetch;	
	
	public VScrollCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
		this.cControl = (Configuration.FreeLayoutState.VScrollControl)control;
		dsFetch = new DataSourceMng.DataSourceFetch();
	}
	
	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		
		// set the view in my global variable 
		this.view = inflater.inflate(R.layout.ctvscroll, parent, false);
		
		MMDScrollView vsView = ((MMDScrollView)view);
		vsView.setControl(this);
		vsView.setBackgroundColor(control.bgColor, control.bgColorTransparency);
		vsView.setBorder(control.borderColor, control.borderSize);
		vsView.setCornerRadius(control.roundCornersRadius);
		
		LinearLayout vbar = (LinearLayout)view.findViewById(R.id.container);
		vbar.setBaselineAligned(false);
		
		// The literal string "null" and the empty string count as no data source, the same as a
		// null reference.
		if((cControl.datasource != null) && !cControl.datasource.equals("null") && !cControl.datasource.equals("")) {
			dataSourceMode = true;
		} else {
			dataSourceMode = false;
		}
		
		if(dataSourceMode) {
			// Allocated only in this mode; handleDataSourceReceived appends to it, so dynamic
			// children never arrive in static mode.
			dynamicChildren = new ArrayList<ControlCT>();
			// if we have a datasource, initially add a progress bar
			View loading = inflater.inflate(R.layout.loading, null);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
			loading.setLayoutParams(lp);
			vbar.addView(loading);
			
			// and get the datasource
			dsm = new DataSourceMng(this, context);

			String ds = this.cControl.datasource;
			
			// The data object inherited by this control, if any, fills keywords in the data source
			// string, so the fetch can depend on an enclosing item; with no such object the raw
			// string is fetched.
			DataSourceMng.DataSourceBaseObject initialDSObj = DataSourceMng.getDataSourceBaseObjectForControl(this);
			
			if(initialDSObj != null) {
				ds = initialDSObj.replaceTextKeywords(context, ds);
			}
			
			dsm.setDataSource(ds);
			dsFetch.referenceDSObj = initialDSObj;
			dsm.fetchSource(dsFetch, true);
		} else {
			// Each child's initLayout must run before getView, because that is where its view is
			// created; setupChildItem skips children that still have no view.
			for (int i = 0; i < this.children.size(); i++) {
				this.children.get(i).initLayout((ViewGroup)this.view, savedInstanceState);
				View child = this.children.get(i).getView();
				setupChildItem(this.children.get(i), child, vbar);
			}
		}
		
		// Set padding now, in dp
		UIHelper.setPaddingDp(this.view, control.padding.left, control.padding.top, control.padding.right, control.padding.bottom);
		
		// 0 = top, 1 = center, otherwise bottom
		if(cControl.childrenPosition == 0) {
			vbar.setGravity(Gravity.TOP);
		} else if(cControl.childrenPosition == 1) {
			vbar.setGravity(Gravity.CENTER);
		} else {
			vbar.setGravity(Gravity.BOTTOM);
		}
	}
	
	private void setupChildItem(ControlCT ct, View child, ViewGroup container) {
		if(child != null) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Weight 0 keeps the child at its wrap_content size; weight 1 lets it share the
			// container's leftover space with the other weighted children.
			if(ct.control.accurateSize) {
				lp.weight = 0f;
			} else {
				lp.weight = 1f;
			}
			// 0 = left, 1 = center, otherwise right
			if(ct.control.position == 0) {
				lp.gravity = Gravity.LEFT;
			} else if(ct.control.position == 1) {
				lp.gravity = Gravity.CENTER;
			} else {
				lp.gravity = Gravity.RIGHT;
			}
			// Set margins now, in dp
			UIHelper.setMarginsDp(lp, this.view, ct.control.margin.left, ct.control.margin.top, ct.control.margin.right, ct.control.margin.bottom);
			// Margins are written into lp before it is attached, so the child is added with its
			// final params.
			child.setLayoutParams(lp);
			
			container.addView(child);
		}
	}

	@Override
	public void onStart() {
		if(!dataSourceMode) {
			for (int i = 0; i < this.children.size(); i++) {
				if(this.children.get(i).getView() != null) {
					this.children.get(i).onStart();
				}
			}
		}
	}
	
	@Override
	public void onStop() {
		if(!dataSourceMode) {
			for (int i = 0; i < this.children.size(); i++) {
				if(this.children.get(i).getView() != null) {
					this.children.get(i).onStop();
				}
			}
		}
	}

	@Override
	public void onPause() {
		if(!dataSourceMode) {
			for (int i = 0; i < this.children.size(); i++) {
				if(this.children.get(i).getView() != null) {
					this.children.get(i).onPause();
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		if(!dataSourceMode) {
			for (int i = 0; i < this.children.size(); i++) {
				if(this.children.get(i).getView() != null) {
					this.children.get(i).onResume();
				}
			}
		}
	}

	@Override
	public void handleDataSourceReceived(DataSourceMng.DataSourceBaseObject dsobj) {
		// The container is looked up again from the inflated view, and removeAllViews drops the
		// loading view together with any items built by an earlier result.
		LinearLayout vbar = (LinearLayout)view.findViewById(R.id.container);
		
		vbar.removeAllViews();
		
		// A null result leaves the container empty rather than keeping the loading view.
		if(dsobj == null) {
			Log.w("BrineTec", "No data source data. Not showing any dynamic item");
			return;
		}
		
		// The first configured child is the template for every dynamic item, so without it nothing
		// can be built.
		if(this.cControl.children.size() == 0) {
			Log.w("BrineTec", "No child found at index 0 to be used as a template for dynamic content");
			return;
		}
	
		DataSourceMng.DataSourceList dsl = dsobj.getReferenceList();
	
		if(dsl == null) {
			Log.w("BrineTec", "VScrollCT: no reference list found. Not showing any dynamic item");
			return;
		}
		
		// For example, a list of three items makes three controls from the template; each is bound
		// to its own item before initLayout, so keyword replacement inside it sees that item.
		for(int i=0; i<dsl.items.size(); i++) {
			ControlCT childControl = this.cControl.children.get(0).makeCT(context);
			childControl.parentCT = this;
			this.dynamicChildren.add(childControl);
			
			// Set new BaseDSOBject
			childControl.setDataSourceBaseObject(dsl.items.get(i));
			// init this dynamic item, built from the first child as template
			
			childControl.initLayout(vbar, null);
			
			View childItem = childControl.getView();
			
			setupChildItem(childControl, childItem, vbar);
		}
	}

}
