package com.brinetec.key6b8903fa.model;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.controls.ct.ControlCT;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* Manages only 1 data source. */
public class DataSourceMng {
    
	/* Interface to be implemented by the data source receiver. */
	public interface DataSourceReceiver {
		public void handleDataSourceReceived(DataSourceBaseObject dsObj);
	}
    
	/* DataSourceFetch fetch criteria object members. */
	public enum SortDirection {SORT_ASCENDING, SORT_DESCENDING};
	public static class DataSourceFetch {
		public static class Filter {
			public String criteria;
			public String value;
			public Filter(String inCriteria, String inValue) {this.criteria = inCriteria; this.value = inValue;}
		};
		public String search;			// Current search value.
		public String sort;				// Current sort value.
		public SortDirection sortDirection;		// Current sort direction.
		public DataSourceBaseObject referenceDSObj;	// Reference data source.
		public final int ITEM_COUNT = 10;	// The item count to fetch.
		public ArrayList<Filter> filters;	// The current filter values.
		public DataSourceFetch() {
			search = "";
			sort = "";
			sortDirection = SortDirection.SORT_ASCENDING;
			referenceDSObj = null;
			filters = new ArrayList<Filter>();
		}
	}
    
	/** The data source operation object. */
	public static class DataSourceOperation {
		public boolean executing;			// True if the manager is currently fetching the data source
		public Action action;				// The manager fetching action.

		public DataSourceOperation() {
			executing = false;
		}
	}
    
	/* Members. */
	private DataSourceReceiver dsReceiver;		// The data source receiver object.
	private String dataSource;			// The current data source.
	private Context context;			// The context current from where the data source manager is called.

	// The contextDSObj is DataSourceBaseObject that can be used for the keywords replacement
	// in the data sources and labels (mostly, the repeatable sections data sources referencing to a parent DS).
	private DataSourceBaseObject contextDSObj;

	private DataSourceOperation dso;		// Current data source operation object used to perform the fetching.
	public DataSourceBaseObject dsObj;		// The dsObj result of the fetching.
	public int totalItems;				// The total count of items found in the searched data source.
	private DataSourceFetch fetch;			// Keeps in mind the fetch object for restart() purpose.
	private boolean loaded = false;                 // The loaded status of the data source.

	public void setDataSource(String inDataSource) {
		if(contextDSObj == null)
			dataSource = inDataSource;
		else {
			// Perform a keywords replacement at the data source creation time.
			dataSource = contextDSObj.replaceTextKeywords(context, inDataSource);
			}
		} // setDataSource().
        
	public void setContextDSBaseObject(DataSourceBaseObject inContextDSObj) {
		this.contextDSObj = inContextDSObj;
		} // setContextDSBaseObject().
        
	public String getDataSource() {
		return dataSource;
		} // getDataSource().
        
	public DataSourceBaseObject getDataSourceBaseObject() {
		return dsObj;
		} // getDataSourceBaseObject().
        
	public Context getContext() {
		return context;
		} // getContext().
        
	// Sets the search criteria for the search purpose on the data source.
	public void setSearchCriteria(String criteria) {
		// Keep in mind the criteria.
		if(fetch != null)
			fetch.search = criteria;
		} // setSearchCriteria().
        
	// Sets the sort criteria of the list data source to fetch.
	public void setSortCriteria(String orderField, SortDirection orderDirection) {
		// Keep in mind the criteria.
	    if(fetch != null) {
			System.out.println("setSortCriteria=" + orderDirection);
	    	fetch.sort = orderField;
	    	fetch.sortDirection = orderDirection;
	    	}
		} // setSortCriteria().
        
	// Adds a filter criteria of the list data source to fetch.
	public void addFilter(String filterField, String filterValue) {
		// Keep in mind the criteria.
	    if(fetch != null) {
			System.out.println("Adding filter criteria=" + filterField + " value=" + filterValue);
			fetch.filters.add(new DataSourceFetch.Filter(filterField, filterValue));
	    	}
		} // addFilter().
        
	// Starts fetching the data source. Calls the streamer with the given callback object.
	public void fetchSource(DataSourceFetch _fetch, boolean initializeFetchCriteria) {
		// Keep in mind the fetch object in case of manager's restart needed.
		fetch = _fetch;

		// isLoaded() stays false until notifyDataSourceReceived() runs for this fetch.
		loaded = false;

		// Checks the data source.
		dso.action = new Action(dataSource);
		if(dso.action.isValidAction() == false) {
			// Invalid data source.
			Log.e("AppBuilder", "Invalid data source URL " + dataSource);

			// Creates an empty object to avoid null exception when notified.
			dsObj = new DataSourceObject();
			// The invalid-source path notifies synchronously, inside this call.
			notifyDataSourceReceived();
		} else {
			// Starts executing the action with the current dso.
			dso.executing = true;

			System.out.println("dso.action.type()=" + dso.action.type());
			// Calls the appropriate action's fetch function.
			if(dso.action.type().equals("form")) {
				// setSortCriteria() and addFilter() write into the fetch field, which was just set
				// to the passed object. Keep that assignment ahead of this block, or the criteria
				// go to the previous fetch or are dropped when it is null.
				if(initializeFetchCriteria) {
					// Initializes the sorting and filters fetch criteria.
					if(dso.action.param(2) != null) {
						// param(2) holds the filter count N. Filters sit in params 3 to N+2, the
						// default sort field in N+3 and its direction in N+4. For example, N = 2
						// puts filters at 3 and 4, the sort field at 5 and the direction at 6.
						String defaultsortby = dso.action.param(Integer.parseInt(dso.action.param(2)) + 3);
						if(defaultsortby.equals("") == false) {
							String defaultsortdirstr = dso.action.param(Integer.parseInt(dso.action.param(2)) + 3 + 1);
							SortDirection sd;
							// Only "1" means descending; any other value, empty included, sorts
							// ascending.
							if(defaultsortdirstr.equals("1"))
								sd = SortDirection.SORT_DESCENDING;
							else
								sd = SortDirection.SORT_ASCENDING;
							setSortCriteria(defaultsortby, sd);
							}
						}
					// Filters are appended, not replaced. Passing true again with the same fetch
					// object adds every default filter a second time. This is why fetchMore() and
					// fetchRestart() pass false.
					if(dso.action.param(2) != null) {
						int filterNb = Integer.parseInt(dso.action.param(2));
						for(int i = 0; i < filterNb; ++i) {
							String filterstr = dso.action.param(i + 3);
							// The split is at the first '=', so the value may contain '='. For
							// example, "city=a=b" gives criteria "city" and value "a=b". Entries
							// without '=' are skipped.
							final int delimiterPos = filterstr.indexOf('=');
							if(delimiterPos != -1) {
								String criteria = filterstr.substring(0, delimiterPos);
								String value = filterstr.substring(delimiterPos + 1);
								addFilter(criteria, value);
								}
							}
						}
					}
				FormManager.fetchFormDataSource(dsReceiver, this, dso, fetch);
				}
			else if(dso.action.type().equals("json")) {
				JSONHTTPDataSourceManager.fetchJSONHTTPDataSource(dsReceiver, this, dso, fetch);
				}
			else if(dso.action.type().equals("newsfeed")) {
				NewsDataSourceMng.fetchDataSource(dsReceiver, this, dso, fetch);
				}
			else if(dso.action.type().equals("exds")) {
				// "exds" resolves synchronously from the reference object passed in the fetch; no
				// request is made.
				if(fetch.referenceDSObj != null) {
					String fullkey = dso.action.param(0);
					dsObj = DataSourceBaseObject.parseComplexKeywordAndGetValue(fullkey, fetch.referenceDSObj);
					}
				else {
					// Creates an empty object to avoid null exception when notified.
					dsObj = new DataSourceObject();
					}
				// Cleared before notifying, so a receiver that checks isFetching() or starts
				// another fetch sees the operation as finished.
				dso.executing = false;
				// A key matching nothing gets an empty object too.
				notifyDataSourceReceived();
				}
			else if(dso.action.type().equals("evof")) {
				GlobalState gs = Utils.getApplication(context);
				if(gs.getConfiguration().serverList.size() == 0) {
					Log.e("AppBuilder", "No server URL available to fetched the events and offers data source!");
					dso.executing = false;
					// Creates an empty object to avoid null exception when notified.
					dsObj = new DataSourceObject();
					notifyDataSourceReceived();
					}
				else {
					// "evof" is rewritten into a "json" action on the first configured server,
					// with an empty list field (format "json:<url>|<listField>"). dso.action is
					// replaced, but fetchMore() rebuilds the action from dataSource, so the
					// rewrite happens on every fetch.
					final String serverUrl = gs.getConfiguration().serverList.get(0).url;
					final String account = context.getString(R.string.account);
					final String appKey = context.getString(R.string.app_key);
					final String url = serverUrl + "/remoting/listeventsoffers.php?account=" + account + "&appkey=" + appKey;
					final String listField = "";
					final String actionStr = "json:" + url + "|" + listField;
					final Action convertedAction = new Action(actionStr);
					dso.action = convertedAction;
					JSONHTTPDataSourceManager.fetchJSONHTTPDataSource(dsReceiver, this, dso, fetch);
					}
				}
			else {
				Log.e("AppBuilder", "Unhandled action type " + dso.action.type() + " in data source manager.");
				dso.executing = false;
				// Unknown types deliver an empty list rather than an empty object.
				dsObj = new DataSourceList();
				notifyDataSourceReceived();
				}
			}
		} // fetchSource().

	// Fetches more items but not restart the list.
	public void fetchMore() {
		fetchSource(fetch, false);
		} // fetchMore().
        
	// Fetches again the current data source but this time, adding the result to the existing current data source items.
	public void fetchRestart() {
		// The receiver is called directly rather than through notifyDataSourceReceived(), so
		// loaded stays false while the refetch runs.
		loaded = false;
		
		// Creates the new item list.
		dsObj = new DataSourceList();

		// Triggers the data source received receiver handler on this empty DS so that the previous List screen is emptied.
		dsReceiver.handleDataSourceReceived(dsObj);

		// Starts again the DS fetching operation.
		fetchSource(fetch, false);
		} // fetchRestart().

	// Returns true if the manager is currently fetching the data source, false otherwise.
	public boolean isFetching() {
		return dso.executing;
		} // isFetching().


	public boolean isLoaded() {
	    return loaded;
	}
	

	/**
	 * A null result is replaced by an empty DataSourceObject, so the receiver is never handed
	 * null.
	 */
	public void notifyDataSourceReceived() {
		if(dsObj == null) {
			dsObj = new DataSourceObject();
		}
	
		loaded = true; 
		dsReceiver.handleDataSourceReceived(dsObj);
		}
        
	/** Terminates all data source manager managed HTTP requests and operations. */
	public void terminateAll() {
		Log.v("AppBuilder", "Data source manager calls terminate all, executing=" + dso.executing);
		// Only "form" operations are stopped here; for other types executing is left unchanged.
		if(dso.executing) {
			if(dso.action.type().equals("form")) {
				FormManager.stopFetchingFormDataSource();
				dso.executing = false;
				}
			}
		} // terminateAll().

	// Creates the empty data source object to use for non regular collection/list controls.
	public DataSourceMng(DataSourceReceiver inDsReceiver, Context inContext) {
		// Nulls the attributes.
		this.dsReceiver = inDsReceiver;
		dataSource = null;
		this.context = inContext;
		dsObj = null;
		contextDSObj = null;

		// Creates the data source operation object.
		dso = new DataSourceOperation();
		} // DataSourceMng().
        
	/**
	 * Returns a DataSourceObject object known from the control given in param.
	 * This function searches for the first control CT parent having a datasourceobject already filled.
	 * Called when a parent controls has already received a datasource and when one of its children
	 * control needs to get this datasource to parse it and extract its fields. Normally, this
	 * DSO is only to be used to fill the repeateable sections (the current repeatable row is the current repeatable section rows collection) and the record
	 * sections. 
	 */
	public static DataSourceBaseObject getDataSourceBaseObjectForControl(ControlCT ct) {
		// The state is taken from the starting control before the walk, because ct becomes null
		// when the root is passed.
		Configuration.State state = ct.control.state;

		// Walks up parentCT until a control holds a data source. Past the root it falls back to
		// the screen's dsl when that has items, else to an empty object, so null is never
		// returned.
		while(ct.getDataSourceBaseObject() == null) {
			ct = ct.parentCT;
			if(ct == null) {
				// Be sure to not return null.
				if(state.dsl == null || state.dsl.itemCount() == 0) {
					DataSourceObject obj = new DataSourceObject();
					return obj;
					}
				else {
					// Returns the screen's dsl.
					if(state.dsl != null)
						return state.dsl;
					else {
						DataSourceObject obj = new DataSourceObject();
						return obj;
						}
					}
				}
			}

		// Returns the found ct data source object.
		DataSourceBaseObject obj = ct.getDataSourceBaseObject();
		return obj;
		} // getDataSourceBaseObjectForControl().

	/** Base data source class. */
	public static class DataSourceBaseObject implements Serializable {
		// This is the key to use to reflect the fields of records in the list/collection context. If
		// null, we consider all the child keys of this object are the collection to use. When not null,
		// this list is obtained by parsing this string, considering that this string represents a
		// key like xxx->yyy->zzz and we then search for the child item having this key and returning it
		// if it is a list/collection (DataSourceObject). So, this key is not smartphone model dependent
		// unlike the keys in the form fields so that this is reusable across all the supported models.
		public String referenceListKey;

		public DataSourceBaseObject() {
			referenceListKey = null;
			}

		// Returns the reference list of recources to use for the repeatables sections rows and records display.
		public DataSourceList getReferenceList() {
			// The base type has no list; DataSourceObject and DataSourceList override this.
			return null;
			}

    	/** 
    	 * Replaces the contextual fields not managed by a custom parser such as the form obk keywords, the questions submitted fields,
    	 * and some extra fields such as the SSO user info fields.
    	 */
    	public String replaceTextKeywords(Context context, String text) {
	    	// Null text yields "", not null.
	    	if(text == null)
	    		return "";

	    	// If appropriate, adds the gpslat and gpslong keywords if the data source is an object. In case of a list, no need.
			if(this instanceof DataSourceObject && !((DataSourceObject)this).gpsLocSet) {
				// Tries to obtain the GPS coordinates.
				Location loc = LocationMgr.getLastKnownLocation(context);
				if(loc != null) {
					((DataSourceObject)this).items.put("gpslat", new DataSourceNativeObject(loc.getLatitude()));
					((DataSourceObject)this).items.put("gpslong", new DataSourceNativeObject(loc.getLongitude()));
					}
				((DataSourceObject)this).gpsLocSet = true;
				}

			// Returns the given text where each keyword written as "$[...]" is replaced by the current field/property value.
			final String regExp = "\\$\\[([^\\]]*)\\]";
			// Captures everything up to the first ']'. For example, "Hi $[user->name]!" yields the
			// key "user->name".
			final Pattern pattern = Pattern.compile(regExp);
			final Matcher matcher = pattern.matcher(text);
			StringBuffer sb = new StringBuffer(text.length());
			while(matcher.find()) {
				String fullkey = matcher.group(1);
				DataSourceBaseObject value = DataSourceBaseObject.parseComplexKeywordAndGetValue(fullkey, this);

				// First looks for a value matching this keyword into the data source.
				if(value == null) {
					DataSourceList refList = getReferenceList();
					if(refList != null && refList.items.size() > 0)
						value = DataSourceBaseObject.parseComplexKeywordAndGetValue(fullkey, refList.items.get(0));
					if(this instanceof DataSourceObject && value == null && ((DataSourceObject)this).items.get("mergeddsl") != null) {
						value = DataSourceBaseObject.parseComplexKeywordAndGetValue(fullkey, ((DataSourceObject)this).items.get("mergeddsl"));
						// The cast relies on "mergeddsl" holding a DataSourceList, which is what
						// mergeFromDSBaseObject() stores under that key.
						if(value == null && ((DataSourceList)((DataSourceObject)this).items.get("mergeddsl")).items.size() > 0) {
							value = DataSourceBaseObject.parseComplexKeywordAndGetValue(fullkey, ((DataSourceList)((DataSourceObject)this).items.get("mergeddsl")).items.get(0));
							}
						}
					}
				
				String convertedStr;
				if(value == null) {
					convertedStr = "";
					}
				else
					convertedStr = value.toString();

				// Quotes the replacement so that "$" and "\" in the value are taken literally.
				matcher.appendReplacement(sb, Matcher.quoteReplacement(FormManager.convertSpecialFieldToString(context, convertedStr)));

			}
			matcher.appendTail(sb);
			return sb.toString();
		} // replaceTextKeywords().
    
	    /** Returns the value associated with the given data source dsReference. It can be a data source key (fld1, fld1->fld2, fld1->fld2->(1), ...) or just a string if the control has a binding on the data source (instead of on the GUI item). */
    	public String getValueFromDSReference(Context context, String dsRef) {
        	String key = dsRef;
        	
        	// Supports the binding on the DS directly (instead of on the GUI item).
        	if(dsRef.startsWith("ds://"))
        		key = dsRef.replaceFirst("ds://", "");

	    	// Returns the value associated with this keyword.
    		return replaceTextKeywords(context, key);
    		} // getValueFromDSReference().

		// Merges the given DataSourceBaseObject into this existing DataSourceBaseObject, and returns it.
    	public DataSourceBaseObject mergeFromDSBaseObject(DataSourceBaseObject dsobj) {
    		// A null argument returns this unchanged. Callers must use the return value, because
    		// merging an object into a list returns a new object.
    		if(dsobj != null) {
    			// Depending on the merged DSO and the target DSO, performs a specific associated merge action.
    			if(dsobj instanceof DataSourceObject == true) {
    				if(this instanceof DataSourceObject == true) {
    					((DataSourceObject)this).items.putAll(((DataSourceObject)dsobj).items);
    					// Incoming keys overwrite existing ones, and the incoming referenceListKey
    					// replaces this one, null included.
    					this.referenceListKey = dsobj.referenceListKey;
    					}
    				else if(this instanceof DataSourceList == true) {
    					// I chose to just put the current DSL element into the new DSO as the "mergeddsl" element.
    					DataSourceObject obj = new DataSourceObject();	
    					// This list is kept under "mergeddsl" so replaceTextKeywords() can still
    					// resolve its fields.
    					obj.items.put("mergeddsl", this);
    					obj.items.putAll(((DataSourceObject)dsobj).items);
    					obj.referenceListKey = dsobj.referenceListKey;
    					return obj;
    					}
    				else
    					Log.e("AppBuilder", "mergeFromDSBaseObject(): NOT merging into a non object/list. Doing nothing...");
    				}
    			else if(dsobj instanceof DataSourceList == true) {
    				if(this instanceof DataSourceObject == true) {
    					// The previous received list I will put with the "mergeddsl" key so that it can be used with the "Data source" object feature.
    					if(((DataSourceObject)this).items.get("mergeddsl") != null) {
    						// An existing merged list is refilled in place, so holders of that
    						// list see the new items.
    						DataSourceList dsl = (DataSourceList)((DataSourceObject)this).items.get("mergeddsl");
    						dsl.items.clear();
    						dsl.items.addAll(((DataSourceList)dsobj).items);
    						}
    					else {
    						((DataSourceObject)this).items.clear();
    						((DataSourceObject)this).items.put("mergeddsl", dsobj);
    						}
    					}
    				else if(this instanceof DataSourceList == true) 
    					((DataSourceList)this).items.addAll(((DataSourceList)dsobj).items);
    				else
    					Log.e("AppBuilder", "mergeFromDSBaseObject(): NOT merging (2) into a non object/list. Doing nothing...");
    				}
    			else {
    				Log.e("AppBuilder", "mergeFromDSBaseObject() error: cannot merge a non DataSourceBaseObject into a DataSourceObject.");
    				}
    			}
    		return this;
    		} // mergeFromDSBaseObject().

    	/** Returns the data source object from its key or null if invalid. */
    	public static DataSourceBaseObject parseComplexKeywordAndGetValue(String fullkey, DataSourceBaseObject currentDSObject) {
    		// Keys are "->"-separated. "(n)" is a 1-based index into a list; for example,
    		// "items->(2)->title" reads the second entry's title. A non-numeric index, an
    		// out-of-range index or a type mismatch at any step gives null.
    		String[] keys = fullkey.split("->");
    		for(int i = 0; i < keys.length; i++) {
    			String subkey = keys[i];
    			// If this sub-key is a list reference, gets the associated list value.
    			if(subkey.startsWith("(") && subkey.endsWith(")")) {
        			String listIndexStr = subkey.substring(1, subkey.length() - 1);
        			int listIndex;
        			try {
        				listIndex = Integer.parseInt(listIndexStr);
        				}
        			catch(NumberFormatException e) {
        				Log.e("AppBuilder", "Key " + fullkey + " contains an invalid list index");
        				return null;
        				}
        			listIndex--;	// Indexes in the keys start at 1, not 0.
        			if((currentDSObject instanceof DataSourceList) == false)
        				return null; 
        			// After the decrement, "(0)" becomes -1 and is rejected here.
        			if(listIndex < 0 || listIndex >= ((DataSourceList)currentDSObject).items.size())
        				return null; 
        			currentDSObject = ((DataSourceList)currentDSObject).items.get(listIndex);
    				}
    			else {
    				if ((currentDSObject instanceof DataSourceObject) == false) {
    					return null; 
    					}
    				currentDSObject = ((DataSourceObject)currentDSObject).items.get(subkey);
    				if (currentDSObject == null) {
    					return null;
    					}
    				}
    			}
    		return currentDSObject;
    		} // parseComplexKeywordAndGetValue().
    	
    	public void debugPrint() {
    		Log.d("AppBuilder", "xxx");
    		}
		} // DataSourceBaseObject.

    /** Represents an object. */
    public static class DataSourceObject extends DataSourceBaseObject {
    	/**
    	 * Set by replaceTextKeywords() after the first location lookup, whether or not a location
    	 * was found.
    	 */
    	boolean gpsLocSet = false;	// The latest GPS location has been retrieved and put if available.
		public HashMap<String, DataSourceBaseObject> items;
		public DataSourceObject() {
			super();
			items = new HashMap<String, DataSourceBaseObject>();
			}

		// Returns the reference list of recources to use for the repeatables sections rows and records display.
		public DataSourceList getReferenceList() {
			// If we don't have a referenceListKey, just grab the entity of key "items" whose value is a DataSourceList.
			DataSourceBaseObject obj;
			// Without a referenceListKey, the "items" entry is used only when it is a list;
			// otherwise there is no reference list.
			if(referenceListKey == null) {
				Object itemsField = items.get("items");
				obj = (itemsField == null || (itemsField instanceof DataSourceList) == false) ? null : (DataSourceList)itemsField;
				}
			else {
				obj = DataSourceBaseObject.parseComplexKeywordAndGetValue(referenceListKey, this);
				if((obj instanceof DataSourceList) == false)
					obj = null; 
				}
			return (DataSourceList)obj; 
			}

	   	public void debugPrint() {
    		Log.d("AppBuilder", "DataSourceObject:");
    		Iterator<String> it = items.keySet().iterator();
    		while(it.hasNext()) {
    			String key = it.next();
    			Log.d("AppBuilder", "Key: " + key + " Value:");
    			items.get(key).debugPrint();
    			}
    		}
		} // DataSourceObject.

    	
    /** In case of a native object such as Integer, String, or other classic Java object. */
    public static class DataSourceNativeObject extends DataSourceBaseObject {
    	public Object obj;
    	public DataSourceNativeObject(Object inObj) {
    		super();
    		obj = inObj;
    		}
    	public String toString() {
    		return obj.toString();
    		}
    	public void debugPrint() {
	   		Log.d("AppBuilder", toString());
    		}
    	}
    	
    	
    /** Represents a list of items. */
    public static class DataSourceList extends DataSourceBaseObject {
		public ArrayList<DataSourceBaseObject> items; 
		public DataSourceList() {
			super();
			items = new ArrayList<DataSourceBaseObject>();
			}

		// Returns the reference list of recources to use for the repeatables sections rows and records display.
		public DataSourceList getReferenceList() {
			// A list is its own reference list.
			return this;
			}

		public int itemCount() {
		    return items.size();
		} 

    }

}
