package com.brinetec.key6b8903fa.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.brinetec.key6b8903fa.controls.MMDSeparator;
import com.brinetec.key6b8903fa.model.Configuration.FreeLayoutState.Control;
import com.brinetec.key6b8903fa.model.Configuration.FreeLayoutState.SeparatorControl;
import com.brinetec.key6b8903fa.model.UIHelper;

/**
 * This is the code for the separator control.
 * <p>
 * A separator is a very basic control that only draws a line on the screen and
 * do nothing else. It is used to separate different zones in a workflow.
 * <p>
 * The border color is used as the separator color.
 * 
 */
public class SeparatorCT extends ControlCT {


  /**
   * The control must be a SeparatorControl, or this cast fails.
   */
  public SeparatorCT(Context context, Control control) {
    super(context, control);

    separatorControl = (SeparatorControl) control;
  }

  /** Separator view */
  protected MMDSeparator llview;
  /** separatorControl contains Separator control informations */
  protected final SeparatorControl separatorControl;

  @Override
  public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
    view = new MMDSeparator(context);

    llview = (MMDSeparator) view;
    llview.setControl(this);
    // The line uses the border colour, and 100 is passed where other controls pass
    // bgColorTransparency, so the control's own transparency setting is not used.
    llview.setBackgroundColor(control.borderColor, 100);

    // Set the padding
    UIHelper.setPaddingDp(llview, control.padding.left, control.padding.top, control.padding.right, control.padding.bottom);
  }
}
