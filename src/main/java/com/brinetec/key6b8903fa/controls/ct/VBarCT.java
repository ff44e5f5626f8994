/*
 * Builds a vertical bar as a vertical MMDLinearLayout with the configured background, border and
 * corners, and adds each child view in order. Each child gets a weight from its accurateSize flag,
 * a horizontal gravity from its position and margins in dp. The bar's childrenPosition sets where
 * the group of children sits vertically. A non-empty onselect makes the bar clickable, storing the
 * data source object and browsing through the state machine. onStart and onStop also reach the
 * layout view.
 */
package com.brinetec.key6b8903fa.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.brinetec.key6b8903fa.controls.MMDLinearLayout;
import com.brinetec.key6b8903fa.model.Configuration.FreeLayoutState.Control;
import com.brinetec.key6b8903fa.model.Configuration.FreeLayoutState.VBarControl;
import com.brinetec.key6b8903fa.model.DataSourceMng;
import com.brinetec.key6b8903fa.model.DataSourceMng.DataSourceBaseObject;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.UIHelper;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;

/**
 * Widget based in a LinearLayout object. Arranges child widgets vertically.
 * 
 */
public class VBarCT extends ContainerCT {
	protected MMDLinearLayout llview;
	/**
	 * The configuration is cast once to VBarControl so that childrenPosition can be read.
	 */
	protected final VBarControl vbarControl;

	public VBarCT(Context context, Control control) {
		super(context, control);
		vbarControl = (VBarControl) control;
	}

	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		this.view = new MMDLinearLayout(context);
		llview = (MMDLinearLayout)view;
		llview.setControl(this);
		llview.setBackgroundImage(control.bgImg);
		llview.setBackgroundColor(control.bgColor, control.bgColorTransparency);
		llview.setBorder(control.borderColor, control.borderSize);
		llview.setCornerRadius(control.roundCornersRadius);
		// vbar, llview and view are the same object; vbar only gives it the LinearLayout type.
		LinearLayout vbar = (LinearLayout) view;
		vbar.setOrientation(LinearLayout.VERTICAL);

		// Don't align children on their baselines.
		vbar.setBaselineAligned(false);

		for (int i = 0; i < this.children.size(); i++) {
			// Each child is initialised with this bar as its parent before its view is read; a
			// child with no view is skipped and takes no space.
			this.children.get(i).initLayout((ViewGroup) view, savedInstanceState);
			View child = this.children.get(i).getView();
			
			// If the child has a visible view, add it to the wrapper view
			if (child != null) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT
				);
				// Weight 1 children share the bar's leftover height equally, and weight 0
				// (accurateSize) children keep their wrapped size; for example, a 300-pixel bar
				// with 100 pixels of content gives two weight 1 children 100 extra pixels each.
				if (this.children.get(i).control.accurateSize) {
					lp.weight = 0;
				} else {
					lp.weight = 1;
				}
				if (this.children.get(i).control.position == 0) {
					lp.gravity = Gravity.LEFT;
				} else if (this.children.get(i).control.position == 1) {
					// In a vertical bar only the horizontal part of the gravity matters, so CENTER
					// centres the child across the bar's width.
					lp.gravity = Gravity.CENTER;
				} else {
					lp.gravity = Gravity.RIGHT;
				}
				
				UIHelper.setMarginsDp(lp, 
						view,
						this.children.get(i).control.margin.left,
						this.children.get(i).control.margin.top,
						this.children.get(i).control.margin.right,
						this.children.get(i).control.margin.bottom);

				child.setLayoutParams(lp);
				vbar.addView(child);
			}
		}
		
		if (!control.onselect.equals("")) {
			// Clicks go through the UIManager check and consume, so a tap browses only once.
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (UIManager.canProcessClickEvent()) {
						UIManager.consumeClickEvent(v);
						GlobalState gs = Utils.getApplication(context);
						DataSourceBaseObject localDSI = DataSourceMng
								.getDataSourceBaseObjectForControl(VBarCT.this);
						gs.setDataSourceBaseObject(localDSI);
						gs.getStateMachine().browse(
								context,
								control.onselect,
								UIHelper.getControlCapableStateFromContext(context),
								localDSI,
								control.state,
								VBarCT.this);
					}
				}
			});
			UIManager.UIManagableView umv = (UIManager.UIManagableView) view;
			umv.setWantsToShowSomething(true);
		}
		
		UIHelper.setPaddingDp(view, control.padding.left, 
				control.padding.top, control.padding.right, 
				control.padding.bottom);

		// Set last, this gravity moves the whole group of children: 0 puts them at the top, 1 in
		// the middle and any other value at the bottom.
		if (vbarControl.childrenPosition == 0) {
			vbar.setGravity(Gravity.TOP);
		} else if (vbarControl.childrenPosition == 1) {
			vbar.setGravity(Gravity.CENTER);
		} else {
			vbar.setGravity(Gravity.BOTTOM);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// view is cast again here; it is the same object as llview.
		MMDLinearLayout vView = (MMDLinearLayout)view;
		vView.onStart();
	}
	
	@Override
	public void onStop() {
		MMDLinearLayout vView = (MMDLinearLayout)view;
		vView.onStop();
		super.onStop();
	}

	
	@Override
	public void release() {
		super.release();
	}


}
