package com.brinetec.key6b8903fa.controls;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Gallery;

import com.brinetec.key6b8903fa.controls.ct.ControlCT;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;

/**
 * A subclass of Gallery with custom sizing, disabled flinging
 * and animated navigation to previous and next items
 * 
 */
public class MMDWebViewGallery extends Gallery implements UIManager.UIManagableView {
	
	/**
	 * This control attributes
	 */
	protected ControlCT ct = null;

	/**
	 * Only forward and backward could be supported 
	 */
	private enum ScrollDirection  {FORWARD, BACKWARD};
	
	//Constructors
	public MMDWebViewGallery(Context context) {
		super(context);
	}
	
	public MMDWebViewGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	

	//------------ View creation for ControlCT
	
	/**
	 * Attach the control description used for custom sizing
	 * 
	 * @param ct
	 */
	public void setControl(ControlCT ct) {
		this.ct = ct;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		if (ct==null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
	
		//Compute width and height spec
		int realWidth = 0;
		int realHeight = 0;
		// Zero sizes are not skipped here. A zero resolves to 0 px unless the parent spec is
		// EXACTLY.
		if (ct.control.sizeUnit==Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT) {
			realWidth = ((ct.control.width * Utils.getScreenWidth((Activity)getContext()))/100);
			realWidth= this.resolveSize(realWidth, widthMeasureSpec);
			
			realHeight = ((ct.control.height * Utils.getScreenHeight((Activity)getContext()))/100);
			realHeight= this.resolveSize(realHeight, heightMeasureSpec);
		} else {
			realWidth = Utils.convertDpToPx(getContext(), ct.control.width);
			realWidth= this.resolveSize(realWidth, widthMeasureSpec);
			
			realHeight = Utils.convertDpToPx(getContext(), ct.control.height);
			realHeight= this.resolveSize(realHeight, heightMeasureSpec);
		}
		
		//Create the measure spec
		int mswToSet = MeasureSpec.makeMeasureSpec(realWidth,MeasureSpec.EXACTLY);
		// Both axes are always forced to EXACTLY.
		int mshToSet = MeasureSpec.makeMeasureSpec(realHeight, MeasureSpec.EXACTLY);
		
		super.onMeasure(mswToSet, mshToSet);

	}	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if (event.getAction()==MotionEvent.ACTION_DOWN) {
			
			//Register this view as touched
			UIManager.addTouchEventView(this);
		}
		
		super.onTouchEvent(event);
		
		// The event is always reported as not consumed, whatever Gallery did with it.
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// The down event is reported to Gallery's gesture handling as not handled.
		return false;
	}

	@Override
	public void requestChildFocus (View child, View focused) {
		//Child focus requests are ignored
	}
	
	/**
	 * Flinging is disabled
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		
		// The fling is reported as handled without any scrolling.
		return true;
	}
	
	/**
	 * Navigate to previous or next element (animated)
	 */
	private void scrollForwardBackward(ScrollDirection type) {
	
		//1. Get current selected view
		View selectedV = this.getSelectedView();
		// A view that is not a child gives INVALID_POSITION (-1). Backward keeps -1 and forward
		// moves to 0.
		int idx = this.getPositionForView(selectedV);
	
		//2. Find next view index
		switch (type) {
		
			case BACKWARD:
				// Stops at the first item; there is no wrap-around.
				if (idx>0) {
					idx = idx-1;
				}
				break;
			default:
				// Stops at the last item; idx is left unchanged there.
				if (idx<(this.getCount()-1)) {
					idx= idx+1;
				}
				break;
		}
		System.out.println("idx="+idx);
		
		//3. Commit changes
		View nextView = this.getChildAt(idx - this.getFirstVisiblePosition());
		System.out.println("nextView"+nextView);
		
		if (nextView != null) {
			int x = nextView.getLeft() + (nextView.getWidth() / 2);
			int y = nextView.getTop() + (nextView.getHeight() / 2);
			
			System.out.println("x="+x+" y="+y);
		}
		
		// This animation always slides in from the left, whatever the direction. It runs on the
		// whole gallery before the selection changes.
		Animation slideLeftIn = AnimationUtils.makeInAnimation(this.getContext(), true);
		this.startAnimation(slideLeftIn);	
		
		// The selection is animated. If idx did not change, the selection stays where it is.
		this.setSelection(idx,true);	
	}
	
	/**
	 * Navigate to previous element (animated)
	 */
	public void moveToPreviousItem() {
		scrollForwardBackward(ScrollDirection.BACKWARD);
	}

	/**
	 * Navigate to next element (animated)
	 */
	public void moveToNextItem() {
		scrollForwardBackward(ScrollDirection.FORWARD);
	}
	
	//------------- Custom view manageability for some events ...

	/**
	 * This method is called when the previous grab has been lost,
	 * some view, like Recycler one should remove the saved states
	 * after that
	 */
	public void finalizeAfterGrabLost() {
	}

	/**
	 * Return false if the view should not show push animation
	 * 
	 */
	public boolean getWantsToShowPressed() {
		return false;
	}

	@Override
	public void setWantsToShowSomething(boolean value) {
		//Nothing, but need to be implemented by interface
	}

}
