/*
 * Lists the items of the RSS feed at the state's url, with a dock in the bottom bar, configurable
 * header buttons and a background picture. The activity is passed to an RSSStreamService and
 * implements its observer callbacks. setStreamContent fills the list, saveStreamBuffer writes the
 * raw feed to feed.xml in a per-state folder, and setStreamFetchingError falls back to that file
 * or to an error view. The network fetch starts on the first window-focus gain while online; when
 * offline, the saved copy is loaded instead. Tapping an item stores it in GlobalState and opens
 * RSSStreamPageActivity for the same state.
 */
package com.brinetec.key6b8903fa.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.controls.MMDDock;
import com.brinetec.key6b8903fa.controls.MMDRelativeLayout;
import com.brinetec.key6b8903fa.controls.ct.ControlCT;
import com.brinetec.key6b8903fa.model.AnimationMng;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.CustomizationHelper;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.RSSStream;
import com.brinetec.key6b8903fa.model.RSSStreamService;
import com.brinetec.key6b8903fa.model.StateMachine;
import com.brinetec.key6b8903fa.model.UIHelper;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;
import com.brinetec.key6b8903fa.social.MMDSocializer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class RSSStreamActivity extends Activity implements RSSStreamService.RSSStreamObserver, StateMachine.ControlCapableState {
	
	GlobalState gs;

	public ProgressDialog progressDialog;

	RSSStreamService rssService;


	protected Configuration config;
	protected Configuration.RSSStreamState state;
	/**
	 * Makes sure the network fetch starts at most once per instance, on the first focus gain while
	 * online; nothing in this class resets it.
	 */
	protected boolean rssFetched = false;
	private ControlCT slidingMenuControlCT;

	Receiver broadcastReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {

	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Inflates R.layout.rssstream inside the slide-menu wrapper. It must come before any
		// findViewById here, because stateheader, bottombar and list all live in that layout.
		slidingMenuControlCT = UIHelper.setupContentViewWithSlideMenu(this,R.layout.rssstream,savedInstanceState);

	    MMDSocializer.onCreate(this, savedInstanceState);

		gs = Utils.getApplication(this);

	    config = gs.getConfiguration();

	    // Remember the current state.
	    String stateId = this.getIntent().getStringExtra("stateid");
	    // The cast throws ClassCastException if the id resolves to a state that is not an RSS
	    // stream state.
	    state = (Configuration.RSSStreamState) config.getStateFromId(this, stateId);

	    // Log the visit (needed in case of cross-back to this activity).		
		StateMachine monitor = gs.getStateMachine();
		monitor.notifyNewState(this, state);

	    LinearLayout headerBar = (LinearLayout) findViewById(R.id.stateheader);
	    
	    // Creating and configuring the dock
	    MMDDock dock = new MMDDock(this, state);
	    
	    // Inserting dock to the bottom bar	    
	    LinearLayout bottomBar = (LinearLayout) findViewById(R.id.bottombar);
	    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	    // The dock fills the whole bottom bar.
	    bottomBar.addView(dock, lp);
	    
	    // Managing header and footer visibility
	    if(state.headerVisible == false) headerBar.setVisibility(View.GONE);
	    // GONE removes the bars from layout entirely instead of leaving blank space.
	    if(state.footerVisible == false) bottomBar.setVisibility(View.GONE);

	    // Only the service object is created here. Fetching waits for onWindowFocusChanged.
	    rssService = new RSSStreamService(this, this, state.url);
	    
	    ListView list = (ListView)findViewById(R.id.list);
	    
	    final AdapterView.OnItemClickListener click = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				GlobalState gs = Utils.getApplication(RSSStreamActivity.this);
				// The item comes from the list's adapter and is handed over through
				// GlobalState.setStreamItem; the intent carries only the state id.
				RSSStream.Item item = (RSSStream.Item)((ListView)parent).getItemAtPosition(position);
				Intent intent = new Intent(RSSStreamActivity.this, RSSStreamPageActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); //add no animation flag
				intent.putExtra("stateid", state.id);
				gs.setStreamItem(item);
				startActivity(intent);					
			}
		};
	    list.setOnItemClickListener(click);


	    // Set the header and footer heights.
	    CustomizationHelper.setHeaderHeight(this.findViewById(R.id.stateheader), config.customization.topBar.height);
	    CustomizationHelper.setFooterHeight(this.findViewById(R.id.bottombar), config.customization.bottomBar.height);


		// Header buttons
	    if(!state.leftimg.equals("")){
	    	ImageView leftimg = (ImageView)findViewById(R.id.leftimg);
	    	leftimg.setVisibility(View.VISIBLE);

			//fix size
			ViewGroup.LayoutParams lpimg = leftimg.getLayoutParams();
			lpimg.width = Utils.convertDpToPx(this, gs.getConfiguration().customization.topBar.height);
			// The icon is made square, with both sides equal to the top-bar height converted from
			// dp to pixels.
			lpimg.height = lpimg.width; 
			leftimg.setLayoutParams(lpimg);
	    	
	    	Utils.setConfigIconToImage(this, state.leftimg, leftimg, false);
	    	
	    	// The click handler is attached only when a target is configured; the click browses to
	    	// state.leftclick from this state.
	    	if(!state.leftclick.equals("")){
	    		leftimg.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
				    	gs.getStateMachine().browse(RSSStreamActivity.this, state.leftclick, null,null, 
					    		state);
					}
	    		});
	    	}
	    }

	    if(!state.rightimg.equals("")){
	    	ImageView rightimg = (ImageView)findViewById(R.id.rightimg);
	    	rightimg.setVisibility(View.VISIBLE);

			//fix size
			ViewGroup.LayoutParams lpimg = rightimg.getLayoutParams();
			lpimg.width = Utils.convertDpToPx(this, gs.getConfiguration().customization.topBar.height);
			lpimg.height = lpimg.width; 
			rightimg.setLayoutParams(lpimg);
	    	
	    	Utils.setConfigIconToImage(this, state.rightimg, rightimg, false);
	    	
	    	// The right button follows the same rule as the left one, using rightclick as its
	    	// target.
	    	if(!state.rightclick.equals("")){
	    		rightimg.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
				    	gs.getStateMachine().browse(RSSStreamActivity.this, state.rightclick, null,null, 
					    		state);
					}
	    		});
	    	}
	    }
	    
	    // Background picture
        if(!state.bgImg.equals("")){
        	MMDRelativeLayout mainrl = (MMDRelativeLayout) findViewById ( R.id.activitymainlayout ) ;
        	// An empty bgImg keeps the layout's default background.
        	mainrl.setBackgroundPicture(state.bgImg);
        }

	    // Listen for a cross-activity termination push, and suicide if you get it.
        broadcastReceiver = new Receiver();  
        // Registered on every path through onCreate, which is why onDestroy unregisters it without
        // a null check.
        registerReceiver(broadcastReceiver, new IntentFilter("com.brinetec.Restart"));
	    
		AnimationMng.activityStarting(this);
	    
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = super.dispatchTouchEvent(ev);
		return UIManager.handlePrimaryTouchEvent(ret, ev);
	}
	
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {

		// Cross-activity animations

		UIHelper.hideSlideHolder(this);

		AnimationMng.activityExited(this);

	    // A RESULT_CLOSE_ALL result from a child makes this activity finish through the state
	    // machine as well.
	    switch(resultCode) {

	    case StateMachine.RESULT_CLOSE_ALL:
	    	// CASCADE CLOSE
	    	{
	    		Log.v("Make me Droid", "Cascade close: activity " + this);

	    		GlobalState gs = Utils.getApplication(this);
	    		gs.getStateMachine().finishActivityForResult(this);    		

	    	}
	    	break;
	    }

		super.onActivityResult(requestCode, resultCode, data);

	}

	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean ret;
	    // Back is always consumed and handed to the state machine.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {

	    	GlobalState gs = Utils.getApplication(this);
			StateMachine monitor = gs.getStateMachine();
	    	monitor.backPressed(this, state);
	    	
	        ret = true;

	    } else if (keyCode == KeyEvent.KEYCODE_MENU ) { 
	    	
	    	GlobalState gs = Utils.getApplication(this);
    		// The state machine gets the menu key first; the default handling runs only when it
    		// returns false.
    		ret = gs.getStateMachine().onMenuKeyPressed(keyCode, event, this, state);
	    	
    		if (ret == false) ret = super.onKeyDown(keyCode, event);

	    } else {
	    	ret = super.onKeyDown(keyCode, event);
	    }

	    return ret;
	}
	
	@Override
	public void onDestroy() {

		MMDSocializer.onDestroy(this);

		super.onDestroy();
		
		Log.v("BrineTec", "RSSStreamActivity is being destroyed");
        
        //remove Receiver receiver
        unregisterReceiver(broadcastReceiver);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Network availability is checked on every focus change. Offline, the local file is
		// reloaded each time. Online, a fetch starts only on a focus gain before any fetch has
		// begun. For example, opening the screen offline shows the saved feed, and a later focus
		// gain while online starts the fetch.
		boolean connectionAvailable = Utils.isNetworkAvailable(this);
		if (connectionAvailable) {
			if(hasFocus && !rssFetched){
				rssFetched = true;
				// The dialog is indeterminate and cancelable. It is kept in a field so that
				// setStreamContent or setStreamFetchingError can dismiss it.
				progressDialog = ProgressDialog.show(this, "", getString(R.string.getting_data_please_wait), true, true);
				rssService.backgroundFetchStream();
			}
		} else {
			showLocalStream();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		MMDSocializer.onPause(this);

		if (slidingMenuControlCT != null) slidingMenuControlCT.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		MMDSocializer.onResume(this);

		if (slidingMenuControlCT != null) slidingMenuControlCT.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();

		if (slidingMenuControlCT != null) slidingMenuControlCT.onStart();
	    CustomizationHelper.onStart(this.findViewById(R.id.activitymainlayout));
	}

	@Override
	public void onStop() {
		if (slidingMenuControlCT != null) slidingMenuControlCT.onStop();
	    CustomizationHelper.onStop(this.findViewById(R.id.activitymainlayout));
	    Runtime.getRuntime().gc();
	    // Any fetch still in progress is stopped when the activity leaves the screen.
	    if (rssService != null) rssService.stopFetching();
		super.onStop();
	}

	@Override
	public ControlCT getMainControl() {
		// This screen has no main control, so the state machine gets null.
		return null;
	}

	@Override
	public ControlCT getSlidingMenuControl() {
		return slidingMenuControlCT;
	}

	/**
	 * Returns true only when feed.xml exists and the service parses it to a non-null stream, which
	 * is then displayed.
	 */
	public boolean showLocalStream()
	{
	    boolean localLoaded = false;
    	String rssFilePath = getLocalFeed();
    	File file = new File(rssFilePath);
    	if (file.exists()) {
    		System.out.println("Reading local feed.");
    		RSSStream stream = rssService.fetchLocalStream(rssFilePath);
    		if (stream == null) {
    			System.err.println("Failed to load local stream.");
    		} else {
    			setStreamContent(stream);
    			System.out.println("Local feed read.");
    			localLoaded = true;
    		}
    	}    		

    	return localLoaded;
	}
	
	@Override
	public void setStreamContent(RSSStream stream) {
		try {
			
			if(progressDialog != null){
				progressDialog.cancel();
				// Clearing the field makes a second callback skip the cancel.
				progressDialog = null;
			}
			
			//title
			// - display the stream title, or the header icon if one is configured
			TextView tv = (TextView)findViewById(R.id.statetitle);
			// With no headerimg, the stream title is shown as HTML text, or cleared when null.
			// Otherwise the text view is hidden and the configured icon is shown.
			if(state.headerimg.equals("")){
				if (stream.title != null) {
					tv.setText(Html.fromHtml(stream.title));
				} else {
					tv.setText("");
				}
			} else {
		    	ImageView headerimg = (ImageView)findViewById(R.id.headerimg);
	        	tv.setVisibility(View.GONE);
	        	headerimg.setVisibility(View.VISIBLE);
		    	Utils.setConfigIconToImage(this, state.headerimg, headerimg, false);
			}
			
			// A new adapter is built on every call, so each result replaces the whole list.
			RSSStreamAdapter adapter = new RSSStreamAdapter(getBaseContext(), R.layout.text, stream.items);
		    
			//middle list
			ListView list = (ListView)findViewById(R.id.list);
			list.setAdapter(adapter);
			
		} catch (Exception e) {
			System.err.println(e);
		}
	}
	
	private class RSSStreamAdapter extends ArrayAdapter<RSSStream.Item> {

        /**
         * The adapter keeps its own reference to the item list so getView can index it directly.
         */
        private ArrayList<RSSStream.Item> items;

        public RSSStreamAdapter(Context context, int textViewResourceId, ArrayList<RSSStream.Item> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused; a new one is inflated only when none is supplied.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.rssstreamlistitem, null);
            }
            RSSStream.Item item = items.get(position);
            if (item != null) {

    			// Setting title
    			{
    				TextView title = (TextView) v.findViewById(R.id.listitemtitle);
    				title.setText(Html.fromHtml(item.title));
    			}

    			// Setting list item text
    			{
    				TextView tt = (TextView) v.findViewById(R.id.listitemtext);
    				String text = "";
    				if (item.description != null && item.description.length() > 0) {
    					// The description is preferred and content_encoded is the fallback. Tags
    					// are stripped with a non-greedy regex, and fromHtml then decodes
    					// entities: "<p>A &amp; B</p>" becomes "A &amp; B", then "A & B".
    					text = item.description.replaceAll("<(.*?)>", "");
    				} else if (item.content_encoded != null && item.content_encoded.length() > 0) {
    					text = item.content_encoded.replaceAll("<(.*?)>", "");
    				}
    				tt.setText(Html.fromHtml(text));
    			}
                
    			// Setting date 
    			{
    				TextView month = (TextView)v.findViewById(R.id.listitemmonth);
    				TextView day = (TextView)v.findViewById(R.id.listitemday); 
    				TextView time = (TextView)v.findViewById(R.id.listitemtime);
    				if (item.date != null) {
	    				Calendar calendar = Calendar.getInstance();
	    				calendar.setTime(item.date);
	    				// Takes the default locale's month name, cut to three characters, with the
	    				// first letter in upper case, so "janvier" becomes "jan" and then "Jan".
	    				String monthString = new DateFormatSymbols().getMonths()[calendar.get(Calendar.MONTH)];
	    				if(monthString.length() > 3)
	    					monthString = monthString.substring(0, 3);
	    				char c = monthString.charAt(0);
	    				if (Character.isLetter(c))
	    					monthString = Character.toUpperCase(c) + monthString.substring(1);
	    				month.setText(monthString);
	    				day.setText(calendar.get(Calendar.DAY_OF_MONTH)+"");
	    				
	    				// The "00" pattern pads both fields on a 24-hour clock, so 9:05 shows as
	    				// "- 09:05".
	    				NumberFormat formatter = new DecimalFormat("00");
	    				String hourString = formatter.format(calendar.get(Calendar.HOUR_OF_DAY));
	    				String minuteString = formatter.format(calendar.get(Calendar.MINUTE));
	    				time.setText("- " + hourString + ":" + minuteString);
    				} else {
    					month.setText("");
    					day.setText("");
    					time.setText("");
    				}
    			}
                
    			ImageView picture = (ImageView)v.findViewById(R.id.picture);
                
                // The image is hidden and cleared so that a recycled row does not show the
                // previous item's picture.
                if(item.picture.equals("")) {
                	picture.setVisibility(View.GONE);
                	picture.setImageDrawable(null);
                }
                else {
                	picture.setVisibility(View.VISIBLE);
					String url = item.picture;

					// Loads the picture from the url into the view, showing R.drawable.loading in
					// the meantime.
					UrlImageViewHelper.setUrlDrawableForceSquare(picture, url, R.drawable.loading, 70, true);
    			}

                TextView categories = (TextView)v.findViewById(R.id.categories);
                String catString = item.categoriesString();
                // The text is cleared explicitly when there are no categories, for the same
                // recycling reason.
                if (!catString.equals("")) {
                	categories.setText(catString);
                } else {
                	categories.setText("");
                }
            }
            return v;
        }
	}

	public String getFeedFolder() {
		String appKey = getString(R.string.app_key);
		// Builds root/appKey/RSS/stateId/ with a trailing separator, so getLocalFeed only appends
		// "feed.xml". A state with id "news", for example, maps to
		// <root>/<app_key>/RSS/news/feed.xml.
		String folder = Utils.getRootFolder() + File.separator + appKey + File.separator + "RSS" + File.separator + state.id + File.separator;
		return folder;
	}
	
	public String getLocalFeed() {
		return getFeedFolder() + "feed.xml";
	}
	
	@Override
	public void saveStreamBuffer(String rssData) {
		String folder = getFeedFolder();
		String rssFilePath = getLocalFeed();
		try {
			Log.v("Make me Droid", "Building folder tree " + folder);
			// The result of mkdirs is ignored. If the folder cannot be created, the
			// FileOutputStream below throws FileNotFoundException, which is caught.
			new File(folder).mkdirs();
			Log.v("Make me Droid", "Saving feed to local file");
			FileOutputStream stream = new FileOutputStream(rssFilePath);
			try {
				// Encoded with the platform default charset.
				stream.write(rssData.getBytes());
			} finally {
				// The stream is closed even when the write fails.
				stream.close();
			}
		}
		catch(FileNotFoundException e) {
			System.err.println(e);
			e.printStackTrace();
		} catch (IOException e) {
			System.err.println(e);
		}
		
	}

	@Override
	public void setStreamFetchingError() {
		
		if(progressDialog != null){
			progressDialog.cancel();
			progressDialog = null;
		}
		
	    // After a failed fetch the saved copy is tried first. Only when it cannot be loaded is the
	    // list hidden and the error view appended to middlebar.
	    if (showLocalStream() == false) 
	    {
		    /* Inflating custom error/empty feed view and inserting to the parent */
		    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View layout = inflater.inflate(R.layout.rssstreamerrorview, null);
		    ListView lw = (ListView) findViewById(R.id.list);
		    lw.setVisibility(View.GONE);
		    LinearLayout ml = (LinearLayout) findViewById(R.id.middlebar);
		    ml.addView(layout);
	    }
	}
	
	private class Receiver extends BroadcastReceiver 
	{  
        @Override  
        public void onReceive(Context context, Intent intent) 
        {  
        	// Any matching restart broadcast closes this activity through the state machine.
        	StateMachine monitor = gs.getStateMachine();
		    monitor.finishActivityForResult(RSSStreamActivity.this);
		}  
	}
}
