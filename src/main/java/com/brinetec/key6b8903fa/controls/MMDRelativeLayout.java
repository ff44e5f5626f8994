/*
 * Custom RelativeLayout that takes its size from an attached ControlCT and paints a background
 * colour, a fitted background bitmap and a border beneath its children. The setters store Paint
 * objects or an image name and switch drawing on. onSizeChanged rebuilds the bitmap for the new
 * size and then runs CustomizationHelper. onStop drops the bitmap but keeps the image name, so
 * onStart can reload it.
 */
package com.brinetec.key6b8903fa.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import com.brinetec.key6b8903fa.controls.ct.ControlCT;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.ControlHelper;
import com.brinetec.key6b8903fa.model.CustomizationHelper;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.Utils;

public class MMDRelativeLayout extends RelativeLayout {
	protected ControlCT ct = null;

	/**
	 * Bitmap already fitted to the current size and stretched over the whole view when drawn; null
	 * means no image layer.
	 */
	protected Bitmap bgImgBitmap = null;
	protected String bgimg = "";
	/**
	 * Only stored and returned here; drawing uses bgimg, not this value.
	 */
	protected String bgpicture = "";
	protected Paint bgColorPaint = null;
	protected Paint borderColorPaint = null;

	public MMDRelativeLayout (Context context) {
		super(context);
	}

	public MMDRelativeLayout (Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setControl (ControlCT ct) {
		this.ct = ct;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Zero sizes are skipped because no image can be fitted to them, and the bitmap is rebuilt
		// before customization runs.
		if (w != 0 && h != 0) {
			prepareBackgroundImage ();
			CustomizationHelper.applyCustomization (this);
		}
	}

	// given the provided dimensions of control...
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		if (ct == null) {
			super.onMeasure (widthMeasureSpec, heightMeasureSpec);
		} else {
			// A dimension of 0 keeps the parent's spec. Any other value, capped by resolveSize,
			// becomes an EXACTLY spec. Example: 50 percent of a 1080 px screen is 540; an AT_MOST
			// 720 spec leaves it at 540, while an EXACTLY 600 spec makes it 600.
			int msw;
			if (ct.control.width == 0) {
				msw = widthMeasureSpec;
			} else {
				int resolvedWidth; 

				if (ct.control.sizeUnit == Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT) {
					// Integer arithmetic truncates, so 33 percent of 1080 gives 356. The cast
					// requires the context to be an Activity.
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
		// Children are drawn after onDraw, so the colour, bitmap and border all lie beneath them,
		// in that order.
		int oneDpPixel = Utils.convertDpToPx (getContext(), 1.0F);
		if (bgColorPaint != null) {
			canvas.drawRect(new Rect(0, 0, getWidth (), getHeight ()), bgColorPaint);
		}

		if (bgImgBitmap != null) {
			Rect destRect = new Rect(0, 0, getWidth (), getHeight ());
			try {
				canvas.drawBitmap (bgImgBitmap, null, destRect, null);
			} catch (Exception e) {
				Log.e ("BrineTec", "RelativeLayout background bitmap drawing exception!");
				e.printStackTrace ();
			}
		}

		// Each side of the border rectangle is inset by half a dp using integer division, so 3 px
		// per dp gives 1 px.
		if (borderColorPaint != null) {
			canvas.drawRect (new Rect (
					oneDpPixel / 2, oneDpPixel / 2,
					getWidth () - oneDpPixel / 2, getHeight () - oneDpPixel / 2),
					borderColorPaint);
		}

		super.onDraw (canvas);
	}

	public void setBackgroundImage (String img) {
		// Clearing drops only the bitmap and leaves bgimg in place, which onStart relies on to
		// reload the image.
		if (img == null || img.equals ("")) {
			// reset the image drawable slot
			if (bgImgBitmap != null) {
				bgImgBitmap = null;
				if (getBackground() != null)
					getBackground().setCallback (null);
			}
			return;
		}

		bgimg = img;
		prepareBackgroundImage ();
		// ViewGroups skip onDraw by default; this turns it on so the layers get painted.
		setWillNotDraw(false);
	}

	protected void prepareBackgroundImage () {
		// reset the image drawable slot
		if (bgImgBitmap != null)
			bgImgBitmap = null;

		if (bgimg.equals ("")) 
			return;
		// Before layout there is no size to load against. onSizeChanged calls this again once a
		// size exists.
		if (getWidth () == 0 || getHeight () == 0)
			return;

		GlobalState gs   = Utils.getApplication (getContext());
		String bgimgpath = Utils.getConfigFileFullPath (getContext(), bgimg);
		Bitmap unscaledBitmap = gs.getImageCache().loadImageFromPathWithMax (
				bgimgpath,
				getWidth(),
				getHeight());
		if (unscaledBitmap == null) {
			bgImgBitmap = null;
			Log.e ("BrineTec", "Unable to prepare specific background image.");
		} else {
			// A bitmap larger than the view in either dimension is scaled to exactly the view size
			// without filtering, so its aspect ratio may change. A smaller bitmap is kept and
			// stretched when drawn.
			if (unscaledBitmap.getWidth () > getWidth () || unscaledBitmap.getHeight () > getHeight ()) {
				bgImgBitmap = Bitmap.createScaledBitmap (unscaledBitmap,
						getWidth (),
						getHeight (),
						false);
			} else {
				bgImgBitmap = unscaledBitmap;
			}
		}
	}

	public void setBackgroundColor (String color, int transparency) {
		// A transparency of 0 leaves any earlier paint unchanged.
		if (transparency != 0) {
			bgColorPaint   = ControlHelper.getBackgroundColorPaint (color, transparency);
			setWillNotDraw(false);
		}
	}

	public void setBorder (String color, int size) {
		// A size of 0 leaves any earlier border paint unchanged.
		if (size != 0) {
			borderColorPaint = ControlHelper.getBorderColorPaint (getContext(), color, size);
			setWillNotDraw (false);
		}
	}

	public void setBackgroundPicture (String path) {
		this.bgpicture = path;
	}

	public String getBackgroundPicture () {
		return this.bgpicture;
	}

	public void onStart () {
		setBackgroundImage (bgimg);
	}

	public void onStop () {
		setBackgroundDrawable (null);
		setBackgroundImage (null);

		bgImgBitmap = null;
	}
}
