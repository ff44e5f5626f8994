/*
 * Custom ScrollView that takes its size from an attached ControlCT and paints a colour and a
 * border, either of which can have rounded corners. It also filters touch input. A move reaches
 * the ScrollView only once the finger is more than 30 px vertically from where it went down.
 * onScrollChanged records whether the vertical offset changed, and onTouchEvent reports that back.
 * Down events register the view with UIManager.
 */
package com.brinetec.key6b8903fa.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.brinetec.key6b8903fa.controls.ct.ControlCT;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.ControlHelper;
import com.brinetec.key6b8903fa.model.CustomizationHelper;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;

public class MMDScrollView extends ScrollView implements UIManager.UIManagableView {
	protected ControlCT ct = null;

	protected Paint bgColorPaint = null;
	protected Paint borderColorPaint = null;
	/**
	 * Set in px from dp by setCornerRadius; a value of 0 selects plain rectangles in onDraw.
	 */
	protected int   cornerPxRadius = 0;

	// for catching scrolling events
	protected float downY;
	/**
	 * Set by onScrollChanged when the vertical offset changes, and cleared on each down event.
	 */
	protected boolean hasScrolled;

	public MMDScrollView (Context context) {
		super(context);
	}

	public MMDScrollView (Context context, AttributeSet attrs) {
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

	// given the provided dimensions of control...
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		if (ct == null) {
			super.onMeasure (widthMeasureSpec, heightMeasureSpec);
		} else {
			// A dimension of 0 passes the parent's spec through. Any other value becomes an
			// EXACTLY spec, computed as a percent of the screen or from dp and capped by
			// resolveSize.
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

	@Override
	protected void onDraw (Canvas canvas) {
		int oneDpPixel = Utils.convertDpToPx (getContext(), 1.0F);
		// The rectangles are offset by the scroll position because the canvas is translated by it.
		// This keeps the colour and border on the visible area instead of scrolling with the
		// content.
		if (bgColorPaint != null) {
			if (cornerPxRadius > 0) {
				canvas.drawRoundRect (
						new RectF (getScrollX(),
								getScrollY(),
								getScrollX() + getWidth() - 1,
								getScrollY() + getHeight() - 1),
						cornerPxRadius, cornerPxRadius,
						bgColorPaint);
			} else {
				canvas.drawRect(new Rect (
						getScrollX(),
						getScrollY(),
						getScrollX() + getWidth (),
						getScrollY() + getHeight ()),
						bgColorPaint);
			}
		}

		if (borderColorPaint != null) {
			if (cornerPxRadius > 0) {
				// The border is inset by half a dp and its corner radius shrinks by a whole dp.
				// For example, a 12 px radius at 3 px per dp becomes 9 px.
				canvas.drawRoundRect (
						new RectF (getScrollX() + oneDpPixel / 2,
								getScrollY() + oneDpPixel / 2,
								getScrollX() + getWidth () - oneDpPixel / 2,
								getScrollY() + getHeight () - oneDpPixel / 2),
								cornerPxRadius - oneDpPixel, cornerPxRadius - oneDpPixel,
								borderColorPaint);
			} else {
				canvas.drawRect (new Rect (
						getScrollX() + oneDpPixel / 2,
						getScrollY() + oneDpPixel / 2,
						getScrollX() + getWidth () - oneDpPixel / 2,
						getScrollY() + getHeight () - oneDpPixel / 2),
						borderColorPaint);
			}
		}

		super.onDraw (canvas);
	}

	public void setBackgroundColor (String color, int transparency) {
		if (transparency != 0) {
			bgColorPaint   = ControlHelper.getBackgroundColorPaint (color, transparency);
			setWillNotDraw(false);
		}
	}

	public void setCornerRadius (int dpRadius) {
		cornerPxRadius = Utils.convertDpToPx (getContext(), dpRadius);
	}

	public void setBorder (String color, int size) {
		if (size != 0) {
			borderColorPaint = ControlHelper.getBorderColorPaint (getContext(), color, size);
			setWillNotDraw (false);
		}
	}

	@Override
	public boolean onTouchEvent (MotionEvent ev) {
		boolean didScroll = false;
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			UIManager.addTouchEventView (this);
			downY = ev.getY();
			hasScrolled = false;
		}

		// moves are only passed on once the finger has travelled far enough
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// Example: after a down at y 100, a move to y 120 is dropped and a move to y 140 is
			// passed on. The threshold of 30 is in raw pixels, not dp.
			if (Math.abs (ev.getY() - downY) > 30) {
				super.onTouchEvent (ev);
				// hasScrolled is read after the ScrollView has handled this move.
				didScroll = hasScrolled;
			}
		} else {
			super.onTouchEvent (ev);
		}

		// Whatever the ScrollView returned is ignored; only a passed-on move while the view is
		// scrolling vertically yields true.
		return didScroll;
	}

	@Override
	protected void onScrollChanged (int l, int t, int oldl, int oldt) {
		// Only vertical movement counts, so a horizontal-only change sets false.
		if (t == oldt) {
			hasScrolled = false;
		} else {
			hasScrolled = true;
		}

		super.onScrollChanged(l, t, oldl, oldt);
	}

	@Override
	public boolean getWantsToShowPressed() {
		// This view never shows a pressed state, and the other two callbacks do nothing for it.
		return false;
	}

	@Override
	public void setWantsToShowSomething (boolean show) {
	}

	@Override
	public void finalizeAfterGrabLost() {
	}

}
