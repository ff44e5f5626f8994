/*
 * A HorizontalScrollView with the same control-driven sizing, fill and border as MMDFrameLayout,
 * but without a background image or pressed overlay. Fill and border are offset by the scroll
 * position, so they stay over the visible area while the content moves. Touch handling registers
 * with UIManager on touch-down and ignores moves until the finger is more than 30 px horizontally
 * from where it went down. onScrollChanged records whether the last scroll moved horizontally, and
 * onTouchEvent returns that flag for moves past the threshold.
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
import android.widget.HorizontalScrollView;

import com.brinetec.key6b8903fa.controls.ct.ControlCT;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.ControlHelper;
import com.brinetec.key6b8903fa.model.CustomizationHelper;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;

public class MMDHorizontalScrollView extends HorizontalScrollView implements UIManager.UIManagableView
{
	public MMDHorizontalScrollView(Context context)
	{
		super(context);
	}
	
	public MMDHorizontalScrollView(Context context, AttributeSet attrSet)
	{
		super(context, attrSet);
	}
	
	protected ControlCT ct = null;

	public void setControl(ControlCT ct)
	{
		this.ct = ct;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		if (w == 0 || h == 0)
			return;
				
		// Customization is applied only once the view has a real size.
		CustomizationHelper.applyCustomization(this);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{	
		if (ct == null)
		
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		else
		{

			int msw = widthMeasureSpec;
			// Same sizing as MMDFrameLayout: a width or height of 0 keeps the parent's spec; other
			// values are a screen percentage or dp, clamped by resolveSize.
			if (ct.control.width != 0)
			{
				int lastMeasuredWidth = 0;
				if (ct.control.sizeUnit == Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT)
					lastMeasuredWidth = resolveSize(Utils.getScreenWidth((Activity)getContext())*ct.control.width/100, widthMeasureSpec);
				else
					lastMeasuredWidth = resolveSize(Utils.convertDpToPx(getContext(), ct.control.width), widthMeasureSpec);
				msw = MeasureSpec.makeMeasureSpec(lastMeasuredWidth, MeasureSpec.EXACTLY);
			}
			int msh = heightMeasureSpec;
			if (ct.control.height != 0)
			{
				int lastMeasuredHeight = 0;
				if (ct.control.sizeUnit == Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT)
					lastMeasuredHeight = resolveSize(Utils.getScreenHeight((Activity)getContext())*ct.control.height/100, heightMeasureSpec);
				else
					lastMeasuredHeight = resolveSize(Utils.convertDpToPx(getContext(), ct.control.height), heightMeasureSpec);
				msh = MeasureSpec.makeMeasureSpec(lastMeasuredHeight, MeasureSpec.EXACTLY);
			}
			
			super.onMeasure(msw, msh);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{				
		int oneDpPixel = Utils.convertDpToPx(getContext(), 1);
		
		if (bgColorPaint != null)
		{
			// The canvas is scrolled with the content, so the scroll offset is added. Scrolled 200
			// px, the fill spans x from 200 to 200 plus the width, which is the visible area.
			if (cornerPxRadius > 0)
				canvas.drawRoundRect(new RectF(getScrollX(),getScrollY(),getScrollX()+getWidth()-1,getScrollY()+getHeight()-1), cornerPxRadius, cornerPxRadius, bgColorPaint);
			else 
				canvas.drawRect(new Rect(getScrollX(), getScrollY(), getScrollX()+getWidth(), getScrollY()+getHeight()), bgColorPaint); 
		}
		
		if (borderColorPaint != null)
		{
			if (cornerPxRadius > 0)
				canvas.drawRoundRect(new RectF(getScrollX()+oneDpPixel/2,getScrollY()+oneDpPixel/2,getScrollX()+getWidth()-oneDpPixel/2,getScrollY()+ getHeight()-oneDpPixel/2), cornerPxRadius-oneDpPixel, cornerPxRadius-oneDpPixel, borderColorPaint);
			else 
				canvas.drawRect(new Rect(getScrollX()+oneDpPixel/2, getScrollY()+oneDpPixel/2, getScrollX()+getWidth()-oneDpPixel/2, getScrollY()+getHeight()-oneDpPixel/2), borderColorPaint); 
		}

		super.onDraw(canvas);
	}
		
	protected Paint bgColorPaint = null;
	protected Paint borderColorPaint = null;
	protected int cornerPxRadius = 0;

	public void setBackgroundColor(String color, int transparency)
	{
		if (transparency == 0)
			return;
		
		bgColorPaint = ControlHelper.getBackgroundColorPaint(color, transparency);
		
		// to allow the view to draw 
		setWillNotDraw(false);
	}
	
	/**
	 * Only the pixel radius is stored; there is no image here to re-clip.
	 */
	public void setCornerRadius(int dpRadius)
	{
		cornerPxRadius = Utils.convertDpToPx(getContext(), dpRadius);
	}
	
	public void setBorder(String color, int size)
	{		
		if (size == 0)
			return;
		
		borderColorPaint = ControlHelper.getBorderColorPaint(getContext(), color, size);
		
		setWillNotDraw(false);
	}
	
	/**
	 * downX is the touch-down x position used for the move threshold; hasScrolled is set by
	 * onScrollChanged.
	 */
	protected float downX = 0;
	protected boolean hasScrolled = false;
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		boolean result = false;
		
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			UIManager.addTouchEventView(this);
			downX = ev.getX();	
			// Each new gesture clears the scroll flag, so an earlier gesture cannot make a move
			// report true.
			hasScrolled = false;
		}
		if (ev.getAction() == MotionEvent.ACTION_MOVE)
		{
			// only scroll once the horizontal move exceeds the threshold
			if (Math.abs(ev.getX() - downX) > 30)
			{
				super.onTouchEvent(ev);
				// The superclass result is discarded; true is returned only if the last scroll
				// callback saw a horizontal change.
				result = hasScrolled;
			}
		}
		else
			super.onTouchEvent(ev);
		
		return result;		
	}

	@Override
	public void finalizeAfterGrabLost()
	{
	}
	
	@Override
	public boolean getWantsToShowPressed()
	{
		// This view never asks to show a pressed state.
		return false;
	}

	@Override
	public void setWantsToShowSomething(boolean wantsToShow)
	{
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		// Only horizontal movement counts; the vertical values are not checked.
		if (l == oldl)
			hasScrolled = false;
		else
			hasScrolled = true;
		
		super.onScrollChanged(l, t, oldl, oldt);
	}

}
