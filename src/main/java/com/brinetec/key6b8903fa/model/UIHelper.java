/*
 * View helpers: a depth-first search for the first VideoView, padding and margins given in dp, and
 * building an activity's content view with a slide menu. setupContentViewWithSlideMenu looks up
 * the "__slidemenu__" state in the configuration, builds its main control, and wraps that view and
 * the base view in a SlideHolder with id R.id.slideHolder. When any piece is missing it sets the
 * base view alone and returns null. getActivitySlideHolder and hideSlideHolder find the holder
 * again by that id.
 */
package com.brinetec.key6b8903fa.model;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.agimind.widget.SlideHolder;
import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.controls.ct.ControlCT;

public class UIHelper {

	/**
	 * Pre-order depth-first search that visits children in index order and returns the first
	 * match, or null; a layout with a FrameLayout holding a VideoView before a second VideoView
	 * returns the nested one.
	 */
	static public View findFirstVideoViewInstance(View view) {

		View out;
		System.out.println("checking type of " + view);
		if (view instanceof VideoView) {
			System.out.println("Found " + view);
			out = view;
		} 
		else {
			out = null;
			if (view instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup)view;
				for (int n = 0; n < viewGroup.getChildCount(); n++) {
					View child = viewGroup.getChildAt(n);
					View result = findFirstVideoViewInstance(child);
					if (result != null) {
						out = result;
						return out;
					}
				}
			}
		}
		return out;
	}

	/**
	 * Each side is converted from dp to pixels separately through the view's context.
	 */
	static public void setPaddingDp(View v, int left, int top, int right, int bottom) {
		Context ctx = v.getContext();
		int l = Utils.convertDpToPx(ctx, left);
		int t = Utils.convertDpToPx(ctx, top);
		int r = Utils.convertDpToPx(ctx, right);
		int b = Utils.convertDpToPx(ctx, bottom);
		v.setPadding(l,t,r,b);
	}

	/**
	 * v supplies only the context; the margins take effect only through lp, once it is set on a
	 * view.
	 */
	static public void setMarginsDp(ViewGroup.MarginLayoutParams lp, View v, int left, int top, int right, int bottom) {
		Context ctx = v.getContext();
		int l = Utils.convertDpToPx(ctx, left);
		int t = Utils.convertDpToPx(ctx, top);
		int r = Utils.convertDpToPx(ctx, right);
		int b = Utils.convertDpToPx(ctx, bottom);
		lp.setMargins(l,t,r,b);
	}

	static public ControlCT setupContentViewWithSlideMenu(Activity activity, int baseViewID, Bundle savedInstanceState) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null root means the layout_ attributes on the layout's root element are
		// not applied.
		View baseView = inflater.inflate(baseViewID, null, false);
		
		return setupContentViewWithSlideMenu(activity, baseView, savedInstanceState);
	}
	
	static public ControlCT setupContentViewWithSlideMenu(Activity activity, View baseView, Bundle savedInstanceState) {
		SlideHolder slidingMenuLayout = new SlideHolder(activity);
		// The fixed id lets getActivitySlideHolder find this holder later.
		slidingMenuLayout.setId(R.id.slideHolder);
		
		GlobalState gs = Utils.getApplication(activity);
		// The state found under this id must be a SlideMenuState, or the cast throws
		// ClassCastException.
		Configuration.SlideMenuState currentState = (Configuration.SlideMenuState)gs.getConfiguration().getStateFromId(activity, "__slidemenu__");
		ControlCT mainSlideMenuControlCT = null;
		if (currentState == null) {
			Log.e("AppForge", "Slide menu: no slide menu screen found");
			activity.setContentView(baseView);
		} else {
			if (currentState.mainControl == null) {
				Log.e("AppForge", "Slide menu: no main control found");
				activity.setContentView(baseView);
			} else {
				mainSlideMenuControlCT = currentState.mainControl.makeCT(activity);
				if (mainSlideMenuControlCT == null) {
					Log.e("AppForge", "Slide menu: no main control CT could be built");
					activity.setContentView(baseView);
				} else {
					mainSlideMenuControlCT.initLayout(null, savedInstanceState);
					
					View slideMenuMainControl = mainSlideMenuControlCT.getView();
					if (slideMenuMainControl == null) {
						Log.e("AppForge", "Slide menu: no view returned by main control");
						activity.setContentView(baseView);
						// Null is returned so the caller can tell that no slide menu was set up.
						mainSlideMenuControlCT = null;
					} else {
						// The menu is 250 dp wide and as tall as its parent.
						ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(
								Utils.convertDpToPx(activity, 250.0F), 
								ViewGroup.LayoutParams.MATCH_PARENT);
						slideMenuMainControl.setLayoutParams(lp);
						slidingMenuLayout.addView(slideMenuMainControl);
						slidingMenuLayout.addView(baseView);
						activity.setContentView(slidingMenuLayout);
					}
				}
			}
		}
		
		return mainSlideMenuControlCT;
	}
	
	public static SlideHolder getActivitySlideHolder(Activity activity) {
		View content = activity.findViewById(android.R.id.content);
		// Returns null when the activity fell back to the plain base view, since no holder was
		// added then.
		SlideHolder slideHolder = (SlideHolder)content.findViewById(R.id.slideHolder);
		return slideHolder;
	}
	
	public static void hideSlideHolder(Activity activity) {
		SlideHolder sh = getActivitySlideHolder(activity);
		if (sh != null) {
			sh.close();
		}
	}
	
	/**
	 * Returns the context as a control capable state.
	 * @param context the context from which the request is fired
	 * @return the context if it is a control capable state, null otherwise
	 */
	public static StateMachine.ControlCapableState getControlCapableStateFromContext(Context context) {
		StateMachine.ControlCapableState out = null;
		// Only a context that itself implements ControlCapableState is returned; wrapped contexts
		// are not unwrapped.
		if (context instanceof StateMachine.ControlCapableState) {
			out = (StateMachine.ControlCapableState)context;
		}
		return out;
	}

}
