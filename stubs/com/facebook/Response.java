// Stand-in for the Facebook Android SDK's Response (outside service, not rebuilt): a request's answer, its graph
// object (null when the request failed) and its error.
package com.facebook;

import org.json.JSONObject;

public class Response {
	public static class GraphObject {
		private final JSONObject innerJSONObject;

		GraphObject(JSONObject innerJSONObject) {
			this.innerJSONObject = innerJSONObject;
		}

		public JSONObject getInnerJSONObject() {
			return innerJSONObject;
		}
	}

	private final GraphObject graphObject;
	private final FacebookRequestError error;

	Response(GraphObject graphObject, FacebookRequestError error) {
		this.graphObject = graphObject;
		this.error = error;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
