// Stand-in for Google Analytics v3's EasyTracker: the app-wide tracker, recording in memory (see Tracker).
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker extends Tracker {
	private static EasyTracker instance;

	private EasyTracker() {
		// No tracking id is read from analytics.xml, unlike v3's EasyTracker.
		super(null);
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}
}
