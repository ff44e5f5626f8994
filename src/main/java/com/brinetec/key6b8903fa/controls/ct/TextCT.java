/*
 * Builds a text widget as an MMDTextView from its TextControl configuration. It sets the text,
 * with data-source keywords replaced when the control has a data source object, then the size,
 * colour, font file, style, underline, alignment and line limit. A bad colour or an unreadable
 * font is logged, and the view keeps its default. A non-empty onselect makes the text clickable,
 * browsing through the state machine with the control's data source object.
 */
package com.brinetec.key6b8903fa.controls.ct;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.controls.MMDTextView;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.DataSourceMng;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.UIHelper;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;

public class TextCT extends ControlCT {

	public TextCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
	}

	@Override
	public void initLayout(ViewGroup rootForView, Bundle savedInstanceState) {
		view = new MMDTextView(context);

		// The cast assumes this widget's configuration is a TextControl; any other type throws
		// ClassCastException.
		Configuration.FreeLayoutState.TextControl tc = (Configuration.FreeLayoutState.TextControl)control;

		MMDTextView text = (MMDTextView)view;
		text.setControl(this);
		// the configured colour wins over the main area customization
		text.setCustomizable(false);
		text.setBackgroundColor(control.bgColor, control.bgColorTransparency);
		text.setBorder(control.borderColor, control.borderSize);

		DataSourceMng.DataSourceBaseObject dsi = DataSourceMng.getDataSourceBaseObjectForControl(this);
		// Without a data source object the configured text is shown as it is, keywords included.
		if (dsi != null)
			text.setText(dsi.replaceTextKeywords(context, tc.text));
		else
			text.setText(tc.text);

		text.setTextSize(tc.size);
		try {
			// Color.parseColor throws IllegalArgumentException for an unknown colour string, and
			// the text then keeps its default colour.
			text.setTextColor(Color.parseColor(tc.color));
		} catch (IllegalArgumentException e) {
			Log.w("BrineTec", "TextCT: wrong text color " + tc.color);
		}

		// font and style
		Typeface typeface = Typeface.DEFAULT;
		// The font is a file name inside the configuration folder for the app key; if the file
		// can't be loaded, Typeface.DEFAULT is kept.
		if (!tc.font.equals("")) {
			String appkey = context.getString(R.string.app_key);
			String fullPath = Utils.getAppConfigurationFolder(appkey) + tc.font;
			try {
				typeface = Typeface.createFromFile(fullPath);
			} catch (RuntimeException re) {
				Log.w("BrineTec","Typeface.createFromFile() exception for path " + fullPath);
			}
		}
		// Bold and italic are combined into one style, because each setTypeface call replaces the
		// previous style.
		if (tc.bold && tc.italic)
			text.setTypeface(typeface, Typeface.BOLD_ITALIC);
		else if (tc.bold)
			text.setTypeface(typeface, Typeface.BOLD);
		else if (tc.italic)
			text.setTypeface(typeface, Typeface.ITALIC);
		else
			text.setTypeface(typeface);

		// The underline flag is ORed into the existing paint flags, so the other flags are kept.
		if (tc.underline)
			text.setPaintFlags(text.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		if (tc.alignment == Configuration.FreeLayoutState.TextControl.Alignment.CENTER)
			text.setGravity(Gravity.CENTER_HORIZONTAL);
		else if (tc.alignment == Configuration.FreeLayoutState.TextControl.Alignment.RIGHT)
			text.setGravity(Gravity.RIGHT);
		else
			text.setGravity(Gravity.LEFT);

		// 0 = as many lines as needed
		if (tc.lines > 0) {
			text.setMaxLines(tc.lines);
			text.setEllipsize(TextUtils.TruncateAt.END);
		}

		if (!control.onselect.equals(""))
		{
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (UIManager.canProcessClickEvent()) {
						// Avoids multiple clicks
						UIManager.consumeClickEvent(v);

						GlobalState gs = Utils.getApplication(context);
						DataSourceMng.DataSourceBaseObject localDSObj = DataSourceMng.getDataSourceBaseObjectForControl(TextCT.this);
						gs.setDataSourceBaseObject(localDSObj);

						// The data source object is stored in GlobalState and also passed to
						// browse, together with the control's state and this widget.
						gs.getStateMachine().browse(context, control.onselect, UIHelper.getControlCapableStateFromContext(context), localDSObj,
								control.state, TextCT.this);
					}
				}
			});
			((UIManager.UIManagableView)view).setWantsToShowSomething(true);
		}
		UIHelper.setPaddingDp( view, control.padding.left, control.padding.top, control.padding.right, control.padding.bottom );
	}
}
