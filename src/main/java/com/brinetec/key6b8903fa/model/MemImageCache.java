package com.brinetec.key6b8903fa.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

/**
 * Keeps in memory the pictures of the configuration once they are decoded,
 * so that the next screen using the same picture doesn't decode it again.
 */
public class MemImageCache {

	private HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();

	/** Returns the picture of the given file, decoded at its own size. */
	public Bitmap loadImageFromPath(String path) {
		Bitmap b = images.get(path);
		if (b == null) {
			if (new File(path).exists())
				b = BitmapFactory.decodeFile(path);
			if (b == null)
				Log.e(Utils.LOG_ID, "MemImageCache: unable to decode " + path);
			else
				images.put(path, b);
		}
		return b;
	}

	/**
	 * Returns the picture of the given file, scaled down to fit the given bounds.
	 * A bound of 0 or less (fill parent) doesn't limit that side.
	 */
	public Bitmap loadImageFromPathWithMax(String path, int maxWidth, int maxHeight) {
		String key = path + "|" + maxWidth + "x" + maxHeight;
		Bitmap b = images.get(key);
		if (b == null) {
			b = BitmapHelper.getResizedBitmapFromPath(path,
					maxWidth > 0 ? maxWidth : Integer.MAX_VALUE,
					maxHeight > 0 ? maxHeight : Integer.MAX_VALUE);
			if (b == null)
				Log.e(Utils.LOG_ID, "MemImageCache: unable to decode " + path);
			else
				images.put(key, b);
		}
		return b;
	}
}
