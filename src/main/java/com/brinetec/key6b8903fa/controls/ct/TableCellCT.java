/*
 * Builds a table cell as a vertical MMDLinearLayout with the configured background, border and
 * corners. It adds each child view in order, with a horizontal gravity taken from the child's
 * position and margins in dp. The cell's own childrenPosition sets the vertical gravity of the
 * whole group of children. A non-empty onselect makes the cell clickable, storing the data source
 * object and browsing through the state machine. TableCT takes this view into its grid and applies
 * the cell's own position and margins there.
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
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.DataSourceMng;
import com.brinetec.key6b8903fa.model.DataSourceMng.DataSourceBaseObject;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.UIHelper;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;

/**
 * A cell of a table row. Arranges its child widgets vertically.
 * 
 */
public class TableCellCT extends ContainerCT {
	protected MMDLinearLayout llview;

	public TableCellCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
	}

	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		this.view = new MMDLinearLayout(context);
		llview = (MMDLinearLayout)view;
		llview.setOrientation(LinearLayout.VERTICAL);
		llview.setBaselineAligned(false);
		llview.setControl(this);
		llview.setBackgroundImage(control.bgImg);
		llview.setBackgroundColor(control.bgColor, control.bgColorTransparency);
		llview.setBorder(control.borderColor, control.borderSize);
		llview.setCornerRadius(control.roundCornersRadius);

		for (int i = 0; i < this.children.size(); i++) {
			// Each child is initialised with this cell's layout as its parent, and then its view,
			// if it has one, is added; children without a view take no space.
			this.children.get(i).initLayout((ViewGroup) view, savedInstanceState);
			View child = this.children.get(i).getView();

			if (child != null) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT
				);
				// 0 = left, 1 = center, otherwise right
				if (this.children.get(i).control.position == 0) {
					lp.gravity = Gravity.LEFT;
				} else if (this.children.get(i).control.position == 1) {
					// In a vertical LinearLayout only the horizontal part of a child's gravity
					// applies, so CENTER centres the child across the cell's width.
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
				llview.addView(child);
			}
		}

		// Without an onselect action the cell gets no click listener and is not marked as wanting
		// to show something.
		if (!control.onselect.equals("")) {
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The check and consume pair keeps repeated taps from browsing more than once;
					// the data source object is stored globally and also passed to browse.
					if (UIManager.canProcessClickEvent()) {
						UIManager.consumeClickEvent(v);
						GlobalState gs = Utils.getApplication(context);
						DataSourceBaseObject localDSI = DataSourceMng
								.getDataSourceBaseObjectForControl(TableCellCT.this);
						gs.setDataSourceBaseObject(localDSI);
						gs.getStateMachine().browse(
								context,
								control.onselect,
								UIHelper.getControlCapableStateFromContext(context),
								localDSI,
								control.state,
								TableCellCT.this);
					}
				}
			});
			llview.setWantsToShowSomething(true);
		}

		UIHelper.setPaddingDp(view, control.padding.left, 
				control.padding.top, control.padding.right, 
				control.padding.bottom);

		// 0 = top, 1 = center, otherwise bottom
		Configuration.FreeLayoutState.Container cell = (Configuration.FreeLayoutState.Container)control;
		// Set last on the layout itself, this gravity moves the whole group of children; for
		// example, childrenPosition 1 centres them.
		if (cell.childrenPosition == 0) {
			llview.setGravity(Gravity.TOP);
		} else if (cell.childrenPosition == 1) {
			llview.setGravity(Gravity.CENTER);
		} else {
			llview.setGravity(Gravity.BOTTOM);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The layout is started after the base class and stopped before it.
		llview.onStart();
	}

	@Override
	public void onStop() {
		llview.onStop();
		super.onStop();
	}
}
