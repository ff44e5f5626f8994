/*
 * Plays a media stream full screen from either an "externalURL" intent extra or the url of the
 * MediaStreamState named by the "stateid" extra. A background thread checks the URL's MIME type
 * and, for playlist types, downloads and parses the playlist to find the real stream, posting
 * VideoView calls back to the UI thread. On a playback error the stream is retried once from a
 * playlist and once from the raw URL before an error dialog appears. Once prepared, a play/pause
 * button and a percentage seek bar drive the player, while a PlaybackTask refreshes the position
 * every 200 ms until onDestroy sets exiting.
 */
package com.brinetec.key6b8903fa.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.model.AdsMng;
import com.brinetec.key6b8903fa.model.AnimationMng;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.CustomizationHelper;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.PlaylistReader;
import com.brinetec.key6b8903fa.model.StateMachine;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;

public class MediaStreamActivity extends Activity {
    
	Receiver broadcastReceiver;
	protected Configuration config;
	private GlobalState gs;

    VideoView videoView;
    ImageView noVideoView;
    ProgressBar loadingView;
    ProgressDialog progressDialog;
    SeekBar mediaPosition;
    ImageView buttonplaypause;
    /**
     * Position updater started in onPrepared and cancelled in onDestroy.
     */
    PlaybackTask task;
    /**
     * Set only in onPrepared; until then the play/pause handler cannot take its pause branch.
     */
    MediaPlayer mediaPlayer;
    /**
     * initialURL is the URL as given; videoURL is what is actually opened, either the same URL or
     * the entry parsed from a playlist.
     */
    String initialURL;
    String videoURL;
    /**
     * Stays null for an external URL, and is passed as null to backPressed in that case.
     */
    Configuration.MediaStreamState state = null;
    /**
     * Set in onDestroy; ends the PlaybackTask loop and suppresses the error dialog.
     */
    boolean exiting = false;
    boolean buffering = true;
    /**
     * True while a stream is opening; the play button will not reopen a stream of unknown length
     * until onPrepared clears it.
     */
    boolean preparing = true;
    /**
     * Each fallback is tried at most once per activity, so repeated errors end at the error dialog
     * instead of looping.
     */
    private boolean rawURLchecked = false;
    private boolean playlistsChecked = false; 

    
    @SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.mediastream);
    	gs = Utils.getApplication(this);
    	config = gs.getConfiguration();
    	String externalURL = getIntent().getStringExtra("externalURL");
    	if(externalURL != null) {
    		initialURL = externalURL;
    		videoURL = externalURL;
    	} else {
    		String stateId = getIntent().getStringExtra("stateid");
        	// The URL comes from the configured state, which is also reported to the state
        	// machine; the external-URL path skips both.
        	state = (Configuration.MediaStreamState)config.getStateFromId(this, stateId);
        	initialURL = state.url;
        	gs.getStateMachine().notifyNewState(this, state);
    	}
    	Log.v("BrineTec", "Playing video " + initialURL);

        noVideoView = (ImageView)findViewById(R.id.novideoview);
    	if(AdsMng.getShowLogoInMediaPlayer(this)) {
    		System.out.println("adding background");
    		noVideoView.setImageResource(R.drawable.music);
    	}
        
        videoView = (VideoView)findViewById(R.id.videoview);
        videoView.setOnErrorListener(new VideoViewError());
        videoView.setOnCompletionListener(new VideoViewCompletion());
        VideoViewPrepared videoViewPrepared = new VideoViewPrepared();
        videoView.setOnPreparedListener(videoViewPrepared);

        mediaPosition = (SeekBar)findViewById(R.id.mediaposition);
        mediaPosition.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(fromUser) {
					int totalDuration = videoView.getDuration();
					// A duration of 0 or -1 means an unknown length, such as a live stream, which
					// cannot be seeked. The bar is in percent: progress 25 on a 200000 ms stream
					// seeks to 25 * 200000 / 100 = 50000 ms.
					if(totalDuration != 0 && totalDuration != -1) {
						videoView.seekTo(progress * totalDuration / 100);
					}
				}
			}
        });

        buttonplaypause = (ImageView)findViewById(R.id.buttonplaypause);
        buttonplaypause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (mediaPlayer != null && videoView.isPlaying()) {
                	// With no known duration the stream is stopped rather than paused, and the
                	// placeholder image is shown.
                	if(videoView.getDuration() == -1 || videoView.getDuration() == 0) {
                		mediaPlayer.stop();
                		noVideoView.setVisibility(View.VISIBLE);
                	} else
	                	mediaPlayer.pause();
                    buttonplaypause.setImageResource(R.drawable.play);
                } else {
                	if(videoView.getDuration() == -1 || videoView.getDuration() == 0) {
                		// A stopped stream of unknown length has to be reopened from its path;
                		// while an earlier open is still preparing the click is ignored so the
                		// stream is not started twice.
                		if(!preparing) {
                			// no known duration: restart the stream from its path
                			try {
                				preparing = true;
                				loadingView.setVisibility(View.VISIBLE);
			                	videoView.setVideoPath(videoURL);
			                	videoView.start();
			                	buttonplaypause.setImageResource(R.drawable.pause);
                			} catch(Exception e) {
                			}
                		}
                	} else {
	                    mediaPlayer.start();
	                    buttonplaypause.setImageResource(R.drawable.pause);
                	}
                }
			}
        });
        
        loadingView = (ProgressBar)findViewById(R.id.loading);
        
        // footer height customization
		CustomizationHelper.setFooterHeight(findViewById(R.id.bottombar), config.customization.bottomBar.height);

		broadcastReceiver = new Receiver();
		registerReceiver(broadcastReceiver, new IntentFilter("com.brinetec.Restart"));
		AnimationMng.activityStarting(this);
		
		// The stream's type, and its playlist, are read off the UI thread
		new Thread(new Runnable() {
			public void run() {
				videoStart();
			}
		}).start();
    }

	/**
	 * Called when a subactivity finishes its work. The main functionality is cascade closing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AnimationMng.activityExited(this);
		switch (resultCode) {
			// A child reporting RESULT_CLOSE_ALL makes this activity finish through the state
			// machine as well.
			case StateMachine.RESULT_CLOSE_ALL:
				Log.v("Make me Droid", "Cascade close: activity " + this);
				GlobalState gs = Utils.getApplication(this);
				gs.getStateMachine().finishActivityForResult(MediaStreamActivity.this);
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean res;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			GlobalState gs = Utils.getApplication(this);
			// Back is always consumed and handed to the state machine.
			gs.getStateMachine().backPressed(this, state);
			res = true;
		} else
			res = super.onKeyDown(keyCode, event);

		return res;
	}
    
	@Override
	public void onResume() {
		super.onResume();
	}

	
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before anything else so the PlaybackTask loop and any pending error callback see
        // that the activity is going away.
        exiting = true;
        if(videoView.isPlaying())
            videoView.stopPlayback();
        // cancel(true) interrupts the task's sleep, which ends its loop through the caught
        // InterruptedException.
        if(task != null)
            task.cancel(true);
        Log.v("BrineTec", "MediaStreamActivity is being destroyed");
		unregisterReceiver(broadcastReceiver);
    }
	
	private class VideoViewError implements MediaPlayer.OnErrorListener {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// The playlist is read off the UI thread
			new Thread(new Runnable() {
				public void run() {
					boolean started = false;
					if(!playlistsChecked) {
						Log.v("Make me Droid", "Video error - trying playlist");
						started = startFromPlaylist();
					}
					// The raw URL is tried only if the playlist attempt started nothing;
					// startFromRawURL always reports success, so only a later error with both
					// checks used reaches the dialog.
					if(!started && !rawURLchecked) {
						Log.v("Make me Droid", "Video error - trying Raw URL");
						started = startFromRawURL();
					}
					if(!started) {
						Log.v("Make me Droid", "Video fatal error - end");
						runOnUiThread(new Runnable() {
							public void run() {
								if(!exiting)
									showMediaReadError();
							}
						});
					}
				}
			}).start();
			// Returning true marks the error as handled, so VideoView neither shows its own error
			// dialog nor calls the completion listener.
			return true;
		}
	}
	private class VideoViewCompletion implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// When the stream ends the activity closes itself.
			finish();
		}
	}

	private class VideoViewPrepared implements MediaPlayer.OnPreparedListener  {
		
		TextView progressView = (TextView)findViewById(R.id.positiontext);	
		
		@Override
		public void onPrepared(MediaPlayer mp) {
			System.out.println("Prepared");
			mediaPlayer = mp;
			int h =  mediaPlayer.getVideoHeight();
			int w = mediaPlayer.getVideoWidth();
			// Zero width and height mean no video track, as with an audio stream, so the
			// placeholder stays visible until onVideoSizeChanged reports a real size.
			if(h == 0 && w == 0)
				noVideoView.setVisibility(View.VISIBLE);
			mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width,
						int height) {
					if(width != 0 && height != 0) {
						noVideoView.setVisibility(View.INVISIBLE);
					}
				}
			});
			
			mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					// Seeking is enabled as soon as buffering reveals a known duration.
					if(mp.getDuration() != -1 && !mediaPosition.isEnabled()) {
						mediaPosition.setEnabled(true);
					}
					// Out-of-range percentages count as fully buffered, which hides the loading
					// spinner; anything below 100 shows it.
					if(percent < 0 || percent > 100)
						percent = 100;
					if(percent == 100)
						loadingView.setVisibility(View.INVISIBLE);
					else
						loadingView.setVisibility(View.VISIBLE);
				}
			});
			loadingView.setVisibility(View.INVISIBLE);
			
			System.out.println("videoView.getDuration() = " + videoView.getDuration());
			if(videoView.getDuration() == -1 || videoView.getDuration() == 0) {
				mediaPosition.setEnabled(false);
			}
			// Clearing preparing lets the play button reopen a stream of unknown length again.
			preparing = false;
			task = new PlaybackTask();
			task.execute();
		}
		
	}
	
	class PlaybackTask extends AsyncTask<Void, Integer, Void> {
		
		TextView progressView = (TextView)findViewById(R.id.positiontext);

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// refresh the position display until the activity exits
				while(!exiting) {
					// Each tick only triggers onProgressUpdate, which reads the player on the UI
					// thread.
					publishProgress(1);
					Thread.sleep(200);
				}
			} catch(InterruptedException e) {
			}
			
			return null;
        }

        @Override
        protected void onProgressUpdate(Integer... result) {
        	int currentPosition = videoView.getCurrentPosition();
        	int totalDuration = videoView.getDuration();
        	DecimalFormat decim = new DecimalFormat("00");
        	// The millisecond position is shown as minutes and zero-padded seconds: 125000 ms
        	// gives 2 and 5, shown as "2:05"; on a 250000 ms stream the bar gets 125000 * 100 /
        	// 250000 = 50.
        	int min = currentPosition / 1000 / 60;
        	int sec = currentPosition / 1000 % 60;
        	progressView.setText(min + ":" + decim.format(sec));
        	if(totalDuration != -1 && totalDuration != 0)
        		mediaPosition.setProgress(currentPosition * 100 / totalDuration);
        }
    }

	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret = super.dispatchTouchEvent(ev);
        return UIManager.handlePrimaryTouchEvent(ret, ev);
    }
	
	private void videoStart() {

		boolean startedFromPlaylist = false;
		// MIME types containing "pls", "m3u", "asx" or "url" are treated as playlists; an unknown
		// type or a failed playlist read plays initialURL directly.
		String type = Utils.getUrlMimeType(initialURL);
		if(type != null) { 
			Log.d("Make me Droid", "Read mime type: " + type);
			if(type.contains("pls") || type.contains("m3u") || type.contains("asx") || type.contains("url"))
				startedFromPlaylist = startFromPlaylist();
		}
		
		if(!startedFromPlaylist) {
	        videoURL = initialURL;
	        // videoStart runs on a background thread, so the VideoView calls are posted to the UI
	        // thread.
	        videoView.post(new Runnable() {
				public void run() {
					videoView.setVideoPath(videoURL);
	                videoView.start();
	                videoView.requestFocus();
				}
	        });
		}
	}
	
	private boolean startFromPlaylist() {
		boolean started = false;
		// Marked checked before the download so an error during this attempt does not retry the
		// playlist.
		playlistsChecked = true;
		// The file at initialURL is downloaded and parsed; a failed download or no usable entry
		// returns false and leaves playback to the caller.
		ByteArrayOutputStream playlistFile = Utils.getRemoteUTF8File(initialURL);
		if(playlistFile != null) {
			String playlistFileContents = playlistFile.toString();
	        videoURL = PlaylistReader.parse(playlistFileContents);
	        if(videoURL != null) {
	        	videoView.post(new Runnable() {
					public void run() {
						videoView.setVideoPath(videoURL);
		                videoView.start();
		                videoView.requestFocus();
					}
	        	});
		        started = true;
	        }
		}
        return started;
	}

	private boolean startFromRawURL() {
		// Reopens the original URL unparsed and reports true as soon as the open is posted; an
		// exception while opening shows the error dialog from the UI thread.
		rawURLchecked = true;
    	videoURL = initialURL;
    	videoView.post(new Runnable() {
			public void run() {
				try {
			    	videoView.setVideoPath(videoURL);
			        videoView.start();
			        videoView.requestFocus();
				} catch(Exception e) {
					showMediaReadError();
				}
			}
    	});
    	return true;
	}

	private void showMediaReadError() {
        // Hides the spinner and shows a dismiss-only dialog; the activity stays open.
        loadingView.setVisibility(View.INVISIBLE);
        AlertDialog alertDialog = new AlertDialog.Builder(MediaStreamActivity.this).create();
        alertDialog.setTitle(R.string.streaming_error);
        alertDialog.setMessage(getString(R.string.requested_stream_not_read));
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.dismiss();
        	}
        });
        alertDialog.show();
	}
	
	/**
	 * As in InterstitialActivity, the "com.brinetec.Restart" broadcast finishes this activity
	 * through the state machine.
	 */
	private class Receiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
			gs.getStateMachine().finishActivityForResult(MediaStreamActivity.this);
	    }
	}

}
