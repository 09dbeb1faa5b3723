// Stand-in for the Kate VK API Comment model (date in seconds) and its JSON form.
package com.perm.kate.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment {
	public long from_id;
	public long date;
	public String message;

	public Comment(long from_id, long date, String message) {
		this.from_id = from_id;
		this.date = date;
		this.message = message;
	}

	public static Comment parse(JSONObject o) {
		return new Comment(o.optLong("from_id"), o.optLong("date"), o.optString("text", null));
	}

	JSONObject toJson() throws JSONException {
		return new JSONObject().put("from_id", from_id).put("date", date).put("text", message);
	}
}
