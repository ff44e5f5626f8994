/*
 * Wraps the first child of the slide menu container in a black LinearLayout, giving that child the
 * container's size minus the child's own margins.
 */
package com.brinetec.key6b8903fa.controls.ct;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.brinetec.key6b8903fa.model.Configuration.FreeLayoutState.Container;
import com.brinetec.key6b8903fa.model.Configuration.FreeLayoutState.Control;
import com.brinetec.key6b8903fa.model.UIHelper;

/**
 * Container of the slide menu, showing its first child on a black background.
 */
public class SlideMenuCT extends ContainerCT {
  public SlideMenuCT(Context context, Control control) {
    super(context, control);

    // The constructor requires a Container; any other control type throws ClassCastException.
    container = (Container)control;
  }


  protected Container container;



  @Override
  public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
    view = new LinearLayout(context);
    view.setBackgroundColor(Color.parseColor("#000000"));

    // An empty container yields a plain black view.
    if (container.children.size() > 0) {
      children.get(0).initLayout((ViewGroup) view, savedInstanceState);
      View main = children.get(0).getView();

      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      UIHelper.setMarginsDp(lp, view,  children.get(0).control.margin.left, children.get(0).control.margin.top, children.get(0).control.margin.right, children.get(0).control.margin.bottom);
      main.setLayoutParams(lp);
      ((LinearLayout)view).addView(main);
    }

    // The right padding is fixed at 1 instead of the configured value, while the other three sides
    // follow the configuration.
    UIHelper.setPaddingDp(view, control.padding.left, control.padding.top, 1, control.padding.bottom);
  }
}
