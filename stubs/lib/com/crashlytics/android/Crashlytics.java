// Stand-in for Crashlytics: crash reporting is not wired up; start only marks that the app asked for it.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {
	private static boolean started;

	public static void start(Context context) {
		started = true;
	}

	public static boolean isStarted() {
		return started;
	}
}
