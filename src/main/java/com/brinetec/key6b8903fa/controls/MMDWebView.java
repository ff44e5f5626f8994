package com.brinetec.key6b8903fa.controls;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import com.brinetec.key6b8903fa.controls.ct.ControlCT;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.UIManager;
import com.brinetec.key6b8903fa.model.Utils;

/**
 * A subclass of WebView adding custom sizing, back navigation
 * to loaded local data and scroll handling
 *
 */
public class MMDWebView extends WebView implements UIManager.UIManagableView {
	
	Context mContext; 

	//This control attributes
	protected ControlCT ct = null;
	protected float downX = 0.0f;
	protected float downY = 0.0f;
	protected boolean hasScrolledX = false;
	protected boolean hasScrolledY = false;
	
	public MMDWebView(Context context) {
		super(context);
	}
	
	public MMDWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	//------------- ControlCT entry point

	/**
	 * Attach the control description used for custom sizing
	 * 
	 * @param ct
	 */
	public void setControl(ControlCT ct) {
		this.ct = ct;
	}

	/**
	 * Customize back behavior (more specifically when rootData != null)
	 */
	public boolean canGoBack() {
		WebBackForwardList mWebBackForwardList = copyBackForwardList();
		// At the first history entry this index is -1, so histItem is null and no back is
		// reported.
		WebHistoryItem histItem = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex()-1);
		WebHistoryItem curItem = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex());

		// A current page of about:blank reports no back navigation.
		if ((histItem==null) || (curItem.getUrl().equals("about:blank"))) {			
			System.out.println("No history");
			return false;
		} 

		System.out.println("mWebBackForwardList size="+mWebBackForwardList.getSize());
		System.out.println("histItem.getUrl()="+histItem.getUrl());

		// A previous about:blank entry stands for data loaded without a history URL. Back is
		// offered only if that data was saved and a URL has been loaded since.
		if (histItem.getUrl().equals("about:blank")) {
			if ((rootData!=null) && (!justLoadedData)) {
				System.out.println("Can go back to local data");
				return true;
			}
			else {
				System.out.println("Cannot go back");
				return false;
			}
		}
		
		System.out.println("Can go back to real URL");
		return true;
	}

	String rootBaseUrl = null;
	String rootData= null;
	String rootMimeType = null;
	String rootEncoding = null;
	boolean justLoadedData = false;

	private String fixLoadedDataContent(String data) {
		
		/*
		 * Protocol-relative URLs ("//host/...") do not resolve in data loaded
		 * into the WebView, so they are turned into "http://" URLs
		 */
		String ret = data.replace("\"//", "\"http://");
		ret = ret.replace("'//", "'http://");
		
		return ret;	
	}

	@Override
	public void loadDataWithBaseURL(String baseUrl, String data, String mimetype, String encoding, String historyUrl) {
		// Null data goes through unchanged and leaves the saved root data as it was.
		if (data!=null) {
			data=fixLoadedDataContent(data);

			rootBaseUrl=baseUrl;
			rootData=data;	
			rootMimeType = mimetype;
			rootEncoding = encoding;

			// This flag stays true until loadUrl, so back never reloads the data that is currently
			// shown.
			justLoadedData = true;
		}
	
		super.loadDataWithBaseURL(baseUrl, data, mimetype, encoding, historyUrl);
	}
	
	@Override
	public void loadData(String data, String mimeType, String encoding) {
		// Data must not be null here. Unlike loadDataWithBaseURL, this method does not save it as
		// root data.
		data=fixLoadedDataContent(data);
		justLoadedData = true;
		super.loadData(data, mimeType, encoding);
	}
	
	@Override
	public void loadUrl(String url) {
		justLoadedData= false;
		super.loadUrl(url);
	}

	@Override
	public void goBack() {

		WebBackForwardList mWebBackForwardList = copyBackForwardList();
		WebHistoryItem histItem = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex()-1);

		if (histItem==null) {
			System.out.println("No history - Can't go back");
			return;
		} 

		// WebView's own goBack is never called for an about:blank entry; the saved data is loaded
		// again instead.
		if (histItem.getUrl().equals("about:blank")) {
			if ((rootData!=null) && (!justLoadedData)) {
				System.out.println("Going back to local data");
				// This call sets justLoadedData again, so a second back from here does nothing
				// until a URL is loaded.
				loadDataWithBaseURL(rootBaseUrl, rootData, rootMimeType, rootEncoding, null);
			}
			else 
				System.out.println("Cannot go back");
			return;
		}
		
		System.out.println("Going back normally");
	
		super.goBack();
	}
	
	//------------- Scrolling management ... 

	/**
	 * Need to avoid scroll to interfer with paging
	 */
	@Override	
	public boolean onTouchEvent(MotionEvent event) {
		boolean consume=false;

		if (event.getAction()==MotionEvent.ACTION_DOWN) {
			
			//Register this view as touched
			UIManager.addTouchEventView(this);
			
			downX=event.getX();
			downY=event.getY();
			
			hasScrolledY=false;
			hasScrolledX=false;
		}

		if (event.getAction()==MotionEvent.ACTION_MOVE) {
			// The threshold is 30 px in view coordinates. The vertical check comes first, so a
			// diagonal move past both thresholds counts as vertical.
			if (Math.abs(event.getY()-downY)>30.0f) {
				consume= super.onTouchEvent(event);
				// The WebView result is replaced by whether the page actually scrolled on this
				// axis. A move that does not scroll the page stays unconsumed, so paging can use
				// it.
				consume = hasScrolledY;
			} else if (Math.abs(event.getX()-downX)>30.0f) {
				consume= super.onTouchEvent(event);
				consume = hasScrolledX;
			}
		}
		else 
			super.onTouchEvent(event);

		return consume;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The flags reflect only the most recent scroll callback, not the whole gesture.
		if (l==oldl)
			hasScrolledX=false;
		else
			hasScrolledX=true;
		
		if (t==oldt)
			hasScrolledY=false;
		else
			hasScrolledY=true;
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		if (ct==null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
	
		//First compute width
		int realWidth = ((ct.control.width * Utils.getScreenWidth((Activity)getContext()))/100);
		if (ct.control.sizeUnit!=Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT)
			realWidth = Utils.convertDpToPx(getContext(), ct.control.width);
		realWidth= this.resolveSize(realWidth, widthMeasureSpec);
		
		//First compute height
		int realHeight = ((ct.control.height * Utils.getScreenHeight((Activity)getContext()))/100);
		if (ct.control.sizeUnit!=Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT)
			realHeight = Utils.convertDpToPx(getContext(), ct.control.height);
		realHeight= this.resolveSize(realHeight, heightMeasureSpec);
			
		//Create the measure spec (a size left at zero keeps the parent's)
		int mswToSet = ct.control.width==0 ? widthMeasureSpec : MeasureSpec.makeMeasureSpec(realWidth,MeasureSpec.EXACTLY);
		// A size of zero keeps the parent's spec, even though a value was resolved above.
		int mshToSet = ct.control.height==0 ? heightMeasureSpec : MeasureSpec.makeMeasureSpec(realHeight, MeasureSpec.EXACTLY);
		
		super.onMeasure(mswToSet, mshToSet);

	}

	//------------- Custom view manageability for some events ...

	/**
	 * This method is called when the previous grab has been lost,
	 * some view, like Recycler one should remove the saved states
	 * after that
	 */
	public void finalizeAfterGrabLost() {
	}

	/**
	 * Return false if the view should not show push animation
	 * 
	 */
	public boolean getWantsToShowPressed() {
		// The pressed effect is never shown for this view.
		return false;
	}

	@Override
	public void setWantsToShowSomething(boolean value) {

	}

}
