/*
 * Builds a screen from its container's children: index 0 is the header, index 1 the footer and
 * index 2, if present, the main area. initLayout adds the header when visible, an optional ad
 * banner, then the footer with a dock in the bottom bar. When a data source is set and the network
 * is available, the main area is deferred behind a loading view until handleDataSourceReceived
 * calls mainAreaInit. setDataSourceManager must run before initLayout for that deferral, and
 * readDataSource starts the fetch.
 */
package com.brinetec.key6b8903fa.controls.ct;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.AdSize;
import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.controls.MMDAdView;
import com.brinetec.key6b8903fa.controls.MMDDock;
import com.brinetec.key6b8903fa.controls.MMDLinearLayout;
import com.brinetec.key6b8903fa.model.AdsMng;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.DataSourceMng;
import com.brinetec.key6b8903fa.model.UIHelper;
import com.brinetec.key6b8903fa.model.Utils;

/*
 * Main layout container for every single screen in the application.
 * 
 * Children:
 * - header
 * - footer
 * - main area 
 */
public class FreeLayoutCT extends ContainerCT implements DataSourceMng.DataSourceReceiver {
	protected MMDAdView adView = null;
	protected DataSourceMng dsm = null;
	protected Configuration.FreeLayoutState.Container container;
	DataSourceMng.DataSourceFetch dsFetch;
	private Bundle savedInstanceState = null;
	private LinearLayout loading = null;
	/**
	 * Makes mainAreaInit run once, so repeated data source callbacks merge data without adding the
	 * main view again.
	 */
	private boolean mainAreaInitDone = false;
	
	public FreeLayoutCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
		
		// The control must be a Container, otherwise this cast throws ClassCastException.
		container = (Configuration.FreeLayoutState.Container)control;
		dsFetch = new DataSourceMng.DataSourceFetch();
	}

	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		// Kept because mainAreaInit may run later from handleDataSourceReceived and still needs
		// the bundle.
		this.savedInstanceState = savedInstanceState;
		LayoutInflater vi = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   		
		view = vi.inflate(R.layout.ctfreelayout, parent, false);
						
        Configuration.FreeLayoutState.FreeLayoutControl fCtrl = (Configuration.FreeLayoutState.FreeLayoutControl)control;
		MMDLinearLayout flView = (MMDLinearLayout)view;
		flView.setBackgroundPicture(fCtrl.backgroundImage);
		
		// header
		int insertPos = 1;
		// The header child is always initialized, even if hidden, so container.children must have
		// at least one entry.
		children.get(0).initLayout((ViewGroup)view, savedInstanceState);
		View header = children.get(0).getView();
		Configuration.FreeLayoutState.HeaderControl hc = (Configuration.FreeLayoutState.HeaderControl)container.children.get(0);
		// insertPos is where the ad and footer go: a visible header makes it 2, and a shown ad
		// then moves the footer to 3; with no header and no ad the footer goes at 1.
		if (hc.visible) { 
			flView.addView(header, 0);
			insertPos = 2;
		}
		
		// middle bar - show a loading view while a data source is pending, otherwise init the main area
		if (Utils.isNetworkAvailable(context) && (dsm != null) && (dsm.getDataSource() != null) && 
				(dsm.getDataSource().equals("null") == false) && dsm.getDataSource().equals("") == false) {
			// Same test as dataSourceShouldBeRead; the string "null" counts as no data source, and
			// the loading view holds the middle bar until data arrives.
			LinearLayout middleBar = (LinearLayout)this.view.findViewById(R.id.middlebar);
			loading = (LinearLayout) vi.inflate(R.layout.ctfreelayoutloading, middleBar, false);
			middleBar.addView(loading);
		}
		else {
			mainAreaInit();
		}
		
		// ad view
		if ((Utils.getDeviceId(context).equals("emulator") == false) && 
			AdsMng.getShowBannerAds(context) && control.state.showads) {
			// Requires an Activity context for the banner; another context type would fail this
			// cast.
			Activity activity = (Activity)context;
			adView = new MMDAdView(activity, AdSize.BANNER, AdsMng.getBannerAdsActualID(context));							
			flView.addView(adView, insertPos);
			insertPos++;
		}
		
		// footer
		Configuration.FreeLayoutState.FooterControl fc = (Configuration.FreeLayoutState.FooterControl)container.children.get(1);
		if (fc.visible) {
			children.get(1).initLayout((ViewGroup)view, savedInstanceState);
			View footer = children.get(1).getView();
			flView.addView(footer, insertPos);

			// dock
			MMDDock dock = new MMDDock(context, control.state);

			// The dock fills the bottom bar and exists only together with a visible footer.
			LinearLayout bottomBar = (LinearLayout)this.view.findViewById(R.id.bottombar);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			bottomBar.addView(dock, lp);
		}

		UIHelper.setPaddingDp(view, control.padding.left, control.padding.top, control.padding.right, control.padding.bottom);
	}
	
	@Override
	public void release() {
		super.release();
	}

	private void mainAreaInit() {
		if (mainAreaInitDone == true)
			return;
		
		// loading is non-null only when initLayout took the deferred path.
		if (loading != null) {
			LinearLayout middleBar = (LinearLayout)this.view.findViewById(R.id.middlebar);
			middleBar.removeView(loading);
		}
		
		// The main area exists only when the container has more than two children.
		if (container.children.size() > 2) {
			children.get(2).initLayout((ViewGroup)view, savedInstanceState);
			View main = children.get(2).getView();
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// The main child's margins from its configuration go onto the same params it is added
			// with.
			UIHelper.setMarginsDp(lp, main, children.get(2).control.margin.left, children.get(2).control.margin.top,
					children.get(2).control.margin.right, children.get(2).control.margin.bottom);
			main.setLayoutParams(lp);			
			LinearLayout middleBar = (LinearLayout)this.view.findViewById(R.id.middlebar);
			middleBar.addView(main);
		}
		
		mainAreaInitDone = true;
	}
	
	public void setDataSourceManager(DataSourceMng dsm) {
		this.dsm = dsm;
	}
	public boolean dataSourceShouldBeRead() {
		return Utils.isNetworkAvailable(context) && (dsm != null) && (dsm.getDataSource() != null) &&
				(dsm.getDataSource().equals("null") == false) && (dsm.getDataSource().equals("") == false);		
	}
	public void readDataSource() {
		if (dataSourceShouldBeRead())
			dsm.fetchSource(dsFetch, true);	
	}	
	@Override
	public void handleDataSourceReceived(DataSourceMng.DataSourceBaseObject dsobj) {
		// The first non-null object is stored as is and later ones are merged into it; a null
		// result still runs mainAreaInit, so a failed fetch still replaces the loading view.
		if (dsobj != null) {
			if (this.dsobj == null)
				this.dsobj = dsobj;
			else
				this.dsobj = this.dsobj.mergeFromDSBaseObject(dsobj);
		}
		mainAreaInit();
	}
}
