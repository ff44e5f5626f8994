/*
 * Chooses activity transition animations. Before a screen launch, the animation names in params 1
 * and 2 of a "state" action are stored as intent extras. activityStarting and activityExited later
 * read them back and map them to enter and exit animation resources.
 */
package com.brinetec.key6b8903fa.model;

import android.app.Activity;
import android.content.Intent;

import com.brinetec.key6b8903fa.R;

public class AnimationMng {

	public static void beforeLaunchingScreen(Activity launchingActivity, Intent launchingIntent, Action action) {
		if(action != null && action.type().equals("state")) {
			String goAnim = action.param(1);
			launchingIntent.putExtra("goanim", goAnim);
			String backAnim = action.param(2);
			// The back animation is stored on the launching activity's own intent, where
			// activityExited later reads it for that activity.
			launchingActivity.getIntent().putExtra("backanim", backAnim);
		}
	}
	
	
	public static void activityStarting(Activity activity) {
		// With no extras at all, the transition is cleared to no animation.
		if(activity.getIntent().getExtras() == null) {
			setAnimation(activity, null);
		} else {
			String goAnim = activity.getIntent().getExtras().getString("goanim");
			setAnimation(activity, goAnim);
		}
	}
	
	public static void activityExited(Activity activity) {
		if(activity.getIntent().getExtras() == null) {
			setAnimation(activity, null);
		} else {
			String backAnim = activity.getIntent().getExtras().getString("backanim");
			setAnimation(activity, backAnim);
		}
	}
	
	protected static void setAnimation(Activity activity, String animation) {
		// The animation is reset to none first, so a null or unknown name gives no transition; for
		// example "fade" uses fadein and fadeout, while "zoomin" sets only an enter animation.
		Utils.setActivityAnimation(activity, 0, 0);
		
		if(animation != null) {
			if(animation.equals("fade")) {
				Utils.setActivityAnimation(activity, R.anim.fadein, R.anim.fadeout);
			} else if(animation.equals("slideleft")) {
				Utils.setActivityAnimation(activity, R.anim.slideinright, R.anim.slideoutleft);
			} else if(animation.equals("slideright")) {
				Utils.setActivityAnimation(activity, R.anim.slideinleft, R.anim.slideoutright);
			} else if(animation.equals("zoomin")) {
				Utils.setActivityAnimation(activity, R.anim.zoomenter, 0);
			} else if(animation.equals("zoomout")) {
				Utils.setActivityAnimation(activity, 0, R.anim.zoomexit);
			}
		}
	}

}
