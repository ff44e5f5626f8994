/*
 * Wraps an inflated frame around a custom gallery view and pages through either the control's
 * fixed children or, when a data source string is set, the items of a fetched reference list, each
 * shown through a new control built from the first configured child. initLayout styles the gallery
 * and picks the mode. In data-source mode it shows a loading view and starts a fetch, and
 * handleDataSourceReceived later removes that view, stores the list in dsl and tells the gallery
 * its adapter changed. The inner adapter reads dataSourceMode, dsl and dsm from the outer instance
 * and builds pages on demand. Lifecycle calls are forwarded to children that have a view.
 */
package com.brinetec.key6b8903fa.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.controls.MMDCustomGallery;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.Configuration.FreeLayoutState.Control;
import com.brinetec.key6b8903fa.model.Configuration.FreeLayoutState.GalleryControl;
import com.brinetec.key6b8903fa.model.DataSourceMng;
import com.brinetec.key6b8903fa.model.DataSourceMng.DataSourceBaseObject;
import com.brinetec.key6b8903fa.model.DataSourceMng.DataSourceFetch;
import com.brinetec.key6b8903fa.model.DataSourceMng.DataSourceReceiver;
import com.brinetec.key6b8903fa.model.UIHelper;

import java.util.ArrayList;

public class GalleryCT extends ContainerCT implements DataSourceReceiver {

	protected FrameLayout gallery;
	protected MMDCustomGallery galleryView;
	protected Configuration.FreeLayoutState.GalleryControl gc;
	/**
	 * Set in initLayout, so getCount gives a meaningful answer only after initLayout has run.
	 */
	protected boolean dataSourceMode;
	/**
	 * Kept so handleDataSourceReceived can remove it; it is nulled after removal so a later
	 * callback does not remove it again.
	 */
	protected View loading = null;
	protected DataSourceMng dsm = null;
	/**
	 * Stays null until a non-null data object arrives; getCount reports 0 until then.
	 */
	protected DataSourceMng.DataSourceList dsl = null;
	/**
	 * Carries the data object the data source text was resolved against, set just before the first
	 * fetch.
	 */
	protected DataSourceFetch dsFetch = new DataSourceFetch();

	public GalleryCT(Context context, Control control) {
		super(context, control);
	}

	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		this.gc = (GalleryControl) control;
		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.gallery = (FrameLayout) vi.inflate(R.layout.ctgallery, parent,
				false);
		galleryView = (MMDCustomGallery) this.gallery.findViewById(R.id.gallery);
		
		galleryView.setIsGalleryCircular(false);
		galleryView.setControl(this);
		galleryView.setBackgroundImage(control.bgImg);
		galleryView.setBackgroundColor(control.bgColor, control.bgColorTransparency);
		galleryView.setBorder(control.borderColor, control.borderSize);
		galleryView.setCornerRadius(control.roundCornersRadius);
		
		// The literal text "null" counts as no data source, the same as null or an empty string.
		if (gc.datasource != null && !gc.datasource.equals("null")
				&& !gc.datasource.equals("")) {
			dataSourceMode = true;
		} else {
			dataSourceMode = false;
		}
		
		if (dataSourceMode) {
			// Collects the controls built for data-source pages; getView trims it to keep it
			// short.
			dynamicChildren = new ArrayList<ControlCT>();
			// dataSourceMode on. No child used.
			
			// Add loading view.
			loading = vi.inflate(R.layout.loading, null);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			lp.gravity = Gravity.CENTER;
			loading.setLayoutParams(lp);
			this.galleryView.addView(loading);
			
			// Setup the data source manager.
			dsm = new DataSourceMng(this, context);
			String ds = gc.datasource;
			DataSourceBaseObject initialDSObj = DataSourceMng
					.getDataSourceBaseObjectForControl(this);
			// Keywords in the data source text are replaced from the data object tied to this
			// control, if one exists; otherwise the text is used as configured.
			if (initialDSObj != null) {
				ds = initialDSObj.replaceTextKeywords(context, ds);
			}
			dsm.setDataSource(ds);
			dsFetch.referenceDSObj = initialDSObj;
			// This instance was given to the manager as its receiver, so results come back through
			// handleDataSourceReceived.
			dsm.fetchSource(dsFetch, true);
		}
		
		ImageView goLeft = (ImageView) this.gallery.findViewById(R.id.left);
		// Both arrows follow the same showLR flag: either both navigate or both are hidden.
		if (gc.showLR) {
			goLeft.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					galleryView.movePrevious();
				}
			});
		} else {
			goLeft.setVisibility(View.GONE);
		}

		ImageView goRight = (ImageView) this.gallery.findViewById(R.id.right);
		if (gc.showLR) {
			goRight.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					galleryView.moveNext();
				}
			});
		} else {
			goRight.setVisibility(View.GONE);
		}
		
		if (gc.autoScroll) {
			// scrollPause is in seconds and converted to milliseconds, so 5 becomes 5000; 0 is the
			// same value release uses to stop scrolling.
			galleryView.setAutoScroll(gc.scrollPause * 1000);
		} else {
			galleryView.setAutoScroll(0);
		}
		
		galleryView.setAdapter(new GalleryAdapter(context, savedInstanceState));
		
		UIHelper.setPaddingDp(galleryView, control.padding.left, 
				control.padding.top, control.padding.right, 
				control.padding.bottom);
		
	}
	
	@Override
	public void onStart() {
		galleryView.setBackgroundImage(control.bgImg);
		for (int i = 0; i < this.children.size(); i++) {
			if (this.children.get(i).getView() != null) {
				this.children.get(i).onStart();
			}
		}
	}
	
	@Override
	public void onStop() {
		galleryView.setBackgroundImage(null);
		for (int i = 0; i < this.children.size(); i++) {
			if (this.children.get(i).getView() != null) {
				this.children.get(i).onStop();
			}
		}
	}

	@Override
	public void onPause() {
		for (int i = 0; i < this.children.size(); i++) {
			if (this.children.get(i).getView() != null) {
				this.children.get(i).onPause();
			}
		}
	}
	
	@Override
	public void onResume() {
		for (int i = 0; i < this.children.size(); i++) {
			if (this.children.get(i).getView() != null) {
				this.children.get(i).onResume();
			}
		}
	}
	

	public class GalleryAdapter extends BaseAdapter {
		private Bundle savedInstanceState = null;

		public GalleryAdapter(Context c, Bundle savedInstanceState) {
			this.savedInstanceState = savedInstanceState;
		}

		public int getCount() {
			// In data-source mode the count is the list size, or 0 before data arrives; otherwise
			// it is the number of fixed children.
			return dataSourceMode ? (dsl != null ? dsl.items.size() : 0) : children
					.size();
		}

		public Object getItem(int position) {
			return dataSourceMode ? dsl.items.get(position) : children.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a new page view on every call and ignores convertView; positions at or past
		 * getCount return null.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View child = null;
			if (position < getCount()) {
				ControlCT ct = null;
				if (dataSourceMode) {
					// Every item is shown with a fresh control made from the first configured
					// child as a template.
					ct = gc.children.get(0).makeCT(context);

					// used to still allow navigation through reference lists
					ct.parentCT = GalleryCT.this;

					// Drops the oldest entries so at most 3 remain before adding; with 5 stored, 2
					// are removed and the new one makes 4.
					if (dynamicChildren.size() > 3) {
						int itemsToRemove = dynamicChildren.size() - 3;
						for (int i = 0; i < itemsToRemove; i++) {
							dynamicChildren.remove(0);
						}
					}
					dynamicChildren.add(ct);
					// The item must be bound before initLayout so the template can read its data
					// while building.
					ct.setDataSourceBaseObject(dsl.items.get(position));
					ct.initLayout((ViewGroup) view, null);
					// Asks for the next batch when the last loaded item is shown and the manager
					// reports more in total; with 20 of 50 loaded, position 19 triggers it.
					if (position == getCount() - 1 && getCount() < dsm.totalItems) {
						dsm.fetchMore();
					}

				} else {
					ct = children.get(position);
					// In static mode the same child control is laid out again on each call, with
					// the saved state passed through.
					ct.initLayout(parent, savedInstanceState);
				}
				child = ct.getView();
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				// Margins come in dp from each page's own control config and fill the whole frame
				// otherwise.
				UIHelper.setMarginsDp(lp, child, ct.control.margin.left,
						ct.control.margin.top, ct.control.margin.right,
						ct.control.margin.bottom);
				child.setLayoutParams(lp);

				// Make the child focusable.
				child.setFocusable(true);
				child.setFocusableInTouchMode(true);
			}
			return child;
		}
	}

	@Override
	public View getView() {
		// Returns the outer frame, which holds the gallery and both arrows.
		return gallery;
	}
	
	@Override
	public void release() {
		if (galleryView != null) {
			// Stops auto-scroll when the control is released.
			galleryView.setAutoScroll(0);
		}
	}

	@Override
	public void handleDataSourceReceived(DataSourceBaseObject dso) {
		// The loading view is removed on every callback, even when no data arrived.
		if (loading != null) {
			// Remove loading view.
			this.galleryView.removeView(loading);
			loading = null;
		}
		if (dso == null) {
			Log.w("BrineTec",
					"No data source data. Not showing any dynamic item");
		} else {
			dsobj = dso;
			dsl = dso.getReferenceList();
			galleryView.notifyChangeInAdapter();
		}
	}

}
