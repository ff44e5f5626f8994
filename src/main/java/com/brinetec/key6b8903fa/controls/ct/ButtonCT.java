/*
 * Shows a button with the configured text. When an onselect target is set, a click passes the
 * control's data source object to the global state and asks the state machine to browse to that
 * target from the current state. UIManager's click guard keeps repeated taps from browsing again.
 */
package com.brinetec.key6b8903fa.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.controls.MMDButton;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.DataSourceMng;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.UIHelper;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;

public class  ButtonCT   extends  ControlCT   {

	public ButtonCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
	}

	@Override
	public void initLayout(ViewGroup rootForView, Bundle savedInstanceState) {
		view =  ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
		inflate(  R.layout.ctbutton , rootForView, false);

		Configuration.FreeLayoutState.ButtonControl bc = (Configuration.FreeLayoutState.ButtonControl)control;

		MMDButton button = (MMDButton)view;
		button.setControl(this);

		button.setText(bc.text);

		// With an empty onselect the button gets no listener and is not marked as wanting to show
		// something.
		if (!control.onselect.equals(""))
		{
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (UIManager.canProcessClickEvent()) {
						// Avoids multiple clicks
						UIManager.consumeClickEvent(v);

						GlobalState gs = Utils.getApplication(context);
						DataSourceMng.DataSourceBaseObject localDSObj = DataSourceMng.getDataSourceBaseObjectForControl( ButtonCT .this);
						// The data source object is stored globally and is also passed directly to
						// browse.
						gs.setDataSourceBaseObject(localDSObj);

						gs.getStateMachine().browse(context, control.onselect, UIHelper.getControlCapableStateFromContext(context), localDSObj,
								control.state,  ButtonCT .this);
					}
				}
			});
			((UIManager.UIManagableView)view).setWantsToShowSomething(true);
		}
		UIHelper.setPaddingDp( view, control.padding.left, control.padding.top, control.padding.right, control.padding.bottom );
	}
}
