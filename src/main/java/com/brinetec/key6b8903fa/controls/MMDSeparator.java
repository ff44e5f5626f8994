/*
 * Horizontal separator line built on a LinearLayout. It is measured to the full screen width and
 * to the configured border thickness plus vertical padding, and it fills the area inside its
 * padding with a single colour.
 */
package com.brinetec.key6b8903fa.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.brinetec.key6b8903fa.controls.ct.ControlCT;
import com.brinetec.key6b8903fa.model.ControlHelper;
import com.brinetec.key6b8903fa.model.CustomizationHelper;
import com.brinetec.key6b8903fa.model.Utils;

public class MMDSeparator extends LinearLayout {
	protected ControlCT ct = null;

	protected Paint colorPaint = null;

	public MMDSeparator (Context context) {
		super(context);
	}

	public MMDSeparator (Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setControl (ControlCT ct) {
		this.ct = ct;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != 0 && h != 0) {
			CustomizationHelper.applyCustomization (this);
		}
	}
	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		if (ct == null) {
			super.onMeasure (widthMeasureSpec, heightMeasureSpec);
		} else {
			// The width ignores the configured width and always uses the screen width, capped by
			// the parent's spec.
			int resolvedWidth = resolveSize(Utils.getScreenWidth ((Activity) getContext()) * 100 / 100, widthMeasureSpec);			
			int msw = MeasureSpec.makeMeasureSpec(resolvedWidth, MeasureSpec.EXACTLY);

			// The height is borderSize in dp plus padding. For example, 2 dp at 2 px per dp with 4
			// px top and bottom padding gives 12 px.
			int resolvedHeight = resolveSize (Utils.convertDpToPx (getContext(), ct.control.borderSize) +
					getPaddingTop () + getPaddingBottom (), heightMeasureSpec);
			int msh = MeasureSpec.makeMeasureSpec(resolvedHeight, MeasureSpec.EXACTLY);

			super.onMeasure (msw, msh);
		}
	}

	@Override
	protected void onDraw (Canvas canvas) {
		// Only the area inside the padding is filled, so the padding becomes space around the
		// line; super.onDraw is not called.
		if (colorPaint != null) {
			canvas.drawRect (new Rect (getPaddingLeft(),
					getPaddingTop(),
					getWidth () - getPaddingRight(),
					getHeight () - getPaddingBottom()),
					colorPaint);
		}
	}

	public void setBackgroundColor (String color, int transparency) {
		// A transparency of 0 keeps any earlier colour; if none was set, the separator stays
		// unpainted.
		if (transparency != 0) {
			colorPaint   = ControlHelper.getBackgroundColorPaint (color, transparency);
			setWillNotDraw (false);
		}
	}
}
