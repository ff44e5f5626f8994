/*
 * Plays one audio source with a play/pause button, a percent seek bar and a minutes:seconds text.
 * The source is either a configured URL, with text keywords replaced through the control's data
 * source object, or a file in the app configuration folder. Pressing play starts a worker thread
 * that looks up the MIME type. That thread either parses a downloaded playlist for the stream URL
 * or uses the URL as given, then posts setDataSource and prepareAsync to the view's thread.
 * onPrepared starts playback and a PlaybackTask that refreshes the text and the bar every 200 ms.
 * On a player error the other route is tried once; the shared flags below record which routes have
 * run since the last press.
 */
package com.brinetec.key6b8903fa.controls.ct;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.controls.MMDLinearLayout;
import com.brinetec.key6b8903fa.controls.MMDTextView;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.DataSourceMng;
import com.brinetec.key6b8903fa.model.PlaylistReader;
import com.brinetec.key6b8903fa.model.UIHelper;
import com.brinetec.key6b8903fa.model.Utils;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;

public class  AudioCT  extends ControlCT
{
	/**
	 * The same object as view, kept under its layout type; it is also the Handler target for
	 * posting player calls back to the UI thread.
	 */
	MMDLinearLayout audioView;
	// UI elements
	ProgressBar loadingView = null;
	SeekBar mediaPosition = null;
	ImageView buttonplaypause = null;
	MMDTextView progressView = null;
	PlaybackTask task = null;
	MediaPlayer mediaPlayer = null;
	boolean buffering = true;
	/**
	 * preparing is true from prepareAsync until onPrepared or onError; prepared, once set, makes
	 * later starts call start() on the loaded source instead of setting a new one.
	 */
	boolean preparing = false;
	boolean prepared = false;
	/**
	 * audioURL may be replaced by the stream URL parsed from a playlist; initialURL keeps the
	 * configured location used for the MIME lookup, the playlist download and the raw start.
	 */
	String audioURL = "";
	String initialURL = "";
	boolean exiting = false;
	/**
	 * These three flags are reset on each play press: they record whether each route has been
	 * tried and whether the error handler may still try the playlist route.
	 */
	private boolean rawURLchecked = false;
	private boolean playlistsChecked = false;
	private boolean canStartFromPlaylist = true;
	/**
	 * Cleared in onPrepared when the duration is -1 or 0; after that, user seeks are ignored and
	 * PlaybackTask stops moving the seek bar.
	 */
	private boolean tryToGetDuration = true;

	public  AudioCT (Context context, Configuration.FreeLayoutState.Control control)
	{
		super(context, control);
	}

	@Override
	public void initLayout(ViewGroup rootForView, Bundle savedInstanceState)
	{
		view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
			inflate(  R.layout.ctaudio , rootForView, false);

		audioView = (MMDLinearLayout)view;

		Configuration.FreeLayoutState.AudioControl ac = (Configuration.FreeLayoutState.AudioControl)control;
		
		audioView.setControl(this);

		// Background and borders
		audioView.setBackgroundColor(control.bgColor, control.bgColorTransparency);
		audioView.setBorder(control.borderColor, control.borderSize);

		mediaPosition = (SeekBar)view.findViewById(R.id.mediaposition);
		if (!ac.showProgress)
			mediaPosition.setVisibility(View.GONE);
		progressView = (MMDTextView)view.findViewById(R.id.audiopositiontext);
		if (!ac.showTime)
			progressView.setVisibility(View.GONE);

		DataSourceMng.DataSourceBaseObject dsobj = DataSourceMng.getDataSourceBaseObjectForControl(this);

		// In file mode, for example, url "song.mp3" becomes "<configuration folder>/song.mp3"; no
		// keyword replacement happens there.
		if (ac.sourceMode == Configuration.FreeLayoutState.AudioControl.AudioSourceMode.AUDIO_SOURCE_URL)
		{
			audioURL = dsobj != null ? dsobj.replaceTextKeywords(context, ac.url) : ac.url;
		}
		else
		{
			audioURL = Utils.getAppConfigurationFolder(context.getString(R.string.app_key)) + "/" + ac.url;
		}
		
		initialURL = audioURL;
		
		mediaPlayer = new MediaPlayer();
		if (mediaPlayer != null)
		{
			// Callbacks arrive on the thread that created the player, so the listeners can touch
			// views directly.
			mediaPlayer.setOnErrorListener(new AudioError());
			mediaPlayer.setOnCompletionListener(new AudioCompletion());
			mediaPlayer.setOnPreparedListener(new AudioPrepared());
			loadingView = (ProgressBar)view.findViewById(R.id.loading);

			/* Gesture controls */
			mediaPosition.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}

				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				/** Called when progress level changes. */
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					   // fromUser filters out the setProgress calls made by PlaybackTask. Progress
					   // is a percent: 25 with a 200000 ms duration seeks to 25 * 200000 / 100 =
					   // 50000 ms. The product is int arithmetic, so it holds only while progress
					   // * duration stays under 2^31.
					   if (fromUser && tryToGetDuration == true)
					   {
						   int duration = mediaPlayer.getDuration();
						   if (duration != 0 && duration != -1)
						   {
							   mediaPlayer.seekTo(progress * duration / 100);
						   }
					   }
				}
			});

			buttonplaypause = (ImageView)view.findViewById(R.id.buttonplaypause);
			buttonplaypause.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					togglePlayPause();
				}
			});
		}
		
		UIHelper.setPaddingDp( view, control.padding.left, control.padding.top, control.padding.right, control.padding.bottom );

		// The player is not playing yet, so this takes the start branch.
		if (ac.autoPlay)
		{
			togglePlayPause();
		}
	}

	@Override
	public void release()
	{
		// exiting ends PlaybackTask's loop; cancel(true) below interrupts its sleep so it returns
		// at once.
		exiting = true;
		if (mediaPlayer.isPlaying())
			mediaPlayer.stop();
		mediaPlayer.release();
		mediaPlayer = null;
		if (task != null)
			task.cancel(true);
	}

	private void togglePlayPause()
	{
		if (mediaPlayer != null && mediaPlayer.isPlaying())
		{
			Log.d("BrineTec", "Player pausing");
			mediaPlayer.pause();
			buttonplaypause.setImageResource(R.drawable.play256);
		}
		else
		{
			System.out.println("Media player not playing");
			// A press while a prepare is pending does nothing, so prepareAsync is never issued
			// twice.
			if (preparing == false)
			{
				Log.d("BrineTec", "Player starting 2");
				playlistsChecked = false;
				rawURLchecked = false;
				canStartFromPlaylist = true;
				// The stream's type and its playlist come from the network: looked up off the UI thread
				new Thread(new Runnable()
				{
					public void run()
					{
						audioStart();
					}
				}).start();
				// The pause icon is shown as soon as the start is requested, before the source is
				// prepared.
				buttonplaypause.setImageResource(R.drawable.pause256);
			}
		}
	}
	
	private void audioStart()
	{
		String mimeType = Utils.getUrlMimeType(initialURL);
		
		boolean started = false;
		
		Log.i("BrineTec", "Audio start");

		canStartFromPlaylist = true;
		if (mimeType != null)
		{
			Log.d("BrineTec", "MIME TYPE: " + mimeType);
			
			// The playlist route is taken only when a MIME type was found. For example,
			// "audio/x-mpegurl" contains "url", so the playlist is tried; it also contains
			// "audio", so the error handler will not try it again.
			if (mimeType.contains("pls") || mimeType.contains("m3u") || mimeType.contains("asx") || mimeType.contains("url") || initialURL.contains(".pls") || initialURL.contains(".m3u") || initialURL.contains(".asx"))
			{
				started = startFromPlaylist();
			}
			
			if (mimeType.contains("audio"))
			{
				canStartFromPlaylist = false;
			}
		}
		
		// The raw URL is the fallback when there is no MIME type, no playlist match, or no URL
		// parsed from the playlist.
		if (started == false)
		{
			started = startFromRawURL();
		}
	}

	private boolean startFromPlaylist()
	{
		boolean success = false;
		// Set before the download, so a failed download still counts as tried and the error
		// handler skips this route.
		playlistsChecked = true;
		System.out.println("startFromPlaylist");
		ByteArrayOutputStream baos = Utils.getRemoteUTF8File(initialURL);
		String fileContent = null;
		if (baos != null)
			fileContent = baos.toString();
		if (fileContent != null)
		{
			// A null result means no stream URL was found, and the method returns false.
			audioURL = PlaylistReader.parse(fileContent);
			if (audioURL != null)
			{
				success = true;
				// success means a URL was found, not that playback began: the posted start runs
				// later, and its failures surface through onError or the printed exception.
				audioView.post(new Runnable()
				{
					public void run()
					{
						try
						{
							if (prepared == false)
							{
								System.out.println("startFromPlaylist prepareAsync");
								loadingView.setVisibility(View.VISIBLE);
								mediaPlayer.setDataSource(audioURL);
								preparing = true;
								mediaPlayer.prepareAsync();
							}
							else
							{
								mediaPlayer.start();
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
			}
		}
		return success;
	}

	private boolean startFromRawURL()
	{
		rawURLchecked = true;
		System.out.println("startFromRawURL");
		
		audioView.post(new Runnable()
		{
			public void run()
			{
				try
				{
					if (prepared == false)
					{
						System.out.println("startFromRawURL prepareAsync");
						loadingView.setVisibility(View.VISIBLE);
						mediaPlayer.setDataSource(initialURL);
						preparing = true;
						mediaPlayer.prepareAsync();
					}
					else
					{
						mediaPlayer.start();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		
		// Always reports success, so it is the last route; a bad URL shows up only as a later
		// player error.
		return true;
	}
	
	private void showMediaReadError()
	{
		loadingView.setVisibility(View.INVISIBLE);
	}

	private class AudioError  implements MediaPlayer.OnErrorListener
	{
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			Log.e("BrineTec", "Audio error - end - what=" + what + " extra=" + extra);
			showMediaReadError();
			// The errored player takes a new source once reset, and a play press starts it again
			mp.reset();
			preparing = false;
			prepared = false;
			// A playlist fallback comes from the network: tried off the UI thread
			new Thread(new Runnable()
			{
				public void run()
				{
					boolean started = false;
					
					// Trace: a null MIME type starts the raw route, and its error tries the
					// playlist. If that finds no URL, the raw route is already checked, so the
					// fatal branch runs.
					if (playlistsChecked == false && canStartFromPlaylist == true)
					{
						Log.v("Make me Droid", "Audio error - trying playlist");
						started = startFromPlaylist();
					}
					if (started == false && rawURLchecked == false)
					{
						Log.v("Make me Droid", "Audio error - trying Raw URL");
						started = startFromRawURL();
					}
					if (started == false)
					{
						Log.v("Make me Droid", "Audio fatal error - end");
						audioView.post(new Runnable()
						{
							public void run()
							{
								showMediaReadError();
							}
						});
					}
				}
			}).start();
			return true;
		}
	};

	private class AudioCompletion implements MediaPlayer.OnCompletionListener
	{
		@Override
		public void onCompletion(MediaPlayer arg0)
		{
			// prepared stays true, so the next press restarts the loaded source with start().
			buttonplaypause.setImageResource(R.drawable.play256);
			loadingView.setVisibility(View.INVISIBLE);
		}
	};

	private class AudioPrepared implements MediaPlayer.OnPreparedListener
	{
		TextView progressView = (TextView)view.findViewById(R.id.audiopositiontext);

		@Override
		public void onPrepared(MediaPlayer mp)
		{
			System.out.println("Prepared");
			// The player passed in is the one created in initLayout, so this keeps the same
			// object.
			mediaPlayer = mp;
			prepared = true;

			int videoHeight = mediaPlayer.getVideoHeight();
			int videoWidth = mediaPlayer.getVideoWidth();

			mp.setLooping(false);

			// Buffering events toggle the spinner while playing; returning false leaves them
			// unhandled for any other handling.
			mp.setOnInfoListener(new MediaPlayer.OnInfoListener()
			{
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra)
				{
					if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
					{
						loadingView.setVisibility(View.VISIBLE);
					}
					else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
					{
						loadingView.setVisibility(View.INVISIBLE);
					}
					return false;
				}
			});
			loadingView.setVisibility(View.INVISIBLE);

			System.out.println("mediaPlayer.getDuration() = "+mediaPlayer.getDuration());
			
			// Streams without a known length report -1 or 0; the seek bar is disabled for them.
			if (mediaPlayer.getDuration() == -1 || mediaPlayer.getDuration() == 0)
			{
				tryToGetDuration  = false;
				mediaPosition.setEnabled(false);
			}
			
			preparing = false;

			// The task is created after initLayout, so its field lookup finds the time text view.
			task = new PlaybackTask();
			task.execute();

			System.out.println("Starting playback");
			mediaPlayer.start();
		}
	};

	class PlaybackTask extends AsyncTask<Void, Integer, Void>
	{
		TextView progressView = (TextView)view.findViewById(R.id.audiopositiontext);

		@Override
		protected Void doInBackground(final Void ... params)
		{
			try
			{
				// Posts a tick every 200 ms; the ticks drive onProgressUpdate on the UI thread.
				while (true && !exiting)
				{
					publishProgress(1);
					Thread.sleep(200);
				}
			}
			catch (InterruptedException e)
			{
				
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(final Integer ... result)
		{
			if (mediaPlayer != null && mediaPlayer.isPlaying())
			{
				int position = mediaPlayer.getCurrentPosition(), duration = -1;
				if (tryToGetDuration == true)
				{
					duration = mediaPlayer.getDuration();
				}

				DecimalFormat form = new DecimalFormat("00");
				// Example: position 125400 ms gives 125 s, shown as "2:05".
				int minutes = (position/1000)/60;
				int seconds = ((position/1000) % 60);

				progressView.setText(minutes + ":" + form.format(seconds));

				// Example: position 50000 of 200000 ms sets the bar to 25.
				if (duration != -1 && duration != 0)
					mediaPosition.setProgress(position * 100 / duration);
			}
		}
	};

	/**
	 * Playback position and state are not written to the bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
	}
}
