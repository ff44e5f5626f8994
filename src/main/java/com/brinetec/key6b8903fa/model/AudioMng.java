/*
 * Handles sound and audio files. Play and stop requests are queued as messages for a background
 * service, while playSound and stopSound manage one shared MediaPlayer, so starting a new sound
 * releases the previous one. It also stores a push notification sound path in preferences and
 * plays it with a player that releases itself on completion. Recorded audio can be moved into the
 * external Music folder under a timestamped name, and the ringer mode can be checked for silence.
 */
package com.brinetec.key6b8903fa.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import com.brinetec.key6b8903fa.R;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.util.Date;

public class AudioMng {

	// Message 1 = play audio
	public static void sendPlaySoundRequest(String sound) {
		// The sound path travels as the message's obj, for the service side to read.
		Message msg = Message.obtain(null, Utils.PLAY_SOUND_MESSAGE, sound);
		ServiceMng.queueBackgroundServiceMessage(msg);
	}
	
	// Message 2 = stop audio
	public static void sendStopSoundRequest() {
		Message msg = Message.obtain(null, Utils.STOP_SOUND_MESSAGE, null);
		ServiceMng.queueBackgroundServiceMessage(msg);
	}
	
	/**
	 * A single static player shared by playSound and stopSound, so at most one sound from this
	 * path plays at a time.
	 */
	private static MediaPlayer playSoundMediaPlayer = null;
	public static void playSound(String sound) {
		if(playSoundMediaPlayer != null) {
			stopSound();
		}
		
		Log.v("BrineTec", "Playing sound");
		try {
			playSoundMediaPlayer = new MediaPlayer();
			// The sound is a local file path read through its descriptor; if opening or preparing
			// fails, the error is printed and the unprepared player stays in the field until the
			// next stopSound releases it.
			FileInputStream fileInputStream = new FileInputStream(sound);
			if (fileInputStream != null) {
				playSoundMediaPlayer.setDataSource(fileInputStream.getFD());
				playSoundMediaPlayer.prepare();
				playSoundMediaPlayer.start();
				// The descriptor may be closed once setDataSource has returned, as MediaPlayer
				// does not rely on the caller keeping it open.
				fileInputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void stopSound() {
		Log.v("BrineTec", "Stopping sound");
		
		if(playSoundMediaPlayer != null) {
			playSoundMediaPlayer.release();
			// Clearing the field lets the next playSound skip stopSound.
			playSoundMediaPlayer = null;
		}		
	}
	
	public static void savePushNotificationSound(Context context, String soundPath) {
		SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("pushNotificationSound", soundPath);
		editor.commit();		
	}
	
	public static String getPushNotificationSound(Context context) {
		SharedPreferences settings = context.getSharedPreferences(Utils.getSharedPrefsKey(context), 0);
		return( settings.getString("pushNotificationSound", "") );
	}
	
	public static void playPushNotificationSoundFromSettings(Context context) {
		String soundPath = getPushNotificationSound(context);
		// The empty string is the default when no path was saved, meaning no custom sound.
		if(!soundPath.equals("")) {
			Log.v("BrineTec", "Playing push notification sound");
			
			try {
				MediaPlayer mediaPlayer = new MediaPlayer();
				FileInputStream fileInputStream = new FileInputStream(soundPath);
				if (fileInputStream != null) {
					mediaPlayer.setDataSource(fileInputStream.getFD());
					// This player is not stored anywhere, so the completion listener is the only
					// place it gets released.
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
					mediaPlayer.prepare();
					mediaPlayer.start();
					fileInputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static String saveAudioToStandardLocation(Context context, String data) {
		String savedPath;
		
		if(data == null) {
			// no file to be saved
			savedPath = null;
		} else if(!Utils.SDCardNeededAndAccessible()) {
			// Also null when the storage check fails, so callers get null for every failure case.
			savedPath = null;
		} else {
			Uri fileURI = Uri.parse(data);
			Log.v("BrineTec", "Saving audio file to external music storage.");
			
			try {
				// Get extension to the recorded audio source
				String sourcePath = getRealAudioPathFromURI((Activity)context, fileURI);
				// The extension keeps its dot, so "/x/rec.3gpp" gives ".3gpp"; a path with no dot
				// makes the index -1, substring throws, and the catch below returns null.
				String ext = sourcePath.substring(sourcePath.lastIndexOf('.'));
				
				// Get a File handle to the recorded audio
				File sourceF = new File(sourcePath);
				
				// Get the current date and time
				String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
				
				// Remove the : and /, because these are not allowed in a filename
				currentDateTimeString = currentDateTimeString.replaceAll("[:/]", "-");
				
				String fileName = context.getString(R.string.app_name) + " - " + context.getString(R.string.record) + " " + currentDateTimeString + ext;				
				// The returned path is relative to the external storage root, not absolute.
				savedPath = "/Music/" + fileName;
				// common file path of the standard location for audio files
				String dirPath = Environment.getExternalStorageDirectory().getPath() + "/Music/";
				// make sure the path EXISTS
				final File dir = new File(dirPath);
				dir.mkdirs();
				// dirPath already ends with a slash, so this yields a double slash, which File
				// collapses when it normalizes the path.
				String savePath = dirPath + "/" + fileName; 
						
				// and move the file
				if (!sourceF.renameTo(new File(savePath)))
					savedPath = null;
				
			} catch (Exception e) {
				Log.e("BrineTec", "Failure while saving audio record to SDCard.");
				e.printStackTrace();
				savedPath = null;
			}					
		}
		
		return savedPath;
	}
	
	// Resolves a content URI to the file path of the audio data
	private static String getRealAudioPathFromURI(Activity activity, Uri contentUri) {
		String[] proj = {MediaStore.Audio.Media.DATA};
		// Only the first row of the cursor is read; the cursor is managed through the activity.
		Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);
		int column_index
		= cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index); 
	}
	
	public static String getFileTypeHintFromURL(String url) {
		// Returns the same fixed string whatever the URL is.
		return "aaa";
	}
	
	// Anything other than the normal ringer mode counts as silent
	public static boolean inSilentMode(Context context) {
		boolean inSilentMode = true;
		
		if(context != null) {
			int ringerMode;
			AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			if(am != null) {
				ringerMode = am.getRingerMode();
				// Vibrate and silent modes both leave the default of true, and so do a null
				// context or a missing AudioManager.
				switch (ringerMode) {
					case AudioManager.RINGER_MODE_NORMAL:
						inSilentMode = false;
						break;
				}
			}
		}
		
		return inSilentMode;
	}
}
