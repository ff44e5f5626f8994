/*
 * Unpacks the bundled raw zip resource configres into a folder named after the app key under the
 * root folder, once for each app version code. The versionCode of the package is compared with the
 * one saved under "appVersion" in SharedPreferences; on a mismatch every zip entry is deleted and
 * written again. The version is saved only when extraction finishes without an IOException, so a
 * failed run repeats at the next call; when the versions already match, the same value is saved
 * again.
 */
package com.brinetec.key6b8903fa.model;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.brinetec.key6b8903fa.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ResourceMng {
	public static void deployResources(Activity activity) {

		final String appkey = activity.getString(R.string.app_key);

		// The fallback -2 differs from the -1 default below, so a failed lookup on first run still
		// deploys and then stores -2; later runs with the same failed lookup match it and skip.
		int appVersion = -2;
		try {
			appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
			} 
		catch (PackageManager.NameNotFoundException e) {
		}
		
		SharedPreferences settings = activity.getSharedPreferences(Utils.getSharedPrefsKey(activity), 0);
		int storedAppVersion = settings.getInt("appVersion", -1);
		// True on first run (stored -1) and on any change of version code, upward or downward.
		if ( storedAppVersion != appVersion ) {

			Log.v("App Forge", "Deploying resource files for configuration.");

			System.out.println("Deploying resource files for configuration.");

			// Ensure app folder exists
			File file = new File(Utils.getRootFolder() +
					(File.separator + appkey));
			if (!file.exists()) 	file.mkdirs();
			// uncompress zip content
			try {
				ZipInputStream inputStream = new ZipInputStream(activity.getResources().openRawResource(R.raw.configres));
				ZipEntry entry = inputStream.getNextEntry();
				while (entry != null) {
					// Always replace files
					String innerFileName = Utils.getRootFolder() + (File.separator + appkey) + (File.separator + entry.getName());
					File innerFile = new File(innerFileName);
					if (innerFile.exists()) {
						innerFile.delete();
					}
					if (!entry.isDirectory()) {
						System.out.println("Extracting file " + innerFileName);

						// Make sure parent dirs exist
						innerFile.getParentFile().mkdirs();

						// Extract file
						FileOutputStream outputStream = new FileOutputStream(innerFileName);
						BufferedOutputStream bufferedOutput = new BufferedOutputStream(outputStream, 2048);
						byte[] buffer = new byte[2048];
						int count ;
						// ZipInputStream.read returns -1 at the end of the current entry, not of
						// the whole archive, so this loop copies one file.
						while ((count = inputStream.read(buffer, 0, 2048)) != -1) {
							bufferedOutput.write(buffer, 0, count);
						}
						bufferedOutput.flush();
						bufferedOutput.close();
					} else {
						System.out.println("Extracting folder " + innerFileName);
						innerFile.mkdirs();
					}
					// closeEntry skips any unread bytes of the entry before getNextEntry moves on;
					// a null entry ends the loop.
					inputStream.closeEntry();
					entry = inputStream.getNextEntry();
				}
				inputStream.close();
			} 
			catch (IOException e) {
				e.printStackTrace();
				// Version not saved: the resources are deployed again at the next start
				return;
			}

		}

		// Save version NO in prefs
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("appVersion", appVersion);
		editor.commit();			
	}	
}
