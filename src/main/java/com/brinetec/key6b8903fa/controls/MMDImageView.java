/*
 * Image view whose size can be fixed by an attached ControlCT, in dp or as a percentage of the
 * screen, and which can paint a background fill, a border and a translucent frame around the
 * visible picture. The setters store paints and clear the will-not-draw flag. onDraw then layers
 * the fill, the border, the picture drawn by ImageView, and the frame on top. A touch-down
 * registers the view with UIManager, and the pressed look is shown by dimming the image while it
 * is drawn.
 */
package com.brinetec.key6b8903fa.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.brinetec.key6b8903fa.controls.ct.ControlCT;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.ControlHelper;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;

public class MMDImageView extends ImageView implements UIManager.UIManagableView {
	
	/**
	 * Frame stroke thickness in dp; onDraw insets the frame by half of it, in pixels, so the whole
	 * stroke lands on the picture and none spills past its edge.
	 */
	static final int fadingEdgeSize = 4;
	protected ControlCT ct = null;
	protected Bitmap fadingEdgesBitmap = null;
	protected boolean drawFadingEdges = false;
	protected Paint fadingEdgesPaint = null;
	protected Paint bgColorPaint = null;
	protected Paint borderColorPaint = null;
	/**
	 * Returned by getWantsToShowPressed and changed only through setWantsToShowSomething.
	 */
	protected boolean wantsToShowSomething = false;
	
	private void init() {
		fadingEdgesPaint = new Paint();
		fadingEdgesPaint.setColor(Color.parseColor("#77FFFFFF"));
		fadingEdgesPaint.setStrokeWidth(Utils.convertDpToPx(getContext(), fadingEdgeSize));
		fadingEdgesPaint.setStyle(Paint.Style.STROKE);
	}
	
    public MMDImageView(Context context) {
		super(context);
		init();
	}

	public MMDImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
		    
    /**
     * Until a control is set, onMeasure leaves sizing entirely to ImageView.
     */
    public void setControl(ControlCT ct) {
    	this.ct = ct;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    }    
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (getVisibility() == View.GONE) {
                setMeasuredDimension(0, 0);
        }            

    	if (ct == null) {
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	} else {
        	int msw = widthMeasureSpec;
        	int msh = heightMeasureSpec;
        	
        	// A nonzero width replaces the parent's spec with an EXACTLY spec, and resolveSize
        	// still honours the parent's limit: with a 1080 px screen and width 50 in percent
        	// units the wish is 540 px, which becomes 400 under an AT_MOST 400 spec. A width of 0
        	// keeps the parent's spec.
        	if (ct.control.width != 0) {
        		int widthSpecSize;
        		
        		if (ct.control.sizeUnit == Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT) {
        			widthSpecSize = resolveSize(Utils.getScreenWidth((Activity) getContext()) * ct.control.width / 100, widthMeasureSpec);
        		} else {
        			widthSpecSize = resolveSize(Utils.convertDpToPx(getContext(), ct.control.width), widthMeasureSpec);
        		}        			
        		
        		msw = MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.EXACTLY);
        	}
        	
        	if (ct.control.height != 0) {
        		int heightSpecSize;
        		
        		if (ct.control.sizeUnit == Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT) {
        			heightSpecSize = resolveSize(Utils.getScreenHeight((Activity) getContext()) * ct.control.height / 100, heightMeasureSpec);
        		} else {
        			heightSpecSize = resolveSize(Utils.convertDpToPx(getContext(), ct.control.height), heightMeasureSpec);
        		}        			

        		
        		msh = MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.EXACTLY);
        	}
        	
        	// If decoding or scaling the image runs out of memory during measuring, the view
        	// measures as 0 by 0 instead of failing the layout pass.
        	try {
        		super.onMeasure(msw, msh);
        	} catch (OutOfMemoryError e) {
        		e.printStackTrace();
        		setMeasuredDimension(0, 0);
        	}

    	}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The image and background are released when the view leaves the window, and nothing in
		// this class restores them on reattach.
		setImageDrawable(null);
		setBackgroundDrawable(null);
		
		System.gc();
	}	

	@Override
	protected void onDraw(Canvas canvas) {
		int paddingLeft = getPaddingLeft(), paddingTop = getPaddingTop(), paddingRight = getPaddingRight(), paddingBottom = getPaddingBottom();
		int paddingW = getPaddingLeft() + getPaddingRight(), paddingH = getPaddingTop() + getPaddingBottom();
		int oneDpPixel = Utils.convertDpToPx(getContext(), 1), fourDpPixel = Utils.convertDpToPx(getContext(), fadingEdgeSize);

		// setAlpha here sets the image alpha on a 0 to 255 scale, so the picture is drawn dimmed
		// while pressed; the matching call at the end restores full opacity.
		if (UIManager.canShowPressed(this)) {
			setAlpha(150);
		}
		
		if (bgColorPaint != null) {
			// The fill stops one pixel short of the right and bottom edges.
			canvas.drawRect(new Rect(0, 0, getWidth() - 1, getHeight() - 1), bgColorPaint);			
		}

		if (borderColorPaint != null) {
			// The rectangle is inset by half a dp so a stroke centred on it stays inside the view.
			canvas.drawRect(new Rect(oneDpPixel / 2, oneDpPixel / 2, getWidth() - 1 - oneDpPixel / 2  , getHeight() - 1 - oneDpPixel / 2), borderColorPaint);			
		}
		
		// The picture is drawn after the fill and border, so both lie beneath it, while the frame
		// below is drawn over it.
		super.onDraw(canvas);
		
		if (drawFadingEdges && getDrawable() != null) {
			float picW = getDrawable().getIntrinsicWidth();
			float picH = getDrawable().getIntrinsicHeight();
			ScaleType scaleType = getScaleType();
			// Size of the content area inside the padding; the picture's placement is worked out
			// within it.
			Rect rect = new Rect(0, 0, getWidth() - paddingW , getHeight() - paddingH);
			
			if (picW > 0 && picH > 0) {
				if (scaleType == ScaleType.CENTER_INSIDE || scaleType == ScaleType.FIT_CENTER) {
					float limitedW, limitedH, limitedX, limitedY;
					
					// CENTER_INSIDE keeps a picture at its intrinsic size when it already fits;
					// otherwise the axis with the larger overflow ratio limits the scale. For a
					// 200x100 area and a 400x100 picture the ratios are 2 and 1, so the width is
					// limited: 200 wide, 50 high, centred at x 0 and y 25.
					if (picW <= rect.width() && picH <= rect.height() && scaleType == ScaleType.CENTER_INSIDE) {
						limitedW = picW;
						limitedH = picH;						
					} else if (picW / rect.width() > picH / rect.height()) {
						limitedW = rect.width();
						limitedH = picH * limitedW / picW;						
					} else {
						limitedH = rect.height();
						limitedW = picW * limitedH / picH;
					}

					limitedX = (rect.width() - limitedW) / 2;
					limitedY = (rect.height() - limitedH) / 2; 
					
					// The frame rectangle is the centred picture bounds, shifted by the padding
					// and shrunk by half the stroke on every side.
					Rect limitedRect = new Rect((int) (paddingLeft + limitedX + fourDpPixel / 2), 
							(int) (paddingTop + limitedY + fourDpPixel / 2), 
							(int) (paddingLeft + limitedX + limitedW - fourDpPixel / 2), 
							(int) (paddingTop + limitedY + limitedH - fourDpPixel / 2));
					
					canvas.drawRect(limitedRect, fadingEdgesPaint);					
				} else if (scaleType == ScaleType.FIT_XY) {
					canvas.drawRect(new Rect(fourDpPixel / 2 + paddingLeft, fourDpPixel / 2 + paddingTop, 
							getWidth() - paddingRight - fourDpPixel / 2, getHeight() - paddingBottom - fourDpPixel / 2), fadingEdgesPaint);
				}				
			} 			
		}
		
		if (UIManager.canShowPressed(this)) {
			setAlpha(255);
		}		
	}
		
	/**
	 * An opacity of 0 is ignored and keeps any earlier fill paint, so a fill cannot be removed
	 * through this call.
	 */
	public void setBackgroundColor(String col, int opacity) {
		if (opacity != 0) {
			bgColorPaint = ControlHelper.getBackgroundColorPaint(col, opacity);
			setWillNotDraw(false);
		}
	}
		
	/**
	 * A width of 0 is ignored and leaves any earlier border paint in place.
	 */
	public void setBorder(String col, int width) {
		if (width != 0) {
			borderColorPaint = ControlHelper.getBorderColorPaint(getContext(), col, width);
			setWillNotDraw(false);
		}
	}	
	
	/**
	 * Once enabled, the frame stays on for this view, since no call here turns it off.
	 */
	public void setDrawFadingEdges() {
		drawFadingEdges = true;
		setWillNotDraw(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the down event registers the view with UIManager; later events of the gesture are
		// not registered here.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			UIManager.addTouchEventView(this);
		}
		super.onTouchEvent(event);
		
		// Returning false means the view does not consume the gesture, so Android does not send it
		// the rest of the events after the down.
		return false;
	}
	
	@Override
	public void finalizeAfterGrabLost() {
	}
	
	@Override
	public boolean getWantsToShowPressed() {
		return wantsToShowSomething;
	}

	@Override
	public void setWantsToShowSomething(boolean wants) {
		wantsToShowSomething = wants;
	}	
}
