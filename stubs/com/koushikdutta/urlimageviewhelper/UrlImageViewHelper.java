// Stand-in for Koushik Dutta's UrlImageViewHelper (outside code; the published 1.0.4 lacks the members called here):
// fetches an image URL (or reads a local path) into a cache file of the app key's folder, decodes it and sets it on the
// ImageView, which shows the default drawable until then.
package com.koushikdutta.urlimageviewhelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

public final class UrlImageViewHelper {
	private static String appKey = "default";
	private static File cacheFolder = null;
	// Latest URL asked for each view: a recycled list view only shows its latest picture.
	private static final Map<ImageView, String> pendingUrls = new WeakHashMap<ImageView, String>();

	public static void setAppKey(String key) {
		appKey = key;
		cacheFolder = null;
	}

	public static void setUrlDrawable(ImageView imageView, String url, boolean fadeIn) {
		setUrlDrawable(imageView, url, null, fadeIn);
	}

	public static void setUrlDrawable(ImageView imageView, String url, Drawable defaultDrawable, boolean fadeIn) {
		imageView.setImageDrawable(defaultDrawable);
		load(imageView, url, 0, fadeIn);
	}

	public static void setUrlDrawableForceSquare(ImageView imageView, String url, int defaultResource, int size, boolean fadeIn) {
		imageView.setImageResource(defaultResource);
		load(imageView, url, size, fadeIn);
	}

	/** The cache file holding the URL's image, or null if it was not fetched. */
	public static String getFilepathForCachedUrl(String url) {
		if (url == null || cacheFolder == null)
			return null;
		File f = cacheFile(url);
		return f.exists() ? f.getAbsolutePath() : null;
	}

	private static File cacheFile(String url) {
		return new File(cacheFolder, Integer.toHexString(url.hashCode()) + ".urlimage");
	}

	/**
	 * The published library also keeps decoded images in memory, but this stub caches only files.
	 * It decodes the file again on every call, each time on a new thread.
	 */
	private static void load(final ImageView imageView, final String url, final int squareSize, final boolean fadeIn) {
		synchronized (pendingUrls) {
			pendingUrls.put(imageView, url);
		}
		if (url == null || url.equals(""))
			return;

		Context context = imageView.getContext();
		// Same convention as the app's own files: <files>/.brinetec/<app key>/
		cacheFolder = new File(context.getFilesDir(), ".brinetec" + File.separator + appKey + File.separator + "urlimagecache");
		final File file = cacheFile(url);

		new Thread() {
			public void run() {
				Bitmap bitmap = null;
				try {
					if (!file.exists())
						fetch(url, file);
					bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					if (bitmap == null) {
						Log.w("UrlImageViewHelper", "Not an image: " + url);
						file.delete();
					} else if (squareSize > 0) {
						bitmap = cropSquare(bitmap, squareSize);
					}
				} catch (Exception e) {
					Log.w("UrlImageViewHelper", "Unable to load " + url + ": " + e);
					file.delete();
				}

				final Bitmap result = bitmap;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						synchronized (pendingUrls) {
							if (!url.equals(pendingUrls.get(imageView)))
								return;
							pendingUrls.remove(imageView);
						}
						if (result == null)
							return;
						imageView.setImageBitmap(result);
						if (fadeIn) {
							AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
							fade.setDuration(300);
							imageView.startAnimation(fade);
						}
					}
				});
			}
		}.start();
	}

	private static void fetch(String url, File file) throws Exception {
		file.getParentFile().mkdirs();
		InputStream in;
		HttpURLConnection connection = null;
		if (url.startsWith("http://") || url.startsWith("https://")) {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("HTTP " + connection.getResponseCode());
			in = connection.getInputStream();
		} else {
			in = new FileInputStream(url.startsWith("file://") ? url.substring(7) : url);
		}

		File tmp = new File(file.getAbsolutePath() + ".part");
		OutputStream out = new FileOutputStream(tmp);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
		} finally {
			out.close();
			in.close();
			if (connection != null)
				connection.disconnect();
		}
		tmp.renameTo(file);
	}

	private static Bitmap cropSquare(Bitmap bitmap, int size) {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
		return Bitmap.createScaledBitmap(square, size, size, true);
	}
}
