/*
 * Shows a pushed news item inside the push news layout, placing the container's first child in the
 * middle bar with that child's margins. It wires two buttons: hide only finishes the hosting
 * Activity, while delete first tells PushNewsMng to stop showing news and then finishes it. Both
 * buttons cast the context to Activity, so the control must run inside one.
 */
package com.brinetec.key6b8903fa.controls.ct;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.model.Configuration.FreeLayoutState.Container;
import com.brinetec.key6b8903fa.model.Configuration.FreeLayoutState.Control;
import com.brinetec.key6b8903fa.model.PushNewsMng;
import com.brinetec.key6b8903fa.model.UIHelper;

/**
 * Container showing a pushed news, with buttons to hide it
 * or to stop showing news.
 */
public class PushNewsCT extends ContainerCT {
  public PushNewsCT(Context context, Control control) {
    super(context, control);

    // The constructor requires a Container; any other control type throws ClassCastException.
    container = (Container) control;
  }

  protected Container container;



  @Override
  public void release() {
    // Do NOT call super release
  }


  @Override
  public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
    // Parse XML
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
    // The layout must contain the middle bar and both buttons looked up below, or the lookups
    // return null and the calls on them throw.
    view = inflater.inflate(R.layout.ctpushnews, parent, false);

    // Only the first child is shown; an empty container leaves just the buttons.
    if (container.children.size() > 0) {
      // The child is laid out with the root view as parent, then added to the middle bar instead.
      children.get(0).initLayout((ViewGroup) view, savedInstanceState);
      View main = children.get(0).getView();

      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      UIHelper.setMarginsDp(lp, view,  children.get(0).control.margin.left, children.get(0).control.margin.top, children.get(0).control.margin.right, children.get(0).control.margin.bottom);
      main.setLayoutParams(lp);
      ((LinearLayout)view.findViewById(R.id.middlebar)).addView(main);
    }

    Button hideButton = (Button) view.findViewById(R.id.hidebutton);
    hideButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        ((Activity)context).finish();
      }
    });

    Button deleteButton = (Button) view.findViewById(R.id.deletebutton);
    deleteButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Stopping news happens before finishing, so the choice is recorded even though the screen
        // closes.
        PushNewsMng.stopShowingNews(context);
        ((Activity)context).finish();
      }
    });

    // The configured padding applies to the whole layout, buttons included.
    UIHelper.setPaddingDp(view, control.padding.left, control.padding.top, control.padding.right, control.padding.bottom);
  }
}
