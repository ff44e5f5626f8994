/*
 * Builds the notification list from the reply's notifications array, one PushNotification per
 * element in array order. A missing array or a non-object element throws JSONException to the
 * caller.
 */
package com.brinetec.key6b8903fa.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** The notifications of the getpush reply: {"result":"available","notifications":[{...}, ...]}. */
public class PushNotificationList {
	public ArrayList<PushNotification> notifications = new ArrayList<PushNotification>();

	public PushNotificationList(JSONObject jobj) throws JSONException {
		JSONArray list = jobj.getJSONArray("notifications");
		for (int i = 0; i < list.length(); i++) {
			notifications.add(new PushNotification(list.getJSONObject(i)));
		}
	}
}
