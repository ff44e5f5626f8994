/*
 * Linear layout whose size can be fixed by an attached ControlCT, and which paints its own fill,
 * background picture, border, pressed overlay and top or bottom lines beneath its children. The
 * background picture is loaded from a configuration file path, only once the view has a nonzero
 * size. It is scaled down to the view size and, when a corner radius is set, clipped to a rounded
 * rectangle. onSizeChanged rebuilds the picture and pressed paint for each new size. onStop drops
 * the bitmap, and onStart reloads it from the remembered path.
 */
package com.brinetec.key6b8903fa.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.controls.ct.ControlCT;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.ControlHelper;
import com.brinetec.key6b8903fa.model.CustomizationHelper;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;

public class MMDLinearLayout extends LinearLayout implements UIManager.UIManagableView {
	
	protected ControlCT ct = null;
	protected boolean drawBottomBorder = false, drawTopBorder = false;
	protected String topBorderColor = null, bottomBorderColor = null;
	protected Paint topBorderPaint = null, bottomBorderPaint = null;  
	/**
	 * bgimg keeps the configured image path even after the bitmap is dropped, which lets onStart
	 * reload it. bgpicture is only stored and returned.
	 */
	protected String bgimg = "", bgpicture = "";
	/**
	 * Corner radius in pixels, converted from dp by setCornerRadius; 0 means square corners for
	 * fill, border, overlay and picture.
	 */
	protected int cornerPxRadius = 0;
	/**
	 * Picture ready to draw: either no larger than the view, or exactly view sized, and already
	 * rounded when a radius is set.
	 */
	protected Bitmap bgImgBitmap = null; 
	protected Paint bgColorPaint = null, borderColorPaint = null, pressedLayoutPaint = null;
	protected boolean wantsToShowSomething = false;
	
	public MMDLinearLayout(Context context) {
		super(context);
	}
	
    public MMDLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    public void setControl(ControlCT ct) {
    	this.ct = ct;
    }
    	
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	// Sizes of 0 are skipped, since prepareBackgroundImage would produce nothing and the
    	// pressed paint would be built for an empty area.
    	if (w == 0 || h == 0) {
    		return;
    	} 
    		
    	// The picture and the pressed paint both depend on the new size, so they are rebuilt here
    	// rather than when they are configured.
    	prepareBackgroundImage();
    	CustomizationHelper.applyCustomization(this);
    	pressedLayoutPaint = CustomizationHelper.getPressedLayoutPaint(w, h);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			UIManager.addTouchEventView(this);
		}    	
		
    	super.onTouchEvent(event);
    
    	return false;
    }    
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    	if (ct == null) {
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	} else {
        	int msw = widthMeasureSpec;
        	int msh = heightMeasureSpec;
        	
        	// Same sizing rule as the image control: a nonzero width or height becomes an EXACTLY
        	// spec from a screen percentage or from dp, capped by the parent through resolveSize.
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
        	
    		super.onMeasure(msw, msh);
    	}
	}
	
	/**
	 * Selection requests are ignored: neither this layout's selected state nor its children's
	 * changes.
	 */
	@Override
	public void setSelected(boolean selected) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int oneDpPixel = Utils.convertDpToPx(getContext(), 1);
		
		// In onDraw the layers go fill, picture, border, then the pressed overlay and lines. All
		// of it happens in onDraw, so children drawn afterwards cover every layer.
		if (bgColorPaint != null) {
			if (cornerPxRadius > 0) {
				canvas.drawRoundRect(new RectF(0, 0, getWidth() - 1, getHeight() - 1), cornerPxRadius, cornerPxRadius, bgColorPaint);
			} else {
				canvas.drawRect(new Rect(0, 0, getWidth() - 1, getHeight() - 1), bgColorPaint);
			}
		}

		if (bgImgBitmap != null) {
			Rect destRect = new Rect(0, 0, getWidth(), getHeight());
			try {
				// A failed bitmap draw is logged and skipped, so the rest of the frame still
				// draws.
				canvas.drawBitmap(bgImgBitmap, null, destRect, null);
			} catch (Exception e) {
				Log.e("BrineTec", "LinearLayout background bitmap drawing exception!");
				e.printStackTrace();
			}
		}

		if (borderColorPaint != null) {
			if (cornerPxRadius > 0) {
				// The border radius is reduced by a dp so the curve of the inset stroke runs
				// inside the rounded fill.
				canvas.drawRoundRect(new RectF(oneDpPixel / 2, oneDpPixel / 2, getWidth() - oneDpPixel / 2  , getHeight() - oneDpPixel / 2), 
						cornerPxRadius - oneDpPixel, cornerPxRadius - oneDpPixel, borderColorPaint);
			} else {
				canvas.drawRect(new Rect(oneDpPixel / 2, oneDpPixel / 2, getWidth() - oneDpPixel / 2  , getHeight() - oneDpPixel / 2), borderColorPaint);
			}
		}

		super.onDraw(canvas);
		
		// The overlay is drawn only when UIManager allows the pressed look and onSizeChanged has
		// built the paint for the current size.
		if (UIManager.canShowPressed(this) && pressedLayoutPaint != null) {
			if (cornerPxRadius > 0) {
				canvas.drawRoundRect(new RectF(0, 0, getWidth() - 1, getHeight() - 1), cornerPxRadius, cornerPxRadius, pressedLayoutPaint);
			} else {
				canvas.drawRect(new Rect(0, 0, getWidth() - 1, getHeight() - 1), pressedLayoutPaint);
			}			
		}
		
		if (drawBottomBorder) {
			// Lines sit half a dp from the edge so the 1 dp stroke is fully visible.
			canvas.drawLine(0, getHeight() - oneDpPixel / 2, getWidth(), getHeight() - oneDpPixel / 2, bottomBorderPaint);
		}
		if (drawTopBorder) {
			canvas.drawLine(0, oneDpPixel / 2, getWidth(), oneDpPixel / 2, topBorderPaint);
		}		
	}
		
	public void setBackgroundImage(String drawablePath) {
		// A null or empty path drops the bitmap but keeps bgimg, so a later onStart reloads the
		// old path.
		if (drawablePath == null || drawablePath.equals("")) {
			if (bgImgBitmap != null) {
				bgImgBitmap = null;
				if (getBackground() != null) {
					getBackground().setCallback(null);
				}
			}
		} else {					
			bgimg = drawablePath;
			// Before layout the view size is 0, so this call does nothing and onSizeChanged loads
			// the picture later.
			prepareBackgroundImage();
			setWillNotDraw(false);
		}
	}

	protected void prepareBackgroundImage() {
		Bitmap unscaledBitmap;
		
		if (bgImgBitmap != null) {
			bgImgBitmap = null;
		}		
		
		// Any earlier bitmap is released first, so a failed or skipped load leaves no picture
		// rather than a stale one.
		if (bgimg.equals("") || getWidth() == 0 || getHeight() == 0) return;
		
		GlobalState gs = Utils.getApplication(getContext());
		String bgimgpath = Utils.getConfigFileFullPath(getContext(), bgimg);
		
		// The loader is given the view size as a limit. A result that still exceeds it on either
		// axis is rescaled to exactly the view size, while a smaller one is kept and stretched by
		// drawBitmap in onDraw.
		unscaledBitmap = gs.getImageCache().loadImageFromPathWithMax(bgimgpath, getWidth(), getHeight());
		if (unscaledBitmap == null) {
			bgImgBitmap = null;
			Log.e("BrineTec", "Unable to prepare background image for control");
		} else {
			if (unscaledBitmap.getWidth() <= getWidth() && unscaledBitmap.getHeight() <= getHeight()) {
				bgImgBitmap = unscaledBitmap;
			} else {
				bgImgBitmap = Bitmap.createScaledBitmap(unscaledBitmap, getWidth(), getHeight(), false);
			}
						
			if (cornerPxRadius > 0) {
		        Bitmap output = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		        Canvas c = new Canvas(output);

		        Rect destRect = new Rect(0, 0, getWidth(), getHeight());
		        final Paint paint = new Paint();
		        final RectF rectF = new RectF(destRect);
		        final float roundPx = cornerPxRadius;

		        paint.setAntiAlias(true);
		        // The picture is rounded by painting an opaque rounded rectangle into a
		        // transparent bitmap, then drawing the picture with SRC_IN. Only pixels inside the
		        // shape survive, and the grey colour matters only through its full alpha.
		        c.drawARGB(0, 0, 0, 0);
		        paint.setColor(0xff424242);
		        c.drawRoundRect(rectF, roundPx, roundPx, paint);

		        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		        c.drawBitmap(bgImgBitmap, null, destRect, paint);
		        
				bgImgBitmap = output;
			}			
		}
	}
	
	public void setBackgroundColor(String col, int opacity) {
		if (opacity != 0) {
			bgColorPaint = ControlHelper.getBackgroundColorPaint(col, opacity);
			setWillNotDraw(false);
		}
	}
	
	public void setCornerRadius(int cornerRadius) {
		// The picture is rebuilt at once because the rounding is baked into the bitmap; fill,
		// border and overlay pick up the radius on the next draw.
		cornerPxRadius = Utils.convertDpToPx(getContext(), cornerRadius);
		prepareBackgroundImage();
	}
	
	public void setBorder(String col, int width) {
		if (width != 0) {
			borderColorPaint = ControlHelper.getBorderColorPaint(getContext(), col, width);
			setWillNotDraw(false);
		}
	}	
	
	public void setDrawTopBorder(boolean draw, String col) {
		drawTopBorder = draw;
		topBorderColor = col;
		
		if (drawTopBorder) {
			setWillNotDraw(false);
			topBorderPaint = new Paint();
			try {
				topBorderPaint.setColor(Color.parseColor(topBorderColor));
			} catch (IllegalArgumentException e) {
				topBorderPaint.setColor(getResources().getColor(R.color.black));
			}
			topBorderPaint.setStrokeWidth(Utils.convertDpToPx(getContext(), 1));
			topBorderPaint.setDither(false);
			topBorderPaint.setStyle(Paint.Style.STROKE);			
		}
	}

	public void setDrawBottomBorder(boolean draw, String col) {
		drawBottomBorder = draw;
		bottomBorderColor = col;
		
		if (drawBottomBorder) {
			setWillNotDraw(false);
			bottomBorderPaint = new Paint();
			try {
				bottomBorderPaint.setColor(Color.parseColor(bottomBorderColor));
			} catch (IllegalArgumentException e) {
				bottomBorderPaint.setColor(getResources().getColor(R.color.black));
			}			
			bottomBorderPaint.setStrokeWidth(Utils.convertDpToPx(getContext(), 1));
			bottomBorderPaint.setDither(false);
			bottomBorderPaint.setStyle(Paint.Style.STROKE);			
		}		
	}

	/**
	 * Only stores the identifier for getBackgroundPicture; drawing uses bgimg, not this value.
	 */
	public void setBackgroundPicture(String id) {
		bgpicture = id;
	}
	
	public String getBackgroundPicture() {
		return bgpicture;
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
	
	/**
	 * Reloads the picture from the path kept in bgimg; with an empty path this just clears it.
	 */
	public void onStart() {
		setBackgroundImage(bgimg);
	}
	
	/**
	 * Releases the background drawable and the picture bitmap while bgimg keeps the path for
	 * onStart.
	 */
	public void onStop() {
		setBackgroundDrawable(null);
		setBackgroundImage(null);
		bgImgBitmap = null;
	}
}
