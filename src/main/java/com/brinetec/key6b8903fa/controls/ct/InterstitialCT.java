/*
 * Builds a popup-style interstitial entirely in code. A full-size FrameLayout holds a centered
 * wrapper, which holds a fixed 290 by 290 dp rounded box and a 30 dp close icon pinned to the
 * wrapper's top-right corner. Only the container's first child is laid out, and it goes inside the
 * box with its own margins plus 10 dp padding. Tapping the close icon fades the wrapper out; when
 * the animation ends, the view is hidden and the hosting Activity is finished, so the context must
 * be an Activity.
 */
package com.brinetec.key6b8903fa.controls.ct;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.controls.MMDLinearLayout;
import com.brinetec.key6b8903fa.model.Configuration.FreeLayoutState.Container;
import com.brinetec.key6b8903fa.model.Configuration.FreeLayoutState.Control;
import com.brinetec.key6b8903fa.model.CustomizationHelper;
import com.brinetec.key6b8903fa.model.UIHelper;
import com.brinetec.key6b8903fa.model.Utils;

/**
 * This is the code for the interstitial. It has no XML definition sheet, and
 * is entirely designed with procedural code.
 */
public class InterstitialCT extends ContainerCT {
  public InterstitialCT(Context context, Control control) {
    super(context, control);

    // Kept as a Container so initLayout can check its children list; constructing this with any
    // other control type throws ClassCastException.
    container = (Container)control;
  }


  protected Container container;



  @Override
  public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
    view = new FrameLayout(context);


    // Build the outer block, holding the box and the close button
    final FrameLayout surroundingCloseBox = new FrameLayout(context);
    // WRAP_CONTENT sizes the wrapper to the box plus its margins: 290 dp plus 10 dp on each side
    // gives 310 dp. The 30 dp close icon in its top-right corner therefore overlaps the box corner
    // by 20 dp.
    LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    flp.gravity = Gravity.CENTER;
    surroundingCloseBox.setLayoutParams(flp);
    ((FrameLayout) view).addView(surroundingCloseBox);

    // Build the inner block
    final MMDLinearLayout surroundingBox = new MMDLinearLayout(context);

    // The color string combines the control's color and transparency and must be accepted by
    // Color.parseColor, which throws IllegalArgumentException otherwise.
    int bgColor = Color.parseColor(CustomizationHelper.custColorWithAlpha(control.bgColor, control.bgColorTransparency));
    // The box gets rounded corners with a 10 dp radius, filled with the color computed above.
    surroundingBox.setBackgroundDrawable(CustomizationHelper.getRoundedCornerDrawable(context, Utils.convertDpToPx(context, 10), bgColor));

    flp = new FrameLayout.LayoutParams(Utils.convertDpToPx(context, 290), Utils.convertDpToPx(context, 290));
    flp.gravity = Gravity.CENTER;
    surroundingBox.setLayoutParams(flp);
    // The 10 dp margins on every side leave room inside the wrapper for the close icon to stick
    // out past the box edge.
    UIHelper.setMarginsDp(flp, surroundingBox,  10, 10, 10, 10);
    surroundingCloseBox.addView(surroundingBox);



    // Only the first child is used and any further children are ignored; an empty container leaves
    // the box empty but still closable.
    if (container.children.size() > 0) {
      // The child is laid out against the outer view as parent but is then added to the box, not
      // to that view.
      children.get(0).initLayout((ViewGroup) view, savedInstanceState);
      View main = children.get(0).getView();

      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      // The child's own configured margins are applied to its fill-parent layout parameters, so it
      // fills the box minus those margins.
      UIHelper.setMarginsDp(lp, view,  children.get(0).control.margin.left, children.get(0).control.margin.top, children.get(0).control.margin.right, children.get(0).control.margin.bottom);
      main.setLayoutParams(lp);

      int dpPixels = Utils.convertDpToPx(context, 10);
      // The fixed 10 dp padding keeps the child's content off the rounded corners.
      main.setPadding(dpPixels, dpPixels, dpPixels, dpPixels);

      surroundingBox.addView(main);
    }


    ImageView imgView = new ImageView(context);
    imgView.setImageResource(R.drawable.close);
    imgView.setContentDescription(context.getString(R.string.close));

    flp = new FrameLayout.LayoutParams(Utils.convertDpToPx(context, 30), Utils.convertDpToPx(context, 30));
    // Pinned to the wrapper's top-right corner, which lies outside the box's rounded area because
    // of the box margins.
    flp.gravity = Gravity.TOP | Gravity.RIGHT;
    imgView.setLayoutParams(flp);
    surroundingCloseBox.addView(imgView);

    imgView.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        System.out.println("click");
        Animation a = AnimationUtils.loadAnimation(context, R.anim.fadeout);
        a.setAnimationListener(new AnimationListener() {

          @Override
          public void onAnimationStart(Animation animation) {
          }

          @Override
          public void onAnimationRepeat(Animation animation) {
          }

          @Override
          public void onAnimationEnd(Animation animation) {
            // Hiding at the end keeps the content from showing again at full opacity between the
            // animation's end and the Activity closing.
            view.setVisibility(View.INVISIBLE);
            ((Activity)context).finish();
          }
        });

        surroundingCloseBox.startAnimation(a);
      }
    });

    // The configured padding goes on the outer full-size view, not on the box.
    UIHelper.setPaddingDp(view, control.padding.left, control.padding.top, control.padding.right, control.padding.bottom);
  }
}
