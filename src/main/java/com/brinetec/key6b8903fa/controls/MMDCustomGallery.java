package com.brinetec.key6b8903fa.controls;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;

/**
 * A gallery showing one item of its adapter at a time, over the whole frame.
 * It moves to the next or previous item by a horizontal swipe, by moveNext()/movePrevious()
 * (the arrows) or by itself every few seconds (auto scroll).
 * Other views added to it (like a loading view) stay under the item.
 * 
 */
public class MMDCustomGallery extends MMDFrameLayout {

	protected Adapter adapter = null;
	protected int currentPosition = 0;
	protected View currentView = null;
	protected boolean circular = true;
	protected int autoScrollDelay = 0;
	protected Handler handler = new Handler(Looper.getMainLooper());
	protected GestureDetector gestureDetector;

	protected Runnable autoScrollRunnable = new Runnable() {
		@Override
		public void run() {
			if (adapter != null && adapter.getCount() > 1) {
				// auto scroll goes back to the first item after the last one
				if (currentPosition < adapter.getCount() - 1)
					showItem(currentPosition + 1, 1);
				else
					showItem(0, 1);
			}
			handler.postDelayed(this, autoScrollDelay);
		}
	};

	public MMDCustomGallery(Context context) {
		super(context);
		initGallery(context);
	}

	public MMDCustomGallery(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		initGallery(context);
	}

	protected void initGallery(Context context) {
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1 == null || Math.abs(e2.getX() - e1.getX()) < Math.abs(e2.getY() - e1.getY()))
					return false;
				if (velocityX < 0)
					moveNext();
				else
					movePrevious();
				return true;
			}
		});
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		showItem(0, 0);
	}

	/**
	 * The adapter's content changed: show the current item again
	 */
	public void notifyChangeInAdapter() {
		showItem(currentPosition, 0);
	}

	public void setIsGalleryCircular(boolean circular) {
		this.circular = circular;
	}

	/**
	 * Move to the next item every delay milliseconds; 0 stops it
	 */
	public void setAutoScroll(int delay) {
		handler.removeCallbacks(autoScrollRunnable);
		autoScrollDelay = delay;
		if (autoScrollDelay > 0)
			handler.postDelayed(autoScrollRunnable, autoScrollDelay);
	}

	public void moveNext() {
		if (adapter == null || adapter.getCount() == 0)
			return;
		if (currentPosition < adapter.getCount() - 1)
			showItem(currentPosition + 1, 1);
		else if (circular && adapter.getCount() > 1)
			showItem(0, 1);
	}

	public void movePrevious() {
		if (adapter == null || adapter.getCount() == 0)
			return;
		if (currentPosition > 0)
			showItem(currentPosition - 1, -1);
		else if (circular && adapter.getCount() > 1)
			showItem(adapter.getCount() - 1, -1);
	}

	/**
	 * Replace the shown item by the one at position, sliding in from the right
	 * (direction 1), from the left (-1) or not animated (0)
	 */
	protected void showItem(int position, int direction) {
		if (currentView != null) {
			removeView(currentView);
			currentView = null;
		}
		if (adapter == null || adapter.getCount() == 0) {
			currentPosition = 0;
			return;
		}
		currentPosition = Math.max(0, Math.min(position, adapter.getCount() - 1));
		currentView = adapter.getView(currentPosition, null, this);
		if (currentView != null) {
			if (direction != 0)
				currentView.startAnimation(AnimationUtils.makeInAnimation(getContext(), direction < 0));
			addView(currentView);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Takes the events from the item only once a swipe moved the gallery
		return gestureDetector.onTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		super.onTouchEvent(ev);
		gestureDetector.onTouchEvent(ev);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		setAutoScroll(autoScrollDelay);
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(autoScrollRunnable);
		super.onDetachedFromWindow();
	}
}
