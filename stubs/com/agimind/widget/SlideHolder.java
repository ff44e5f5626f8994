// Stand-in for agimind's SlideHolder sliding-menu widget (outside code, not served by any registry): its first child
// is the menu, hidden until open(); its second child is the content, moved aside by the menu's width while open.
package com.agimind.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlideHolder extends FrameLayout {
	public SlideHolder(Context context) {
		super(context);
	}

	public SlideHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		if (getChildCount() == 1) {
			// The menu stays hidden until open()
			child.setVisibility(View.GONE);
		}
	}

	public void open() {
		if (getChildCount() < 2)
			return;
		View menu = getChildAt(0);
		menu.setVisibility(View.VISIBLE);
		int menuWidth = menu.getLayoutParams() != null && menu.getLayoutParams().width > 0 ? menu.getLayoutParams().width : getWidth() / 2;
		getChildAt(1).setTranslationX(menuWidth);
	}

	public void close() {
		if (getChildCount() < 2)
			return;
		getChildAt(0).setVisibility(View.GONE);
		getChildAt(1).setTranslationX(0);
	}
}
