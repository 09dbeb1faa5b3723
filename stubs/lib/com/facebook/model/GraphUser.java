// Stand-in for the Facebook SDK 3.x GraphUser: a user object of the graph.
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject {
	public GraphUser(JSONObject json) {
		super(json);
	}

	public String getFirstName() {
		return (String) getInnerJSONObject().opt("first_name");
	}

	public String getLastName() {
		return (String) getInnerJSONObject().opt("last_name");
	}
}
