/*
 * Runs one file download at a time. downloadAndOpen stops any running task and starts a
 * DownloadTask, which shows a cancellable progress dialog and fetches the URL with an HTTP GET
 * into a "downloads" folder under the app's configuration folder. On success the task either shows
 * a toast or opens the file with an ACTION_VIEW intent through OpenFileProvider. The static
 * downloadTask field holds the running task; cancel() and the task's onPostExecute reset it to
 * null.
 */
package com.brinetec.key6b8903fa.model;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.brinetec.key6b8903fa.OpenFileProvider;
import com.brinetec.key6b8903fa.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;

/**
 * Downloads a file (the "dlfile" action) into the app's folder, and opens it
 * with the viewer Android offers for its type when asked.
 */
public class MMDDownloadManager {

	private static DownloadTask downloadTask = null;

	public static void downloadAndOpen(Context context, String url, boolean openAfterDownload) {
		// Starting a download always stops the previous one first.
		cancel();
		downloadTask = new DownloadTask(context, url, openAfterDownload);
		downloadTask.execute();
	}

	/** Stops the download under way, if any. */
	public static void cancel() {
		if (downloadTask != null) {
			Log.v("BrineTec", "Cancelling file download");
			// The copy loop checks isCancelled, so the task stops at its next buffer, deletes its
			// partial file, and its dialog is dismissed in onCancelled.
			downloadTask.cancel(true);
			downloadTask = null;
		}
	}

	static class DownloadTask extends AsyncTask<Void, Void, File> {
		Context context;
		String url;
		boolean openAfterDownload;
		String mimeType = null;
		ProgressDialog progressDialog = null;

		public DownloadTask(Context context, String url, boolean openAfterDownload) {
			this.context = context;
			this.url = url;
			this.openAfterDownload = openAfterDownload;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(context, "", context.getString(R.string.downloadingfile), true, true,
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							// Cancelling the dialog with back or an outside touch cancels the
							// download itself.
							MMDDownloadManager.cancel();
						}
					});
		}

		@Override
		protected File doInBackground(Void... params) {
			String fileName = url;
			if (fileName.indexOf("?") > -1)
				fileName = fileName.substring(0, fileName.indexOf("?"));
			fileName = new File(Uri.decode(fileName.substring(fileName.lastIndexOf("/") + 1))).getName();
			// A URL that ends in "/" leaves an empty name, and "." or ".." would not name a file,
			// so these fall back to "download".
			if (fileName.equals("") || fileName.equals(".") || fileName.equals(".."))
				fileName = "download";

			String appKey = context.getString(R.string.app_key);
			// Files are stored by name alone, so downloading the same name again overwrites the
			// earlier file.
			File file = new File(Utils.getAppConfigurationFolder(appKey) + "downloads" + File.separator + fileName);
			file.getParentFile().mkdirs();

			System.out.println("Downloading file " + url + " to " + file.getPath());
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(new HttpGet(Utils.encodeWholeURL(url)), new BasicHttpContext());
				// Any status other than 200 counts as a failure, and nothing is written to disk.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					System.err.println("Failed to download file: " + url);
					return null;
				}
				if (response.getEntity().getContentType() != null)
					mimeType = response.getEntity().getContentType().getValue().split(";")[0].trim();

				is = response.getEntity().getContent();
				fos = new FileOutputStream(file);
				byte[] buf = new byte[8192];
				int i;
				while ((i = is.read(buf)) != -1 && !isCancelled()) {
					fos.write(buf, 0, i);
				}
				fos.close();
				is.close();
			} catch (Exception e) {
				System.err.println(e);
				try {
					if (fos != null)
						fos.close();
					if (is != null)
						is.close();
				} catch (Exception ce) {
				}
				// After any exception the partial file is deleted and null leads to the failure
				// toast.
				file.delete();
				return null;
			}

			// A cancel during the copy leaves a truncated file, which is removed here.
			if (isCancelled()) {
				file.delete();
				return null;
			}
			return file;
		}

		@Override
		protected void onCancelled() {
			// After a cancel, AsyncTask calls this instead of onPostExecute, so the dialog is
			// dismissed here.
			if (progressDialog != null)
				progressDialog.dismiss();
		}

		@Override
		protected void onPostExecute(File file) {
			if (progressDialog != null)
				progressDialog.dismiss();
			// The field is cleared only if it still points to this task, so a newer download
			// started meanwhile stays tracked.
			if (downloadTask == this)
				downloadTask = null;

			if (file == null) {
				Toast.makeText(context, R.string.request_could_not_be_sent, Toast.LENGTH_LONG).show();
			} else if (!openAfterDownload) {
				Toast.makeText(context, context.getString(R.string.downloadsuccessful), Toast.LENGTH_LONG).show();
			} else {
				// Route the file through the app's content provider, with a delimiter before the file's Uri.
				Uri openFileUri = Uri.parse(OpenFileProvider.CONTENT_URI + OpenFileProvider.DELIMITER + Uri.fromFile(file).toString());

				String fileExt = Utils.fileExtension(file.getName());
				String type = null;
				// For example, a name ending ".PDF" is lowercased without its dot to "pdf" and
				// looked up; an unknown extension falls back to the server's type, which may also
				// be null.
				if (!fileExt.equals(""))
					type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt.toLowerCase().substring(1));
				if (type == null)
					type = mimeType;

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(openFileUri, type);
				// NEW_TASK is needed because the context may not be an activity; the read grant
				// lets the viewer open the provider's Uri.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					// No installed app handles this type, so the user is told instead.
					Toast.makeText(context, R.string.noapptoopenfile, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
