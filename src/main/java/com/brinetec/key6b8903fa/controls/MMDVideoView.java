package com.brinetec.key6b8903fa.controls;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.brinetec.key6b8903fa.controls.ct.ControlCT;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.CustomizationHelper;
import com.brinetec.key6b8903fa.model.Utils;

/**
 * A subclass of VideoView adding custom sizing and customization
 *
 */
public class MMDVideoView extends VideoView {

	//This control attributes
	protected ControlCT ct = null;

	//Constructors
	public MMDVideoView(Context context) {
		super(context);
	}
	
	public MMDVideoView(Context context, AttributeSet attrs) {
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

	/**
	 * Entry point for custom size
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Without a control description, VideoView measures itself as usual.
		if (ct==null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
	
		//Compute width spec
		int mswToSet = widthMeasureSpec;
		// A width of zero keeps the parent's width spec.
		if (ct.control.width!=0) {
			
			//Get the real pixel size
			int realWidth = 0; 
			if (ct.control.sizeUnit==Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT) {
				// Percent of screen width, truncated (25 of 1200 px gives 300 px). The context
				// must be an Activity.
				realWidth = ((ct.control.width * Utils.getScreenWidth((Activity)getContext()))/100);			
			} else {
				realWidth = Utils.convertDpToPx(getContext(), ct.control.width);
			}
			
			// resolveSize applies the parent's limit: the parent size under EXACTLY, the smaller
			// size under AT_MOST.
			realWidth= this.resolveSize(realWidth, widthMeasureSpec);
			
			//Create the measure spec
			mswToSet = MeasureSpec.makeMeasureSpec(realWidth,MeasureSpec.EXACTLY);
			
		}
	
		//Compute height spec
		int mshToSet = heightMeasureSpec;
		// A height of zero keeps the parent's height spec.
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

	//------------- Customization related methods
	
	//--- onSizeChanged event is caught to apply the customization color to color filter
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		//If part of the UI has been rendered
		if ((w!=0) && (h!=0)) {
			// Customization waits until both sides are non-zero.
			CustomizationHelper.applyCustomization(this);
		}
	}
}
