/*
 * Text input that takes its size from a configured control and marks mandatory fields with a red
 * asterisk near the top-right corner. Both onMeasure and onDraw fall back to plain EditText
 * behaviour while control is null, so setControl must run first for either to take effect. A press
 * is reported to UIManager before normal touch handling.
 */
package com.brinetec.key6b8903fa.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;

public class MMDTextInputControl extends EditText implements UIManager.UIManagableView {
	protected boolean focused = false;
	protected Configuration.FreeLayoutState.TextInputControl control = null;
	Paint mandatoryPaint;
	
	/**
	 * Besides storing the control, builds the red 20 dp paint for the asterisk; onDraw reads that
	 * paint only when control is set, and both are assigned here together.
	 */
	public void setControl(Configuration.FreeLayoutState.TextInputControl _control) {
		control = _control;
		
		mandatoryPaint = new Paint();
		mandatoryPaint.setColor(0xffff0000);
		mandatoryPaint.setStyle(Paint.Style.FILL);
		mandatoryPaint.setTextSize(Utils.convertDpToPx(getContext(), 20));
	}

	public MMDTextInputControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MMDTextInputControl(Context context) {
		super(context);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int dpValue20 = Utils.convertDpToPx(getContext(), 20);
		
		super.onDraw(canvas);
		
		if (control != null) {
			if (control.mandatory) {
				// The asterisk is drawn after the text so it stays on top, 10 dp left of the right
				// edge with its baseline 20 dp down.
				canvas.drawText("*", getWidth()-dpValue20/2, dpValue20, mandatoryPaint);
			}
		}
	}
		
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (control == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int msw, msh;
        int resolvedWidth;
        int resolvedHeight;

        // Width always comes from the configuration: a percent of the screen width or a dp value,
        // capped by resolveSize under AT_MOST and then forced to EXACTLY.
        if (control.sizeUnit == Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT) {
            resolvedWidth = (control.width * Utils.getScreenWidth((Activity) getContext())) / 100;
            resolvedWidth = resolveSize(resolvedWidth, widthMeasureSpec);
        } else {
            resolvedWidth = resolveSize(Utils.convertDpToPx(getContext(), control.width), widthMeasureSpec);
        }

        msw = MeasureSpec.makeMeasureSpec(resolvedWidth, MeasureSpec.EXACTLY);

        // Only multiline inputs use the configured height. Single-line ones are measured once at
        // the fixed width to get their natural text height, which is then capped by any nonzero
        // spec size.
        if (control.multiline) {
            if (control.sizeUnit == Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT) {
                resolvedHeight = (control.height * Utils.getScreenHeight((Activity) getContext())) / 100;
                resolvedHeight = resolveSize(resolvedHeight, heightMeasureSpec);
            } else {
                resolvedHeight = resolveSize(Utils.convertDpToPx(getContext(), control.height), heightMeasureSpec);
            }
            msh = MeasureSpec.makeMeasureSpec(resolvedHeight, MeasureSpec.EXACTLY);
        }
		else {
			super.onMeasure(msw, heightMeasureSpec);

            if (MeasureSpec.getSize(heightMeasureSpec) > 0) {
                resolvedHeight = Math.min(getMeasuredHeight(), MeasureSpec.getSize(heightMeasureSpec));
            }
            else {
        		resolvedHeight = getMeasuredHeight();
            }

            msh = MeasureSpec.makeMeasureSpec(resolvedHeight, MeasureSpec.EXACTLY);
		}
		
		// Final measure with both dimensions exact; this last call decides the stored size.
		super.onMeasure(msw, msh);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Only the initial press registers the view with UIManager; the event is still passed on
		// for normal handling.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			UIManager.addTouchEventView(this);
		
		return super.onTouchEvent(event);
	}
	
	/**
	 * Nothing is released when the grab is lost, and this view never asks for a pressed look or
	 * acts on a show request.
	 */
	@Override
	public void finalizeAfterGrabLost() {
		
	}

	@Override
	public boolean getWantsToShowPressed() {
		return false;
	}

	@Override
	public void setWantsToShowSomething(boolean wantsToShow) {
		
	}
}
