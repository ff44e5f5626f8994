/*
 * A Button whose size can be forced by an attached control description. For a non-zero width or
 * height, the value is read as a percentage of the screen or as dp, limited by the parent's spec,
 * and then imposed exactly; a zero keeps the parent's spec for that direction. Customization is
 * applied again whenever the button gets a non-empty size. Touches register the button with
 * UIManager, and the flag set through setWantsToShowSomething is what getWantsToShowPressed
 * reports.
 */
package com.brinetec.key6b8903fa.controls;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.brinetec.key6b8903fa.controls.ct.ControlCT;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.CustomizationHelper;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;

public class MMDButton extends Button implements UIManager.UIManagableView {
	protected ControlCT ct = null;
	protected boolean wantsToShowSomething = false;
	
	public MMDButton(Context context) {
		super(context);
	}

	public MMDButton(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}

	/**
	 * Until a control is set, onMeasure behaves like a plain Button.
	 */
	public void setControl(ControlCT ct) {
		this.ct = ct;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);
		
		// Zero-sized layouts are skipped, so customization is only applied once the button has
		// real dimensions.
		if(w == 0 || h == 0)
			return;
		
		CustomizationHelper.applyCustomization(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		if(ct == null)
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else {
			int msw;
			// A zero width keeps the parent's spec for the width unchanged.
			if(ct.control.width == 0) {
				msw = widthMeasureSpec;
			} else {
				int maxWidth;
				if(ct.control.sizeUnit == Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT) {
					int widthPercent = ct.control.width;				
					// The percentage is applied to the screen width and then limited by the
					// parent's spec. Example: 50% of a 720 px screen gives 360, and under AT_MOST
					// 300 that becomes an exact 300. This branch casts the context to Activity, so
					// the button must be created with an activity context.
					maxWidth = Utils.getScreenWidth((Activity)getContext()) * widthPercent / 100;
					maxWidth = resolveSize(maxWidth, widthMeasureSpec);
				} else {
					int w = ct.control.width;
					// In the other unit, the width is a dp value converted to pixels before
					// resolveSize limits it.
					maxWidth = resolveSize(Utils.convertDpToPx(getContext(), w), widthMeasureSpec);
				}
				msw = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);;
			}
			int msh;
			// Heights follow the same rules as widths, but against the screen height and the
			// parent's height spec.
			if(ct.control.height == 0) {
				msh = heightMeasureSpec;
			} else {
				int maxHeight;
				if(ct.control.sizeUnit == Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT) {
					int heightPercent = ct.control.height;
					maxHeight = Utils.getScreenHeight((Activity)getContext()) * heightPercent / 100;
					maxHeight = resolveSize(maxHeight, heightMeasureSpec);
				} else {
					int h = ct.control.height;
					maxHeight = resolveSize(Utils.convertDpToPx(getContext(), h), heightMeasureSpec);
				}
				msh = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);;
			}
			super.onMeasure(msw, msh);
		}
		
		
	}	
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {

		// On ACTION_DOWN the button registers itself with UIManager. Returning false means the
		// event is never reported as consumed, whatever the Button itself did with it.
		if(event.getAction() == MotionEvent.ACTION_DOWN)
			UIManager.addTouchEventView(this);
    	
		super.onTouchEvent(event);
		
		return false;
    }	

	
	@Override
	public void finalizeAfterGrabLost() {
		// When the grab is lost, both the selected and pressed states are cleared so the button
		// does not stay highlighted.
		setSelected(false);
		setPressed(false);
	}	

	
	@Override
	public boolean getWantsToShowPressed() {
		return wantsToShowSomething;
	}

	@Override
	public void setWantsToShowSomething(boolean wantsToShowSomething) {
		this.wantsToShowSomething = wantsToShowSomething;
	}

	
}
