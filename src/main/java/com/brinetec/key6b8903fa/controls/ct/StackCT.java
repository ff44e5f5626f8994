/*
 * Builds a stack container as an MMDFrameLayout with the configured background, border and round
 * corners, and adds each child widget's view in list order, so later children draw over earlier
 * ones. Each child is placed by combining its own horizontal position with the stack's shared
 * vertical childrenPosition, plus its margins in dp. A non-empty onselect makes the whole frame
 * clickable; a click stores the control's data source object and browses through the state
 * machine. onStart and onStop pass the life cycle to the frame view as well as to the base class.
 */
package com.brinetec.key6b8903fa.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.brinetec.key6b8903fa.controls.MMDFrameLayout;
import com.brinetec.key6b8903fa.model.Configuration.FreeLayoutState.Control;
import com.brinetec.key6b8903fa.model.Configuration.FreeLayoutState.StackControl;
import com.brinetec.key6b8903fa.model.DataSourceMng;
import com.brinetec.key6b8903fa.model.DataSourceMng.DataSourceBaseObject;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.UIHelper;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;

/**
 * Widget based in a FrameLayout object. Stacks child widgets one over another,
 * the first child at the bottom.
 * 
 */
public class StackCT extends ContainerCT {
	protected MMDFrameLayout flview;
	/**
	 * The same configuration object as control, cast once so that a wrong configuration type fails
	 * in the constructor and the stack-only childrenPosition can be read.
	 */
	protected final StackControl stackControl;

	public StackCT(Context context, Control control) {
		super(context, control);
		stackControl = (StackControl) control;
	}

	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		// The frame must exist before the children are initialised, because each child receives it
		// as its parent.
		this.view = new MMDFrameLayout(context);
		flview = (MMDFrameLayout)view;
		flview.setControl(this);
		flview.setBackgroundImage(control.bgImg);
		flview.setBackgroundColor(control.bgColor, control.bgColorTransparency);
		flview.setBorder(control.borderColor, control.borderSize);
		flview.setCornerRadius(control.roundCornersRadius);

		// 0 = top, 1 = center, otherwise bottom
		int verticalGravity;
		if (stackControl.childrenPosition == 0) {
			verticalGravity = Gravity.TOP;
		} else if (stackControl.childrenPosition == 1) {
			verticalGravity = Gravity.CENTER_VERTICAL;
		} else {
			verticalGravity = Gravity.BOTTOM;
		}

		for (int i = 0; i < this.children.size(); i++) {
			this.children.get(i).initLayout((ViewGroup) view, savedInstanceState);
			View child = this.children.get(i).getView();
			
			// If the child has a visible view, add it on top of the previous ones
			if (child != null) {
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT
				);
				// 0 = left, 1 = center, otherwise right
				if (this.children.get(i).control.position == 0) {
					// Example: child position 1 with childrenPosition 2 gives CENTER_HORIZONTAL |
					// BOTTOM, so the child sits centred along the frame's bottom edge.
					lp.gravity = Gravity.LEFT | verticalGravity;
				} else if (this.children.get(i).control.position == 1) {
					lp.gravity = Gravity.CENTER_HORIZONTAL | verticalGravity;
				} else {
					lp.gravity = Gravity.RIGHT | verticalGravity;
				}
				
				// The margins are put on the child's layout parameters before the view is added,
				// so the frame uses them from its first layout.
				UIHelper.setMarginsDp(lp, 
						view,
						this.children.get(i).control.margin.left,
						this.children.get(i).control.margin.top,
						this.children.get(i).control.margin.right,
						this.children.get(i).control.margin.bottom);

				child.setLayoutParams(lp);
				flview.addView(child);
			}
		}
		
		// An empty onselect means there is no action, and the frame then gets no click listener.
		if (!control.onselect.equals("")) {
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The UIManager check and consume pair lets a single click through, so rapid
					// taps don't start several navigations.
					if (UIManager.canProcessClickEvent()) {
						UIManager.consumeClickEvent(v);
						GlobalState gs = Utils.getApplication(context);
						// The data source object is stored in GlobalState and also passed to
						// browse, together with the control's state and this widget.
						DataSourceBaseObject localDSI = DataSourceMng
								.getDataSourceBaseObjectForControl(StackCT.this);
						gs.setDataSourceBaseObject(localDSI);
						gs.getStateMachine().browse(
								context,
								control.onselect,
								UIHelper.getControlCapableStateFromContext(context),
								localDSI,
								control.state,
								StackCT.this);
					}
				}
			});
			flview.setWantsToShowSomething(true);
		}
		
		UIHelper.setPaddingDp(view, control.padding.left, 
				control.padding.top, control.padding.right, 
				control.padding.bottom);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The frame view is started after the base class and, in onStop, stopped before it, so the
		// two orders mirror each other.
		flview.onStart();
	}
	
	@Override
	public void onStop() {
		flview.onStop();
		super.onStop();
	}
}
