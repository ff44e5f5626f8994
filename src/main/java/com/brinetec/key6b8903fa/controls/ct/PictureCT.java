package com.brinetec.key6b8903fa.controls.ct;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.controls.MMDImageView;
import com.brinetec.key6b8903fa.model.Configuration.FreeLayoutState.Control;
import com.brinetec.key6b8903fa.model.Configuration.FreeLayoutState.PictureControl;
import com.brinetec.key6b8903fa.model.Configuration.FreeLayoutState.PictureControl.BorderEffect;
import com.brinetec.key6b8903fa.model.Configuration.FreeLayoutState.PictureControl.StretchMode;
import com.brinetec.key6b8903fa.model.DataSourceMng;
import com.brinetec.key6b8903fa.model.DataSourceMng.DataSourceBaseObject;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.RemoteStorageMng;
import com.brinetec.key6b8903fa.model.UIHelper;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * This is the code for the picture control.
 * <p>
 * It displays a picture stored either locally or remotely, with
 * a calculated size so the device cannot get out of memory.
 * 
 */
public class PictureCT extends ControlCT {
  /**
   * Once set, this bitmap takes priority over the configured path in setPictureBitmap and
   * getOpenFileUri, and it survives onStop.
   */
  protected Bitmap previewBitmap = null;
  public Uri pictureUriToCompute = null;
  
  public PictureCT(Context context, final Control control) {
    super(context, control);

    // The constructor requires a PictureControl; any other control type throws ClassCastException
    // here.
    pcControl = (PictureControl)control;
  }

  /** Application dedicated iv */
  protected MMDImageView iv = null;
  
  /** pcControl contains Picture control informations */
  protected PictureControl pcControl;


  @Override
  public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
    // Parse XML
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
    view = inflater.inflate(R.layout.ctpicture, parent, false);

    // The root of the inflated layout must be an MMDImageView, since it is cast directly.
    iv = (MMDImageView) view;
    iv.setControl(this);
    iv.setBackgroundColor(control.bgColor, control.bgColorTransparency);
    iv.setBorder(control.borderColor, control.borderSize);

    // MATCH_INSIDE scales to fit while keeping the aspect ratio and FILL stretches both axes. Any
    // other mode uses CENTER_INSIDE, which only shrinks an image larger than the view and never
    // enlarges a small one.
    if (pcControl.stretchMode == StretchMode.MATCH_INSIDE) {
      iv.setScaleType(ScaleType.FIT_CENTER);
    }
    else if (pcControl.stretchMode == StretchMode.FILL) {
      iv.setScaleType(ScaleType.FIT_XY);
    }
    else {
      iv.setScaleType(ScaleType.CENTER_INSIDE);
    }

    // Set the image inside the picture control
    setPictureBitmap();

    // Set onselect if configured
    if (!control.onselect.equals("")) {
      view.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // The click is acted on only when UIManager allows it, and it is consumed before
          // browsing starts.
          if (UIManager.canProcessClickEvent()) {
            UIManager.consumeClickEvent(v);
            GlobalState gs = Utils.getApplication(context);
            // The data source object is looked up at click time, stored in GlobalState, and passed
            // to browse together with this control.
            DataSourceBaseObject localDSI = DataSourceMng.getDataSourceBaseObjectForControl(PictureCT.this);
            gs.setDataSourceBaseObject(localDSI);
            gs.getStateMachine().browse(context, control.onselect, UIHelper.getControlCapableStateFromContext(context), localDSI, control.state, PictureCT.this);
          }
        }
      });
      
      // Signal to UI Manager that we offer a feature
      ((UIManager.UIManagableView)view).setWantsToShowSomething(true);
    }

    UIHelper.setPaddingDp(view, control.padding.left, control.padding.top, control.padding.right, control.padding.bottom);
  }
  
  @Override
  public void onStart() {
    super.onStart();
    
    // Reloading here restores an image that onStop cleared.
    setPictureBitmap();
  }

  @Override
  public void onStop() {
    // A preview stays on the view; any other image is dropped so its bitmap is no longer
    // referenced by the view, and onStart loads it again.
    if (previewBitmap == null) {
      ((ImageView)view).setImageBitmap(null);
    }
    
    super.onStop();  
  }

  @Override
  public void onPause() {
    super.onPause();
  } 

  @Override
  public void onResume() {
    super.onResume();

  }
  
  @Override
  public void release() {
    // The null check lets release run even when initLayout never created the view.
    if (view != null) {
      ((ImageView)view).setImageBitmap(null);
    }
    super.release();
  }
  
  private void setPictureBitmap() {
    GlobalState gs = Utils.getApplication(context);
    
    // Set the image inside the picture control
    view.setVisibility(View.VISIBLE);
    
    // A preview, once set, bypasses the configured path entirely.
    if (previewBitmap != null) {
      setPreview(previewBitmap);
    }
    else {
      if (!pcControl.path.startsWith("ds://")) {
        String appkey = context.getString(R.string.app_key);
        String filePath = Utils.getAppConfigurationFolder(appkey) + pcControl.path;

        try {
          // Both branches load the file bounded by the control's width and height requirements so
          // a large file cannot exhaust memory; FADING additionally enables fading edges.
          if (pcControl.borderEffect == BorderEffect.FADING) {
            ((ImageView)view).setImageBitmap(gs.getImageCache().loadImageFromPathWithMax(filePath, userWidthRequirement(), userHeightRequirement()));
            ((MMDImageView)view).setDrawFadingEdges();
          }
          else {
            ((ImageView)view).setImageBitmap(gs.getImageCache().loadImageFromPathWithMax(filePath, userWidthRequirement(), userHeightRequirement()));
          }
        }
        catch (OutOfMemoryError e) {
          // Out of memory leaves the view without a new image instead of crashing the screen.
          e.printStackTrace();
        }
      }
      else {
        DataSourceBaseObject currentDSI = DataSourceMng.getDataSourceBaseObjectForControl(this);
        if (currentDSI != null) {
          String picturePath = currentDSI.getValueFromDSReference(context, pcControl.path);
          if (picturePath != null && !picturePath.equals("")) {
            if (picturePath.startsWith("mmdrst://")) {
              String pictureURL = RemoteStorageMng.getStoredFileURL(context, picturePath);
              if (pictureURL != null) {
                UrlImageViewHelper.setUrlDrawable((ImageView)view, pictureURL, null, (pcControl.borderEffect == BorderEffect.FADING));
              }
            }
            else if (picturePath.startsWith("http://") || picturePath.startsWith("https://")) {
              UrlImageViewHelper.setUrlDrawable((ImageView)view, picturePath, null, (pcControl.borderEffect == BorderEffect.FADING));
            }
          }
          else {
            // An empty or null resolved value counts as no picture.
            if (pcControl.hideIfEmpty) {
              view.setVisibility(View.GONE);
            }
          }
        }
        else {
          // A missing data source object is treated like an empty picture.
          if (pcControl.hideIfEmpty) {
            view.setVisibility(View.GONE);
          }
        }
      }      
    }
  }

  
  
  @Override
  public void setPreview(Object previewObject) {
    ImageView imView = ((ImageView)view);
    Log.e("BrineTec", "PictureCT setPreview()");
    
    // Objects other than Bitmap are ignored. A null preview does not reset previewBitmap, but it
    // still hides the view below when hideIfEmpty is set.
    if (previewObject instanceof Bitmap) {
      previewBitmap = (Bitmap)previewObject;
      imView.setImageBitmap(previewBitmap);
    }
    
    // Shown first so that an earlier GONE is undone whenever a non-null preview arrives.
    view.setVisibility(View.VISIBLE);
    if (pcControl.hideIfEmpty && previewObject == null) {
      view.setVisibility(View.GONE);
    }
  }

  @Override
  public Uri getOpenFileUri() {
    Uri uri = null;

    // A configured file is returned as a file Uri as is, without checking that it exists.
    if (previewBitmap == null && !pcControl.path.startsWith("ds://")) {
      String appkey = context.getString(R.string.app_key);
      String filePath = Utils.getAppConfigurationFolder(appkey) + pcControl.path;
      uri = Uri.fromFile(new File(filePath));
    }
    else if (previewBitmap == null && pcControl.path.startsWith("ds://")) {
      DataSourceBaseObject currentDSI = DataSourceMng.getDataSourceBaseObjectForControl(this);
      if (currentDSI != null) {
        String picturePath = currentDSI.getValueFromDSReference(context, pcControl.path);
        if (picturePath != null) {
          String pictureURL = picturePath;
          if (picturePath.startsWith("mmdrst://"))
            pictureURL = RemoteStorageMng.getStoredFileURL(context, picturePath);
          
          // Only a picture already downloaded into UrlImageViewHelper's cache can be opened;
          // without a cache entry the Uri stays null.
          String localFilePath = UrlImageViewHelper.getFilepathForCachedUrl(pictureURL);

          if (localFilePath != null) {
            try {
              String appkey = Utils.getApplication(context).getString(R.string.app_key);
              // The fixed file name means each call overwrites the previous copy.
              String destPath = Utils.getAppConfigurationFolder(appkey) + "openpicture.png";
              Utils.copyFile(new File(localFilePath), new File(destPath));
              uri = Uri.parse("file://" + destPath);
            }
            catch (Exception e) {
              // A failed copy leaves the Uri null.
              e.printStackTrace();
            }
          }
        }
      }
    }
    else if (previewBitmap != null) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      previewBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
      // insertImage returns null when the media store does not accept the image, and the Uri then
      // stays null.
      String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), previewBitmap, "Title", null);
      if (path != null)
        uri = Uri.parse(path);
    }
    
    // Null means no openable picture was found for the current source.
    return uri;
  }
}
