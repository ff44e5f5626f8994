package com.brinetec.key6b8903fa.model;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.brinetec.key6b8903fa.R;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helper that runs paginated JSON fetches into a DataSourceMng and appends each page to its
 * data. Only the most recent task is tracked.
 */
public class JSONHTTPDataSourceManager {

    public static ProgressDialog progressDialog = null;

    private static DataSourceMng dsm;

    /**
     * Fetch a data source, that is a list whose items result from a JSON request that
     * is made to get them.
     *
     * @param dsr
     */
    public static void fetchJSONHTTPDataSource(DataSourceMng.DataSourceReceiver dsr, DataSourceMng dsm, DataSourceMng.DataSourceOperation dso, DataSourceMng.DataSourceFetch fetch) {
        dsm.getContext();
        // Each call replaces the shared manager and task, so stopFetchingJSONHTTPDataSource
        // cancels only the latest fetch.
        JSONHTTPDataSourceManager.dsm = dsm;

        fetchJSONTask = new FetchJSONTask(dsr, dsm, dso, fetch);
        fetchJSONTask.execute();
    }

    static FetchJSONTask fetchJSONTask = null;
    public static void stopFetchingJSONHTTPDataSource() {
        Log.v("Make me Droid", "Cancelling JSON data source fetching");
        // cancel(false) does not interrupt a request already running. After cancellation
        // publishProgress no longer delivers to onProgressUpdate, so neither the receiver
        // notification nor the dso.executing reset takes place.
        fetchJSONTask.cancel(false);
    }

    /**
     * Results travel through publishProgress rather than onPostExecute. onProgressUpdate therefore
     * runs on the UI thread with exactly one of "found", "empty" or "error" per task.
     */
    static class FetchJSONTask extends AsyncTask<Void, String, Void> {

        DataSourceMng.DataSourceReceiver dsr;
        DataSourceMng dsm;
        DataSourceMng.DataSourceOperation dso;
        DataSourceMng.DataSourceFetch fetch;
        String baseList = "";
        String response;
        Context context;

        public FetchJSONTask(DataSourceMng.DataSourceReceiver dsr, DataSourceMng dsm, DataSourceMng.DataSourceOperation dso, DataSourceMng.DataSourceFetch fetch) {
            this.context = dsm.getContext();
            this.dsr = dsr;
            this.dso = dso;
            this.dsm = dsm;
            this.fetch = fetch;
        }

        @Override
        protected Void doInBackground(Void... params) {

            Boolean sent = false;

            if (!Utils.isNetworkAvailable(context)) {
                publishProgress("empty");
            } else {
                String url = Utils.encodeWholeURL(dso.action.param(0));
                if (url == null || url.equals("")) {
                    publishProgress("empty");
                } else {

                    // Start after the items already received
                    int startIndex = 0;
                    // The paging offset is the number of reference list items already held. With
                    // 40 items received the request asks for si=40, so the server returns the next
                    // page. With no base object or no reference list it starts at 0.
                    if ((dsm.getDataSourceBaseObject()!=null) && (dsm.getDataSourceBaseObject().getReferenceList()!=null)) {
                        // Reference list exists
                        startIndex = dsm.getDataSourceBaseObject().getReferenceList().items.size();
                    }

                    // A URL that already has a query gets "&si=..." and one without gets
                    // "?si=...", so the paging parameters never start a second query string.
                    if (url.contains("?")) {
                        // Verify if the URL already contains parameters
                        url += "&";
                    } else {
                        url += "?";
                    }
                    url += "si="+startIndex;
                    url += "&cnt="+fetch.ITEM_COUNT;
                    // The single-argument encode uses the platform default charset.
                    url += "&s="+URLEncoder.encode(fetch.search);
                    url += "&sort="+URLEncoder.encode(fetch.sort);
                    // Any direction other than SORT_ASCENDING is sent as 1.
                    url += "&sortdir="+(fetch.sortDirection == DataSourceMng.SortDirection.SORT_ASCENDING ? 0 : 1);
                    url += "&deviceID=" + Utils.getDeviceId(context);
                    // Execute the page
                    System.out.println("Requesting JSON, si=" + startIndex);
                    ByteArrayOutputStream baos = Utils.getRemoteUTF8File(url);
                    if (baos != null) {
                        // Kept in a field so onProgressUpdate, on the UI thread, can read the body
                        // published as "found".
                        response = baos.toString();

                        System.out.println(response);
                        if (response != null) {
                            publishProgress("found");
                            sent = true;
                        }
                    }

                    // Report an error if nothing was received
                    if (!sent) {
                        publishProgress("error");
                    }
                }
            }

            return null;
        }

        protected void onProgressUpdate( String... result ) {
            String res = result[0];
            boolean responseHandled = false;

            if (res.equals("found")) {

                // Locate the start of the JSON object or array
                int objStartPos = response.indexOf("{");
                int arrayStartPos = response.indexOf("[");
                if ((objStartPos != -1) || (arrayStartPos != -1)) {

                    if ((objStartPos != -1) && ((arrayStartPos == -1) || (objStartPos < arrayStartPos))) {
                        // Response is an object
                        response = response.substring(objStartPos);
                    } else {
                        // Response is an array
                        response = response.substring(arrayStartPos);
                    }

                    // Offers the new list items in the DataSource Mng object.
                    appendResponseToDataSourceList(dsm, response);

                    // Set the reference list key when one is given.
                    if ((dsm.dsObj!=null) && (dso.action.param(1)!=null) && (!dso.action.param(1).trim().equals(""))) {
                        // This runs after the append because dsObj may have just been created by
                        // it. A blank or missing second parameter keeps the current key.
                        dsm.dsObj.referenceListKey = dso.action.param(1);
                    }

                    // Notify that the data source was received
                    dsm.notifyDataSourceReceived();
                    responseHandled = true;
                }



            } else if (res.equals("empty")) {
                // No network or no URL counts as a received, empty result. The receiver is
                // notified and no alert is shown.
                dsm.notifyDataSourceReceived();
                responseHandled = true;
            }

            // On this path the receiver is notified only when the alert is dismissed with OK.
            if (!responseHandled) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle(R.string.something_happened);
                alertDialog.setMessage(context.getString(R.string.request_could_not_be_sent));
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        dsm.notifyDataSourceReceived();
                    }
                });
                alertDialog.show();
            }

            // Set the data source request as terminated
            dso.executing = false;
        }
    };


    /**
     * Convert recursively a JSONObject to a DataSourceObject.
     * @param jsonObject
     * @param listItem
     */
    public static void recConvertJSONObjectToDSObject(JSONObject jsonObject, DataSourceMng.DataSourceObject listItem) {
        try {
            // Parse all keys into the source list item
            Iterator<String> keysIter = jsonObject.keys();
            while (keysIter.hasNext()) {
                String key = keysIter.next();

                // Null values become empty strings
                Object value = jsonObject.get(key);
                // JSONObject.NULL values are stored as an empty-string native object rather than
                // skipped.
                if (jsonObject.isNull(key)) value = "";

                if (value instanceof JSONArray) {
                    // Value item is a JSON array (converts to MMD app list)
                    DataSourceMng.DataSourceList child = new DataSourceMng.DataSourceList();
                    JSONHTTPDataSourceManager.recConvertJSONArrayToDSList((JSONArray)value, child);
                    listItem.items.put(key, child);
                } else if (value instanceof JSONObject) {
                    // Value item is a JSON object (converts to MMD app object)
                    DataSourceMng.DataSourceObject child = new DataSourceMng.DataSourceObject();
                    JSONHTTPDataSourceManager.recConvertJSONObjectToDSObject((JSONObject)value, child);
                    listItem.items.put(key, child);
                } else if (value instanceof Object)  {
                    // Value is a regular object
                    DataSourceMng.DataSourceNativeObject dsnativeObj = new DataSourceMng.DataSourceNativeObject(value);
                    listItem.items.put(key, dsnativeObj);
                } else {
                    System.out.println("TMP DEBUG unhandled JSON key " + key + " type " + value.getClass());
                }
            }
        } catch (JSONException e) {
            // On failure the keys converted so far stay in listItem, giving a partial object.
            e.printStackTrace();
        }
    }

    /**
     * Convert recursively a JSONArray to a DataSourceList.
     * @param listItems
     * @param dsl
     */
    public static void recConvertJSONArrayToDSList(JSONArray listItems, DataSourceMng.DataSourceList dsl) {
        try {
            for (int index=0; index<listItems.length(); index++) {
                // Convert each array entry
                Object value = listItems.get(index);

                if (value instanceof JSONArray) {
                    // Value item is a JSON array (converts to MMD app list)
                    DataSourceMng.DataSourceList child = new DataSourceMng.DataSourceList();
                    JSONHTTPDataSourceManager.recConvertJSONArrayToDSList((JSONArray)value, child);
                    dsl.items.add(child);
                } else if (value instanceof JSONObject) {
                    // Value item is a JSON object (converts to MMD app object)
                    DataSourceMng.DataSourceObject child = new DataSourceMng.DataSourceObject();
                    JSONHTTPDataSourceManager.recConvertJSONObjectToDSObject((JSONObject)value, child);
                    dsl.items.add(child);
                } else if (value instanceof Object)  {
                    // Value is a regular object
                    DataSourceMng.DataSourceNativeObject dsnativeObj = new DataSourceMng.DataSourceNativeObject(value);
                    dsl.items.add(dsnativeObj);
                } else {
                    System.out.println("TMP DEBUG unhandled JSON array entry " + value + " type " + value.getClass());
                }
            }
        } catch (JSONException e) {
            // Entries converted before a failure stay in dsl.
            e.printStackTrace();
        }
    }


    /**
     * Append the current response to the data source list. This list is cumulative
     * across paginated requests.
     */
    public static void appendResponseToDataSourceList(DataSourceMng dsm, String response) {

        // The response is either an object or an array
        try {
            // onProgressUpdate has already cut the response to start at its first bracket, so the
            // first character tells an array from an object.
            if (response.startsWith("[")) {
                // First convert the JSON string into a JSON array object.
                JSONArray json = new JSONArray(response);

                // The total number of records in the request is the size of the array
                dsm.totalItems = json.length();

                // Only the first response builds dsObj. Later pages leave it in place and add only
                // their reference list items to the current one, so any other keys of later pages
                // are dropped.
                if (dsm.dsObj ==null) {
                    // Build the basis of the ds object

                    // Convert recursively the JSON structure to a data source structure (app-specific).
                    dsm.dsObj = new DataSourceMng.DataSourceList();
                    JSONHTTPDataSourceManager.recConvertJSONArrayToDSList(json, (DataSourceMng.DataSourceList)dsm.dsObj);

                } else {
                    // Convert the JSON to a temporary data source object
                    // append all new items to the current data source object.
                    DataSourceMng.DataSourceList newDSObj = new DataSourceMng.DataSourceList();
                    JSONHTTPDataSourceManager.recConvertJSONArrayToDSList(json, newDSObj);

                    // Extract the reference list (received reference list items)
                    DataSourceMng.DataSourceList newRefList = newDSObj.getReferenceList();

                    // Add the reference list items to the current reference list
                    DataSourceMng.DataSourceList currentRefList = dsm.dsObj.getReferenceList();
                    currentRefList.items.addAll(newRefList.items);
                }

            } else {
                JSONObject json = new JSONObject(response);

                // The total number of records is a "totalItems" item
                if (json.has("totalItems")) {
                    dsm.totalItems = json.getInt("totalItems");
                } else {
                    // A missing "totalItems" key gives 0. A non-numeric one throws and ends in the
                    // catch below.
                    dsm.totalItems = 0;
                }

                if (dsm.dsObj ==null) {
                    // Build the basis of the ds object

                    // Convert recursively the JSON structure to a data source structure (app-specific).
                    dsm.dsObj = new DataSourceMng.DataSourceObject();
                    JSONHTTPDataSourceManager.recConvertJSONObjectToDSObject(json, (DataSourceMng.DataSourceObject)dsm.dsObj);
                } else {
                    // Convert the JSON to a temporary data source object
                    // append all new items to the current data source object.
                    DataSourceMng.DataSourceObject newDSObj = new DataSourceMng.DataSourceObject();
                    JSONHTTPDataSourceManager.recConvertJSONObjectToDSObject(json, newDSObj);

                    // Extract the reference list (received reference list items)
                    DataSourceMng.DataSourceList newRefList = newDSObj.getReferenceList();

                    // Add the reference list items to the current reference list
                    DataSourceMng.DataSourceList currentRefList = dsm.dsObj.getReferenceList();
                    currentRefList.mergeFromDSBaseObject(newRefList);
                }
            }

        } catch (JSONException e) {

            // A parse failure leaves dsObj and totalItems unchanged, since both are assigned only
            // after parsing succeeds. onProgressUpdate still notifies the receiver afterwards.
            Log.e("Make me Droid", "Invalid JSON content in parseDataSourceListResponse()");
            e.printStackTrace();
        }

    }


}
