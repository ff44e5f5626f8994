/*
 * A ViewGroup that arranges its children row by row in a grid. Within the range allowed by the
 * item width limits, it picks the column count that makes the grid closest to square. Every cell
 * gets one width, clamped between the minimum and maximum item width. Each row first takes the
 * height of its tallest child, and then all rows are scaled by one ratio so the grid fills, or
 * fits into, the height the parent allows. onMeasure stores actualColCount, actualRowCount and
 * rowHeights, and onLayout depends on them, so onLayout is only correct after a measure pass.
 * Children must carry FlexiDistributedGridLayoutParams, because every measure pass casts their
 * layout params to that type.
 */
package com.brinetec.key6b8903fa.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brinetec.key6b8903fa.model.UIManager;

public class FlexiDistributedGridLayout extends ViewGroup implements UIManager.UIManagableView {

	/**
	 * Margin layout params that default to MATCH_PARENT in both directions; the margins are
	 * subtracted from each cell's size when children are measured.
	 */
	public static class FlexiDistributedGridLayoutParams extends ViewGroup.MarginLayoutParams {

		public FlexiDistributedGridLayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}			
		
		public FlexiDistributedGridLayoutParams() {
			super(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.MATCH_PARENT);
		}
		
	}
	
	
	protected Context mContext;
	protected float[] colWidths;
	/**
	 * One height per row, filled and then scaled in onMeasure; onLayout uses it as the vertical
	 * step between rows.
	 */
	protected float[] rowHeights;
	
	protected int itemMinWidth = -1;
	protected int itemMaxWidth = -1;
	protected int actualColCount;
	
	protected int actualRowCount;
	protected int minItems;
	protected int maxItems;
	
	
	/**
	 * minWidth and maxWidth are the item width limits in pixels. They bound both the range of
	 * column counts tried and the width of each cell.
	 */
	public FlexiDistributedGridLayout(Context context, int minWidth, int maxWidth) {
		super(context);
		initLayout(context, minWidth, maxWidth);
	}
	
	public FlexiDistributedGridLayout(Context context, AttributeSet attrs, int minWidth, int maxWidth) {
		super(context, attrs);
		initLayout(context, minWidth, maxWidth);
	}

	
	protected void initLayout(Context context, int minWidth, int maxWidth) {

		mContext = context;
		itemMinWidth = minWidth;
		itemMaxWidth = maxWidth;
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int specWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int specHeight = MeasureSpec.getSize(heightMeasureSpec);
	    
	    final int specWidthContraint = MeasureSpec.getMode(widthMeasureSpec);
	    final int specHeightContraint = MeasureSpec.getMode(heightMeasureSpec);
	    
	    if(getChildCount() == 0) {
		    // With no children, the layout just takes the sizes from the specs and leaves the grid
		    // fields as they were.
		    setMeasuredDimension(Math.max(0, specWidth), Math.max(0, specHeight));
	    } else {
	    
	    	// Without a width constraint any count from 1 to the number of children can be tried.
	    	// Otherwise the minimum comes from how many maximum-width items fit and the maximum
	    	// from how many minimum-width items fit. Example: 1000 px with limits 200–300 allows 3
	    	// to 5 columns.
	    	if(specWidthContraint == MeasureSpec.UNSPECIFIED) {
	    		minItems = 1;
	    		maxItems = getChildCount();
	    	} else {
	    		minItems = Math.max(1, (int)Math.floor(1.0 * specWidth / itemMaxWidth));
	    		maxItems = Math.max(1, (int)Math.floor(1.0 * specWidth / itemMinWidth));
	    	}
	    	
	    	// Neither bound may exceed the child count, so there are never more columns than
	    	// children.
	    	if(minItems > getChildCount())
	    		minItems = getChildCount();
	    	if(maxItems > getChildCount())
	    		maxItems = getChildCount();
	    			    	
	    	// try all possible colCount
	        int bestColNb = minItems;
	        double bestDiff = Double.MAX_VALUE;
	        
	        int childCount = getChildCount();
	        // The row count here uses integer division, and on a tie the smaller column count wins
	        // because the test is strict. Example: 10 children, tried 3 to 5 → 3 cols/3 rows (diff
	        // 0), 4 cols/2 rows (diff 2), 5 cols/2 rows (diff 3), so 3 columns are kept.
	        for(int i=minItems; i<=maxItems; i++) {
	        	double colNb = i;
	        	double rowNb = childCount / i;
	        	double diff = Math.abs(colNb-rowNb);
	        	if(diff < bestDiff) {
	        		bestColNb = i;
	        		bestDiff = diff;
	        	}
	        }
	        
	        
	        
	    	actualColCount = bestColNb;
	    	// Rounds up so a partly filled last row still gets a row. Example: 10 children in 3
	    	// columns give 4 rows.
	    	actualRowCount = (int)Math.ceil(1.0 * childCount / actualColCount);
	    	colWidths = new float[actualColCount];
	    	rowHeights = new float[actualRowCount];
	    	
	    	int colWidthToAllocate;
	    	if(specWidthContraint == MeasureSpec.UNSPECIFIED) {
	    		colWidthToAllocate = itemMaxWidth;
	    	} else {
	    		// The inner width is shared equally and clamped to the item limits. Example: 1000
	    		// px, no padding, 3 columns → 333, clamped to 300.
	    		colWidthToAllocate = Math.max(itemMinWidth, Math.min(itemMaxWidth, (specWidth - getPaddingLeft() - getPaddingRight()) / actualColCount));
	    	}
	    	
	    	// pre-measure all children, just to check their minimum width
	        for(int j=0; j<actualRowCount; j++) {
	            for(int i=0; i<actualColCount; i++) {
	                // Cells are filled row by row. Past the last child, getChildAt returns null,
	                // so the empty cells in the last row are skipped.
	                final View view = getChildAt(actualColCount * j + i);
	                if(view == null)
	                	continue;
	                
	                // This first pass gives each child the exact column width and an unbounded
	                // height.
	                final int childWidth = MeasureSpec.makeMeasureSpec(colWidthToAllocate, MeasureSpec.EXACTLY);
	                final int childHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	                view.measure(childWidth, childHeight);
	            }
	        }

	        // adjust the measured dims for accurateDims
	        float totalWidth = actualColCount * colWidthToAllocate + getPaddingLeft() + getPaddingRight();
	        
	        // The grid width the layout wants is settled against the parent's width spec; the same
	        // value is resolved again before it is saved.
	        totalWidth = resolveSize((int)totalWidth, widthMeasureSpec);
	        
	        float wantedNonAccurateWidth = Math.max(0, totalWidth - getPaddingLeft() - getPaddingRight());
	        float availableNonAccurateWidth = Math.max(0, totalWidth - getPaddingLeft() - getPaddingRight());
	        
	        // final check of measure exact from maximums
	        for(int i=0; i<actualColCount; i++) {
		        for(int j=0; j<actualRowCount; j++) {
		            final View view = getChildAt(actualColCount * j + i);
		            if(view == null)
		            	continue;
		            FlexiDistributedGridLayoutParams tlp = (FlexiDistributedGridLayoutParams) view.getLayoutParams();

		            float forcedWidth = colWidthToAllocate - tlp.leftMargin - tlp.rightMargin;
		            final int childWidth = MeasureSpec.makeMeasureSpec((int)forcedWidth, MeasureSpec.EXACTLY);
		            final int childHeight = _childDimensionFromParentDimension(heightMeasureSpec,
		            		view.getPaddingTop() + view.getPaddingBottom() + tlp.topMargin + tlp.bottomMargin,
		            		tlp.height);
		            view.measure(childWidth, childHeight);		            		            
		        }
	        }
	        
	        
	        float totalHeight = 0;
	        // A row is as tall as its tallest child plus that child's vertical margins, and the
	        // rows add up to the grid's wanted height.
	        for(int j=0; j<actualRowCount; j++) {
	            float maxheight = 0;
	            rowHeights[j] = 0;
	            for(int i=0; i<actualColCount; i++) {
	                final View view = getChildAt(actualColCount * j + i);
	                if(view == null) continue;
	                FlexiDistributedGridLayoutParams tlp = (FlexiDistributedGridLayoutParams) view.getLayoutParams();
	                
	                maxheight = Math.max(maxheight, 
	                		tlp.topMargin + view.getMeasuredHeight() + tlp.bottomMargin);                                       
	            }
	            rowHeights[j] = maxheight;
	            totalHeight += maxheight;
	        }
	        
	        totalHeight += getPaddingTop() + getPaddingBottom();
	        // The wanted height, padding included, is settled against the parent's height spec to
	        // get the height actually available.
	        float actualHeight = resolveSize((int)totalHeight, heightMeasureSpec);

	        float wantedNonAccurateHeight = Math.max(0, totalHeight - getPaddingTop() - getPaddingBottom());
	        float availableNonAccurateHeight = Math.max(0, actualHeight - getPaddingTop() - getPaddingBottom());
	        
	        // If more height is available than wanted, every row grows by actual/total. Otherwise
	        // the inner heights give a ratio of 1 or less. Example: rows summing to 400 with no
	        // padding give 1.5 under EXACTLY 600 and 0.75 under AT_MOST 300.
	        float ratioH;	                       
	        if(actualHeight > totalHeight)
                ratioH = actualHeight / totalHeight;
	        else
                ratioH = availableNonAccurateHeight / wantedNonAccurateHeight;

	        
	        for(int j=0; j<actualRowCount; j++) {
		        for(int i=0; i<actualColCount; i++) {
		            final View view = getChildAt(actualColCount * j + i);
		            if(view == null)
		            	continue;
		            FlexiDistributedGridLayoutParams tlp = (FlexiDistributedGridLayoutParams) view.getLayoutParams();		            

					float forcedWidth = colWidthToAllocate - tlp.leftMargin - tlp.rightMargin;
		            final int childWidth = MeasureSpec.makeMeasureSpec((int)forcedWidth, MeasureSpec.EXACTLY);
		            
		            // The final pass measures every child to exactly its scaled row height. The
		            // margins are removed before scaling, so the scaled height excludes them.
		            float forcedHeight = Math.max(0, (rowHeights[j] - tlp.topMargin - tlp.bottomMargin) * ratioH);
		            final int childHeight = MeasureSpec.makeMeasureSpec((int)forcedHeight, MeasureSpec.EXACTLY);
		            view.measure(childWidth, childHeight);		            		            
		        }
		        // The row heights are scaled too, so onLayout steps down by the same heights the
		        // children were measured to.
		        rowHeights[j] *= ratioH;
            }
            
              
            
            // save measured dimension
	        totalWidth = resolveSize((int)totalWidth, widthMeasureSpec);
	        // The height is saved from the unscaled wanted total resolved against the spec, not
	        // from the scaled row heights.
	        totalHeight = resolveSize((int)totalHeight, heightMeasureSpec);
	        setMeasuredDimension((int)totalWidth, (int)totalHeight);
	        
	    }
	}			

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		if(getChildCount() == 0)
			return;
		
		float currentCellY = getPaddingTop();
		// The column step comes from the measured width, so it can differ from the width each
		// child was measured to. Example: measured width 1000 with 3 columns gives a 333 px step
		// for 300 px children.
		int colWidth = (getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / actualColCount;
		
        for(int j=0; j<actualRowCount; j++) {
        	
    		float currentCellX = getPaddingLeft();

            for(int i=0; i<actualColCount; i++) {
                final View view = getChildAt(actualColCount * j + i);
                if(view == null)
                	continue;
                FlexiDistributedGridLayoutParams tlp = (FlexiDistributedGridLayoutParams) view.getLayoutParams();
                
                int childWidth = view.getMeasuredWidth();
                int childHeight = view.getMeasuredHeight();
                // Each child sits at its cell's origin, offset by its left and top margins, at its
                // measured size.
                int childLeft = (int)currentCellX + tlp.leftMargin;
                int childTop = (int)currentCellY + tlp.topMargin;
                view.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
            
            	currentCellX += colWidth;
            }
            currentCellY += rowHeights[j];
        }
        
	}
	
	/**
	 * Builds a child height spec from the parent's spec, the space taken by padding and margins,
	 * and the child's layout size. A fixed size always becomes EXACTLY. MATCH_PARENT or
	 * FILL_PARENT gets the remaining space, exactly under EXACTLY, as a limit under AT_MOST, and
	 * unbounded under UNSPECIFIED. WRAP_CONTENT gets the remaining space as a limit, or unbounded
	 * under UNSPECIFIED. Any other negative size leaves 0 with mode 0, which is UNSPECIFIED.
	 */
	private int _childDimensionFromParentDimension(int parentDimension, int padding, int childSize) {
	    int size = 0;
	    int constraint = 0;

	    int parentSizeMinusPadding = Math.max(0, MeasureSpec.getSize(parentDimension) - padding);
	    switch (MeasureSpec.getMode(parentDimension)) {
	        case MeasureSpec.EXACTLY:
	            if (childSize >= 0) {
	                size = childSize;
	                constraint = MeasureSpec.EXACTLY;
	            } else if (childSize == ViewGroup.LayoutParams.MATCH_PARENT || childSize == ViewGroup.LayoutParams.FILL_PARENT) {
	                size = parentSizeMinusPadding;
	                constraint = MeasureSpec.EXACTLY;
	            } else if (childSize == ViewGroup.LayoutParams.WRAP_CONTENT) {
	                size = parentSizeMinusPadding;
	                constraint = MeasureSpec.AT_MOST;
	            }
	            break;

	        case MeasureSpec.AT_MOST:
	            if (childSize >= 0) {
	                // Child wants a specific size... so be it
	                size = childSize;
	                constraint = MeasureSpec.EXACTLY;
	            } else if (childSize == ViewGroup.LayoutParams.MATCH_PARENT || childSize == ViewGroup.LayoutParams.FILL_PARENT) {
	                // Child wants to be our size, but our size is not fixed.
	                // Constrain child to not be bigger than us.
	                size = parentSizeMinusPadding;
	                constraint = MeasureSpec.AT_MOST;
	            } else if (childSize == ViewGroup.LayoutParams.WRAP_CONTENT) {
	                // Child wants to determine its own size.... find out how big it should be
	                size = parentSizeMinusPadding;
	                constraint = MeasureSpec.AT_MOST;
	            }
	            break;

	        case MeasureSpec.UNSPECIFIED:
	            if (childSize >= 0) {
	                // Child wants a specific size... let him have it
	                size = childSize;
	                constraint = MeasureSpec.EXACTLY;
	            } else if (childSize == ViewGroup.LayoutParams.MATCH_PARENT || childSize == ViewGroup.LayoutParams.FILL_PARENT) {
	                // Child wants to be our size... find out how big it should be
	                size = parentSizeMinusPadding;
	                constraint = MeasureSpec.UNSPECIFIED;
	            } else if (childSize == ViewGroup.LayoutParams.WRAP_CONTENT) {
	                // Child wants to determine its own size.... find out how big it should be
	                size = parentSizeMinusPadding;
	                constraint = MeasureSpec.UNSPECIFIED;
	            }
	            break;
	        }
	        return MeasureSpec.makeMeasureSpec(size, constraint);
	    }


	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// On ACTION_DOWN the view registers itself with UIManager. Returning false leaves every
		// touch event unconsumed by this layout.
		if(event.getAction() == MotionEvent.ACTION_DOWN)
			UIManager.addTouchEventView(this);
				
		super.onTouchEvent(event);
		
		return false;
	}	

	
	@Override
	public boolean getWantsToShowPressed() {
		// The grid never asks to be shown pressed, and it ignores the show and grab-lost callbacks
		// below.
		return false;
	}

	@Override
	public void setWantsToShowSomething(boolean wantsToShowSelected) {
	}

	@Override
	public void finalizeAfterGrabLost() {
	}	
	
}
