/*
 * Static helpers for a single Android app, covering path building, file copy and delete, device
 * identification, date and time formatting, HTTP downloads and a one-time application setup. The
 * setup runs in getApplication. It fills the shared static state (appFilesDir, deviceId,
 * updateService, appInitialized) and wires configuration, state machine, update service, remote
 * info, image cache and background service into the GlobalState. The path helpers depend on
 * appFilesDir, which is empty until that setup has run. _terminateApplication and resetInitState
 * clear the flag so the next getApplication call repeats the setup.
 */
package com.brinetec.key6b8903fa.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.controls.MMDImageView;
import com.brinetec.key6b8903fa.parsers.ConfigParser;
import com.brinetec.key6b8903fa.services.AppBackgroundService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class Utils {

	/**
	 * Preferences file name, cached during the first-time setup in getApplication.
	 */
	private static String sharedPrefKey = null;
	private static final boolean useSDCard = false;
	/**
	 * Empty means not yet loaded; getDeviceId uses that to trigger retrieveDeviceId.
	 */
	private static String deviceId = "";
	/**
	 * Guards the one-time setup in getApplication; cleared by _terminateApplication and
	 * resetInitState so the setup runs again on the next call.
	 */
	private static boolean appInitialized = false;
	/**
	 * Empty until getApplication records the app's files directory, so any root path built before
	 * that starts at the filesystem root.
	 */
	private static String appFilesDir = "";
	/**
	 * Created during setup and kept here so _terminateApplication can cancel it.
	 */
	private static UpdateService updateService = null;
	public final static String LOG_ID = "BrineTec";
	public static final String restartBCastMsg = "com.brinetec.Restart";
	public static final int PLAY_SOUND_MESSAGE = 1;
	public static final int STOP_SOUND_MESSAGE = 2;
	/**
	 * Resolved once at class load by reflection; null when Activity lacks the method, which turns
	 * setActivityAnimation into a no-op.
	 */
	private static final Method sOverridePendingTransitionMethod = findOverridePendingTransitionMethod();
	
	public static String getRootFolder() {
		return appFilesDir + "/.brinetec";
	}
	
	public static String fileExtension(String url) {
		String extension = "";
		if( url.lastIndexOf(".") == -1)
			extension = "";
		else {
			extension=url.substring(url.lastIndexOf(".") );
			if( extension.indexOf("?") > -1 ) extension = extension.substring(0, extension.indexOf("?") );
			if( extension.indexOf("%") > -1 ) extension = extension.substring(0, extension.indexOf("%") );

			if(extension == null )
				extension = "";
		}
		return extension;
	}

	/**
	 * Splits the URL into its parts and rebuilds it through the multi-argument URI constructor,
	 * which quotes characters not allowed in each part, so a space becomes "%20"; any parse or
	 * syntax failure is printed and "" is returned.
	 */
	public static String getEncodedURLString(String unencodedURL) {
		String encodedURL = "";
		try {
			URL url = new URL(unencodedURL);
			URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
			url = uri.toURL();
			encodedURL = uri.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encodedURL;
	}
	
	
	
	/**
	 * Width in pixels of the activity's default display; getScreenHeight below reads the same
	 * metrics for the height.
	 */
	static public int getScreenWidth(Activity act)
	{ 
	    DisplayMetrics metrics = new DisplayMetrics();
	    act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    return metrics.widthPixels;
	}
	static public int getScreenHeight(Activity act)
	{ 
	    DisplayMetrics metrics = new DisplayMetrics();
	    act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    return metrics.heightPixels;
	}
	
	/**
	 * Cancels the update service only if setup created one, then clears the flag so the next
	 * getApplication call rebuilds all app state.
	 */
	public static void _terminateApplication() {
		if( updateService != null )
			updateService.cancel();
		appInitialized = false;
	}

	/**
	 * Resolves the icon relative to the configuration folder for the app_key resource; returns
	 * null for an empty name or a missing file, and decodeFile itself yields null for data it
	 * cannot decode.
	 */
	public static Bitmap getBitmapFromPath(Activity act, String icon) {
		Bitmap	theIcon = null;
		if( icon.equals("") )
			return theIcon;
		
		String appKey = act.getString(R.string.app_key);
		String iconPath = getAppConfigurationFolder(appKey)+icon;
		File f = new File(iconPath);
		if( f.exists() ) {
			theIcon = BitmapFactory.decodeFile(iconPath);
		}
		return theIcon;
	}

	
	/**
	 * Only joins the configuration folder and the relative path; it does not check whether the
	 * file exists.
	 */
	public static String getConfigFileFullPath( Context ctx, String filePath ) {
		String appKey = ctx.getString(R.string.app_key);
		String fullpath = getAppConfigurationFolder(appKey)+filePath;
		return fullpath;
	}
	/**
	 * Same lookup as getBitmapFromPath, but returns a file Uri instead of decoding the image.
	 */
	public static Uri getBitmapUriFromPath(Activity act, String icon) {
		Uri	theIcon = null;
		if( icon.equals("") )
			return theIcon;
		
		String appKey = act.getString(R.string.app_key);
		String iconPath = getAppConfigurationFolder(appKey)+icon;
		File f = new File(iconPath);
		if( f.exists() ) {
			theIcon = Uri.fromFile(f);
		}
		return theIcon;
	}

	/**
	 * Loads the icon through the GlobalState image cache, so ctx must be an Activity, and the
	 * first call may run the whole application setup. With colEfx true it also turns on fading
	 * edges when the view is an MMDImageView. Nothing changes when the path is empty, the file is
	 * missing or the cache returns null.
	 */
	public static void setConfigIconToImage(Context ctx, String iconRelPath, ImageView img, boolean colEfx ) {
		if( iconRelPath == null || iconRelPath.equals("") )
			return;

	    GlobalState gs= Utils.getApplication(ctx);

		try {
			Bitmap theIcon=null;
		    String appKey = ctx.getString(R.string.app_key);
	        String iconPath = getAppConfigurationFolder(appKey)+iconRelPath;
	        File f = new File(iconPath);
	        // If it exists, load it through the image cache
	        if( f.exists() ) {
		        theIcon = gs.getImageCache().loadImageFromPath(iconPath);
		        if( theIcon != null ) {
			        if( colEfx==false ) {
						img.setImageBitmap(theIcon);
			        } else {
						img.setImageBitmap(theIcon);
						if( img instanceof MMDImageView ) 
							((MMDImageView)img).setDrawFadingEdges();
			        }
		        }
	        }
		} catch (OutOfMemoryError ooe ) {
			// On out-of-memory the background is set to color 0 (fully transparent) and the image
			// is left as it was.
			img.setBackgroundColor( 0 );
			Log.e(LOG_ID, "Out of memory error while setting icon.");
			ooe.printStackTrace();
		}


	}
	public static boolean SDCardNeededAndAccessible() {
		return true;
	}
	/**
	 * Writes five Build fields to the info log; getApplication calls it at setup.
	 */
	public static void dumpDeviceInformation() {
		String brand = android.os.Build.BRAND;
		String maker = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;
		String device = android.os.Build.DEVICE;
		String prod = android.os.Build.PRODUCT;
		
		Log.i(LOG_ID, "BUILD Information:");
		Log.i(LOG_ID, "Brand: "+brand);
		Log.i(LOG_ID, "Manufacturer: "+maker);
		Log.i(LOG_ID, "Model: "+model);
		Log.i(LOG_ID, "Device: "+device);
		Log.i(LOG_ID, "Product: "+prod);
	}
	
	/**
	 * Builds root folder, separator, app key, separator; the trailing separator lets callers
	 * append a relative file name directly.
	 */
	public static String getAppConfigurationFolder( String appKey ) {
		return getRootFolder()+File.separator+appKey+File.separator;
	}
	
	/**
	 * True only when a downloaded configuration file is present in the app's configuration folder.
	 */
	public static boolean updatedConfigurationExists( String appKey ) {
		boolean exists=false;
		File fp = new File(getUpdatedAppConfigFile(appKey));
			if( fp.exists())
				exists=true;
		return exists;
	}
	public static String getUpdatedAppConfigFile( String appKey ) {
		return getAppConfigurationFolder(appKey)+"MyeAppConfig.xml";		
	}
	
	/**
	 * Creates the destination's parent folders, then copies in 1 KB chunks. A failure while
	 * reading or writing returns false. A failure opening either file throws instead, and in that
	 * case the source stream is left open if it was the destination that failed. The finally block
	 * closes both streams once the copy loop has started.
	 */
	public static boolean copyFile(File source, File dest) throws Exception
	{
		boolean success = true;
		dest.getParentFile().mkdirs();
		FileInputStream fis=new FileInputStream(source);
		FileOutputStream fos=new FileOutputStream(dest); 
		try
		{
			byte[] buf = new byte[1024];
			int i = 0;
			while((i = fis.read(buf)) != -1)
			{
				fos.write(buf, 0, i);
			}

		}
		catch (Exception e)
		{
			success = false;
			System.err.println(e);
		}
		finally
		{
			if (fis != null)
				fis.close();
			if (fos != null)
				fos.close();
		} 
		return success;
	}
	
	/**
	 * Deletes children before their directory because a non-empty directory cannot be deleted; the
	 * first failed delete throws and stops the walk, so files already removed stay removed.
	 */
	public static void deleteFileRecursive( File fileOrDirectory ) throws IOException {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	        	deleteFileRecursive(child);

	    if( fileOrDirectory.delete() == false )
			throw new FileNotFoundException("Failed to delete file: " + fileOrDirectory);
	}
	
	/**
	 * Lookup order: the value stored in preferences, then Settings.Secure.ANDROID_ID, then the
	 * telephony device ID when ANDROID_ID equals one specific fixed value, and finally a random
	 * UUID. A newly derived ID is written back to preferences so later runs return the same value.
	 */
	private static void retrieveDeviceId( Context ctx ) {
		// We find our unique ID
			// SHARED PREFERENCES
			SharedPreferences settings = ctx.getSharedPreferences(getSharedPrefsKey(ctx), 0);
			deviceId = settings.getString("deviceID", null);
			
			if( deviceId == null || deviceId.equals("") ) {
		        deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		        
		        if( deviceId == null || deviceId.equals("") ) {
		        	deviceId = UUID.randomUUID().toString();
		        } else {
		        	// Workaround for malformed devices!
		    		if( deviceId.equals("9774d56d682e549c") ) {
		    			// The telephony fallback applies only to that one value; a null result
		    			// from it falls through to a random UUID.
		    			deviceId = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		    			if( deviceId == null ) {
		    				deviceId = UUID.randomUUID().toString();
		    			}
		    		}
		        }

				SharedPreferences.Editor editor = settings.edit();
			    editor.putString("deviceID", deviceId);
	  	  		// commit writes synchronously, so the ID is on disk before this method returns.
	  	  		editor.commit();
			}
        System.out.println("Device ID= "+deviceId);
	}
	/**
	 * Loads the ID lazily on first use and afterwards returns the cached static value.
	 */
	public static String getDeviceId( Context ctx ) {
		if( deviceId == null || deviceId.equals("") )
			retrieveDeviceId(ctx);
		return deviceId;
	}
	
	/**
	 * Uses the modification time of the classes.dex entry inside the installed APK as the build
	 * time; any failure, including a missing entry, leaves the "Unknown build date" text.
	 */
	public static String getReadablePackageBuildDate(Context ctx) {
		String bdate = "Unknown build date";
		try {
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 0);
			ZipFile zf= new ZipFile(ai.sourceDir);
			ZipEntry ze= zf.getEntry("classes.dex");
			long time= ze.getTime();
			zf.close();
			bdate= DateFormat.getInstance().format(new java.util.Date(time));
		} catch (Exception e) {
			
		}
		return(bdate);
	}


	/**
	 * Switches the JVM-wide default zone to GMT only while creating the Calendar, then restores
	 * it. getTime yields a zone-less instant, so toLocaleString formats it in the restored default
	 * zone. The input is in seconds; 86400 becomes 86,400,000 ms.
	 */
	public static String getFormattedDateFromGMTTimestamp(long timestamp) {
		TimeZone tz = Calendar.getInstance().getTimeZone(); //store user default timezone value
		TimeZone.setDefault(TimeZone.getTimeZone("GMT")); //temporarily use GMT as default
		Calendar cal = Calendar.getInstance(); //Returns instance with current timezone 
		cal.setTimeInMillis(timestamp*1000); //timestamp is in seconds
		TimeZone.setDefault(tz); //return back default time zone
		
		return cal.getTime().toLocaleString();
	}

	/**
	 * The Calendar keeps the GMT zone it was created with, so day and month are GMT values even
	 * after the default is restored; timestamp 0 gives "1 Jan" with English month names.
	 */
	public static String getShortDateFromGMTTimestamp(long timestamp) {
		TimeZone tz = Calendar.getInstance().getTimeZone(); //store user default timezone value
		TimeZone.setDefault(TimeZone.getTimeZone("GMT")); //temporarily use GMT as default
		Calendar cal = Calendar.getInstance(); //Returns instance with current timezone 
		cal.setTimeInMillis(timestamp*1000); //timestamp is in seconds
		TimeZone.setDefault(tz); //return back default time zone
		
		return cal.get(Calendar.DATE) + " " + (new DateFormatSymbols()).getShortMonths()[cal.get(Calendar.MONTH)];
	}
	
	/**
	 * Same result as getShortDateFromGMTTimestamp, but it asks for a GMT calendar directly instead
	 * of changing the process default zone.
	 */
	public static String getShortGMTDateFromGMTTimestamp(long timestamp) {	
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT")); //Returns instance in GMT
		cal.setTimeInMillis(timestamp*1000); //timestamp is in seconds
		
		return cal.get(Calendar.DATE) + " " + (new DateFormatSymbols()).getShortMonths()[cal.get(Calendar.MONTH)];
	}
	
	/**
	 * Zero-pads each part to two digits and does not wrap at a day: 125 gives "02:05" and 1500
	 * gives "25:00".
	 */
	public static String getTimeFromMinutes(int totmins) {
		String HH = (totmins/60)+"";
		String MM = (totmins%60)+"";
		if( HH.length() == 1 )
			HH = "0"+HH;
		if( MM.length() == 1 )
			MM = "0"+MM;
		return HH+":"+MM;
	}
	
	/**
	 * Keeps the first _l characters and appends "...", so a shortened result is _l + 3 long;
	 * ("Hello world", 5) gives "Hello...", and a string of length _l or less is returned
	 * unchanged.
	 */
	public static String dotifyString( String _s, int _l ) {
		String _r = _s;
		if( _s.length() > _l ) {
			_r = _s.substring(0, _l);
			_r += "...";
		}
		return _r;
	}
	/**
	 * True whenever an active network exists, without checking whether it is actually connected.
	 */
	public static boolean isNetworkAvailable( Context ctx ) {
	    ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null;
	}


	
	/**
	 * Reads the charset parameter of the first Content-Type element; "text/html;
	 * charset=ISO-8859-1" gives "ISO-8859-1", and a missing header or parameter gives null.
	 */
	public static String getContentCharSet(final HttpEntity entity) throws ParseException {  
        if (entity == null) {  
            throw new IllegalArgumentException("HTTP entity may not be null");  
        }

        String charset = null;  
        if (entity.getContentType() != null) {  
	        HeaderElement values[] = entity.getContentType().getElements();  
	        if (values.length > 0) {  
	            NameValuePair param = values[0].getParameterByName("charset");  
	            if (param != null) {  
	                charset = param.getValue();  
	            }  
	        }  
        }  
        return charset;  
    }  
	

	/**
	 * Opens a connection and asks for its content type, which makes the request to the server; any
	 * failure is printed and null is returned.
	 */
	public static String getUrlMimeType( String filePath ) {
		String mimeType = null;
		URLConnection uc=null;
		try {
				uc = (new URL(filePath)).openConnection();
				mimeType = uc.getContentType();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mimeType;
	}
	
	/**
	 * Form-less overload, always sent as a GET.
	 */
	public static ByteArrayOutputStream getRemoteUTF8File(String filePath)
	{
		return getRemoteUTF8File(filePath, null);
	}

	/** Fetches the file; with a form body (URL-encoded fields), it is sent as a POST. */
	public static ByteArrayOutputStream getRemoteUTF8File(String filePath, String formBody)
	{
		// Builds a GET, or a form-encoded UTF-8 POST, and executes it with a new client for each
		// call. Any status other than 200 returns null. The body is decoded with the response
		// charset, or UTF-8 when none is given, and re-encoded line by line as UTF-8. Every
		// exception is printed and turned into null.
		System.out.println("Fetching file " + filePath);
		ByteArrayOutputStream baos = null;

		try {
			HttpClient httpClient = null;
			HttpContext localContext = null;
			HttpRequestBase httpRequest = null;
			HttpResponse response = null;
			
			if (formBody == null) {
				httpRequest = new HttpGet(filePath);
			} else {
				HttpPost httpPost = new HttpPost(filePath);
				StringEntity entity = new StringEntity(formBody, "UTF-8");
				entity.setContentType("application/x-www-form-urlencoded");
				httpPost.setEntity(entity);
				httpRequest = httpPost;
			}
			// A fixed desktop-browser User-Agent is sent on every request.
			httpRequest.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/536.5 (KHTML, like Gecko) Chrome/19.0.1084.52 Safari/536.5");
			httpClient = new DefaultHttpClient();
			localContext = new BasicHttpContext();
			response = httpClient.execute(httpRequest, localContext);
			System.out.println("Response status: " + response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				System.err.println("Failed to get remote file: " + filePath);
				return null;
			}
			String encodingscheme = getContentCharSet(response.getEntity());
			if( encodingscheme == null )
				encodingscheme = "UTF8";

			String line = "";
			InputStream is   = response.getEntity().getContent();
			InputStreamReader streamReader = new InputStreamReader(is, encodingscheme );

			BufferedReader buffer   = new BufferedReader(streamReader);
			baos   = new ByteArrayOutputStream();
						
			while((line   = buffer.readLine()) != null){
				// readLine drops the original line endings, so each line gets the platform
				// separator, including the last one.
				baos.write( (line+System.getProperty("line.separator")).getBytes("UTF8") );
			}
			buffer.close();
			// Closing a ByteArrayOutputStream has no effect; its bytes can still be read by the
			// caller.
			baos.close();
				
		} catch (ClientProtocolException cpe) {
			System.err.println(cpe);
			return null;
		} catch (IOException ioe) {
			System.err.println(ioe);
			return null;
		} catch (IllegalArgumentException iae) {
			System.err.println(iae);
			return null;
		} catch (IllegalStateException ise) {
			System.err.println(ise);
			return null;
		} catch (RuntimeException re) {
			System.err.println(re);
			return null;
		} catch (Exception e) {
			System.err.println(e);
			return null;
		}
		
		return baos;
	}

	
	/**
	 * Buffers the whole body, then decodes it twice: first with the platform default charset, only
	 * to find the encoding named in the XML declaration, then with that encoding. The result is
	 * UTF-8 text with lines joined by single spaces. Any failure, including running out of memory,
	 * returns null.
	 */
	public static ByteArrayOutputStream getRemoteXMLFile(String filePath)
	{
		System.out.println("Fetching XML file " + filePath);
		ByteArrayOutputStream baos = null;

		try {
			HttpClient httpClient = null;
			HttpContext localContext = null;
			HttpGet httpGet = null;
			HttpResponse response = null;
			
			httpGet = new HttpGet(filePath);
			httpGet.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/536.5 (KHTML, like Gecko) Chrome/19.0.1084.52 Safari/536.5");
			httpClient = new DefaultHttpClient();
			localContext = new BasicHttpContext();
			response = httpClient.execute(httpGet, localContext);
			System.out.println("Response status: " + response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				System.err.println("Failed to get XML file: " + filePath);
				return null;
			}

			String encoding = "UTF8";
			InputStream is   = response.getEntity().getContent();
			InputStreamReader streamReader = new InputStreamReader(is, encoding );

			BufferedReader buffer   = new BufferedReader(streamReader);
			ByteArrayOutputStream tempbaos   = new ByteArrayOutputStream();
			byte[] buf = new byte[1];
			
			// Copies the raw body one byte per read call into memory before any decoding happens.
			while( is.read(buf) != -1){
				tempbaos.write(buf);
			}
			
			String line = "";
			BufferedReader reader = new BufferedReader(new StringReader(tempbaos.toString()));
			
			while((line = reader.readLine()) != null){
				// Only the first line starting with "<?xml" is inspected, and the loop stops there
				// whether or not it names an encoding; encoding="ISO-8859-1" sets the encoding to
				// "ISO-8859-1", otherwise "UTF8" stays.
				if( line.trim().startsWith("<?xml") ) {
					Pattern p = Pattern.compile("encoding\\s*=\\s*['\"]([^'\"]+)['\"]");
					Matcher m = p.matcher(line);
					if( m.find() ) {
						encoding = m.group(1);
						System.out.println("XML encoding: "+encoding);
					}
					break;
				}
			}
			
			reader.close();
			reader = new BufferedReader(new StringReader(tempbaos.toString(encoding)));
			baos   = new ByteArrayOutputStream();
						
			while((line = reader.readLine()) != null){
				baos.write( line.getBytes("UTF8") );
				// Lines are separated by a space instead of a newline, so the output is one long
				// line.
				baos.write( " ".getBytes() );
			}
			// This reader wraps the response stream, which was read directly; closing it closes
			// that stream.
			buffer.close();
			baos.close();
				
		} catch (ClientProtocolException cpe) {
			System.err.println(cpe);
			cpe.printStackTrace();
			return null;
		} catch (IOException ioe) {
			System.err.println(ioe);
			ioe.printStackTrace();
			return null;
		} catch (IllegalArgumentException iae) {
			System.err.println(iae);
			iae.printStackTrace();
			return null;
		} catch (IllegalStateException ise) {
			System.err.println(ise);
			ise.printStackTrace();
			return null;
		} catch (OutOfMemoryError er) {
			System.err.println(er);
			er.printStackTrace();
			return null;
		} catch (Exception e) {
			System.err.println(e);
			e.printStackTrace();
			return null;
		}
		
		return baos;
	}
	/**
	 * Same rebuilding as getEncodedURLString, but failures are logged and return null instead of
	 * "".
	 */
	public static String encodeWholeURL(String _url) {
		URL encodedURL=null;
		try {
			URL unEncoded = new URL(_url);
			URI initialURI = new URI(unEncoded.getProtocol(), unEncoded.getUserInfo(), unEncoded.getHost(), unEncoded.getPort(), unEncoded.getPath(), unEncoded.getQuery(), unEncoded.getRef());
			encodedURL = initialURI.toURL();
		} catch (Exception e) {
			Log.e(LOG_ID, "encodeWholeURL(): failed to encode "+_url);
			e.printStackTrace();
			return null;
		}
		return encodedURL.toString();
	}
	
	/**
	 * Hex of the identity hash code, for example 305419896 gives "12345678"; it ignores any
	 * overridden hashCode.
	 */
	public static String getObjectReference( Object obj ) {
		return Integer.toHexString(System.identityHashCode(obj)); 
	}

	/**
	 * Only clears the flag; the objects already stored in GlobalState stay until the next setup
	 * replaces them.
	 */
	public static void resetInitState() {
		appInitialized = false;
	}
	
	/**
	 * Prefixes the app_key resource, so each app key gets its own preferences file.
	 */
	public static String getSharedPrefsKey( Context ctx ) {
		return "MMDPrefs"+ctx.getResources().getString(R.string.app_key);
	}
	
	/**
	 * ctx must be an Activity, because of the cast. On the first call, or after a reset, it sets
	 * the flag before the setup so that nested calls skip it. It returns null, after finishing the
	 * activity, if the updated configuration file cannot be opened.
	 */
	public static GlobalState getApplication( Context ctx ) {
		Activity act = (Activity)ctx;
    	GlobalState gs = (GlobalState)act.getApplication();

    	if( appInitialized == false ) {
    		appInitialized = true;
    		Log.v(LOG_ID,"Initializing application data");

	    	dumpDeviceInformation();
			sharedPrefKey = getSharedPrefsKey( ctx );		
	    	// Must be set before updatedConfigurationExists below, since every configuration path
	    	// is built from it.
	    	appFilesDir = ctx.getFilesDir().getAbsolutePath();
	    	// We find our unique ID
			// SHARED PREFERENCES
	    	retrieveDeviceId(act);
			
    		String appKey = act.getString(R.string.app_key);
	    	// The project config is either the updated one,
	    	// or the one shipped in the .apk if there's no newer updated one.
			ConfigParser cplocal = new ConfigParser(act.getResources().openRawResource(R.raw.myeappconfig));
			// Only the header is parsed here; the full stream is opened again after the source has
			// been chosen.
			Configuration localConfigHeader = cplocal.readConfigHeader();
			localConfigHeader.isLocalConfig = true;
			Configuration updatedConfigHeader = null;
			if( updatedConfigurationExists( appKey ) ) {
				InputStream is=null;
        		File fp = new File(getUpdatedAppConfigFile(appKey));
	            try {
	            	Log.v(LOG_ID,"Reading config file from "+getUpdatedAppConfigFile(appKey));
	                is = new FileInputStream(fp);
	    	 		ConfigParser cpupdated = new ConfigParser(is);
	    	 		updatedConfigHeader = cpupdated.readConfigHeader();
	            } catch( FileNotFoundException fnf ) {
	            	System.err.println("Configuration file not found for updated app");
	                act.finish();
	                return null;
	            }
			}
			
			
			Configuration config;
			ConfigParser collectingParser;
			Log.v(LOG_ID,"Collecting states locations");
	    	// The updated configuration wins when its modificationDate is equal or newer; local
	    	// 100 and updated 100 selects the updated one, and no updated file means the bundled
	    	// one.
	    	if( updatedConfigHeader != null && updatedConfigHeader.modificationDate >= localConfigHeader.modificationDate ) {
	    			// Set config data
	    			config = updatedConfigHeader;
	    			// A new stream is needed because the header parse consumed the first one;
	    			// false selects the updated file when it exists.
	    			collectingParser = new ConfigParser(getConfigurationInputStream(act, false));
	    	} else {
	    			// Set config data
	    			config = localConfigHeader;
	    			collectingParser = new ConfigParser(getConfigurationInputStream(act, true));
	    	}
			// State locations must be collected into config before it is stored and handed to the
			// StateMachine below.
			collectingParser.collectStatesLocationsInFile(config);
			gs.setConfiguration(config);
			
			// Extract resources if needed
			ResourceMng.deployResources(act);
			
	    	// State machine
	    	StateMachine stateMachine = new StateMachine(config);
	    	gs.setStateMachine(stateMachine);
	    	
			// Kept in the static field as well, so _terminateApplication can cancel it.
			updateService = new UpdateService(act);
	    	gs.setUpdateInfo(updateService);
	    	
	    	RemoteInfo remoteInfo = new RemoteInfo(ctx);
	    	gs.setRemoteInfo(remoteInfo);
	    	
	    	MemImageCache imgCache = new MemImageCache();
	    	gs.setImageCache(imgCache);
	    	
			// Start background service
	        ctx.startService(new Intent(ctx, AppBackgroundService.class));
			UrlImageViewHelper.setAppKey( act.getResources().getString(R.string.app_key) );
			
			// Set the push notification sound from the configuration, if any.
			String sound = "";
			// An empty sound name saves an empty string; otherwise the name is resolved against
			// the configuration folder.
			if (!config.customization.other.pushNotifSound.equals("")) {
				sound = Utils.getAppConfigurationFolder(ctx
					.getString(R.string.app_key))
					+ "/" + config.customization.other.pushNotifSound;
			}
			AudioMng.savePushNotificationSound(ctx, sound);	    	
			ServiceMng.attachBackgroundService(ctx);

			// Reset at each setup, so the flag starts false for each setup run.
			gs.interstitialAlreadyShown = false;
    	}		
    	
		return gs;
	}
	
	



	/**
	 * Returns the bundled raw resource when alwaysLocaApp is true or no updated file exists,
	 * otherwise a stream on the updated file; null if opening it fails. The caller must close the
	 * stream.
	 */
	public static InputStream getConfigurationInputStream(Context ctx, boolean alwaysLocaApp ) {
		String appKey = ctx.getString(R.string.app_key);
		InputStream is;
		if( alwaysLocaApp==true || updatedConfigurationExists( appKey ) == false ) {
			is = ctx.getResources().openRawResource(R.raw.myeappconfig);
		} else {
			File fp = new File(getUpdatedAppConfigFile(appKey));
			is=null;
	        try {
	            is = new FileInputStream(fp);
	        } catch( FileNotFoundException fnf ) {
	        	// This shouldn't occur since we already checked for the
	        	// file existance
	        	
	        }
		}
 		return is;
	}

	/**
	 * Case-sensitive prefix test: "video/mp4" is true, "Video/mp4" is false.
	 */
	public static boolean mediaPlayerCanHandle( String mime ) {
		if ( mime.startsWith("video/") ||
				mime.startsWith("audio/") )
			return true;
		return false;
	}


    /**
     * Reflection lookup of overridePendingTransition(int, int); either failure yields null instead
     * of throwing.
     */
    public static Method findOverridePendingTransitionMethod() 
    {
      try 
      {
        // Get the method signature.
        return Activity.class.getMethod("overridePendingTransition", new Class[] { int.class, int.class });
      } 
      catch (SecurityException e) 
      {
        // No access right to the method.
        return null;
      } 
      catch (NoSuchMethodException e) 
      {
        // The method does not exist.
        return null;
      }
    }
    /**
     * Applies the enter and exit animations to the activity when the method was found; reflective
     * failures are printed and ignored.
     */
    public static void setActivityAnimation( Activity act, int fadeInId, int fadeOutId ) {
    	if( sOverridePendingTransitionMethod != null ) {
    	  try {
    		  sOverridePendingTransitionMethod.invoke(act, fadeInId, fadeOutId);
    	  }
    	  catch (IllegalArgumentException e) {
    	    e.printStackTrace();
          } catch (IllegalAccessException e) {
            e.printStackTrace();
          } catch (InvocationTargetException e) {
            e.printStackTrace();
          }
        }
    }    
    
    /**
     * Multiplies by the display density and rounds by adding 0.5 before truncating: 7 dp at
     * density 1.5 gives 10.5 + 0.5 = 11 px. Without a WindowManager the dp value is simply
     * truncated.
     */
    public static int convertDpToPx( Context ctx, float _dp ) {
    	WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
    	int res;
    	if( wm != null ) {
    		DisplayMetrics metrics = new DisplayMetrics();        
    		wm.getDefaultDisplay().getMetrics(metrics);
    		float logicalDensity = metrics.density;
    		
    		res = (int) (_dp * logicalDensity + 0.5);
    	} else {
    		res = (int)_dp;
    	}
		return res;
    }
}
