/*
 * Routes touch events from a primary handler to a static list of registered views, and the first
 * view that consumes an event grabs the rest of the gesture. Views join through addTouchEventView,
 * which may also mark one of them as pressed. handlePrimaryTouchEvent passes every non-down action
 * to handleTouchEvent and clears the list, the grab and the pressed view on ACTION_UP. A separate
 * click slot lets one view claim a click until the next non-down action frees it.
 */
package com.brinetec.key6b8903fa.model;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class UIManager {
	
	  /**
	   * Null until the first view registers; views are offered events in the order they
	   * registered.
	   */
	  public static ArrayList<View> touchEventViews = null;
	  public static View grabbedView = null;
	  protected static View pressedView = null;
	  private static View clickedView = null;
	  public static final float scrollYDetectionTrigger = 30;
	  public static final float scrollXDetectionTrigger = 30;

	  public static void deleteTouchEventViewStack() {
		  touchEventViews = null;
	    grabbedView = null;
	  }
	  
	  public static void addTouchEventView(UIManagableView v) {
		  if (touchEventViews == null) {
			  touchEventViews = new ArrayList<View>();
		  }
		  
	    touchEventViews.add((View) v);
	    
	    // Only the first registering view that asks for the pressed look gets it, and invalidate
	    // requests a redraw of that view.
	    if (v.getWantsToShowPressed() == true) {
	      if (pressedView == null) {
	        pressedView = (View) v;
	        pressedView.invalidate();
	      }
	    }
	  }
	  
	  public interface UIManagableView  {
	    public void finalizeAfterGrabLost();
	    public void setWantsToShowSomething(boolean value);
	    public boolean getWantsToShowPressed();
	  }
	  
	  
	  public static boolean handlePrimaryTouchEvent(boolean defaultRet, MotionEvent ev) {
	    boolean ret = defaultRet; 
	    
	    // ACTION_DOWN is not dispatched and just returns defaultRet; every other action first
	    // frees the click slot.
	    if (ev.getAction() != MotionEvent.ACTION_DOWN) {
	      clearClickEvent();
	    }
	    
	    if (ev.getAction() != MotionEvent.ACTION_DOWN) {
	      ret = handleTouchEvent(ev);
	    }
	    
	    // Runs after dispatch, so the grabbing view still receives the up event before the grab is
	    // dropped.
	    if (ev.getAction() == MotionEvent.ACTION_UP) {
	      deleteTouchEventViewStack();
	      if (pressedView != null) pressedView.invalidate();
	      pressedView = null;
	    }
	    
	    return ret;
	  }
	  
	  // Dispatches the event to the registered views; the first one that handles it grabs the gesture
	  public static boolean handleTouchEvent(MotionEvent ev) {
	    if (touchEventViews == null) {
	    	return false;	
	    }
	    
	    if (grabbedView != null) {
	      // On ACTION_UP, every registered view except the grabber is told it lost the gesture.
	      if (ev.getAction() == MotionEvent.ACTION_UP) {
	        for (int j = 0; j < touchEventViews.size(); j++) {
	          if (touchEventViews.get(j) != grabbedView) {
	            ((UIManagableView) touchEventViews.get(j)).finalizeAfterGrabLost();
	          }
	        }
	      }
	    }
	    
	    boolean ret = false;
	    for (int i = 0; i < touchEventViews.size(); i++) {
	    	View v = touchEventViews.get(i);
	    	// The event's position becomes the raw screen position minus this view's screen
	    	// origin, so each view gets coordinates local to itself; e.g. raw (300, 500) with the
	    	// view at (100, 200) becomes (200, 300).
	    	int[] location = new int[2];
	    	v.getLocationOnScreen(location);
	    	ev.offsetLocation(location[0], location[1]);
	    	ev.setLocation(ev.getRawX()-location[0], ev.getRawY()-location[1]);
	    	
		    // While a grab is held, only the grabbing view is offered the event.
		    if (grabbedView == null || (grabbedView != null && grabbedView == touchEventViews.get(i))) {      
		      ret = touchEventViews.get(i).onTouchEvent(ev);
		    }
		    
		    if (ret == true) {
		      if (grabbedView == null) {
		        grabbedView = touchEventViews.get(i);
		      }
		       return true;
		    }
	    }
	    return false;
	  }
	  
	  public static boolean canShowPressed(View v) {
	    if (pressedView == v) 
	      return true;
	    else 
	      return false;
	  }
	  
	  public static void clearClickEvent() {
	    clickedView = null;
	  }
	  
	  // Click events are consumed by one view & cleared on the next touch event, to allow another view to process a click event if needed
	  public static void consumeClickEvent(View v) {
	    clickedView = v;
	    
	    v.setFocusable(true);
	    v.setFocusableInTouchMode(true);
	    v.requestFocus();
	  }
	  
	  public static boolean canProcessClickEvent() {
	    return (clickedView == null) ? true : false;
	  }
	}
