/*
 * Applies a configurable color theme to the app's views and builds the drawables and color lists
 * that carry it. applyCustomization reads the Configuration held by the application's GlobalState
 * and, depending on a view's type, its id and its exact class, sets text colors, gradient
 * backgrounds, list dividers and a seek bar progress drawable. Colors arrive as strings, often
 * combined with a transparency percentage by custColorWithAlpha before parsing. The main layout's
 * background, a gradient optionally layered under a downscaled picture, is sized from the view
 * itself, so onStart rebuilds it once the view has a size and onStop recycles its bitmaps. Most
 * selector drawables share one rule: the plain look when the view is neither selected, pressed nor
 * focused, and a highlight otherwise.
 */
package com.brinetec.key6b8903fa.model;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.controls.MMDButton;
import com.brinetec.key6b8903fa.controls.MMDImageButton;
import com.brinetec.key6b8903fa.controls.MMDLinearLayout;
import com.brinetec.key6b8903fa.controls.MMDListTextView;
import com.brinetec.key6b8903fa.controls.MMDListView;
import com.brinetec.key6b8903fa.controls.MMDRelativeLayout;
import com.brinetec.key6b8903fa.controls.MMDTextView;

import java.io.IOException;
import java.io.InputStream;

public class CustomizationHelper {
	/**
	 * Corner radius in dp for getRoundedCornerBitmap, converted to pixels there.
	 */
	private static int largeRadius = 11;
	/**
	 * Framework state attributes used in state specs; a negated value in a spec means that state
	 * must be absent for the entry to match.
	 */
	static int stateSelected = android.R.attr.state_selected;
	static int stateFocused = android.R.attr.state_focused;
	static int statePressed = android.R.attr.state_pressed;

	/**
	 * Styles one view from the shared configuration: type checks first, then the id switch, then
	 * the main layout, then exact button classes, so a single view can receive several of these
	 * steps.
	 */
	public static void applyCustomization(View v) {
		try {
			int id = v.getId();
			GlobalState gs = Utils.getApplication(v.getContext());
			Configuration config = gs.getConfiguration();

			// Without a customization block no view is touched at all.
			if(config.customization!=null) {
				// Only text views that report themselves customizable take the main area text
				// color.
				if(v instanceof MMDTextView && ((MMDTextView)v).getCustomizable()) {
					if(config.customization.mainArea.textColor!=null) {
						((TextView)v).setTextColor(Color.parseColor(config.customization.mainArea.textColor));
					}
				}

				if(v instanceof MMDListTextView) {
					// Both colors are required because the resulting color list switches between
					// them by state.
					if(config.customization.mainArea.textColor!=null && config.customization.selectItem.textColor!=null) {
						((TextView)v).setTextColor(listSelector(config.customization.mainArea.textColor,config.customization.selectItem.textColor));
					}
				}

				if(v instanceof MMDListView) {
					MMDListView lv = (MMDListView)v;
					// There is no null check here: a missing separator color makes
					// custColorWithAlpha throw, and the outer catch then ends customization for
					// this view. The divider gradient is laid out along the view's current width.
					lv.setDivider(listSeparator(
							custColorWithAlpha(config.customization.listSeparator.startColor,config.customization.listSeparator.startColorTransparency),
							custColorWithAlpha(config.customization.listSeparator.midColor,config.customization.listSeparator.midColorTransparency),
							custColorWithAlpha(config.customization.listSeparator.endColor,config.customization.listSeparator.endColorTransparency),
							v.getWidth(),Utils.convertDpToPx(v.getContext(), config.customization.listSeparator.height)));
					lv.setDividerHeight(Utils.convertDpToPx(v.getContext(), config.customization.listSeparator.height));
				}

				// Views are matched by layout id here, so the casts inside each case rely on that
				// id always being used on the matching widget type.
				switch(id) {
				case R.id.stateheader:	
					if(config.customization.topBar.showBottomBorder) {
						((MMDLinearLayout)v).setDrawBottomBorder(true, config.customization.topBar.bottomBorderColor);
					}
					if(config.customization.topBar.startColor != null && config.customization.topBar.endColor!=null) {
						// The gradient spans the view's current height, so the result depends on
						// the view already being laid out when this runs.
						v.setBackgroundDrawable(verticalLinearGradient(
								custColorWithAlpha(config.customization.topBar.startColor,config.customization.topBar.startColorTransparency),
								custColorWithAlpha(config.customization.topBar.endColor,config.customization.topBar.endColorTransparency),
								v.getHeight()));
					}
					break;
				case R.id.headertext:
				case R.id.statetitle:
					if(config.customization.topBar.textColor!=null) {
						((TextView)v).setTextColor(Color.parseColor(config.customization.topBar.textColor));
					}
					if(config.customization.topBar.showTextShadow) {
						TextView tv = (TextView)v;
						try{
							// Shadow radius 3 with a 1,1 offset; a shadow color that
							// Color.parseColor rejects falls back to black instead of aborting.
							tv.setShadowLayer(3.0f, 1.0f, 1.0f, Color.parseColor(config.customization.topBar.textShadowColor));
						} catch (IllegalArgumentException e) {
							tv.setShadowLayer(3.0f, 1.0f, 1.0f, Color.BLACK);
						}
					}
					break;
				case R.id.bottombar:
					if(config.customization.bottomBar.showTopBorder) {
						((MMDLinearLayout)v).setDrawTopBorder(true, config.customization.bottomBar.topBorderColor);
					}
					if(config.customization.bottomBar.startColor != null && config.customization.bottomBar.endColor!=null) {
						v.setBackgroundDrawable(verticalLinearGradient(
								custColorWithAlpha(config.customization.bottomBar.startColor,config.customization.bottomBar.startColorTransparency),
								custColorWithAlpha(config.customization.bottomBar.endColor,config.customization.bottomBar.endColorTransparency),
								v.getHeight()));
					}
					break;
				case R.id.mediaposition:
					if(config.customization.bottomBar.endColor != null && config.customization.bottomBar.startColor != null) {
						SeekBar sb = (SeekBar)v;
						// The bottom bar's end color is passed as the seek bar's start color and
						// its start color as the end color.
						sb.setProgressDrawable(new CustomSeekBarDrawable(sb.getContext(),
								config.customization.bottomBar.endColor,
								config.customization.bottomBar.startColor,
								config.customization.bottomBar.textColor));
						// Setting bounds at once triggers onBoundsChange, which stores the
						// rectangle that draw reads.
						sb.getProgressDrawable().setBounds(new Rect(0,0,sb.getWidth(),sb.getHeight()));
					}
					break;
				case R.id.welcometext:
					if(config.welcome.textcolor != null ) {
						((TextView)v).setTextColor(Color.parseColor(config.welcome.textcolor));
					}
					break;
				case R.id.positiontext:
					if(config.customization.bottomBar.textColor != null) {
						((TextView)v).setTextColor(Color.parseColor(config.customization.bottomBar.textColor));
					}
					break;
				case R.id.dockItem:
					// Unlike the other cases the dock item colors are not checked for null before
					// use.
					v.setBackgroundDrawable(verticalLinearGradientDockItem(
							custColorWithAlpha(config.customization.bottomBar.dockItemStartColor,config.customization.bottomBar.dockItemStartColorTransparency),
							custColorWithAlpha(config.customization.bottomBar.dockItemEndColor,config.customization.bottomBar.dockItemEndColorTransparency),
							v.getHeight()));
					break;
				case R.id.selectitemlistitem:
				case R.id.dynamiclistsearchitem:
				case R.id.rsslistitem:
				case R.id.phonebooklistitem:
				case R.id.contactlistitem:
					// Both list item colors must be set; otherwise the view keeps its existing
					// background.
					if( config.customization.selectItem.startColor != null && config.customization.selectItem.endColor != null) {
						v.setBackgroundDrawable(verticalLinearGradientListItem(
								custColorWithAlpha(config.customization.selectItem.startColor, config.customization.selectItem.startColorTransparency), 
								custColorWithAlpha(config.customization.selectItem.endColor,config.customization.selectItem.endColorTransparency),
								v.getHeight()));
					}
					break;
				}

				
				if(id==R.id.activitymainlayout) {
					setActivityMainLayoutCusto(config,v);
				}
				
				// Exact class comparison, so subclasses of these buttons are not styled here.
				if(v.getClass().equals(MMDButton.class) || v.getClass().equals(MMDImageButton.class)) {
					if(config.customization.buttons.startColor != null && config.customization.buttons.endColor != null) {
						// Button colors go straight to Color.parseColor without
						// custColorWithAlpha, so any transparency must be part of the configured
						// string.
						Drawable d = verticalLinearGradientButton(
								config.customization.buttons.startColor,
								config.customization.buttons.endColor,
								v.getHeight());
						v.setBackgroundDrawable(d);
					}
					if(v.getClass().equals(MMDButton.class)) {
						if(config.customization.buttons.textColor != null) {
							((Button)v).setTextColor(Color.parseColor(config.customization.buttons.textColor));
						}
					}
				}
			}
		} catch(Exception e) {
			// Any failure, such as an unparseable color string, skips the remaining steps for this
			// view and is only printed.
			e.printStackTrace();		
		}
	}

	
	/**
	 * Rebuilds the main layout background from either the layout's own picture or the configured
	 * main area gradient and picture.
	 */
	protected static void setActivityMainLayoutCusto(Configuration config, View v) {
		String bgPicture="";
		// The old background is dropped first, so when neither branch below sets a new one the
		// view ends up with none.
		v.setBackgroundDrawable(null);
		if(v.getBackground()!=null) {
			v.getBackground().setCallback(null);
		}
		if(v instanceof MMDLinearLayout) {
			MMDLinearLayout mainll = (MMDLinearLayout)v;
			bgPicture = mainll.getBackgroundPicture();
		} else if(v instanceof MMDRelativeLayout) {
			MMDRelativeLayout mainrl = (MMDRelativeLayout)v;
			bgPicture = mainrl.getBackgroundPicture();
		}

		// A picture set on the layout itself wins over the configuration: it is drawn at full
		// opacity over a fully transparent gradient.
		if(bgPicture!=null && !bgPicture.equals("")) {
			// The view's context is cast to Activity, so this only works for views inflated in an
			// Activity.
			Uri bitmapUri = Utils.getBitmapUriFromPath((Activity)v.getContext(),bgPicture);
			v.setBackgroundDrawable(alphaPictureBackground("#00000000","#00000000",bitmapUri, v,100));
		} else {
			Uri mainAreaBitmapUri = null;
			// The picture, start and end colors must all be non-null; an empty picture string
			// still yields the gradient, with no bitmap layer.
			if(config.customization.mainArea.picture != null && config.customization.mainArea.startColor != null && config.customization.mainArea.endColor!=null) {
				if(!config.customization.mainArea.picture.equals("")) {
					mainAreaBitmapUri = Utils.getBitmapUriFromPath((Activity)v.getContext(),config.customization.mainArea.picture);
				}
				v.setBackgroundDrawable(alphaPictureBackground(
						config.customization.mainArea.startColor,
						config.customization.mainArea.endColor,
						mainAreaBitmapUri, v,config.customization.mainArea.pictureTransparency));
			}
		}
	}

	/**
	 * Rebuilds the main layout background only once the view has a nonzero width and height, since
	 * the picture is scaled from those sizes.
	 */
	public static void onStart(View v) {
		if(v.getWidth()!=0 && v.getHeight()!=0) {
			GlobalState gs = Utils.getApplication(v.getContext());
			Configuration config = gs.getConfiguration();
			if(v.getId()==R.id.activitymainlayout) {
				setActivityMainLayoutCusto(config,v);
			}
		}
	}
	
	/**
	 * Recycles the main layout background bitmaps; onStart must rebuild the background before the
	 * view is drawn again.
	 */
	public static void onStop(View v) {
		if(v.getId()==R.id.activitymainlayout){
			cleanupDrawable(v.getBackground());
		}
	}
	
	/**
	 * Detaches the drawable's callback and recycles bitmaps, descending through every layer of a
	 * LayerDrawable.
	 */
	protected static void cleanupDrawable(Drawable d) {
		if(d!=null) {
			d.setCallback(null);
			if(d instanceof BitmapDrawable) {
				((BitmapDrawable) d).getBitmap().recycle();
			} else if(d instanceof LayerDrawable) {
				LayerDrawable layers = (LayerDrawable)d;
				for(int i=0; i<layers.getNumberOfLayers(); i++) {
					cleanupDrawable(layers.getDrawable(i));
				}
			}
		}
	}
	
	/**
	 * Expects a "#RRGGBB" string and an alpha percentage in 0 to 100, and returns "#AARRGGBB"; the
	 * first character is dropped and replaced by the alpha prefix.
	 */
	public static String custColorWithAlpha(final String color, final int alphaPercentage)
	{
		// Integer arithmetic truncates: 50% gives 127, hex "7f", so "#FF0000" becomes "#7fFF0000";
		// 5% gives 12, hex "c", padded to "0c".
		int alpha = (alphaPercentage*255)/100;
		String alphaHex = Integer.toHexString(alpha);
		if(alphaHex.length()==1) {
			alphaHex = "0"+alphaHex;
		}
		String newColor = "#"+alphaHex+color.substring(1);
		return newColor;
	}    

	public static void setHeaderHeight(View header, int height) {
		setViewHeight(header, height);
	}

	public static void setFooterHeight(View footer, int height) {
		setViewHeight(footer, height);
	}

	/**
	 * Height is in dp; 0 means leave the current height alone, and views without layout params are
	 * left unchanged.
	 */
	protected static void setViewHeight(View v, int height) {
		if(height!=0) {
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			if(lp!=null) {
				lp.height = Utils.convertDpToPx(v.getContext(),height);
				v.setLayoutParams(lp);
			}
		}
	}

	/**
	 * Radius 0 gives square corners; CLAMP keeps the end color below y = height.
	 */
	private static Drawable verticalLinearGradient(String startColor, String endColor, int height) {
		LinearGradient lg = new LinearGradient(0, 0, 0, height,
				new int[] { Color.parseColor(startColor), Color.parseColor(endColor)},
				new float[] { 0, 1 }, Shader.TileMode.CLAMP);
		int radius = 0;

		float[] roundedCorner = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };
		RoundRectShape rrs = new RoundRectShape(roundedCorner, null, null);

		ShapeDrawable p = new ShapeDrawable(rrs);
		p.getPaint().setShader(lg);
		return p;
	}

	/**
	 * Local state ids shadow the static fields with the same values.
	 */
	private static Drawable verticalLinearGradientListItem(String startColor, String endColor, int height) {
		int stateSelected = android.R.attr.state_selected;
		int stateFocused = android.R.attr.state_focused;
		int statePressed = android.R.attr.state_pressed;

		LinearGradient lg = new LinearGradient(0, 0, 0, height,
				new int[] { Color.parseColor(startColor), Color.parseColor(endColor)},
				new float[] { 0, 1 }, Shader.TileMode.CLAMP);
		RectShape rs = new RectShape();

		ShapeDrawable p = new ShapeDrawable(rs);
		p.getPaint().setShader(lg);

		GradientDrawable gd = new GradientDrawable();
		gd.setColor(Color.parseColor("#00000000"));

		StateListDrawable drawables = new StateListDrawable();
		// StateListDrawable takes the first matching entry, so the transparent background shows
		// only when none of the three states is set and the gradient shows otherwise.
		drawables.addState(new int[]{-stateSelected, -statePressed, -stateFocused}, gd);
		drawables.addState(new int[]{stateFocused}, p);
		drawables.addState(new int[]{stateSelected}, p);
		drawables.addState(new int[]{statePressed}, p);

		return drawables;
	}

	/**
	 * Same layout as the list item drawable, but the selected entry is transparent.
	 */
	private static Drawable verticalLinearGradientDockItem(String startColor, String endColor, int height) {
		int stateSelected = android.R.attr.state_selected;
		int stateFocused = android.R.attr.state_focused;
		int statePressed = android.R.attr.state_pressed;

		LinearGradient lg = new LinearGradient(0, 0, 0, height,
				new int[] { Color.parseColor(startColor), Color.parseColor(endColor)},
				new float[] { 0, 1 }, Shader.TileMode.CLAMP);
		RectShape rs = new RectShape();

		ShapeDrawable p = new ShapeDrawable(rs);
		p.getPaint().setShader(lg);

		GradientDrawable gd = new GradientDrawable();
		gd.setColor(Color.parseColor("#00000000"));

		StateListDrawable drawables = new StateListDrawable();
		drawables.addState(new int[]{-stateSelected, -statePressed, -stateFocused}, gd);
		drawables.addState(new int[]{stateFocused}, p);
		// Entry order decides: focused shows the gradient even when selected, while selected and
		// pressed without focus matches this entry first and stays transparent.
		drawables.addState(new int[]{stateSelected}, gd);
		drawables.addState(new int[]{statePressed}, p);

		return drawables;
	}

	/**
	 * Layers the picture, faded to the given alpha percentage, over a top-to-bottom gradient;
	 * without a usable picture only the gradient is returned.
	 */
	private static Drawable alphaPictureBackground(String startColor, String endColor, Uri backgroundBitmapUri, View v, int alpha) {
		int radius = 0;
		float[] roundedCorner = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };
		int[] c = new int[] { Color.parseColor(startColor), Color.parseColor(endColor)};
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, c);
		gd.setCornerRadii(roundedCorner);

		//Prepare background
		LayerDrawable ld;
		BitmapDrawable bd;
		// The picture is requested at twice the view's shorter side, e.g. 480 by 800 gives 960.
		int maxSideSize = Math.min(v.getWidth(),v.getHeight())*2;
		InputStream smallBitmapIS = BitmapHelper.getResizedBitmapISFromUri(v.getContext(),backgroundBitmapUri,maxSideSize);
		if(smallBitmapIS!=null) {
			try{
				Bitmap smallBitmap = BitmapFactory.decodeStream(smallBitmapIS);
				try {
					smallBitmapIS.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				bd = new BitmapDrawable(smallBitmap);
				// Percentage to 0 to 255: 40 gives 255 * 40 / 100 = 102.
				bd.setAlpha( 255 * alpha/100 );
				Drawable[] drawables = new Drawable[2];
				drawables[0] = gd;
				drawables[1] = bd;
				ld = new LayerDrawable(drawables);
			} catch(OutOfMemoryError e) {
				Drawable[] drawables = new Drawable[1];
				drawables[0] = gd;
				ld = new LayerDrawable(drawables);
			}
		} else {
			Drawable[] drawables = new Drawable[1];
			drawables[0] = gd;
			ld = new LayerDrawable(drawables);
		}

		return ld;
	}
	
	/**
	 * Rounded button with a 1 px gray border whose gradient flips to bottom-to-top while focused,
	 * selected or pressed; the radius of 7 is in pixels, not dp.
	 */
	private static Drawable verticalLinearGradientButton(String startColor, String endColor, int height) {
		int radius = 7;
		float[] roundedCorner = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };

		int[] c = new int[] { Color.parseColor(startColor), Color.parseColor(endColor)};
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, c);
		gd.setStroke(1, Color.GRAY);
		gd.setShape(GradientDrawable.RECTANGLE);
		gd.setCornerRadii(roundedCorner);

		GradientDrawable gd2 = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, c);
		gd2.setStroke(1, Color.GRAY);
		gd2.setShape(GradientDrawable.RECTANGLE);
		gd2.setCornerRadii(roundedCorner);

		StateListDrawable drawables = new StateListDrawable();
		drawables.addState(new int[]{-stateSelected, -statePressed, -stateFocused}, gd);
		drawables.addState(new int[]{stateFocused}, gd2);
		drawables.addState(new int[]{stateSelected}, gd2);
		drawables.addState(new int[]{statePressed}, gd2);

		return drawables;
	}

	/**
	 * Masks the bitmap to rounded corners: an opaque rounded rectangle is drawn first, then SRC_IN
	 * keeps bitmap pixels only where that mask is opaque. Returns null for a null bitmap.
	 */
	private static Bitmap getRoundedCornerBitmap(Context context, Bitmap bitmap) {
		Bitmap output;
		if(bitmap==null) 
			output = null;
		else {
			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final int color = 0xff424242;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			final RectF rectF = new RectF(rect);
			final float roundPx = Utils.convertDpToPx(context, largeRadius);

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
		}

		return output;
	}

	public static Drawable getRoundedCornerDrawable(Context context, int cornerRadius, int bgColor) {
		GradientDrawable shape = new GradientDrawable();
		shape.setCornerRadius(cornerRadius);
		shape.setColor(bgColor);
		return shape;
	}

	/**
	 * Solid color when focused, selected or pressed; transparent otherwise.
	 */
	public static Drawable getDockItemDrawable(String color, int height) {
		ColorDrawable sd = new ColorDrawable(Color.parseColor(color));
		ColorDrawable sd2 = new ColorDrawable(Color.parseColor("#00000000"));

		StateListDrawable drawables = new StateListDrawable();
		drawables.addState(new int[]{-stateSelected, -statePressed, -stateFocused}, sd2);
		drawables.addState(new int[]{stateFocused}, sd);
		drawables.addState(new int[]{stateSelected}, sd);
		drawables.addState(new int[]{statePressed}, sd);
		return drawables;
	}

	/**
	 * ColorStateList uses the first matching spec, so the normal color applies only when the view
	 * is neither selected, pressed nor focused.
	 */
	public static ColorStateList listSelector(String normalColor, String selectedColor) {
		int nColor = Color.parseColor(normalColor);
		int sColor = Color.parseColor(selectedColor);
		int[][] states = {{-stateSelected, -statePressed, -stateFocused}, {stateFocused}, {stateSelected}, {statePressed}};
		int[] colors = { nColor, sColor, sColor, sColor};
		ColorStateList csl = new ColorStateList(states, colors);
		return csl;
	}

	/**
	 * The gradient axis runs from (100, 0) to (w-100, h) with stops at 10%, 50% and 90%; for w =
	 * 500 it spans x 100 to 400, and CLAMP holds the end colors beyond it.
	 */
	private static Drawable listSeparator(String startColor, String midColor, String endColor, int w, int h) {
		LinearGradient lg = new LinearGradient(100, 0, w-100, h,
				new int[] { Color.parseColor(startColor), Color.parseColor(midColor), Color.parseColor(endColor)},
				new float[] { 0.1f, 0.5f, 0.9f}, Shader.TileMode.CLAMP);
		ShapeDrawable p = new ShapeDrawable();
		p.getPaint().setShader(lg);

		return p;
	}
	
	
	/**
	 * Translucent white fading to translucent black over the given height, mirrored beyond it.
	 */
	public static Paint getPressedLayoutPaint(int width, int height) {
		Paint p = new Paint();
		p.setShader(new LinearGradient(0, 0, 0, height, Color.parseColor("#70FFFFFF"), Color.parseColor("#70000000"), Shader.TileMode.MIRROR));		
		return p;
	}

	/**
	 * Progress drawable that paints a full-width background gradient and clips a second gradient
	 * to the fraction given by the drawable level.
	 */
	static class CustomSeekBarDrawable extends Drawable {
		LayerDrawable progressDrawable;
		GradientDrawable backgroundDrawable;
		Rect mBounds;

		int mLevel = 0;
		int radius = 7;

		/**
		 * textColor is parsed but its value is not kept, so an unparseable text color still throws
		 * here.
		 */
		public CustomSeekBarDrawable(Context context, String startColor, String endColor, String textColor) {
			float[] roundedCorner = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };

			int sc = Color.parseColor(startColor);
			int ec = Color.parseColor(endColor);
			if (textColor != null)
				Color.parseColor(textColor);

			// Each color channel of the start color is lowered by 68 and floored at 0 with alpha
			// kept, e.g. #FF808080 becomes #FF3C3C3C.
			sc = (Color.alpha(sc) << 24) | 
					(Math.max((Color.red(sc)-68),0) << 16) | 
					(Math.max((Color.green(sc)-68),0) << 8) | 
					Math.max((Color.blue(sc)-68),0);

			int[] c = new int[] { sc, ec};
			backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, c);
			backgroundDrawable.setCornerRadii(roundedCorner);
			backgroundDrawable.setStroke(1, Color.parseColor("#55000000"));

			// The end color is lowered by 34 per channel for the progress gradient, which also
			// uses the already darkened start color.
			ec = (Color.alpha(ec) << 24) | 
					(Math.max((Color.red(ec)-34),0) << 16) | 
					(Math.max((Color.green(ec)-34),0) << 8) | 
					Math.max((Color.blue(ec)-34),0);

			int[] c2 = new int[] { sc, ec};
			GradientDrawable gd2 = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, c2);
			gd2.setCornerRadii(roundedCorner);
			gd2.setStroke(1, Color.parseColor("#55000000"));

			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.stripes);
			BitmapDrawable bd = new BitmapDrawable(bitmap);
			bd.setTileModeX(Shader.TileMode.REPEAT);

			Drawable[] progressDrawables = new Drawable[1];
			progressDrawables[0] = gd2;
			progressDrawable = new LayerDrawable(progressDrawables);
		}

		/**
		 * The stored bounds are what draw reads, so draw needs bounds to have been set first.
		 */
		@Override
		protected void onBoundsChange(Rect bounds) {
			backgroundDrawable.setBounds(bounds);
			progressDrawable.setBounds(bounds);
			mBounds = bounds;
		}

		@Override
		protected boolean onStateChange(int[] state) {
			invalidateSelf();
			return false;
		}

		@Override
		public boolean isStateful() {
			return true;
		}

		/**
		 * Drawable levels run from 0 to 10000; returning true asks for a redraw.
		 */
		@Override
		protected boolean onLevelChange(int level) {
			mLevel = level;
			return true;
		}

		@Override
		public void draw(Canvas canvas) {
			new Path();
			// Clip width is the level's share of the width minus 2, e.g. width 300 at level 5000
			// gives 148.
			int w = ((mBounds.width() * mLevel) / 10000 )-2;
			int h = mBounds.height()-1;

			backgroundDrawable.draw(canvas);
			canvas.save();
			canvas.clipRect(0,0,w,h);
			progressDrawable.draw(canvas);
			canvas.restore();
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		/**
		 * Alpha and color filters set on this drawable are ignored.
		 */
		@Override
		public void setAlpha(int alpha) {        
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}
	}
}
