/*
 * Turns a news feed into the list data source of a dynamic list. fetchDataSource either answers at
 * once, when a list is already loaded or there is no URL or no network, or starts a background
 * RSSStreamService fetch whose observer callbacks finish the job later. Each path clears
 * dso.executing before calling notifyDataSourceReceived, and the success path first stores the
 * converted list in dsm.dsObj and its size in dsm.totalItems.
 */
package com.brinetec.key6b8903fa.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.brinetec.key6b8903fa.R;

/**
 * Data source of a dynamic list fed by a news feed ("newsfeed:<feed url>"): the RSS or Atom feed's
 * items, fetched by RSSStreamService, as a list of objects with the keys title, link, description,
 * content, picture, date (date://<unix time>) and categories.
 */
public class NewsDataSourceMng {

	public static void fetchDataSource(DataSourceMng.DataSourceReceiver dsr, final DataSourceMng dsm, final DataSourceMng.DataSourceOperation dso, DataSourceMng.DataSourceFetch fetch) {
		final Context context = dsm.getContext();

		// The whole feed comes at once: nothing more to fetch once it is here.
		if (dsm.dsObj != null && dsm.dsObj.getReferenceList() != null && dsm.dsObj.getReferenceList().items.size() > 0) {
			dso.executing = false;
			dsm.notifyDataSourceReceived();
			return;
		}

		// The feed URL is the action's first parameter. When it is null or empty, or the device is
		// offline, the operation ends with the data source left as it was, and receivers are still
		// notified so they stop waiting.
		String feedUrl = dso.action.param(0);
		if (feedUrl == null || feedUrl.equals("") || !Utils.isNetworkAvailable(context)) {
			dso.executing = false;
			dsm.notifyDataSourceReceived();
			return;
		}

		RSSStreamService service = new RSSStreamService(context, new RSSStreamService.RSSStreamObserver() {
			public void setStreamContent(RSSStream stream) {
				DataSourceMng.DataSourceList dsl = new DataSourceMng.DataSourceList();
				for (int i = 0; i < stream.items.size(); i++) {
					RSSStream.Item item = stream.items.get(i);
					DataSourceMng.DataSourceObject obj = new DataSourceMng.DataSourceObject();
					obj.items.put("title", new DataSourceMng.DataSourceNativeObject(item.title));
					obj.items.put("link", new DataSourceMng.DataSourceNativeObject(item.link));
					obj.items.put("description", new DataSourceMng.DataSourceNativeObject(item.description));
					obj.items.put("content", new DataSourceMng.DataSourceNativeObject(item.content_encoded));
					obj.items.put("picture", new DataSourceMng.DataSourceNativeObject(item.picture));
					obj.items.put("date", new DataSourceMng.DataSourceNativeObject(item.date == null ? "" : "date://" + (item.date.getTime() / 1000)));
					obj.items.put("categories", new DataSourceMng.DataSourceNativeObject(item.categoriesString()));
					dsl.items.add(obj);
				}
				dsm.totalItems = dsl.items.size();
				dsm.dsObj = dsl;
				dso.executing = false;
				dsm.notifyDataSourceReceived();
			}

			// On failure the list is left unchanged, and receivers are notified only once the user
			// presses OK on the error dialog.
			public void setStreamFetchingError() {
				Log.e("BrineTec", "News feed data source could not be read.");
				dso.executing = false;
				AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setTitle(R.string.something_happened);
				alertDialog.setMessage(context.getString(R.string.rss_stream_not_read));
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						dsm.notifyDataSourceReceived();
					}
				});
				alertDialog.show();
			}

			public void saveStreamBuffer(String buffer) {
			}
		}, feedUrl);
		service.backgroundFetchStream();
	}
}
