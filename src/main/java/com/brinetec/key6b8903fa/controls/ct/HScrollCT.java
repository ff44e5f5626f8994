/*
 * Shows child controls in a row inside a horizontal scroll view, either the configured children or
 * one control per item of a fetched reference list. initLayout styles the scroll view, picks the
 * mode the same way as the gallery, and either lays out the static children or shows a loading
 * view and starts a fetch. handleDataSourceReceived clears the row, removing the loading view
 * along with any items, then builds a control from the first configured child for each item and
 * adds it. Lifecycle calls reach children only in static mode.
 */
package com.brinetec.key6b8903fa.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.controls.MMDHorizontalScrollView;
import com.brinetec.key6b8903fa.model.Configuration.FreeLayoutState.Control;
import com.brinetec.key6b8903fa.model.Configuration.FreeLayoutState.HScrollControl;
import com.brinetec.key6b8903fa.model.DataSourceMng;
import com.brinetec.key6b8903fa.model.DataSourceMng.DataSourceBaseObject;
import com.brinetec.key6b8903fa.model.DataSourceMng.DataSourceFetch;
import com.brinetec.key6b8903fa.model.DataSourceMng.DataSourceList;
import com.brinetec.key6b8903fa.model.DataSourceMng.DataSourceReceiver;
import com.brinetec.key6b8903fa.model.UIHelper;

import java.util.ArrayList;

public class HScrollCT extends ContainerCT implements DataSourceReceiver {
	
	protected boolean dataSourceMode;
	protected DataSourceMng dsm = null;
	protected HScrollControl cControl;
	/**
	 * Created in the constructor and given the initial data object before the first fetch.
	 */
	DataSourceFetch dsFetch;


	public HScrollCT(Context context, Control control) {
		super(context, control);
		this.cControl = (HScrollControl) control;
		this.dsFetch = new DataSourceFetch();
	}

	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.view = vi.inflate(R.layout.cthscroll, parent, false);
		MMDHorizontalScrollView hsView = (MMDHorizontalScrollView)view;
		hsView.setControl(this);
		hsView.setBackgroundColor(control.bgColor, control.bgColorTransparency);
		hsView.setBorder(control.borderColor, control.borderSize);
		hsView.setCornerRadius(control.roundCornersRadius);
		
		// Children go into this inner linear layout, not directly into the scroll view.
		LinearLayout hbar = (LinearLayout)this.view.findViewById(R.id.container);
		// Don't align children on their baselines.
		hbar.setBaselineAligned(false);
		
		if (cControl.datasource != null
				&& !cControl.datasource.equals("null")
				&& !cControl.datasource.equals("")) {
			dataSourceMode = true;
		} else {
			dataSourceMode = false;
		}
		
		if (dataSourceMode) {
			dynamicChildren = new ArrayList<ControlCT>();
			// dataSourceMode on. No child used.
			
			// Add loading view.
			View loading = vi.inflate(R.layout.loading, null);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			lp.gravity = Gravity.CENTER;
			loading.setLayoutParams(lp);
			// Added to the row so the removeAllViews in handleDataSourceReceived clears it
			// together with old items.
			hbar.addView(loading);

			// Setup the data source manager.
			dsm = new DataSourceMng(this, context);
			String ds = cControl.datasource;
			DataSourceBaseObject initialDSObj = DataSourceMng
					.getDataSourceBaseObjectForControl(this);
			if (initialDSObj != null) {
				ds = initialDSObj.replaceTextKeywords(context, ds);
			}
			dsm.setDataSource(ds);
			dsFetch.referenceDSObj = initialDSObj;
			dsm.fetchSource(dsFetch, true);
		} else {
			for (int i = 0; i < this.children.size(); i++) {
				this.children.get(i).initLayout((ViewGroup)this.view, savedInstanceState);
				View child = this.children.get(i).getView();
				// Static children pass through the same placement rules as data-source items.
				setupChildItem(this.children.get(i), child, hbar);
			}
		}
		
		UIHelper.setPaddingDp(this.view, control.padding.left, 
				control.padding.top, control.padding.right, 
				control.padding.bottom);

		if (cControl.childrenPosition == 0) {
			hbar.setGravity(Gravity.LEFT);
		} else if (cControl.childrenPosition == 1) {
			hbar.setGravity(Gravity.CENTER);
		} else {
			hbar.setGravity(Gravity.RIGHT);
		}
	}

	/**
	 * Places one child view in the row; a null view is skipped, so a control without a view takes
	 * no space.
	 */
	private void setupChildItem(ControlCT ct, View child, ViewGroup container) {
		// If the child has a visible view, add it to the wrapper view
		if (child != null) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT
			);
			// Weight 0 keeps the wrapped width and weight 1 shares spare width equally, as in
			// HBarCT; gravity follows position 0 top, 1 center, otherwise bottom.
			if (ct.control.accurateSize) {
				lp.weight = 0;
			} else {
				lp.weight = 1;
			}
			if (ct.control.position == 0) {
				lp.gravity = Gravity.TOP;
			} else if (ct.control.position == 1) {
				lp.gravity = Gravity.CENTER;
			} else {
				lp.gravity = Gravity.BOTTOM;
			}
			
			UIHelper.setMarginsDp(lp, 
					this.view,
					ct.control.margin.left,
					ct.control.margin.top,
					ct.control.margin.right,
					ct.control.margin.bottom);

			child.setLayoutParams(lp);
			container.addView(child);
		}
	}

	@Override
	public void onStart() {
		// In data-source mode the built controls get no lifecycle calls from here.
		if (!dataSourceMode){
			for (int i = 0; i < this.children.size(); i++) {
				if (this.children.get(i).getView() != null) {
					this.children.get(i).onStart();
				}
			}
		}
	}
	
	@Override
	public void onStop() {
		if (!dataSourceMode){
			for (int i = 0; i < this.children.size(); i++) {
				if (this.children.get(i).getView() != null) {
					this.children.get(i).onStop();
				}
			}
		}
	}

	@Override
	public void onPause() {
		if (!dataSourceMode){
			for (int i = 0; i < this.children.size(); i++) {
				if (this.children.get(i).getView() != null) {
					this.children.get(i).onPause();
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		if (!dataSourceMode){
			for (int i = 0; i < this.children.size(); i++) {
				if (this.children.get(i).getView() != null) {
					this.children.get(i).onResume();
				}
			}
		}
	}

	@Override
	public void handleDataSourceReceived(DataSourceBaseObject dsobj) {
		LinearLayout hbar = (LinearLayout)this.view.findViewById(R.id.container);
		// Clears the row first so a new result replaces the shown items instead of adding to them.
		hbar.removeAllViews();

		if (dsobj == null) {
			Log.w("BrineTec",
					"No data source data. Not showing any dynamic item");
		} else {
			// The first configured child is the template; with none, no items are shown.
			if (cControl.children.size() == 0) {
				Log.w("BrineTec",
						"No child found at index 0 to be used as a template for dynamic content");
			} else {
				DataSourceList dsl = dsobj.getReferenceList();
				if (dsl == null) {
					Log.w("BrineTec",
							"HScrollCT: no reference list found. Not showing any dynamic item");
				} else {
					for (int i = 0; i < dsl.items.size(); i++) {
						// One new control per item; 3 items give 3 controls from the same
						// template, each bound to its own item.
						ControlCT childControl = cControl.children.get(0).makeCT(context);
						
						childControl.parentCT = this;
						
						dynamicChildren.add(childControl);
						// The item is bound before initLayout so keyword-based layouts can read it
						// while building.
						childControl.setDataSourceBaseObject(dsl.items.get(i));
						childControl.initLayout(hbar, null);
						View childItem = childControl.getView();
						
						setupChildItem(childControl, childItem, hbar);
					}
				}
			}
		}
	}

}
