/*
 * Loads a feed from a local file or, on a background AsyncTask, from a URL, detects whether the
 * text is RSS or Atom, parses it with the matching parser and reports to an RSSStreamObserver. The
 * network path stores the result in the stream field, passes the raw text to saveStreamBuffer,
 * then signals found or error through publishProgress, so the observer's content or error callback
 * runs on the UI thread. checkUpdateTask holds the running task so stopFetching can cancel it.
 */
package com.brinetec.key6b8903fa.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.brinetec.key6b8903fa.parsers.ATOMStreamParser;
import com.brinetec.key6b8903fa.parsers.RSSStreamParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;

public class RSSStreamService {
	GlobalState 	gs;
	
	String			feedUrl;			
	RSSStream 		stream;
	CheckUpdateTask checkUpdateTask = null;
	RSSStreamObserver 	observer;
	
	public RSSStreamService(Context inContext, RSSStreamObserver inobserver, String inFeedUrl) {
		gs = Utils.getApplication(inContext);
		observer = inobserver;
		feedUrl = inFeedUrl; 
	}	
	
	/**
	 * Returns null when the file cannot be read or is neither RSS nor Atom; it does not touch the
	 * observer or the stream field.
	 */
	public RSSStream fetchLocalStream(String inLocalStreamPath) {
		RSSStreamParser 	rssParser = new RSSStreamParser();
		ATOMStreamParser 	atomParser = new ATOMStreamParser();
		RSSStream			stream = null;
			
		File fp = new File(inLocalStreamPath);
		
		try {
			FileInputStream is = new FileInputStream(fp);
			
			byte[] b = new byte[(int) fp.length()];			
			is.read(b);
			is.close();
			
			// The whole file is decoded as UTF-8 only to detect the type; the parser gets a fresh
			// stream because the first one has been read to its end.
			StreamType st = getStreamType(new String(b, "UTF8"));
	
			FileInputStream is2 = new FileInputStream(fp);
			
			if (st == StreamType.StreamType_RSS)
				stream = rssParser.readStream(is2);
			else if (st == StreamType.StreamType_ATOM)
				stream = atomParser.readStream(is2);
			
			is2.close();
		} catch (FileNotFoundException e) {
			System.err.println(e);
			e.printStackTrace();
		} catch (IOException e) {
			System.err.println(e);
			e.printStackTrace();
		}
	
		return stream;
	}
	
	public void backgroundFetchStream()	{	
		checkUpdateTask = new CheckUpdateTask();
		checkUpdateTask.execute();
	}
	
	public void stopFetching() {
		if (checkUpdateTask != null) {
            // A cancelled AsyncTask gets no onProgressUpdate calls, so the observer receives no
            // content or error callback from it, though saveStreamBuffer may still run in the
            // background.
            checkUpdateTask.cancel(true);
            checkUpdateTask = null;
        }
	}
	
	
	enum StreamType {
		StreamType_RSS,
		StreamType_ATOM,
		StreamType_Unknown 
	};
	
	/**
	 * Answers from the first line containing <rss (RSS) or <feed (Atom); a line holding both
	 * counts as RSS, and text with neither is Unknown.
	 */
	public StreamType getStreamType(String inStream) {
	    BufferedReader bis = new BufferedReader(new StringReader(inStream));		
	    String str;
	    	
	    try {
	    	while ((str = bis.readLine()) != null) {
	    		if (str.contains("<rss"))
	    			return StreamType.StreamType_RSS;
	    		if (str.contains("<feed"))
	    			return StreamType.StreamType_ATOM;
	        }
	    } catch (Exception e)
	    {
	    	System.err.println("Exception while fetching news stream type.");
	    	e.printStackTrace();
	    }

		return StreamType.StreamType_Unknown;
	}
	
	class CheckUpdateTask extends AsyncTask<Void, String, Void> {
	 	@Override
    	protected Void doInBackground(Void... params) 	{
	 		//	Fetch stream from server
	 		System.out.println("Looking for RSS stream...");
	 		
	 		// The field itself is rewritten, so later fetches start from the prefixed, encoded
	 		// value.
	 		if (!feedUrl.contains("://"))	//	Add http scheme by default if none provided.
	 			feedUrl = "http://" + feedUrl;
	 		feedUrl = Utils.getEncodedURLString(feedUrl);
	 		
	        ByteArrayOutputStream buffer = Utils.getRemoteXMLFile(feedUrl);
	        
	        if (buffer != null) {
	            System.out.println("Stream retrieved, fetching content.");
	                
	            String rssData = buffer.toString();	//	Buffer is used both for parsing and saving
	                
	            //	Find stream type
	            StreamType st = getStreamType(rssData);
	            
	            if (st == StreamType.StreamType_RSS) {
	            	RSSStreamParser parser = new RSSStreamParser();	            	
	                stream = parser.readStream(new ByteArrayInputStream(rssData.getBytes()));	            		                
	            }
	            else if (st == StreamType.StreamType_ATOM) {
	            	ATOMStreamParser parser = new ATOMStreamParser();
	            	stream = parser.readStream(new ByteArrayInputStream(rssData.getBytes()));
	            }
	            else
	            	stream = null;
	
	            if (stream == null) {
	            	Log.e("Make me Droid", "Failed to parse RSS stream.");
                    publishProgress("error");
	            }
	            else {	
	            	// An empty item list still counts as a successful fetch; only warnings are
	            	// logged.
	            	if (stream.items == null || stream.items.size() == 0) {
	            		Log.w("BrineTec", "Warning: stream parsing returned no item");
	            		Log.w("BrineTec", "Make sure the URL has no double encoding.");
	            	}

	            	// Called on the background thread, before the found signal reaches the UI
	            	// thread.
	            	observer.saveStreamBuffer(rssData);
	                                                       
	                publishProgress("found");
	            }
	        } else {
                System.err.println("Stream cannot be read");
                publishProgress("error");
	        }
	        
	        // A newer task may have replaced this one
	        if (checkUpdateTask == this)
	        	checkUpdateTask = null;
	        
	        return null;
    	}
        
        @Override
        protected void onProgressUpdate(String... progress) {
        	// Any value other than found, or found with a null stream, reports an error.
        	if (progress[0].equals("found") && stream != null)
        		observer.setStreamContent(stream); 
        	else
                observer.setStreamFetchingError();
        }
	}
	
	public interface RSSStreamObserver {
		public void setStreamContent(RSSStream stream);
		public void setStreamFetchingError();
		public void saveStreamBuffer(String buffer);
	}	
}
