package com.brinetec.key6b8903fa.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinetec.key6b8903fa.controls.MMDLinearLayout;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.UIHelper;

/**
 * List row container that wraps the first child of the item template in a linear layout.
 */
public class DynamicListItemCT extends ContainerCT {
    protected final Configuration.FreeLayoutState.DynamicListItemControl dliControl;	      // The control who owns the current view

    /**
     *  Class constructor. Initialize the particular members of the class for this type of control
     * @param context
     * @param config
     */
    public DynamicListItemCT(Context context, Configuration.FreeLayoutState.Control config) {
        super(context, config);
        dliControl = (Configuration.FreeLayoutState.DynamicListItemControl)config;
    }

    /**
     * Callback for control initialization.
     * @param parent Parent view group of the control
     * @param savedInstanceState Saved instance state, passed to the child
     */
    public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
        // Create the child view within a container -- pass it
        // the contents of the control as given by the first child of this control
        if (dliControl.children.size() == 0) {
            // The list item has no child control: use an empty text view.
            view = new TextView(context);
        } else {
            // Only the first child is shown; any further children are ignored.
            ControlCT childct = children.get(0);
            view = new MMDLinearLayout(context);
            ((MMDLinearLayout)view).setControl(this);
            // The margins come from the child's own configuration and are set on the params before
            // the child is added.
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            // Init the child control and add its view
            UIHelper.setMarginsDp(lp, view, childct.control.margin.left, childct.control.margin.top,
                    childct.control.margin.right, childct.control.margin.bottom);
            // The child is initialised with the new container as its parent before it is added to
            // it.
            childct.initLayout((ViewGroup)view, savedInstanceState);
            View child = childct.getView();
            child.setLayoutParams(lp);
            ((MMDLinearLayout)view).addView(child);
        }

        // Set the padding defined for this control
	    UIHelper.setPaddingDp(view, control.padding.left, control.padding.top,
                control.padding.right, control.padding.bottom);
    }

    /**
     * Adds nothing here; start handling is left entirely to the container class.
     */
    @Override
    public void onStart() {
        // This is a virtual control that does not do anything
        super.onStart();
    }

    @Override
    public void onStop() {
        // This is a virtual control that does not do anything
        super.onStop();
    }
}
