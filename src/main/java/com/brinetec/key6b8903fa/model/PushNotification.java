package com.brinetec.key6b8903fa.model;

import org.json.JSONObject;

/**
 * One notification of the getpush reply.
 * type: MSG (message opening the screen "screen"), APPUPDATE, EVTOFFER (new event/offer),
 * OPENURL (opens the URL given in "screen").
 */
public class PushNotification {
	public String type;
	public String title;
	public String message;
	public String screen;

	public PushNotification(JSONObject jobj) {
		type = jobj.optString("type");
		title = jobj.optString("title");
		message = jobj.optString("message");
		screen = jobj.optString("screen");
	}

	public boolean isValidNotification() {
		if (type.equals("APPUPDATE"))
			return true;
		if (type.equals("MSG") || type.equals("EVTOFFER"))
			return !message.equals("");
		if (type.equals("OPENURL"))
			return !message.equals("") && !screen.equals("");
		return false;
	}
}
