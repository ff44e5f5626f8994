/*
 * A FrameLayout that paints its own configurable background layers: a fill colour, an image that
 * is scaled and optionally clipped to rounded corners, a border, and a pressed overlay. When a
 * control is attached, it forces its measured width and height from that control's values, given
 * as a screen percentage or in dp. On touch-down it registers with UIManager, which decides
 * through canShowPressed whether the overlay is drawn. The background image depends on the current
 * size, so it is rebuilt on size change and on corner-radius change. onStop releases the bitmap
 * while keeping the image path, so onStart can reload it.
 */
package com.brinetec.key6b8903fa.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.brinetec.key6b8903fa.controls.ct.ControlCT;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.ControlHelper;
import com.brinetec.key6b8903fa.model.CustomizationHelper;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;

public class MMDFrameLayout extends FrameLayout implements UIManager.UIManagableView
{
	public MMDFrameLayout(Context context)
	{
		super(context);
	}
	
	public MMDFrameLayout(Context context, AttributeSet attrSet)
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
		// With zero width or height, no bitmap or pressed paint can be sized, so nothing is
		// prepared.
		if (w == 0 || h == 0)
			return;
		
		// The image is prepared first, then customization is applied, then the pressed paint is
		// made for the new w by h.
		prepareBackgroundImage();
		
		CustomizationHelper.applyCustomization(this);
		
		pressedLayoutPaint = CustomizationHelper.getPressedLayoutPaint(w, h);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{		
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			UIManager.addTouchEventView(this);
		
		
		// The superclass still updates its press and click state, but its return value is
		// discarded and false is returned.
		super.onTouchEvent(ev);

		return false;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{	
		// Without a control, the parent's measure specs are used unchanged.
		if (ct == null)
		
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		else
		{

			int msw = widthMeasureSpec;
			if (ct.control.width != 0)
			{
				int lastMeasuredWidth = 0;
				// In percent mode the context must be an Activity. With a 1080 px screen and width
				// 50, the request is 540 px, then resolveSize clamps it to the parent's spec and
				// it is fixed as EXACTLY.
				if (ct.control.sizeUnit == Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT)
					lastMeasuredWidth = resolveSize(Utils.getScreenWidth((Activity)getContext())*ct.control.width/100, widthMeasureSpec);
				else
					lastMeasuredWidth = resolveSize(Utils.convertDpToPx(getContext(), ct.control.width), widthMeasureSpec);
				msw = MeasureSpec.makeMeasureSpec(lastMeasuredWidth, MeasureSpec.EXACTLY);
			}
			int msh = heightMeasureSpec;
			// A height of 0 keeps the parent's height spec, just as a width of 0 does for width.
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
	
	/**
	 * An empty path means no background image; bgImgBitmap holds the scaled and clipped result
	 * that onDraw uses.
	 */
	protected String bgimg = "";
	protected Bitmap bgImgBitmap = null;
	protected Paint bgColorPaint = null;
	protected Paint borderColorPaint = null;
	protected int cornerPxRadius = 0;
	protected Paint pressedLayoutPaint = null;
	
	@Override
	protected void onDraw(Canvas canvas)
	{				
		int oneDpPixel = Utils.convertDpToPx(getContext(), 1);
		
		// Layers are drawn in this order: fill, image, border, the superclass's own drawing, then
		// the pressed overlay on top.
		if (bgColorPaint != null)
		{
			if (cornerPxRadius > 0)
				canvas.drawRoundRect(new RectF(0,0,getWidth()-1,getHeight()-1), cornerPxRadius, cornerPxRadius, bgColorPaint);
			else 
				canvas.drawRect(new Rect(0, 0, getWidth()-1, getHeight()-1), bgColorPaint); 
		}
		
		if (bgImgBitmap != null)
		{
			Rect destRect = new Rect(0, 0, getWidth(), getHeight());
			
			try
			{				
				// A null source rect stretches the whole bitmap over the view.
				canvas.drawBitmap(bgImgBitmap, null, destRect, null);				
			}

			catch (Exception e)
			{				
				Log.e("BrineTec", "FrameLayout background bitmap drawing exception!");
				e.printStackTrace();
			}	
		}
		
		if (borderColorPaint != null)
		{
			// The border rectangle is inset by half a dp on each side, and its corner radius is
			// reduced by one dp.
			if (cornerPxRadius > 0)
				canvas.drawRoundRect(new RectF(oneDpPixel/2,oneDpPixel/2,getWidth()-oneDpPixel/2,getHeight()-oneDpPixel/2), cornerPxRadius-oneDpPixel, cornerPxRadius-oneDpPixel, borderColorPaint);
			else 
				canvas.drawRect(new Rect(oneDpPixel/2, oneDpPixel/2, getWidth()-oneDpPixel/2, getHeight()-oneDpPixel/2), borderColorPaint); 
		}

		super.onDraw(canvas);
		
		if (UIManager.canShowPressed(this))
		{
			// The paint is null until the first non-zero onSizeChanged, so no overlay is drawn
			// before that.
			if (pressedLayoutPaint != null)
			{
				if (cornerPxRadius > 0)
					canvas.drawRoundRect(new RectF(0,0,getWidth()-1,getHeight()-1), cornerPxRadius, cornerPxRadius, pressedLayoutPaint);
				else 
					canvas.drawRect(new Rect(0, 0, getWidth()-1, getHeight()-1), pressedLayoutPaint);
			}
		}
	}
	
	public void setBackgroundImage(String img)
	{
		// Null or empty input keeps the earlier path, which is what lets onStop's null call leave
		// bgimg for onStart.
		if (img == null || img.equals(""))
			return;
		
		this.bgimg = img;
		
		prepareBackgroundImage();
		
		// to allow FrameLayout to draw 
		setWillNotDraw(false);		
	}
	
	protected void prepareBackgroundImage()
	{
		// The old bitmap is dropped first, so a failed reload leaves nothing stale to draw.
		if (bgImgBitmap != null)
			bgImgBitmap = null;
			
		// Before layout, the size is 0, so this returns; onSizeChanged calls again once a size is
		// known.
		if (bgimg.equals("") || getWidth() == 0 || getHeight() == 0)
			return;
		
		GlobalState gs = Utils.getApplication(getContext());
		String bgimgpath = Utils.getConfigFileFullPath(getContext(), bgimg);		
		Bitmap originalBitmap = gs.getImageCache().loadImageFromPathWithMax(bgimgpath, getWidth(), getHeight());				
				
		if (originalBitmap == null)
		{
			bgImgBitmap = null;
			Log.e("BrineTec", "Unable to prepare specific background image.");
		}
		else
		{				
			// A bitmap larger in either dimension is resized to exactly the view size, so 800x600
			// into a 400x400 view becomes 400x400 and the aspect ratio is not kept. Smaller
			// bitmaps are stretched at draw time instead.
			if (originalBitmap.getWidth() > getWidth() || originalBitmap.getHeight() > getHeight())
			{													
				bgImgBitmap = Bitmap.createScaledBitmap(originalBitmap, getWidth(), getHeight(), false);
			}
			else
			{
				bgImgBitmap = originalBitmap;				
			}			
			
			if (cornerPxRadius > 0)
			{
				// draw a rounded rectangle into a bitmap, then use PorterDuff.Mode.SRC_IN to clip the image to it
				Bitmap output = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(output);
				
				Rect destRect = new Rect(0, 0, getWidth(), getHeight());

				Paint paint = new Paint();
				RectF rectF = new RectF(destRect);
				float roundPx = cornerPxRadius;

				paint.setAntiAlias(true);
				c.drawARGB(0, 0, 0, 0);
				paint.setColor(0xFF424242);
				c.drawRoundRect(rectF, roundPx, roundPx, paint);

				// With SRC_IN, the image keeps only the pixels where the rounded rectangle was
				// drawn, so the corners become transparent.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				c.drawBitmap(bgImgBitmap, null, destRect, paint);
				
				bgImgBitmap = output;
			}
			
		}		
	}
	
	public void setBackgroundColor(String color, int transparency)
	{
		// A transparency of 0 is ignored and keeps any earlier paint.
		if (transparency == 0)
			return;
		
		bgColorPaint = ControlHelper.getBackgroundColorPaint(color, transparency);
		
		// to allow FrameLayout to draw 
		setWillNotDraw(false);
	}
	
	public void setCornerRadius(int dpRadius)
	{
		// The radius is stored in pixels, and the image is re-clipped to the new corners.
		cornerPxRadius = Utils.convertDpToPx(getContext(), dpRadius);
		
		prepareBackgroundImage();
	}
	
	public void setBorder(String color, int size)
	{		
		// A size of 0 is ignored and keeps any earlier border.
		if (size == 0)
			return;
		
		borderColorPaint = ControlHelper.getBorderColorPaint(getContext(), color, size);
		
		setWillNotDraw(false);
	}

	@Override
	public void finalizeAfterGrabLost()
	{
	}
	
	/**
	 * Stored by setWantsToShowSomething and reported back by getWantsToShowPressed.
	 */
	protected boolean wantsToShowSomething = false;
	
	@Override
	public boolean getWantsToShowPressed()
	{
		return wantsToShowSomething;
	}

	@Override
	public void setWantsToShowSomething(boolean wantsToShow)
	{
		wantsToShowSomething = wantsToShow;
	}
	
	public void onStart()
	{
		// set bg image
		setBackgroundImage(bgimg);
	}
	
	/**
	 * The background drawable and bitmap are released, but bgimg is kept, because
	 * setBackgroundImage(null) returns early.
	 */
	public void onStop()
	{
		// destroy bg image
		setBackgroundDrawable(null);
		setBackgroundImage(null);
		bgImgBitmap = null;		
	}
}
