/*
 * Finds the file behind a recorded video's Uri through the MediaStore DATA column and copies it
 * into the public Movies folder. The copy is named from the app name, the word for video, the
 * current date and time and the original extension. The method returns the copy's path relative to
 * external storage, or null on any failure.
 */
package com.brinetec.key6b8903fa.model;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.brinetec.key6b8903fa.R;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public class VideoMng {

	/**
	 * Copies a recorded video to the external storage "Movies" folder.
	 * @return The path of the copy relative to the external storage, or null on failure.
	 */
	public static String saveVideoToStandardLocation(Context context, Uri capturedVideoUri) {
		String videoPath = null;
		if (capturedVideoUri == null || !Utils.SDCardNeededAndAccessible())
			return null;

		String[] projection = { MediaStore.Video.Media.DATA };
		// managedQuery needs an Activity, so the context passed in must be one.
		Cursor cursor = ((Activity) context).managedQuery(capturedVideoUri, projection, null, null, null);
		if (cursor == null || !cursor.moveToFirst()) {
			Log.e("BrineTec", "Recorded video not found: " + capturedVideoUri);
			return null;
		}
		String capturedVideoFilePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));

		Log.v("BrineTec", "Saving video file to external movies storage.");
		try {
			// The extension keeps its dot, for example ".mp4". A path with no dot makes substring
			// throw, which the catch turns into null.
			String fileExtension = capturedVideoFilePath.substring(capturedVideoFilePath.lastIndexOf('.'));
			// Characters such as ":" and "/" in the formatted date would break the file name, so
			// "12:30" becomes "12-30".
			String curDate = DateFormat.getDateTimeInstance().format(new Date()).replaceAll("[:/]", "-");
			String videoName = context.getString(R.string.app_name) + " - " + context.getString(R.string.video) + " " + curDate + fileExtension;
			File moviesFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
			moviesFolder.mkdirs();
			if (Utils.copyFile(new File(capturedVideoFilePath), new File(moviesFolder, videoName)))
				videoPath = "/" + Environment.DIRECTORY_MOVIES + "/" + videoName;
		} catch (Exception e) {
			Log.e("BrineTec", "Failure while saving video to SDCard.");
			e.printStackTrace();
			videoPath = null;
		}
		return videoPath;
	}
}
