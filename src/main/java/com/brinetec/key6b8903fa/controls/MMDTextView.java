package com.brinetec.key6b8903fa.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.brinetec.key6b8903fa.controls.ct.ControlCT;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.ControlHelper;
import com.brinetec.key6b8903fa.model.CustomizationHelper;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;

/**
 * A subclass of TextView to permit to overload onDraw method
 * Useful to add effects on border and background
 *
 */
public class MMDTextView extends TextView implements UIManager.UIManagableView {

	//This control attributes
	protected ControlCT ct = null;

	//Other attributes
	protected boolean canCustomize = true;
	protected Paint bgColorPaint = null;
	protected Paint borderColorPaint = null;
	protected boolean wantsToShowSomething = false;
	
	//Constructors
	public MMDTextView(Context context) {
		super(context);
	}
	
	public MMDTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	//------------- ControlCT entry point

	/**
	 * Attach the control description used for custom sizing
	 * 
	 * @param ct
	 */
	public void setControl(ControlCT ct) {
		this.ct = ct;
	}
	
	//------------- Customization related methods
	
	public void setCustomizable(boolean canCustomize) {
		this.canCustomize=canCustomize;
	}
	
	public boolean getCustomizable() {
		return canCustomize;
	}
	
	//--- onSizeChanged event is caught to apply the customization color to color filter
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		//If part of the UI has been rendered
		if ((w!=0) && (h!=0)) {
			// Customization is applied only once both sides are non-zero, so a view that has not
			// been laid out yet is skipped.
			CustomizationHelper.applyCustomization(this);
		}
	}

	/**
	 * Entry point for custom size
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Without a control description, TextView measures itself as usual.
		if (ct==null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
	
		//Compute width spec
		int mswToSet = widthMeasureSpec;
		// A width of zero keeps the parent's width spec as it is.
		if (ct.control.width!=0) {
			
			//Get the real pixel size
			int realWidth = 0; 
			if (ct.control.sizeUnit==Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT) {
				// Percent unit: the size is that percent of the screen width, truncated by integer
				// division (50 on a 1080 px screen gives 540 px). The context must be an Activity
				// or the cast throws.
				realWidth = ((ct.control.width * Utils.getScreenWidth((Activity)getContext()))/100);			
			} else {
				realWidth = Utils.convertDpToPx(getContext(), ct.control.width);
			}
			
			// resolveSize lets the parent have the final say. Under EXACTLY the parent size wins,
			// under AT_MOST the smaller of the two is used, and under UNSPECIFIED the wanted size
			// is kept.
			realWidth= this.resolveSize(realWidth, widthMeasureSpec);
			
			//Create the measure spec
			mswToSet = MeasureSpec.makeMeasureSpec(realWidth,MeasureSpec.EXACTLY);
			
		}
	
		//Compute height spec
		int mshToSet = heightMeasureSpec;
		if (ct.control.height!=0) {
			
			//Get the real pixel size
			int realHeight = 0;
			
			if (ct.control.sizeUnit==Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT) {
				realHeight = ((ct.control.height * Utils.getScreenHeight((Activity)getContext()))/100);
			} else {
				realHeight = Utils.convertDpToPx(getContext(), ct.control.height);
			}
			
			//Apply modifier
			realHeight= this.resolveSize(realHeight, heightMeasureSpec);
			
			//Create the measure spec
			mshToSet = MeasureSpec.makeMeasureSpec(realHeight, MeasureSpec.EXACTLY);
		}
		
		super.onMeasure(mswToSet, mshToSet);

	}
	
	/**
	 * onDraw method is overrided to implement color background or borders
	 */
	protected void onDraw (Canvas canvas) {

		//Useful
		int oneDpPixel = Utils.convertDpToPx(getContext(), 1.0f);
		
		//Draw background
		if (bgColorPaint!=null) {
			// The background is painted before super.onDraw so the text is drawn over it.
			canvas.drawRect(new Rect(0,0,getWidth(),getHeight()), bgColorPaint);
		}
			
		//Draw border (if enabled)
		if (borderColorPaint!=null) {
			// The border rectangle is inset by half a dp, using integer halving (at 3 px per dp
			// the inset is 1 px), so the stroke centred on the edge stays inside the view.
			canvas.drawRect(new Rect(oneDpPixel/2,oneDpPixel/2,getWidth()-oneDpPixel/2,getHeight()-oneDpPixel/2), borderColorPaint);	
		}
		
		//The widget should be pushed ?
		if (UIManager.canShowPressed(this))
			setTextScaleX(1.2f);
				
		//Draw the custom view type
		super.onDraw(canvas);
		
		//The widget should not show pushed ?
		if (UIManager.canShowPressed(this))
			setTextScaleX(1.0f);
	}
	
	//----- Advanced Styling
	
	/**
	 * Define the background color of the control
	 * 
	 * @param colorCode
	 * @param trans
	 */
	public void setBackgroundColor(String colorCode, int trans) {
		// A transparency of 0 leaves the current paint unchanged. setWillNotDraw(false) is needed
		// so that onDraw runs at all.
		if (trans!=0) {	
			bgColorPaint = ControlHelper.getBackgroundColorPaint(colorCode, trans);
			
			//Make sure onDraw is called
			setWillNotDraw(false);
		}
	}
	
	/**
	 * Define the border shape and color of the control
	 * 
	 * @param colorCode
	 * @param strokeWidth
	 * 
	 */
	public void setBorder(String colorCode, int strokeWidth) {
		// A stroke width of 0 leaves the current border paint unchanged, which is null until a
		// border is first set.
		if (strokeWidth!=0) {
			borderColorPaint = ControlHelper.getBorderColorPaint(getContext(), colorCode, strokeWidth);
			
			//Make sure onDraw is called
			setWillNotDraw(false);
		}
	}

	//------------- Widget fading
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Only ACTION_DOWN registers this view with UIManager. Later events of the gesture do not
		// register it again.
		if (event.getAction()==MotionEvent.ACTION_DOWN) {
			
			//Register this view as touched
			UIManager.addTouchEventView(this);
		}
		
		super.onTouchEvent(event);
		// The result from TextView is dropped and the event is always reported as not consumed.
		return false;
	}
	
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
		// This returns whatever UIManager last set through setWantsToShowSomething.
		return wantsToShowSomething;
	}

	@Override
	public void setWantsToShowSomething(boolean value) {
		wantsToShowSomething= value;
	}
}
