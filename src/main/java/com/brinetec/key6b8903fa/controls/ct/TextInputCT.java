/*
 * Builds a text input as an MMDTextInputControl from its TextInputControl configuration: keyboard
 * type, multiline, size, colour, font, style and an initial text with data-source keywords
 * replaced. getFormField exposes the typed text, and isFormFieldValid checks it against the
 * mandatory flag and the input format. The text is saved in the instance-state bundle under a key
 * built from the control's unique internal id, and is put back on restore.
 */
package com.brinetec.key6b8903fa.controls.ct;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.ViewGroup;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.controls.MMDTextInputControl;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.Configuration.FreeLayoutState.TextInputControl.TextInputFormat;
import com.brinetec.key6b8903fa.model.DataSourceMng;
import com.brinetec.key6b8903fa.model.UIHelper;
import com.brinetec.key6b8903fa.model.Utils;

/**
 * Text input control. Its text is the form field sent by a sendform action
 * and the login or password read by the login action (both find it by its id).
 */
public class TextInputCT extends ControlCT {
	/**
	 * The same object as control, cast once in the constructor so that a wrong configuration type
	 * fails there.
	 */
	protected Configuration.FreeLayoutState.TextInputControl tic;

	public TextInputCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
		tic = (Configuration.FreeLayoutState.TextInputControl)control;
	}

	@Override
	public void initLayout(ViewGroup rootForView, Bundle savedInstanceState) {
		view = new MMDTextInputControl(context);

		MMDTextInputControl input = (MMDTextInputControl)view;
		input.setControl(tic);

		// input format, hidden text (password) and multiline
		int inputType;
		// Hidden text uses a numeric password type for the number and phone formats and a text
		// password type otherwise; for example, a hidden phone field gets TYPE_CLASS_NUMBER |
		// TYPE_NUMBER_VARIATION_PASSWORD and a digit keyboard.
		if (tic.textHidden) {
			if (tic.inputFormat == TextInputFormat.NUMBER || tic.inputFormat == TextInputFormat.PHONE_NUMBER)
				inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
			else
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		}
		else if (tic.inputFormat == TextInputFormat.NUMBER)
			inputType = InputType.TYPE_CLASS_NUMBER;
		else if (tic.inputFormat == TextInputFormat.PHONE_NUMBER)
			inputType = InputType.TYPE_CLASS_PHONE;
		else if (tic.inputFormat == TextInputFormat.EMAIL_ADDRESS)
			inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		else
			inputType = InputType.TYPE_CLASS_TEXT;

		// The multi-line flag belongs to the text class, so it is added only to text-class types
		// that are not hidden; number and phone fields stay single line.
		if (tic.multiline && !tic.textHidden && (inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT)
			inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		input.setInputType(inputType);
		// Multiline fields place their text at the top left.
		if (tic.multiline)
			input.setGravity(Gravity.TOP | Gravity.LEFT);

		input.setTextSize(tic.size);
		try {
			input.setTextColor(Color.parseColor(tic.color));
		} catch (IllegalArgumentException e) {
			Log.w("BrineTec", "TextInputCT: wrong text color " + tic.color);
		}

		// font and style (after the input type, which may set a monospace font for passwords)
		Typeface typeface = Typeface.DEFAULT;
		if (!tic.font.equals("")) {
			String appkey = context.getString(R.string.app_key);
			String fullPath = Utils.getAppConfigurationFolder(appkey) + tic.font;
			try {
				typeface = Typeface.createFromFile(fullPath);
			} catch (RuntimeException re) {
				Log.w("BrineTec","Typeface.createFromFile() exception for path " + fullPath);
			}
		}
		if (tic.bold && tic.italic)
			input.setTypeface(typeface, Typeface.BOLD_ITALIC);
		else if (tic.bold)
			input.setTypeface(typeface, Typeface.BOLD);
		else if (tic.italic)
			input.setTypeface(typeface, Typeface.ITALIC);
		else
			input.setTypeface(typeface);

		// initial text
		DataSourceMng.DataSourceBaseObject dsi = DataSourceMng.getDataSourceBaseObjectForControl(this);
		// The initial text is set after the input type and font; without a data source object the
		// configured text is used unchanged.
		if (dsi != null)
			input.setText(dsi.replaceTextKeywords(context, tic.text));
		else
			input.setText(tic.text);

		UIHelper.setPaddingDp(view, control.padding.left, control.padding.top, control.padding.right, control.padding.bottom);
	}

	@Override
	public Object getFormField() {
		// This is null until initLayout has built the view.
		if (view == null)
			return null;
		return ((MMDTextInputControl)view).getText().toString();
	}

	@Override
	public boolean isFormFieldValid() {
		String text = (String)getFormField();
		// Empty or blank text is valid only when the field is not mandatory; for example, "  " in
		// a mandatory field fails.
		if (text == null || text.trim().length() == 0)
			return !tic.mandatory;
		// a filled field must be written in its input format
		if (tic.inputFormat == TextInputFormat.EMAIL_ADDRESS)
			return Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches();
		// Email and phone checks match the trimmed text against the android.util.Patterns
		// expressions; any other format accepts any text that isn't blank.
		if (tic.inputFormat == TextInputFormat.PHONE_NUMBER)
			return Patterns.PHONE.matcher(text.trim()).matches();
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The key is the control's uniqueInternalID plus "_text", so each input keeps its own text
		// in the shared bundle.
		if (view != null)
			outState.putString(control.uniqueInternalID + "_text", ((MMDTextInputControl)view).getText().toString());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		String text = savedInstanceState.getString(control.uniqueInternalID + "_text");
		// Nothing is restored when the view is not built yet or when the bundle holds no text for
		// this id.
		if (view != null && text != null)
			((MMDTextInputControl)view).setText(text);
	}
}
