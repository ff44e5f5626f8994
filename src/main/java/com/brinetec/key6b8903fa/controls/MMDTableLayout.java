/*
 * Lays out child views as a fixed grid of cols by rows cells, measures them in stages, and paints
 * an optional colour fill, a background image and a border behind them. Children are read in
 * row-major order, so the cell at row r and column c is child r*cols + c, and the group expects
 * rows*cols children. onMeasure fills colWidths and rowHeights, and onLayout walks those same
 * arrays to place each child by its gravity, so layout must follow a measure. The background
 * bitmap is rebuilt by prepareBackgroundImage whenever the image name, the corner radius or the
 * view size changes. onDraw only paints state that the setters have prepared.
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
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.brinetec.key6b8903fa.controls.ct.ControlCT;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.ControlHelper;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.Utils;

public class MMDTableLayout extends ViewGroup {
	
	/**
	 * Grid dimensions are set once in initLayout, and they size all four per-column and per-row
	 * arrays.
	 */
	protected int cols, rows;
	/**
	 * colWidths holds each column's widest cell including margins; colAccurateWidths holds its
	 * widest weight-0 cell, which is the floor the column keeps when shrunk.
	 */
	protected float colWidths[], colAccurateWidths[];
	/**
	 * The row counterparts of the column arrays, filled the same way from measured heights.
	 */
	protected float rowHeights[], rowAccurateHeights[];
    /**
     * Configuration wrapper whose control width, height and sizeUnit override the parent's spec;
     * while it is null, onMeasure defers to ViewGroup's default and measures no children.
     */
    protected ControlCT ct = null;
	protected Context mContext = null;
    /**
     * Name of the background image file; it is kept when the bitmap is dropped so that onStart can
     * reload it.
     */
    protected String bgimg = "";
    protected Bitmap bgImgBitmap = null;
    protected Paint bgColorPaint = null;
    protected Paint borderColorPaint = null;
    /**
     * Corner radius in pixels, set through setCornerRadius; zero draws square corners and skips
     * bitmap masking.
     */
    protected int cornerPxRadius = 0;
    
	
	/**
	 * Per-cell parameters. Weight 0 marks a fixed cell that is never re-measured to its column and
	 * sets the column's minimum; a positive weight marks a stretchable cell. Only zero versus
	 * positive is tested, never the magnitude. Gravity defaults to CENTER.
	 */
	public static class TableLayoutParams extends MarginLayoutParams {
		public float weight;
		public int gravity;
		
		public TableLayoutParams(int width, int height) {
			super(width, height);
			weight = 1.0f;
			gravity = Gravity.CENTER;
		}
		
		public TableLayoutParams(int width, int height, float _weight) {
			super(width, height);
			weight = _weight;
			gravity = Gravity.CENTER;
		}
		
		public TableLayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			
			weight = 1.0f;
			gravity = Gravity.CENTER;
		}
	}

	public MMDTableLayout(Context context, AttributeSet attrs, int _cols, int _rows) {
		super(context, attrs);
		
		initLayout(context, _cols, _rows);
	}

	public MMDTableLayout(Context context, int _cols, int _rows) {
		super(context);
		
		initLayout(context, _cols, _rows);
	}
	
	/**
	 * Allocates the size arrays from the grid dimensions; they are never resized later, so cols
	 * and rows must match the children that are added.
	 */
	protected void initLayout(Context context, int _cols, int _rows) {
		mContext = context;
		cols = _cols;
		rows = _rows;
		
		colWidths = new float[cols];
		rowHeights = new float[rows];
		colAccurateWidths = new float[cols];
		rowAccurateHeights = new float[rows];
	}
    
    public void setControl(ControlCT _ct) {
        ct = _ct;
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
        if (ct == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

		int	uwidth = MeasureSpec.getSize(widthMeasureSpec), uheight = MeasureSpec.getSize(heightMeasureSpec);
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec), heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        // An explicit configured width replaces a non-exact spec. With percent units, 50 on a 1080
        // px screen gives 540 px; otherwise the value is dp converted to px. resolveSize still
        // caps it under AT_MOST, and the mode is then forced to EXACTLY.
        if (ct.control.width != 0 && widthSpecMode != MeasureSpec.EXACTLY) {
            int manualWidth;
            if (ct.control.sizeUnit == Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT) {
                manualWidth = (ct.control.width * Utils.getScreenWidth((Activity)getContext()))/100;
            } else {
                manualWidth = Utils.convertDpToPx(mContext, ct.control.width);
            }
            widthSpecMode = MeasureSpec.EXACTLY;
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(resolveSize(manualWidth, widthMeasureSpec), widthSpecMode);
        }
        // Same override for height, with percent taken of the screen height.
        if (ct.control.height != 0  && heightSpecMode != MeasureSpec.EXACTLY) {
            int manualHeight;
            if (ct.control.sizeUnit == Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT) {
                manualHeight = (ct.control.height * Utils.getScreenHeight((Activity)getContext()))/100;
            } else {
                manualHeight = Utils.convertDpToPx(getContext(), ct.control.height);
            }
            heightSpecMode = MeasureSpec.EXACTLY;
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(resolveSize(manualHeight, heightMeasureSpec), heightSpecMode);
        }

		//  Measure children without calculating any size constraints ("free" measure)
		int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

		// Every one of the rows*cols cells is visited here, so each index up to rows*cols - 1 must
		// hold a child.
		for (int i2=0; i2<rows; ++i2)
			for (int i3=0; i3<cols; ++i3) {
				View v = getChildAt(i2*cols + i3);

				v.measure(childWidthMeasureSpec, childHeightMeasureSpec);
			}

		//	Calculate column widths (maximal widths)
		float totalMaxW = 0, totalAccurateW = 0, totalNonAccurateMaxW = 0;
		float totalMaxH = 0, totalAccurateH = 0, totalNonAccurateMaxH = 0;
		
		for (int i=0; i<cols; ++i) {
			colWidths[i] = 0;
			colAccurateWidths[i] = 0;

			for (int i2=0; i2<rows; ++i2) {
				View v = getChildAt(i2*cols + i);
				TableLayoutParams lp = (TableLayoutParams)v.getLayoutParams();
				
				// A column takes the width of its widest cell plus margins; weight-0 cells also
				// raise the column's fixed floor.
				colWidths[i] = Math.max(colWidths[i], lp.leftMargin + v.getMeasuredWidth() + lp.rightMargin);
				if (lp.weight == 0.0)
					colAccurateWidths[i] = Math.max(colAccurateWidths[i], lp.leftMargin + v.getMeasuredWidth() + lp.rightMargin);
			}

			float colNonAccurateMaxW = colWidths[i] - colAccurateWidths[i];
			
			totalMaxW += colWidths[i];
			totalAccurateW += colAccurateWidths[i];
			totalNonAccurateMaxW += colNonAccurateMaxW;
		}
		
		// Padding is added so that the requested size covers it, and the ratio terms below
		// subtract it back out.
		totalMaxW += getPaddingLeft() + getPaddingRight();
		
		//	Calculate stretching ratio
		float actualWidth = totalMaxW;
		actualWidth = resolveSize((int)actualWidth, widthMeasureSpec);
		
		float wantedNonAccurateSizeW = Math.max(0, totalMaxW - totalAccurateW - getPaddingLeft() - getPaddingRight()), availableSizeW = Math.max(0, actualWidth - totalAccurateW - getPaddingLeft() - getPaddingRight());
		float ratioW;
		
		// If the resolved size exceeds the natural total, all columns grow by actual/total: 300 px
		// natural in an exact 600 px spec gives 2. If it is smaller, only the stretchable share
		// shrinks: fixed 100 plus flexible 200 in 250 px gives (250-100)/200 = 0.75. With nothing
		// stretchable the ratio stays 1.
		if (actualWidth > totalMaxW)
			ratioW = actualWidth / totalMaxW;
		else if (wantedNonAccurateSizeW > 0)
			ratioW = availableSizeW / wantedNonAccurateSizeW;
		else
			ratioW = 1;

		//	Re-measure with final size limits
		for (int i = 0; i < cols; ++i) {
			for (int i2 = 0; i2 < rows; ++i2) {
				View v = getChildAt (i2*cols + i);
				TableLayoutParams lp = (TableLayoutParams) v.getLayoutParams();
				float calculatedW;
				
				if (lp.weight > 0) {
					// A stretchable child is re-measured at its scaled column width but never
					// wider than its natural width, so growth widens the column and not the child.
					// Its height spec comes from the parent's height spec and lp.height.
					calculatedW = Math.min((colWidths[i] - lp.leftMargin - lp.rightMargin) * ratioW, v.getMeasuredWidth());

					childWidthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(calculatedW), widthSpecMode);

	                childHeightMeasureSpec = _childDimensionFromParentDimension(heightMeasureSpec, v.getPaddingTop() + v.getPaddingBottom() + lp.topMargin + lp.bottomMargin, lp.height);
					
					v.measure(childWidthMeasureSpec, childHeightMeasureSpec);
				}
			}
		
			// The column keeps at least its widest fixed cell, so shrinking never cuts a weight-0
			// child: at ratio 0.75, a 200 px column holding a 180 px fixed cell stays at 180, not
			// 150.
			colWidths[i] = Math.max(colAccurateWidths[i], colWidths[i] * ratioW);
		}
		
		//	Again for rows
		for (int i=0; i<rows; ++i) {
			rowHeights[i] = 0;
			rowAccurateHeights[i] = 0;

			for (int i2=0; i2<cols; ++i2) {
				View v = getChildAt(i*cols + i2);
				TableLayoutParams lp = (TableLayoutParams)v.getLayoutParams();
				
				rowHeights[i] = Math.max(rowHeights[i], lp.topMargin + v.getMeasuredHeight() + lp.bottomMargin);
				if (lp.weight == 0.0)
					rowAccurateHeights[i] = Math.max(rowAccurateHeights[i], lp.topMargin + v.getMeasuredHeight() + lp.bottomMargin);
			}

			float rowNonAccurateMaxH = rowHeights[i] - rowAccurateHeights[i];
			
			totalMaxH += rowHeights[i];
			totalAccurateH += rowAccurateHeights[i];
			totalNonAccurateMaxH += rowNonAccurateMaxH;
		}
		
		totalMaxH += getPaddingTop() + getPaddingBottom();
		
		//	Calculate stretching ratio
		float actualHeight = totalMaxH;
		actualHeight = resolveSize((int)actualHeight, heightMeasureSpec);
		float wantedNonAccurateSizeH = Math.max(0, totalMaxH - totalAccurateH - getPaddingTop() - getPaddingBottom()), availableSizeH = Math.max(0, actualHeight - totalAccurateH - getPaddingTop() - getPaddingBottom());
		float ratioH;
		
		if (actualHeight > totalMaxH)
			ratioH = actualHeight / totalMaxH;
		else if (wantedNonAccurateSizeH > 0)
			ratioH = availableSizeH / wantedNonAccurateSizeH;
		else
			ratioH = 1;

		//	Re-measure with final size limits
		for (int i=0; i<rows; ++i) {
			for (int i2=0; i2<cols; ++i2) {
				View v = getChildAt(i*cols + i2);
				TableLayoutParams lp = (TableLayoutParams) v.getLayoutParams();
				float calculatedW, calculatedH;

				// Width stays at the size fixed by the column pass; only the height changes here.
				calculatedW = v.getMeasuredWidth();
				childWidthMeasureSpec = MeasureSpec.makeMeasureSpec ((int)calculatedW, widthSpecMode);

				// Unlike widths, a stretchable cell's height becomes the full scaled row height
				// minus margins, so the cell fills its row.
				if (lp.weight > 0)
					calculatedH = Math.max(0, (rowHeights[i] - lp.topMargin - lp.bottomMargin) * ratioH);
				else
					calculatedH = v.getMeasuredHeight();
					
				childHeightMeasureSpec = MeasureSpec.makeMeasureSpec((int)calculatedH, heightSpecMode);
				v.measure(childWidthMeasureSpec, childHeightMeasureSpec);
			}
			
			rowHeights[i] = Math.max(rowAccurateHeights[i], rowHeights[i] * ratioH);
		}

		// The reported size is the resolved natural total rather than the stretched sums in
		// colWidths and rowHeights; under an EXACTLY spec, the result is the spec size.
		totalMaxW = resolveSize((int)totalMaxW, widthMeasureSpec);
		totalMaxH = resolveSize((int)totalMaxH, heightMeasureSpec);

		setMeasuredDimension((int)totalMaxW, (int)totalMaxH);
	}
	
	
	/**
	 * Places each child inside its cell by walking colWidths and rowHeights from the top-left
	 * padding, so it relies on the arrays from the last onMeasure. Children keep their measured
	 * size and are only offset by gravity.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		float currentCellY = getPaddingTop();
		for (int i=0; i<rows; ++i) {
			float currentCellX = getPaddingLeft();
			
			for (int i2=0; i2<cols; ++i2) {
				View v = getChildAt(i*cols + i2);
				TableLayoutParams lp = (TableLayoutParams) v.getLayoutParams();
				
				int childWidth = v.getMeasuredWidth(), childHeight = v.getMeasuredHeight();
				int l_, t_;
				
				// LEFT and any unmatched horizontal gravity start at the left margin, and RIGHT
				// ends at the right margin. CENTER_HORIZONTAL centres in the column and ignores
				// margins: a 120 px child in a 200 px column sits 40 px in.
				switch (lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
				
					case Gravity.LEFT: 
						l_ = (int)currentCellX + lp.leftMargin;
						break;
						
					case Gravity.RIGHT:
						l_ = (int)(currentCellX + colWidths[i2] - childWidth - lp.rightMargin);
						break;
						
					case Gravity.CENTER_HORIZONTAL:	
						l_ = (int)(((colWidths[i2] - childWidth) / 2.0f) + currentCellX);
						break;
						
					default:
						l_ = (int)currentCellX + lp.leftMargin;
						break;
				}
				
				// Vertical placement follows the same rules within the row height.
				switch (lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) {
				
					case Gravity.TOP: 
						t_ = (int)currentCellY + lp.topMargin;
						break;
						
					case Gravity.BOTTOM: 
						t_ = (int)(currentCellY + rowHeights[i] - childHeight - lp.bottomMargin);
						break;
						
					case Gravity.CENTER_VERTICAL:
						t_ = (int)(((rowHeights[i] - childHeight) / 2.0f) + currentCellY);
						break;
						
					default:
						t_ = (int)currentCellY + lp.topMargin;
						break;
				}
				
				v.layout(l_, t_, l_ + childWidth, t_ + childHeight);
				
				// Cell origins accumulate float widths and are truncated only when a child is
				// placed, so rounding does not build up across a row.
				currentCellX += colWidths[i2];
			}
			
			currentCellY += rowHeights[i];
		}
	}
	
	/**
	 * Does the hard part of measureChildren: figuring out the MeasureSpec to
	 * pass to a particular child. This method figures out the right MeasureSpec
	 * for one dimension (height or width) of one child view.
	 * 
	 * The goal is to combine information from our MeasureSpec with the
	 * LayoutParams of the child to get the best possible results. For example,
	 * if the this view knows its size (because its MeasureSpec has a mode of
	 * EXACTLY), and the child has indicated in its LayoutParams that it wants
	 * to be the same size as the parent, the parent should ask the child to
	 * layout given an exact size.
	 * 
	 * @param spec
	 *            The requirements for this view
	 * @param padding
	 *            The padding of this view for the current dimension and margins,
	 *            if applicable
	 * @param childDimension
	 *            How big the child wants to be in the current dimension
	 * @return a MeasureSpec integer for the child
	 */
	private int _childDimensionFromParentDimension(int spec, int padding, int childDimension) {
	    int specMode = MeasureSpec.getMode(spec);
	    int specSize = MeasureSpec.getSize(spec);

	    // Here the padding argument is the child's own padding plus its margins; clamping to 0
	    // keeps the size from going negative when they exceed the spec.
	    int size = Math.max(0, specSize - padding);

	    // If childDimension is neither a size nor MATCH_PARENT or WRAP_CONTENT, both values stay
	    // 0, which yields an UNSPECIFIED spec of size 0.
	    int resultSize = 0;
	    int resultMode = 0;

	    switch (specMode) {
	    case MeasureSpec.EXACTLY:
	        if (childDimension >= 0) {
	            resultSize = childDimension;
	            resultMode = MeasureSpec.EXACTLY;
	        } else if (childDimension == ViewGroup.LayoutParams.MATCH_PARENT) {
	            // Child wants to be our size. So be it.
	            resultSize = size;
	            resultMode = MeasureSpec.EXACTLY;
	        } else if (childDimension == ViewGroup.LayoutParams.WRAP_CONTENT) {
	            // Child wants to determine its own size. It can't be
	            // bigger than us.
	            resultSize = size;
	            resultMode = MeasureSpec.AT_MOST;
	        }
	        break;

	    // Parent has imposed a maximum size on us
	    case MeasureSpec.AT_MOST:
	        if (childDimension >= 0) {
	            // Child wants a specific size... so be it
	            resultSize = childDimension;
	            resultMode = MeasureSpec.EXACTLY;
	        } else if (childDimension == ViewGroup.LayoutParams.MATCH_PARENT) {
	            // Child wants to be our size, but our size is not fixed.
	            // Constrain child to not be bigger than us.
	            resultSize = size;
	            resultMode = MeasureSpec.AT_MOST;
	        } else if (childDimension == ViewGroup.LayoutParams.WRAP_CONTENT) {
	            // Child wants to determine its own size. It can't be
	            // bigger than us.
	            resultSize = size;
	            resultMode = MeasureSpec.AT_MOST;
	        }
	        break;

	    // Parent asked to see how big we want to be
	    case MeasureSpec.UNSPECIFIED:
	        if (childDimension >= 0) {
	            // Child wants a specific size... let him have it
	            resultSize = childDimension;
	            resultMode = MeasureSpec.EXACTLY;
	        } else if (childDimension == ViewGroup.LayoutParams.MATCH_PARENT) {
	            // Child wants to be our size... find out how big it should
	            // be
	            resultSize = size;
	            resultMode = MeasureSpec.UNSPECIFIED;
	        } else if (childDimension == ViewGroup.LayoutParams.WRAP_CONTENT) {
	            // Child wants to determine its own size.... find out how
	            // big it should be
	            resultSize = size;
	            resultMode = MeasureSpec.UNSPECIFIED;
	        }
	        break;
	    }
	    return MeasureSpec.makeMeasureSpec(resultSize, resultMode);
	}
	
	
    /**
     * The bitmap is sized to the view, so it is rebuilt on every non-empty size change.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        if (w != 0 && h != 0) {
        	prepareBackgroundImage();
        }
    }
    
	/**
	 * Paints the fill, then the image, then the border, so the border stays on top. None of this
	 * runs unless a setter has called setWillNotDraw(false), because a ViewGroup skips onDraw by
	 * default.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
        int oneDpPixel = Utils.convertDpToPx(getContext(), 1);

        if (bgColorPaint != null) {
            if (cornerPxRadius > 0) {
                canvas.drawRoundRect(new RectF(0, 0, getWidth() - 1, getHeight() - 1), cornerPxRadius, cornerPxRadius, bgColorPaint);
            }
            else {
                canvas.drawRect(new Rect(0, 0, getWidth() - 1, getHeight() - 1), bgColorPaint);
            }
        }

        if (bgImgBitmap != null) {
            Rect destRect = new Rect(0, 0, getWidth(), getHeight());
            try {
                // The bitmap is stretched to the full view; a drawing error is logged instead of
                // thrown, so the draw pass continues.
                canvas.drawBitmap(bgImgBitmap, null, destRect, null);
            }
            catch (Exception exc) {
                Log.e("BrineTec", "TableLayout background bitmap drawing exception!");
                exc.printStackTrace();
            }
        }

        if (borderColorPaint != null) {
            if (cornerPxRadius > 0) {
                // The border rectangle is inset by half a dp on each side, and its corner radius
                // is one dp smaller than the fill's.
                canvas.drawRoundRect(new RectF(oneDpPixel / 2, oneDpPixel / 2, getWidth() - oneDpPixel / 2, getHeight() - oneDpPixel / 2), cornerPxRadius-oneDpPixel, cornerPxRadius-oneDpPixel, borderColorPaint);
            }
            else {
                canvas.drawRect(new Rect(oneDpPixel / 2, oneDpPixel / 2, getWidth() - oneDpPixel / 2, getHeight() - oneDpPixel / 2), borderColorPaint);
            }
        }
		super.onDraw(canvas);
    }
    
    /**
     * A non-empty name is stored and loaded at once. Null or empty drops the current bitmap but
     * leaves bgimg untouched, which lets onStart reload the same image after onStop.
     */
    public void setBackgroundImage(String img) {
    	if (img != null && !img.equals("")) {
    		bgimg = img;
    		prepareBackgroundImage();
            setWillNotDraw(false);
    	}
    	else {
    		if (bgImgBitmap != null) {
    			bgImgBitmap = null;
    			
    			if (getBackground() != null) {
    				getBackground().setCallback(null);
    			}
    		}
    	}
    }
    
    /**
     * Rebuilds bgImgBitmap from bgimg at the current view size. The bitmap stays null when no name
     * is set, when the view has no size yet, or when the cache returns nothing.
     */
    protected void prepareBackgroundImage() {
        if (bgImgBitmap != null) {
            
            bgImgBitmap = null;
        }
        
        if (!bgimg.equals("") && getWidth() != 0 && getHeight() != 0) {
        	GlobalState gs = Utils.getApplication(getContext());
        	String bgimgpath = Utils.getConfigFileFullPath(getContext(), bgimg);
        	Bitmap scaledBitmap = null, unscaledBitmap = gs.getImageCache().loadImageFromPathWithMax(bgimgpath, getWidth(), getHeight());
        	
            if (unscaledBitmap == null) {
                bgImgBitmap = null;
                
                Log.e("BrineTec", "Unable to prepare background image for control");
            } else {
                // Only an image larger than the view in either direction is scaled, and then to
                // exactly the view size without keeping its aspect ratio. A smaller image is kept
                // as is and stretched later by onDraw.
                if (unscaledBitmap.getWidth() > getWidth() || unscaledBitmap.getHeight() > getHeight()) {
                	scaledBitmap = Bitmap.createScaledBitmap(unscaledBitmap, getWidth(), getHeight(), false);
                }
                else {
                	scaledBitmap = unscaledBitmap;
                }

            	bgImgBitmap = scaledBitmap;
            	
            	// Rounded corners are baked into the bitmap: an opaque rounded rectangle is drawn
            	// on a transparent canvas, then SRC_IN draws the image only where that shape has
            	// alpha, so the mask's colour never shows.
            	if (cornerPxRadius > 0) {
                    Bitmap output = Bitmap.createBitmap(getWidth(),
                            getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(output);

                    Rect destRect = new Rect(0, 0, getWidth(), getHeight());

                    final Paint paint = new Paint();

                    RectF rectF = new RectF(destRect);
                    float roundPx = cornerPxRadius;

                    paint.setAntiAlias(true);
                    c.drawARGB(0, 0, 0, 0);
                    paint.setColor(0xff424242);

                    c.drawRoundRect(rectF, roundPx, roundPx, paint);

                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    c.drawBitmap(bgImgBitmap, null, destRect, paint);
                    
                    bgImgBitmap = output;
                }
            }
        }
    }
    
    /**
     * A transparency of 0 leaves any earlier fill paint and the draw flag unchanged.
     */
    public void setBackgroundColor(String bgcolor, int bgtransparency) {
        if (bgtransparency != 0) {
            bgColorPaint = ControlHelper.getBackgroundColorPaint(bgcolor, bgtransparency);
            setWillNotDraw(false);
        }
    }
    
    /**
     * Converts dp to pixels and rebuilds the bitmap, because the rounding mask is baked into it.
     */
    public void setCornerRadius(int dpRadius) {
        cornerPxRadius = Utils.convertDpToPx(getContext(), dpRadius);
        prepareBackgroundImage();
    }
    
    /**
     * A border size of 0 leaves the current border paint and the draw flag unchanged.
     */
    public void setBorder(String bordercolor, int bordersize) {
        if (bordersize != 0) {
            borderColorPaint = ControlHelper.getBorderColorPaint(getContext(), bordercolor, bordersize);
            setWillNotDraw(false);
        }
    }
    
    /**
     * Reloads the image from the remembered bgimg name.
     */
    public void onStart() {
    	setBackgroundImage(bgimg);
    }
    
    /**
     * Releases the view background and the bitmap while keeping bgimg, which pairs with onStart.
     */
    public void onStop() {
    	setBackgroundDrawable(null);
    	setBackgroundImage(null);
    	
    	bgImgBitmap = null;
    }

}
