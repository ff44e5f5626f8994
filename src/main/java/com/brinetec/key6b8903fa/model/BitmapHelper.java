package com.brinetec.key6b8903fa.model;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.brinetec.key6b8903fa.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

/**
 * Every resize here reads the source twice, once for its bounds and once for its pixels, because
 * the bounds pass consumes the stream.
 */
public class BitmapHelper {
	
	/**
	 * Used to know the maximum compression available.
	 * @param baseInput Base picture to resize. the stream isn't closed.
	 * @param maxSideSize Max size for each side (width and height) of the resized picture.
	 * @return The option to use in BitmapFactory decoding the stream.
	 */
	protected static BitmapFactory.Options getResizedBitmapOptions(InputStream baseInput, int maxSideSize) {
		return getResizedBitmapOptions(baseInput, maxSideSize, maxSideSize);
	}
	
	/**
	 * Used to know the maximum compression available.
	 * @param baseInput Base picture to resize. the stream isn't closed.
	 * @param maxWidth Max width of the resized picture.
	 * @param maxHeight Max height of the resized picture.
	 * @return The option to use in BitmapFactory decoding the stream.
	 */
	protected static BitmapFactory.Options getResizedBitmapOptions(InputStream baseInput, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = null;
		int compressRatio = 1;
		BitmapFactory.Options baseOptions = new BitmapFactory.Options();
		baseOptions.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled and no bitmap is
		// allocated, but the stream is still consumed.
		BitmapFactory.decodeStream(baseInput, null, baseOptions);
		// Both sizes are -1 when the data can't be decoded, and null is then returned. The max
		// sizes must be non-zero, since they are divisors below.
		if (baseOptions.outWidth != -1 && baseOptions.outHeight != -1) {
			// The side whose integer ratio to its bound is larger sets the ratio, and ties go to
			// width. Example: 4000x3000 into 1024x1024 gives ratios 3 and 2, so width is used and
			// the loop stops at 4 (4000/4 = 1000).
			if (baseOptions.outWidth/maxWidth >= baseOptions.outHeight/maxHeight && baseOptions.outWidth > maxWidth) {
				while ((baseOptions.outWidth/compressRatio) > maxWidth) {
					compressRatio++;
				}
			}
			else if (baseOptions.outHeight/maxHeight > baseOptions.outWidth/maxWidth && baseOptions.outHeight > maxHeight) {
				while ((baseOptions.outHeight/compressRatio) > maxHeight) {
					compressRatio++;
				}
			}
			// A picture already inside the bounds still gets options, with a sample size of 1.
			options = new BitmapFactory.Options();
			options.inSampleSize = compressRatio;
		}
		return options;
	}
	
	/**
	 * Process a stream with the options to give a low resolution stream.
	 * @param context Context to use.
	 * @param baseInput Base picture stream. Is closed by the function.
	 * @param options Options to use in the bitmap factory decode stream function.
	 * @return The low resolution stream.
	 */
	protected static InputStream getResizedBitmapISFromIS(Context context, InputStream baseInput, BitmapFactory.Options options) {
		InputStream resizedPictureIS = null;
		try {
			// Load the bitmap with a compression ratio.
			Bitmap rawBitmap = BitmapFactory.decodeStream(baseInput, null, options);
			// A failed decode returns null, with the input closed.
			if (rawBitmap == null) {
				baseInput.close();
			}
			else {
				// Convert the bitmap in a PNG byte stream.
				ByteArrayOutputStream resizedPictureBAOS = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument is ignored.
				rawBitmap.compress(Bitmap.CompressFormat.PNG, 90, resizedPictureBAOS);
				byte[] resizedPictureByteArray = resizedPictureBAOS.toByteArray();
				resizedPictureIS = new ByteArrayInputStream(resizedPictureByteArray);
				baseInput.close();
			}
		}
		catch (Exception e) {
			// Any exception yields a null stream.
			e.printStackTrace();
		}
		return resizedPictureIS;
	}
	
	/**
	 * Used to convert a bitmap to a stream, using a lower resolution.
	 * @param context Context to use.
	 * @param sourceBitmap Bitmap to convert to stream
	 * @param maxSideSize Bitmap will be resized to a maximum of this value in width and height.
	 * @return The input stream of the bitmap converted to stream.
	 */
	public static InputStream getResizedBitmapISFromBitmap(Context context, Bitmap sourceBitmap, int maxSideSize) {
		InputStream resizedPictureIS = null;
		try {
			ByteArrayOutputStream resizedPictureBAOS = new ByteArrayOutputStream();
			// The whole bitmap is encoded to memory first so it can be measured and sampled like
			// any other picture.
			sourceBitmap.compress(Bitmap.CompressFormat.PNG, 0, resizedPictureBAOS);
			byte[] resizedPictureByteArray = resizedPictureBAOS.toByteArray();
			InputStream baseInput = new ByteArrayInputStream(resizedPictureByteArray);
			BitmapFactory.Options options = getResizedBitmapOptions(baseInput, maxSideSize);
			baseInput.close();
			if (options != null) {
				// The bounds pass consumed the first stream, so the same bytes are wrapped again.
				baseInput = new ByteArrayInputStream(resizedPictureByteArray);
				resizedPictureIS = getResizedBitmapISFromIS(context, baseInput, options);
				// Closing a ByteArrayInputStream the callee already closed has no effect.
				baseInput.close();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return resizedPictureIS;
	}
	
	/**
	 * Used to convert a file URI to a stream, using a lower resolution.
	 * @param context Context to use.
	 * @param fileUri URI of the file to convert.
	 * @param maxSideSize Bitmap will be resized to a maximum of this value in width and height.
	 * @return The input stream of the file converted to stream.
	 */
	public static InputStream getResizedBitmapISFromUri(Context context, Uri fileUri, int maxSideSize) {
		return getResizedBitmapISFromUri(context, fileUri, maxSideSize, maxSideSize);
	}
	
	/**
	 * Used to convert a file URI to a stream, using a lower resolution.
	 * @param context Context to use.
	 * @param sourceUri URI of the file to convert.
	 * @param maxWidth Bitmap maximum width after the resizing.
	 * @param maxHeight Bitmap maximum height after the resizing.
	 * @return The input stream of the file converted to stream.
	 */
	public static InputStream getResizedBitmapISFromUri(Context context, Uri sourceUri, int maxWidth, int maxHeight) {
		InputStream resizedPIS = null;
		if (sourceUri == null) {
		}
		else {
			try {
				InputStream baseInput = context.getContentResolver().openInputStream(sourceUri);
				if (baseInput == null) {
				}
				else {
					// Options are null when the bounds can't be read, and BitmapFactory then
					// decodes without sampling.
					BitmapFactory.Options options = getResizedBitmapOptions(baseInput, maxWidth, maxHeight);
					baseInput.close();
					// This is reopened because the bounds pass consumed the first stream.
					baseInput = context.getContentResolver().openInputStream(sourceUri);
					if (baseInput == null) {
					}
					else {
						resizedPIS = getResizedBitmapISFromIS(context, baseInput, options);
						baseInput.close();
					}
				}
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return resizedPIS;
	}
	
	/**
	 * Returns null for a null stream or for data BitmapFactory can't decode.
	 */
	public static Bitmap getBitmapFromInputStream(InputStream is) {
		Bitmap b = null;
		if (is == null) {
		}
		else {
			b = BitmapFactory.decodeStream(is);
		}
		return b;
	}
	
	/**
	 * Loads a picture file, downsampled to fit the given bounds.
	 * @return The resized bitmap, or null if the file is missing or can't be decoded.
	 */
 	protected static Bitmap getResizedBitmapFromPath(String filePath, int maxWidth, int maxHeight) {
 		Bitmap b = null;
 		try {
			File file = new File(filePath);
			if (file == null || !file.exists()) {
			}
			else {
				InputStream baseInput = new FileInputStream(file);
				BitmapFactory.Options options = getResizedBitmapOptions(baseInput, maxWidth, maxHeight);
				baseInput.close();
				if (options == null) {
				}
				else {
					baseInput = new FileInputStream(file);
					// A null context is accepted because the stream conversion never uses it.
					InputStream resizedPictureIS = getResizedBitmapISFromIS(null, baseInput, options);
					baseInput.close();
					b = BitmapHelper.getBitmapFromInputStream(resizedPictureIS);
				}
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return b;
	}
	
	/**
	 * Moves a captured picture to the external storage "Pictures" folder.
	 * @return The path of the moved picture relative to the external storage, or null on failure.
	 */
	public static String savePictureToStandardLocation(Context context, Uri capturedImageUri) {
		String picturePath = null;
		if (capturedImageUri == null) {
		}
		else {
	    	String[] projection = { MediaStore.Images.Media.DATA };
	    	// The context must be an Activity or this cast throws. The activity manages the
	    	// cursor, so it isn't closed here.
	    	Cursor cursor = ((Activity) context).managedQuery(capturedImageUri, projection, null, null, null);
	    	if (cursor == null || !cursor.moveToFirst())
	    		return null;
	    	int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    	String capturedImageFilePath = cursor.getString(column_index_data);
	    	// When Utils.SDCardNeededAndAccessible() is false, nothing is moved and null is
	    	// returned.
	    	if (!Utils.SDCardNeededAndAccessible()) {
	    	}
	    	else {
				Log.v("BrineTec", "Saving picture file to external picture storage.");
				try {
		    		// A null path, or one without a dot, throws here and is caught below, giving
		    		// null.
		    		String fileExtension = capturedImageFilePath.substring(capturedImageFilePath.lastIndexOf('.'));
		    		File sourceIF = new File(capturedImageFilePath);
			    	// The locale's date format can contain ':' and '/', and '/' would act as a
			    	// directory separator in the name.
			    	String curDate = DateFormat.getDateTimeInstance().format(new Date()).replaceAll("[:/]", "-");
			    	String pictureName = context.getString(R.string.app_name) + " - " + context.getString(R.string.picture) + " " + curDate + fileExtension;
			    	// This path is relative to the external storage root. It is set before the
			    	// move and reset to null if the move fails.
			    	picturePath = "/Pictures/" + pictureName;
					String picturesFolderPath = Environment.getExternalStorageDirectory().getPath() + "/Pictures/";
					File picturesFolderFile = new File(picturesFolderPath);
					picturesFolderFile.mkdirs();
					String outputFilePath = picturesFolderPath + "/" + pictureName;
					File outputIF = new File(outputFilePath);
		    		// On success renameTo moves the file, so the source no longer exists. It
		    		// returns false instead of copying across file systems.
		    		if (!sourceIF.renameTo(outputIF))
		    			picturePath = null;
		    	}
				catch (Exception e) {
					Log.e("BrineTec", "Failure while saving picture to SDCard.");
					e.printStackTrace();
					picturePath = null;
				}
	    	}
    	}
    	return picturePath;
	}
}
