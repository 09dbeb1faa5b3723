// Stand-in for the Facebook SDK 3.x GraphObject: a Graph API object as JSON.
package com.facebook.model;

import org.json.JSONObject;

/**
 * A class here, where the SDK's GraphObject is an interface.
 */
public class GraphObject {
	private final JSONObject json;

	public GraphObject(JSONObject json) {
		this.json = json;
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}
}
