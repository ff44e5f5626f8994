package com.brinetec.key6b8903fa.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.brinetec.key6b8903fa.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class RemoteStorageMng {

	public enum RemoteStorageFileType {
		PICTURE,
		BITMAP,
		SCREENSHOT
	}

	/**
	 * Passed to BitmapHelper as the size argument for PICTURE and BITMAP uploads; SCREENSHOT
	 * passes 2000 instead.
	 */
	public final static int MAX_PICTURE_SIDE_SIZE = 180;

	public static class RemoteStorageInfo {
		public String account;
		public String appKey;
		public String deviceID;

		public String serverURL;
		public RemoteStorageFileType type;
		/**
		 * Must match type: a Uri for PICTURE or a null type, a Bitmap for BITMAP and SCREENSHOT,
		 * or the cast in getInputStreamFromType throws ClassCastException.
		 */
		public Object source; // could be a Uri or a Bitmap
	}

	final static String CRLF = "\r\n"; // Line separator required by multipart/form-data.
	final static String charset = "UTF-8";
	/**
	 * Hex form of the clock at class initialisation, so a millisecond value of 1000 gives "3e8";
	 * it is computed once and reused by all later requests.
	 */
	final static String boundary = Long.toHexString(System.currentTimeMillis());

	/**
	 * Sends a file to the storage server
	 * @param url the upload address, or null to use the server URL of rsi
	 * @param appContext the activity's context 
	 * @param rsi the file to send and the account data
	 * @return the stored file URL returned by the server, null if failed. 
	 */
	public static String sendFileOnline(String url, Context appContext, RemoteStorageInfo rsi) {

		if (url == null) {
			url = rsi.serverURL + "/remoting/storefile.php";
		}

		// source must be non-null, because toString is called on it before anything else.
		Log.v("App Forge","Sending file online: " + rsi.source.toString());

		try {
			// url must be an http or https address, since the connection is later cast to
			// HttpURLConnection to read the status code.
			URLConnection connection = new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			OutputStream output = connection.getOutputStream();
			PrintWriter writer = null;
			try {
				// The writer and the raw output wrap the same stream, so text must be flushed
				// before raw bytes are written, and the reverse.
				writer = new PrintWriter(new OutputStreamWriter(output, "UTF-8"), true);
				
				addPOSTTextParam(writer, "account", rsi.account);
				addPOSTTextParam(writer, "appkey", rsi.appKey);
				addPOSTTextParam(writer, "deviceID", rsi.deviceID);

				// Send binary file.
				writer.append("--" + boundary).append(CRLF);
				writer.append("Content-Disposition: form-data; name=\"binaryFile\"; filename=\"mybinfile\"").append(CRLF);
				writer.append("Content-Transfer-Encoding: binary").append(CRLF);
				// This flush pushes the part headers out before the file bytes go straight to
				// output.
				writer.append(CRLF).flush();


				InputStream input = null;
				boolean success = false;
				try {
					input = getInputStreamFromType(appContext, rsi);
					if (input == null) {
						Log.e("AppForge",  "sendFileOnline: Failed to get input stream for file.");
					} else {
						byte[] buffer = new byte[1024];
						// The copy stops when read returns -1 at end of stream, and also on a 0
						// return.
						for (int length = 0; (length = input.read(buffer)) > 0;) {
							output.write(buffer, 0, length);
						}
						output.flush(); // Important before continuing with writer!
						success = true;
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					success = false;
				} finally {
					if (input != null) {
						try { input.close(); } catch (IOException logOrIgnore) {}
					}
				}
				// On a null stream or FileNotFoundException the method returns null without
				// writing the closing boundary; the finally block below still closes the writer.
				if (!success)
					return null;

				writer.append(CRLF).flush(); // CRLF is important! It indicates end of boundary.

				// End of multipart/form-data.
				writer.append("--" + boundary + "--").append(CRLF);
				// Closing the writer also closes the request body stream; the second close in
				// finally has no further effect.
				writer.close();

			} finally {
				if (writer != null)
					writer.close();
			}
			
			// Reading the status sends the request; any code other than 200 falls through to
			// return null.
			if (((HttpURLConnection)connection).getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream response = connection.getInputStream();
				InputStreamReader streamReader = new InputStreamReader(response, "UTF-8");  
				BufferedReader buffer = new BufferedReader(streamReader);

				// Read url
				String urloradded = buffer.readLine();
				// An empty body or the literal reply "error" both count as failure.
				if (urloradded == null || urloradded.equals("error")) {
					return null;
				}

				buffer.close();
				
				// The returned data could be a simple ID or an already whole URL
				if (urloradded.trim().toLowerCase().startsWith("http")) {
					// Assume it is a URL
					urloradded = urloradded.trim();
				} else {
					// Assume it is an ID
					urloradded = "mmdrst://" + urloradded;
				}
				
				return urloradded;
			}

		} catch (IOException e) {
			// Any IOException, from connecting, writing or reading the reply, is printed and ends
			// in the null return below.
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Writes one text part: boundary line, two header lines, a blank line, then the value and
	 * CRLF. A null value is written by PrintWriter as the text "null".
	 */
	protected static void addPOSTTextParam(PrintWriter writer, String paramName, String paramValue) {
		writer.append("--" + boundary).append(CRLF);
		writer.append("Content-Disposition: form-data; name=\"" + paramName + "\"").append(CRLF);
		writer.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
		writer.append(CRLF);
		writer.append(paramValue).append(CRLF).flush();
	}

	protected static InputStream getInputStreamFromType(Context appContext, RemoteStorageInfo rsi) throws FileNotFoundException {
		InputStream is = null;
		if (rsi.type == RemoteStorageFileType.PICTURE) {
			is = BitmapHelper.getResizedBitmapISFromUri(appContext, ((Uri)rsi.source), MAX_PICTURE_SIDE_SIZE);
		} else if (rsi.type == RemoteStorageFileType.BITMAP) {
			is = BitmapHelper.getResizedBitmapISFromBitmap(appContext, ((Bitmap)rsi.source), MAX_PICTURE_SIDE_SIZE);
		} else if (rsi.type == RemoteStorageFileType.SCREENSHOT) {
			is = BitmapHelper.getResizedBitmapISFromBitmap(appContext, ((Bitmap)rsi.source), 2000);
		} else {
			is = appContext.getContentResolver().openInputStream((Uri)rsi.source);
		}
		return is;
	}

	/**
	 * Returns null when no server is configured; otherwise only the first server in the list is
	 * used, with the account and app key taken from string resources.
	 */
	public static String getStoredFileURL(Context appContext, String file) {
		String account = appContext.getString(R.string.account);
		String appKey = appContext.getString(R.string.app_key);
		GlobalState gs = (GlobalState)appContext.getApplicationContext();

		// Get rid of the leading protocol string
		if (file.startsWith("mmdrst://")) {
			file = file.replaceFirst("mmdrst://", "");
		}

		String url;
		if (gs.getConfiguration().serverList.size() == 0)
			url = null;
		else
		{
			String server = gs.getConfiguration().serverList.get(0).url;
			url = server + "/remoting/getstoredfile.php";

			url += "?account=" + account;
			url += "&appkey=" + appKey;
			url += "&file=" + file;
		}

		return url;
	}

}
