// Stand-in for Google Analytics v3's Tracker: keeps the fields set on it and records every hit it is
// sent in memory; nothing leaves the device.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	private final Map<String, String> fields = new HashMap<String, String>();
	private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();

	Tracker(String trackingId) {
		if (trackingId != null) {
			fields.put("&tid", trackingId);
		}
	}

	public synchronized void set(String key, String value) {
		fields.put(key, value);
	}

	/** A hit carries the tracker's fields, overridden by the ones sent with it. */
	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(fields);
		hit.putAll(params);
		sentHits.add(hit);
	}

	/** For tries and tests: the hits sent so far, oldest first. */
	public synchronized List<Map<String, String>> getSentHits() {
		return new ArrayList<Map<String, String>>(sentHits);
	}
}
