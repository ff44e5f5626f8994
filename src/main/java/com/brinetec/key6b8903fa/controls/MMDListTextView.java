/*
 * Subclass of MMDTextView that adds only pass-through constructors, inheriting all other behaviour
 * unchanged.
 */
package com.brinetec.key6b8903fa.controls;

import android.content.Context;
import android.util.AttributeSet;

public class MMDListTextView extends MMDTextView {
	
	public MMDListTextView(Context context) {
		super(context);
	}
	
    public MMDListTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
