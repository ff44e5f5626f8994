package com.brinetec.key6b8903fa.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

public class ControlHelper {
	/**
	 * Return the color using the background color of a control.
	 * @param colorString Color of the background WITHOUT the opacity (ex: #123456 and not #FF123456)
	 * @param colorAlpha Alpha of the background.
	 * @return The color of the background.
	 */
	public static Paint getBackgroundColorPaint(String colorString, int colorAlpha) {
		Paint p = new Paint();
		try {
			// The alpha is merged into the string here, which is why the input must not carry its
			// own.
			colorString = CustomizationHelper.custColorWithAlpha(colorString, colorAlpha);
			p.setColor(Color.parseColor(colorString));
		}
		catch (IllegalArgumentException e) {
			// A string Color.parseColor rejects falls back to opaque black instead of throwing.
			p.setColor(Color.BLACK);
		}
		p.setDither(false);
		p.setStyle(Paint.Style.FILL);
		return p;
	}
	
	/**
	 * Return the color using the border color of a control.
	 * @param context Context to use.
	 * @param colorString Color of the border (ex: #FF123456)
	 * @param borderSize Size of the border in dp.
	 * @return The color of the border.
	 */
	public static Paint getBorderColorPaint(Context context, String colorString, int borderSize) {
		Paint p = null;
		// A border size of 0 yields a null paint, so callers must check for null before drawing.
		if (borderSize == 0) {
		}
		else {
			p = new Paint();
			try {
				p.setColor(Color.parseColor(colorString));
			}
			catch (IllegalArgumentException e) {
				p.setColor(Color.BLACK);
			}
			// borderSize is in dp, and the stroke width is set in pixels.
			p.setStrokeWidth(Utils.convertDpToPx(context, borderSize));
			p.setDither(false);
			p.setStyle(Paint.Style.STROKE);
		}
		return p;
	}
}
