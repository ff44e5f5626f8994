/*
 * Checks a list of remote servers for configuration updates, then downloads and installs them.
 * backgroundCheckForUpdate runs CheckUpdateTask, which tries each server in order: it loads remote
 * info, stores ad, blocking and push settings from it, and asks checkupdate.php, stopping at the
 * first server that answers. It then runs the promotion countdown. The chosen server URL stays in
 * serverUrl for the download steps, which must run in order: fetchConfigurationFile stages the new
 * config and fills updatedResources, fetchResource downloads entries of that list by index, and
 * activateUpdatedConfiguration copies everything into place and deletes the temp folder.
 */
package com.brinetec.key6b8903fa.model;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.obrovia.smartad.MGD;
import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.activities.PromoteAboutActivity;
import com.brinetec.key6b8903fa.activities.UpdateAvailableActivity;
import com.brinetec.key6b8903fa.activities.UpdateAvailableIncompatibleActivity;
import com.brinetec.key6b8903fa.parsers.ConfigParser;
import com.brinetec.key6b8903fa.parsers.RemoteInfoParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class UpdateService {
	// If set to true then update availability has been checked
	boolean updateChecked = false;
	/**
	 * Header of the downloaded config; its resource list decides what goes into updatedResources.
	 */
	private Configuration updatedConfigHeader;

	/**
	 * Both set from an updateavailable response in checkUpdate.
	 */
	public int configFormat;
	public long updateDate;	
	/**
	 * Resources of the downloaded config that must be fetched; filled by fetchConfigurationFile
	 * and read by index in fetchResource and activateUpdatedConfiguration.
	 */
	public ArrayList<Configuration.Resource> updatedResources;
	GlobalState gs;
	Activity activity;
	File tempFolderFile;
	String tempFolder;
	String account;
	String appKey;
	String appID;
	/**
	 * Assigned only inside the check task's server loop, so the download methods use the server
	 * tried last, and it is null before any check runs.
	 */
	private String serverUrl;
	String signature;

	public UpdateService(Activity activity) {
		gs = Utils.getApplication(activity);
		this.activity= activity;
		account = activity.getString(R.string.account);
		appKey = activity.getString(R.string.app_key);
		appID = activity.getString(R.string.appid);
		signature = activity.getString(R.string.signature);
		
		// Per-app staging folder under the root folder; every download is written here before
		// activation.
		tempFolder = Utils.getRootFolder()+File.separator+appKey+File.separator+"temp"+File.separator;
		tempFolderFile = new File(tempFolder);
	}

	// Starts the update check on a background task
	public void backgroundCheckForUpdate() {
		// Set before the task starts, so checked() reports true even while the check runs or if it
		// fails.
		updateChecked = true;
		checkTask = new CheckUpdateTask();
		checkTask.execute(new Void[0]);
	}
	
	public void cancel() {
		// cancel(true) also interrupts the task's thread if it is already running.
		if (checkTask != null)
			checkTask.cancel(true);
	}

	void getServerInfo(String serverUrl) {
		String configUrl = serverUrl + "/remoting/getinfos.php";
		configUrl += "?account=" + account;
		configUrl += "&appkey=" + appKey;
		configUrl += "&appid=" + appID;
		configUrl += "&did=" + Utils.getDeviceId(activity);
		configUrl +="&lang="+Locale.getDefault().getLanguage();
		ByteArrayOutputStream serverInfoBytes = Utils.getRemoteUTF8File(configUrl);
		// On failure nothing is parsed, so the remote info keeps its earlier values and the task
		// loop stores ad and blocking settings from those.
		if (serverInfoBytes == null) {
			Log.e("Make me Droid", "Failed to fetch remote information.");
		} else {
			
			ByteArrayInputStream is = new ByteArrayInputStream(serverInfoBytes.toByteArray());
			// The parser fills the remote info object held by the global state, which the task
			// loop reads right after this call.
			RemoteInfoParser parser = new RemoteInfoParser(gs.getRemoteInfo());
			parser.readInfos(is);
			
			SettingsPersistance.storePushCheckDelay(activity, gs.getRemoteInfo().pushServiceCheckDelay);
		}
	}
	
	public void retrieveAndShowDailyNews(String serverUrl) {
		String configUrl = serverUrl + "/remoting/getpushnews.php";
		configUrl += "?account=" + account;
		configUrl += "&appkey=" + appKey;
		configUrl += "&did=" + Utils.getDeviceId(activity);

		Log.v("Make me Droid", "Checking daily news...");
		ByteArrayOutputStream pushNewsBytes = Utils.getRemoteUTF8File(configUrl);
		if (pushNewsBytes == null) {
			Log.e("Make me Droid", "Failed to retrieve push news data.");
		} else {			
			PushNewsMng.handlePushNewsResponse(pushNewsBytes.toString(), activity);
		}
	}	
	
	public void checkAndInitPromotionScreen() {
		// Skipped when donations are off or the device id is "emulator", and the stored counter is
		// then left untouched.
		if (gs.getRemoteInfo().showDonate == true && !Utils.getDeviceId(activity).equals("emulator")) {
			SharedPreferences settings = activity.getSharedPreferences(Utils.getSharedPrefsKey(activity), 0);
			// A countdown kept in shared preferences that defaults to the server ratio; with a
			// ratio of 3 the first call stores 2, then 1, then 0, and the fourth call sees 0,
			// shows the screen and stores 3 again.
			int dontShowCount = settings.getInt("paydontshowncount", gs.getRemoteInfo().payscreenshowratio);
			if (dontShowCount <= 0) {
				Log.v("Make me Droid", "Showing promotion screen");
				Intent intent = new Intent(activity, PromoteAboutActivity.class);
				activity.startActivity(intent);
			}
			if (dontShowCount <= 0) {
				dontShowCount = gs.getRemoteInfo().payscreenshowratio;
			} else {
				dontShowCount--;
			}
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("paydontshowncount", dontShowCount);
			editor.commit();
		}		
	}
	
	public boolean fetchConfigurationFile() {
		// Creates the configuration and temp folders first, since the temp config file and later
		// resource writes need them.
		new File(Utils.getAppConfigurationFolder(appKey)).mkdirs();
		tempFolderFile.mkdirs();

		String configUrl = serverUrl + "/getupdate.php";
		configUrl += "?account=" + account;
		configUrl += "&appkey=" + appKey;
		configUrl += "&appsignature=" + signature;
		configUrl += "&did="+Utils.getDeviceId(activity);

		ByteArrayOutputStream newConfigXML = getRemoteFile(configUrl);

		if (newConfigXML == null) {
			System.err.println("Failed to retrieve file.");
			return false;
		}
		else {
			try {
				// This temp copy is the file activateUpdatedConfiguration later copies into place.
				String tempConfigPath = tempFolder + File.separator + "MyeAppConfig.xml";
				FileOutputStream outputStream = new FileOutputStream(tempConfigPath);
				outputStream.write(newConfigXML.toByteArray());
				outputStream.close();
				FileInputStream is = new FileInputStream(tempConfigPath);
				ConfigParser cp = new ConfigParser(is);
				updatedConfigHeader = cp.readConfigHeader();
				// Get the config of this running application
				updatedResources = new ArrayList<Configuration.Resource>();
				Configuration currentConfig = gs.getConfiguration();
				for (int i=0; i < updatedConfigHeader.resources.size(); i++) {
					String resDestinationPath = Utils.getAppConfigurationFolder(appKey) + File.separator + updatedConfigHeader.resources.get(i).path;
					// A resource is queued if it is newer than the running config's
					// modificationDate or its file is missing; e.g. a resource dated 50 against a
					// config dated 40 is fetched even if the file exists.
					if (updatedConfigHeader.resources.get(i).updatedDate > currentConfig.modificationDate || !(new File(resDestinationPath).exists())) {
						System.out.println("Resource " + updatedConfigHeader.resources.get(i).path + " needs to be retrieved");
						updatedResources.add(updatedConfigHeader.resources.get(i));
					}
				}
			} catch (FileNotFoundException ex) {
				System.err.println(ex);
				System.out.println(newConfigXML.toString());
				return false;
			} catch (IOException ex) {
				System.err.println(ex);
				System.out.println(newConfigXML.toString());
				return false;
			} catch (Exception ex) {
				System.err.println(ex);
				System.out.println(newConfigXML.toString());
				return false;
			}
		}
		return true;
	}

	/**
	 * Downloads entry index of updatedResources to the same relative path under the temp folder;
	 * the index must be valid for the list built by fetchConfigurationFile.
	 */
	public boolean fetchResource(int index) {
		String resourcePath = updatedResources.get(index).path;
		System.out.println("Fetching resource " + resourcePath);
		String configUrl = serverUrl+"/getupdate.php";
		configUrl += "?account="+account;
		configUrl += "&appkey="+appKey;
		configUrl += "&appsignature="+signature;
		configUrl += "&did="+Utils.getDeviceId(activity);
		// The resource path is URL-encoded into the f parameter, so characters such as slashes and
		// spaces are escaped.
		configUrl += "&f="+URLEncoder.encode(resourcePath);
		ByteArrayOutputStream resourceContent = getRemoteFile(configUrl);
		if (resourceContent == null) {
			System.err.println("Failed to retrieve file.");
			return false;
		}
		else {
			try {
				String tempResourcePath = tempFolder + File.separator + resourcePath;
				File f = new File(tempResourcePath);
				// Creates any subfolders in the resource path, which FileOutputStream does not
				// create by itself.
				f.getParentFile().mkdirs();
				FileOutputStream outputStream = new FileOutputStream(tempResourcePath);
				outputStream.write(resourceContent.toByteArray());
				outputStream.close();
			} catch (FileNotFoundException ex) {
				System.err.println(ex);
				return false;
			} catch (IOException ex) {
				System.err.println(ex);
				return false;
			} catch (Exception ex) {
				System.err.println(ex);
				return false;
			}
		}
		return true;
	}

	/**
	 * Copies the staged config to the updated-config path first, then each queued resource. It
	 * stops at the first failed copy and returns false, leaving the temp folder in place; the temp
	 * folder is deleted only after every copy succeeds.
	 */
	public boolean activateUpdatedConfiguration() {
		System.out.println("Activating new configuration...");
		try {
			// Copying config file from temp directory to the appropriate one
			if (!Utils.copyFile(new File(tempFolder+File.separator+"MyeAppConfig.xml"), new File(Utils.getUpdatedAppConfigFile(appKey)))) {
				System.out.println("Error during configuration activation.");
				return false;
			}
			// Moving all resources according to the new configuration
			for (int i=0; i < updatedResources.size(); i++) {
				System.out.println("Copying resource " + tempFolder + File.separator + updatedResources.get(i).path + " to " + Utils.getAppConfigurationFolder(appKey) + File.separator + updatedResources.get(i).path);
				if (!Utils.copyFile(new File(tempFolder+File.separator+updatedResources.get(i).path), new File(Utils.getAppConfigurationFolder(appKey)+File.separator+updatedResources.get(i).path))) {
					System.out.println("Error during configuration activation.");
					return false;
				}
			}
			Utils.deleteFileRecursive(this.tempFolderFile);
		} catch(Exception ex) {
			System.err.println(ex);
			System.out.println("Error during configuration activation.");
			return false;
		}
		System.out.println("New configuration is ready to use.");
		return true;
	}

	private CheckUpdateTask checkTask = null;

	class CheckUpdateTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			System.out.println("Checking for data updates...");
			updateAvailable = false;
			// Servers are tried in list order; checkUpdate returns false only when its request
			// failed, so the loop moves past unreachable servers only. Settings from getServerInfo
			// are stored for each server tried, so the last one tried decides them.
			for (int i = 0; i < gs.getConfiguration().serverList.size(); i++) {
				serverUrl = gs.getConfiguration().serverList.get(i).url;
				getServerInfo(serverUrl);
				SettingsPersistance.storeServerUrl(activity, serverUrl);
				AdsMng.setShowBannerAds(activity, gs.getRemoteInfo().showUserAds);				
				AdsMng.setBannerAdsActualID(activity, gs.getRemoteInfo().userAdsID);
				AdsMng.setShowMMDAds(activity, gs.getRemoteInfo().showMMDAds);
				AppControl.setAllowedToRun(activity, !gs.getRemoteInfo().blockApplication);
				
				// Wall ads are set up only when the flag just stored enables them.
				if (AdsMng.getShowMMDAds(activity)) {
					MGD.initWallAds(activity, appID);
				}
				
				if (checkUpdate(serverUrl)) {
					// Daily news is fetched only when no compatible update was announced; an
					// incompatible update leaves updateAvailable false, so news is still fetched
					// in that case.
					if (!updateAvailable) {
						retrieveAndShowDailyNews(serverUrl);
					}
					break;
				}
			}
			
			// Runs once after the loop, whether or not any server answered.
			checkAndInitPromotionScreen();
			
			Log.v("BrineTec", "Exiting update service task");
			
			return null;
		}

		/**
		 * Returns true whenever the server sent any body, including unknown statuses, and false
		 * only when the request failed.
		 */
		protected boolean checkUpdate(String serverUrl) {
			Configuration config = gs.getConfiguration();
			String currentConfigDate = ""+config.modificationDate;
			
			// Stays "0.0" if the package lookup fails.
			String appVersion = "0.0";
			try {
				appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}

			String checkUrl = serverUrl+"/checkupdate.php";
			checkUrl += "?account="+account;
			checkUrl += "&appkey="+appKey;
			checkUrl += "&appid="+appID;
			checkUrl += "&appsignature="+signature;
			checkUrl += "&ccd="+currentConfigDate;			
			checkUrl += "&did="+Utils.getDeviceId(activity);
			checkUrl += "&appver="+appVersion;

			Log.v("BrineTec", "checkUpdate " +checkUrl);

			ByteArrayOutputStream buffer = getRemoteFile(checkUrl);
			if (buffer == null) {
				System.err.println("Failed to retrieve file.");
				return false;
			}

			String updateStatus = buffer.toString();
			if (updateStatus.startsWith("noupdate") || updateStatus.startsWith("oldupdate")) {
				// No configuration available for this application
				// We leave successfully
				System.out.println("No update available for this application");
				return true;
			}

			if (updateStatus.startsWith("updateavailable") == true) {
				System.out.println("Update available!");
				// The body is split on semicolons, with the date at index 1 and the format at
				// index 2; e.g. "updateavailable;12345;2" gives updateDate 12345 and configFormat
				// 2. Fewer fields or non-numeric values throw from the parsing calls.
				String[] infoItems = updateStatus.split(";");
				updateDate = Long.parseLong(infoItems[1]);
				configFormat = Integer.parseInt(infoItems[2]);
				System.out.println("new config: "+configFormat+" cur config: "+config.formatVersion);
				// With configFormat 2 and a formatVersion of 1 this branch shows a toast and the
				// incompatible-update screen; an equal or lower format marks the update available
				// and opens UpdateAvailableActivity instead.
				if (configFormat > config.formatVersion) {
					System.out.println("Update available but incompatible format version.");

					// Notify user that there's an update but application needs to be updated to use it
					try {
						// The toast is posted to the UI thread because this method runs inside the
						// background task.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								Toast toast = Toast.makeText(activity,
										activity.getString(R.string.new_version_available_but_incompatible),
										Toast.LENGTH_LONG);
								toast.show();
							}
						});
					} catch(Exception e) {
					}
					activity.startActivity(new Intent(activity, UpdateAvailableIncompatibleActivity.class));
				}
				else {
					updateAvailable = true;
					Intent intent = new Intent(activity, UpdateAvailableActivity.class);
					activity.startActivity(intent);
				}
				return true;
			}
			return true;
		}
	}

	boolean checked()
	{
		return updateChecked;
	}

	/**
	 * Returns the whole body only for HTTP 200; any other status, or a protocol or I/O error,
	 * gives null, which each caller here treats as a failed fetch.
	 */
	ByteArrayOutputStream getRemoteFile(String url) {
		HttpGet httpGet = new HttpGet(url);
		ByteArrayOutputStream baos = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			HttpResponse response = httpClient.execute(httpGet, localContext);
			System.out.println("Response status: " + response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream is = response.getEntity().getContent();
				DataInputStream dis = new DataInputStream(is);
				baos = new ByteArrayOutputStream();
				int ch;
				// Copies the body one byte at a time into memory, so the whole response is held in
				// the buffer.
				while ((ch = is.read()) != -1) {
					baos.write((byte) ch);
				}
				baos.close();
				dis.close();
				is.close();
			} else {
				System.err.println("Failed to get remote file: " + url);
				return null;
			}
		} catch (ClientProtocolException e) {
			System.err.println(e);
			return null;
		} catch (IOException e) {
			System.err.println(e);
			return null;
		}
		return baos;
	}

	/**
	 * Set by checkUpdate when a compatible update is announced and reset at the start of each
	 * background check.
	 */
	private boolean updateAvailable=false;
}
