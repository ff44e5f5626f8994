/*
 * Applies the list customization from CustomizationHelper whenever the list's size changes to one
 * with both sides above zero.
 */
package com.brinetec.key6b8903fa.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.brinetec.key6b8903fa.model.CustomizationHelper;

/**
 * A ListView that takes the list separator customization
 */
public class MMDListView extends ListView {

	public MMDListView(Context context) {
		super(context);
	}

	public MMDListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);

		// With a zero width or height nothing is customized; the next size change with both sides
		// positive does it.
		if(w == 0 || h == 0)
			return;

		CustomizationHelper.applyCustomization(this);
	}
}
