/*
 * Builds the header bar of a screen from a HeaderControl. It inflates the header layout and shows
 * one of two things: the title text, with data source keywords replaced when a data source object
 * is bound, or a header image in place of that text. It then optionally shows left and right
 * icons, both sized as squares from the configured top bar height. Each icon whose click target is
 * non-empty browses the state machine to that target with the control's state. The same top bar
 * height finally sets the header's own height, so the bar and its icons line up.
 */
package com.brinetec.key6b8903fa.controls.ct;

import android.app.Service;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.Configuration.FreeLayoutState.Control;
import com.brinetec.key6b8903fa.model.Configuration.FreeLayoutState.HeaderControl;
import com.brinetec.key6b8903fa.model.CustomizationHelper;
import com.brinetec.key6b8903fa.model.DataSourceMng;
import com.brinetec.key6b8903fa.model.DataSourceMng.DataSourceBaseObject;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.StateMachine;
import com.brinetec.key6b8903fa.model.UIHelper;
import com.brinetec.key6b8903fa.model.Utils;

/**
 * This is the code for the header control.
 * <p>
 * Its job is simple : Print the text or image put as header, filling the specified height,
 * and manages the links of the left and right images
 */
public class HeaderCT extends ControlCT {
  public HeaderCT(Context context, Control control) {
    super(context, control);
  }

  /** hcc contains header informations */
  HeaderControl hcc;

  @Override
  public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
    // Parse XML
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
    // Passing false uses parent only to build layout parameters; the inflated view is not attached
    // to it here.
    view = inflater.inflate(R.layout.ctheader, parent, false);
    // The cast requires the control given to the constructor to be a HeaderControl; any other
    // subtype throws ClassCastException.
    hcc  = (HeaderControl)control;

    // Held final so the click listeners created below can reach the configuration and the state
    // machine when tapped.
    final GlobalState gs = Utils.getApplication(context);

    // Set the header title / img
    TextView title = (TextView) view.findViewById(R.id.headertext);

    // An empty header image name selects a text header; a null name would throw here, so the
    // configuration must hold empty strings, not null.
    if (hcc.headerimg.equals("")) {
      DataSourceBaseObject dsi = DataSourceMng.getDataSourceBaseObjectForControl(this);
      
      String modifiedText; 
      // Without a bound data source object the title is shown verbatim, keywords included.
      if (dsi != null) {
        modifiedText = dsi.replaceTextKeywords(context, hcc.title);
      }
      else {
        modifiedText = hcc.title;
      }
      title.setText(modifiedText);
    }
    else {
      ImageView img = (ImageView) view.findViewById(R.id.headerimg);
      // GONE rather than INVISIBLE removes the title from layout, so the image does not share
      // space with an empty text view.
      title.setVisibility(View.GONE);
      img.setVisibility(View.VISIBLE);
      Utils.setConfigIconToImage(context, hcc.headerimg, img, false);
    }

    // Left img
    if (!hcc.leftimg.equals("")) {
      ImageView leftimg = (ImageView) view.findViewById(R.id.leftimg);
      leftimg.setVisibility(View.VISIBLE);
      
      ViewGroup.LayoutParams lp = leftimg.getLayoutParams();
      // The top bar height in dp is converted to pixels and reused for the height, so a 50 dp bar
      // gives a 50 by 50 dp icon.
      lp.width = Utils.convertDpToPx(context, gs.getConfiguration().customization.topBar.height);
      lp.height = lp.width;
      leftimg.setLayoutParams(lp);

      Utils.setConfigIconToImage(context, hcc.leftimg, leftimg, false);
      
      // With no left click target the icon is shown but stays inert.
      if (!hcc.leftclick.equals("")) {
        leftimg.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            // The target screen is resolved from the context through UIHelper; no data source
            // object is passed, only the control's state.
            gs.getStateMachine().browse(context, hcc.leftclick, UIHelper.getControlCapableStateFromContext(context), null, control.state);
          }
        });
      }
    }

    // Right img
    if (!hcc.rightimg.equals("")) {
      ImageView rightimg = (ImageView) view.findViewById(R.id.rightimg);
      rightimg.setVisibility(View.VISIBLE);

      ViewGroup.LayoutParams lp = rightimg.getLayoutParams();
      lp.width = Utils.convertDpToPx(context, gs.getConfiguration().customization.topBar.height);
      lp.height = lp.width;
      rightimg.setLayoutParams(lp);

      Utils.setConfigIconToImage(context, hcc.rightimg, rightimg, false);
      if (!hcc.rightclick.equals("")) {
        rightimg.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            // Here the context is cast directly to ControlCapableState, so the hosting context
            // must implement it or the tap throws ClassCastException.
            gs.getStateMachine().browse(context, hcc.rightclick, (StateMachine.ControlCapableState) context, null, control.state);
          }
        });
      }
    }

    // Set the convenient height for header
    Configuration configuration = Utils.getApplication(context).getConfiguration();
    // Applied after the icons are sized so the whole header matches the height used for them.
    CustomizationHelper.setHeaderHeight(view, configuration.customization.topBar.height);

  }

}
