/*
 * Fetches an event list from the configured servers in the background and shows it as an
 * auto-scrolling gallery of event cards. initLayout inflates and styles the layout, picks one of
 * three panels (loading, content, no content) from network availability, then starts
 * FetchDataTask. The task stores the parsed response in its json field and signals the UI thread
 * with a progress string. onProgressUpdate reads that field and installs a GalleryAdapter, which
 * builds one card per JSON event and wires its buttons to dialogs and to map, web and dial
 * intents.
 */
package com.brinetec.key6b8903fa.controls.ct;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.controls.MMDCustomGallery;
import com.brinetec.key6b8903fa.controls.MMDRelativeLayout;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.UIHelper;
import com.brinetec.key6b8903fa.model.Utils;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsCT extends ControlCT {
	/**
	 * The inflated root, the same object as view; the task and the adapter use it to look up the
	 * gallery.
	 */
	private MMDRelativeLayout events = null;
	/**
	 * Panels toggled so that normally one of them is visible: the gallery content, a loading
	 * indicator, or a "no content" message.
	 */
	private LinearLayout content, loading, nocontent;

	public EventsCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);		
	}

	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		LayoutInflater vi = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   		
		view = vi.inflate(R.layout.ctevents, parent, false);
		events = (MMDRelativeLayout)view;
       	control.height = 0; // auto height for this control
		events.setControl(this);
		events.setBackgroundImage(control.bgImg);
		events.setBackgroundColor(control.bgColor, control.bgColorTransparency);
		events.setBorder(control.borderColor, control.borderSize);

		content = (LinearLayout)events.findViewById(R.id.content);
		loading = (LinearLayout)events.findViewById(R.id.loading);
		nocontent = (LinearLayout)events.findViewById(R.id.nocontent);

		// Content is set INVISIBLE, which keeps its layout space, while the idle panel is set GONE
		// and takes none.
		if (Utils.isNetworkAvailable(context) == false) {
			nocontent.setVisibility(View.VISIBLE);
			content.setVisibility(View.INVISIBLE);
			loading.setVisibility(View.GONE);
		}
		else {
			content.setVisibility(View.INVISIBLE);
			nocontent.setVisibility(View.GONE);
			loading.setVisibility(View.VISIBLE);
		}

		UIHelper.setPaddingDp(view, control.padding.left, control.padding.top, control.padding.right, control.padding.bottom);

		// The fetch starts even when the network check failed, so onProgressUpdate still runs and
		// settles the panels; an AsyncTask instance can run only once, so each initLayout creates
		// a new one.
		FetchDataTask t = new FetchDataTask();
		t.execute();
	}	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	/**
	 * json is written on the background thread before publishProgress("setcontent") and read
	 * afterwards in onProgressUpdate on the UI thread.
	 */
	private class FetchDataTask extends AsyncTask <Void, String, Void> {
		JSONObject json = null;
		   
		public FetchDataTask() {
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			boolean contentFound = false;
			GlobalState gs = Utils.getApplication(context);
			String appKey = context.getString(R.string.app_key); 

			// Servers are tried in list order; a null stream skips to the next one, but any
			// non-null response ends the loop, even if it is invalid JSON or not a success.
			// Example: with servers A and B, A returning null leads to B being fetched, while A
			// returning {"result":"error"} stops the loop and reports contentfailure.
			for (int i = 0; i < gs.getConfiguration().serverList.size(); ++i) {
				String serverUrl = gs.getConfiguration().serverList.get(i).url;
				serverUrl = serverUrl + "/remoting/getevents.php";
				
				ByteArrayOutputStream baos = Utils.getRemoteUTF8File(serverUrl + "?appkey=" + appKey);
				if (baos == null)
					continue;
				
				String response = baos.toString();
				try {
					json = new JSONObject(response);
					// getString throws JSONException when "result" is missing, which is logged
					// below and ends as a content failure.
					if (json.getString("result").equals("success")) {
						publishProgress("setcontent");
						contentFound = true;
					}
				} catch (JSONException e) {
					Log.e("Make me Droid", "Invalid JSON content while retrieving events.");
					e.printStackTrace();
				}	
				
				break;
			}
			
			// At most one progress message is sent per run; an empty server list goes straight to
			// contentfailure.
			if (contentFound == false)
				publishProgress("contentfailure");

			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... result) {
			String res = result[0];
			// The loading panel is hidden for either message before the content or no-content
			// panel is shown.
			loading.setVisibility(View.GONE);

			if (res.equals("setcontent")) {
				try {
					// json is non-null here because "setcontent" is only published after a
					// successful parse; a missing "events" key falls into the catch and shows the
					// no-content panel.
					JSONArray eventsList = json.getJSONArray("events");
					if (eventsList.length() > 0) {
				    	// setup gallery
						MMDCustomGallery galleryView = (MMDCustomGallery)events.findViewById(R.id.gallery);
						galleryView.setAutoScroll(6000);
						galleryView.setAdapter(new GalleryAdapter(eventsList));						
						content.setVisibility(View.VISIBLE);
					}
					else
						nocontent.setVisibility(View.VISIBLE);
				} catch (JSONException e) {
					Log.e("Make me Droid", "Invalid JSON content fields while retrieving events.");
					e.printStackTrace();
					nocontent.setVisibility(View.VISIBLE);
				}							
			}
			else if (res.equals("contentfailure"))
				nocontent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Supplies one card per element of the events array, with the position as item id. The view
	 * fields refer only to the most recently built card, since every getView call overwrites them.
	 */
	public class GalleryAdapter extends BaseAdapter {
		JSONArray eventsList = null;
		
		private TextView title;
		private TextView hotpoint;
		private TextView description;
		private TextView startdate;
		private TextView enddate;
		private TextView starttime;
		private TextView endtime;
		private ImageView picture;
		private ImageView phone;
		private ImageView website;
		private ImageView location;
		private ImageView startsep;
		private ImageView endsep;

	    public GalleryAdapter(JSONArray eventsList) {
	    	super ();
	    	this.eventsList = eventsList;
	    }	
	    
	    @Override
		public int getCount() {
	        return eventsList.length();
	    }
	    
	    @Override
		public Object getItem(int position) {
	    	// Returns null when the element cannot be read, for example for a position outside the
	    	// array.
	    	Object o = null;
	    	try {
				o = eventsList.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	return o;
	    }
	    
	    @Override
		public long getItemId(int position) {
	        return position;
	    }
	    
	    @Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        // convertView is ignored, so every call inflates a fresh card.
	        View view;
	        
	        // Any exception while building the card, such as a missing JSON key, is caught at the
	        // end and replaced by an empty TextView, so one bad event does not break the gallery.
	        try {
	        	JSONObject event = eventsList.getJSONObject(position);
		        LayoutInflater vi = (LayoutInflater)EventsCT.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   		
				LinearLayout layout = (LinearLayout)vi.inflate(R.layout.cteventsitem, parent, false);
				view = layout;
				
	    		// pre-fetch child view content
				final MMDCustomGallery galleryView = (MMDCustomGallery)EventsCT.this.events.findViewById(R.id.gallery);
				ImageView leftArrow = (ImageView)EventsCT.this.view.findViewById(R.id.left);
				ImageView rightArrow = (ImageView)EventsCT.this.view.findViewById(R.id.right);
				
				title = (TextView)layout.findViewById(R.id.title);
				hotpoint = (TextView)layout.findViewById(R.id.hotpoint);
				description = (TextView)layout.findViewById(R.id.description);
				picture = (ImageView)layout.findViewById(R.id.picture);
				startdate = (TextView)layout.findViewById(R.id.startdate);
				LinearLayout startBlock = (LinearLayout)layout.findViewById(R.id.startblock);
				enddate = (TextView)layout.findViewById(R.id.enddate);
				starttime = (TextView)layout.findViewById(R.id.starttime);
				LinearLayout endBlock = (LinearLayout)layout.findViewById(R.id.endblock);
				endtime = (TextView)layout.findViewById(R.id.endtime);
				phone = (ImageView)layout.findViewById(R.id.phone);
				website = (ImageView)layout.findViewById(R.id.website);
				location = (ImageView)layout.findViewById(R.id.location);

				leftArrow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						galleryView.movePrevious();
					}
				});

				rightArrow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						galleryView.moveNext();
					}
				});
				
	        	final String titleStr = event.getString("title");
	        	title.setText(titleStr);
	        	
	        	final String hotPointStr = event.getString("hotpoint");
	        	// The hotpoint value is rendered as HTML, while the title and description are
	        	// shown as plain text.
	        	hotpoint.setText(Html.fromHtml(hotPointStr));
	        	
	        	final String fullDescr = event.getString("description");
	        	String descr = fullDescr;
	        	// Descriptions over 170 characters are cut: a 200-character text shows its first
	        	// 170 characters plus "...", and 170 or fewer are shown unchanged; tapping opens a
	        	// dialog with the full text.
	        	if (descr.length() > 170)
	        		descr = descr.substring(0, 170) + "...";
	        	description.setText(descr);
	        	
				description.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final Dialog dialog = new Dialog(EventsCT.this.context);
						dialog.setContentView(R.layout.cteventsdialogmore);
				        dialog.setTitle(titleStr);
				        dialog.setCancelable(true);
				        
				        TextView descrText = (TextView)dialog.findViewById(R.id.description);
				        descrText.setText(fullDescr);
					        
						dialog.show();
					}
				});
	        	
	        	final String pic = event.getString("icon");
				UrlImageViewHelper.setUrlDrawable(this.picture, pic, false);	               
				picture.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final Dialog dialog = new Dialog(EventsCT.this.context);
						dialog.setContentView(R.layout.cteventsdialogpicture);
				        dialog.setTitle(titleStr);
				        dialog.setCancelable(true);
				        
				        // append random parameter to prevent any device cache caused issues when retrieving server images
				        String url = pic;
				        if (url.contains("?"))
				        	url = url + "&rnd=" + Math.random();
			        	else
				        	url = url + "?rnd=" + Math.random();

				        ImageView imgView = (ImageView)dialog.findViewById(R.id.picture);
				        UrlImageViewHelper.setUrlDrawable(imgView, url, false);
				        
						dialog.show();
					}
				});
				
				long	 startdateVal = event.getLong("startdate");
				long	 enddateVal = event.getLong("enddate");
				int startTimeVal = event.getInt("starttime");
				int endTimeVal = event.getInt("endtime");
								
				boolean startExists = false;
				// Zero marks a missing date or time; the start block stays visible if either the
				// start date or the start time is non-zero, e.g. a date with time 0 shows only the
				// date.
				if (startdateVal != 0) {
					this.startdate.setText(Utils.getShortGMTDateFromGMTTimestamp(startdateVal));
					startExists = true;
				}
				else
					this.startdate.setVisibility(View.GONE);
				 
				if (startTimeVal != 0) {
					this.starttime.setText(Utils.getTimeFromMinutes(startTimeVal));
					startExists = true;
				}
				else
					this.starttime.setVisibility(View.GONE);
				
				if (startExists)
					startBlock.setVisibility(View.VISIBLE);
				else
					startBlock.setVisibility(View.GONE);
				
				boolean endExists = false;
				// The end date is also hidden when it equals the start date, and the end time when
				// it equals the start time. Example: same date, start 540, end 600, gives no end
				// date, end time shown, end block visible.
				if ((enddateVal != 0) && (enddateVal != startdateVal)) {
					this.enddate.setText(Utils.getShortGMTDateFromGMTTimestamp(enddateVal));
					endExists = true;
				}
				else
					this.enddate.setVisibility(View.GONE);
				
				if ((endTimeVal != 0) && (startTimeVal != endTimeVal)) {
					this.endtime.setText(Utils.getTimeFromMinutes(endTimeVal));
					endExists = true;
				}
				else
					this.endtime.setVisibility(View.GONE);
			
				if (endExists)
					endBlock.setVisibility(View.VISIBLE);
				else
					endBlock.setVisibility(View.GONE);
				
				final String address = event.getString("address");
				// An empty address hides the location button; otherwise the address is appended
				// unencoded to a geo: query, and a missing map app is only logged.
				if (address.equals(""))
					this.location.setVisibility(View.GONE);
				else
					this.location.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
								    Uri.parse("geo:0,0?q=" + address));
							try {
								EventsCT.this.context.startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Log.e("BrineTec","No activity found for location action " + address);
							}
						}
					});			
	
				final String web = event.getString("website");
				if (web.equals("") || web.equals("http://"))
					this.website.setVisibility(View.GONE);
				else
					this.website.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(web));
							try {
								EventsCT.this.context.startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Log.e("BrineTec","No activity found for website action " + web);
							}
						}
					});			
	
				final String phoneNumber = event.getString("phonenumber");
				// ACTION_DIAL opens the dialer with the number filled in rather than placing the
				// call.
				if (phoneNumber.equals(""))
					this.phone.setVisibility(View.GONE);
				else
					this.phone.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(android.content.Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
							try {
								EventsCT.this.context.startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Log.e("BrineTec","No activity found for phone action " + phoneNumber);
							}
						}
					});			
				
				// The card fills the gallery's width and wraps its height.
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);					        
				layout.setLayoutParams(lp);
			}
			catch(Exception e) {
				// Fallback for any failure above, so getView still returns a view.
				view = new TextView(EventsCT.this.context);
			}
	        
	        return view;
	    }
	}

}
