/*
 * Spinner that takes its size from an attached ControlCT and can report every programmatic
 * selection, including reselecting the current item. The extra listener is kept apart from the
 * usual OnItemSelectedListener, and setSelection invokes it directly.
 */
package com.brinetec.key6b8903fa.controls;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.brinetec.key6b8903fa.controls.ct.ControlCT;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.CustomizationHelper;
import com.brinetec.key6b8903fa.model.Utils;

public class MMDSpinner extends Spinner {
	protected ControlCT ct = null;
	protected boolean canCustomize = true;
	/**
	 * Called from setSelection whether or not the position changed; it is set through
	 * setOnItemSelectedEvenIfUnchangedListener.
	 */
	protected AdapterView.OnItemSelectedListener listener;
	
	public MMDSpinner (Context context) {
		super(context);
	}

	public MMDSpinner (Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void setSelection (int selection) {
		super.setSelection (selection);
		// This fires after super.setSelection, even when the index is unchanged. The listener
		// receives a null parent, a null view and an id of 0, so only the position is usable.
		if (listener != null)
			listener.onItemSelected (null,  null, selection, 0);
	}
	
	public void setOnItemSelectedEvenIfUnchangedListener (AdapterView.OnItemSelectedListener listener) {
		this.listener = listener;
	}

	public void setControl (ControlCT ct) {
		this.ct = ct;
	}
	
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		// Customization runs only once the spinner has a real size.
		if (w != 0 && h != 0) {
			CustomizationHelper.applyCustomization (this);
		}
	}
	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		if (ct == null) {
			super.onMeasure (widthMeasureSpec, heightMeasureSpec);
		} else {
			// A width or height of 0 keeps the parent's spec for that axis. Any other value
			// becomes an EXACTLY spec: a percent of the screen (25 percent of 800 px gives 200) or
			// a dp size, resolved against the parent's spec.
			int msw;
			if (ct.control.width == 0) {
				msw = widthMeasureSpec;
			} else {
				int resolvedWidth; 

				if (ct.control.sizeUnit == Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT) {
					resolvedWidth = resolveSize(Utils.getScreenWidth ((Activity) getContext()) * ct.control.width / 100, widthMeasureSpec);
				} else {
					resolvedWidth = resolveSize(Utils.convertDpToPx (getContext(), ct.control.width), widthMeasureSpec);
				}

				msw = MeasureSpec.makeMeasureSpec(resolvedWidth, MeasureSpec.EXACTLY);
			}
			int msh;
			if (ct.control.height == 0) {
				msh = heightMeasureSpec;
			} else {
				int resolvedHeight;

				if (ct.control.sizeUnit == Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT) {
					resolvedHeight = resolveSize(Utils.getScreenHeight ((Activity) getContext()) * ct.control.height / 100, heightMeasureSpec);
				} else {
					resolvedHeight = resolveSize(Utils.convertDpToPx (getContext(), ct.control.height), heightMeasureSpec);
				}

				msh = MeasureSpec.makeMeasureSpec(resolvedHeight, MeasureSpec.EXACTLY);
			}

			super.onMeasure (msw, msh);
		}
	}
}
