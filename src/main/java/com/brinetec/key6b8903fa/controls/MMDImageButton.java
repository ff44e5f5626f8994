/*
 * Reapplies the shared button customization from CustomizationHelper each time the button gets a
 * size with both sides above zero.
 */
package com.brinetec.key6b8903fa.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.brinetec.key6b8903fa.model.CustomizationHelper;

/**
 * An ImageButton that takes the buttons customization (background gradient)
 */
public class MMDImageButton extends ImageButton {

	public MMDImageButton(Context context) {
		super(context);
	}

	public MMDImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);

		// A zero width or height skips the customization, so it runs only once the button has an
		// area to draw on.
		if(w == 0 || h == 0)
			return;

		CustomizationHelper.applyCustomization(this);
	}
}
