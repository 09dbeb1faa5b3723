/*
 * Picks an activity for showing alarms: first the activity that answers the system's show-alarms
 * intent, otherwise the launch activity of the first installed package in a fixed list of clock
 * packages, otherwise null. The component is only returned; starting it is left to the caller.
 */
package com.selvitix.organizer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.AlarmClock;

import java.util.List;

/**
 * Finds the device's clock/alarm application, opened by a tap on the clock.
 */
public class AlarmActivity {

	/** Clock packages of common devices, tried when no app answers ACTION_SHOW_ALARMS. */
	private static final String[] CLOCK_PACKAGES = {
			"com.google.android.deskclock",
			"com.android.deskclock",
			"com.sec.android.app.clockpackage",
			"com.htc.android.worldclock",
			"com.motorola.blur.alarmclock",
			"com.sonyericsson.organizer",
			"com.lge.clock",
			"com.asus.deskclock"
	};

	/**
	 * Returns the component of an installed clock/alarm activity, or null when there is none.
	 */
	public static ComponentName startAlarmActivity(Context context) {
		PackageManager pm = context.getPackageManager();

		List<ResolveInfo> alarms = pm.queryIntentActivities(new Intent(AlarmClock.ACTION_SHOW_ALARMS), 0);
		// When several activities answer, the first one returned by the package manager is taken.
		if (alarms != null && !alarms.isEmpty()) {
			ActivityInfo ai = alarms.get(0).activityInfo;
			return new ComponentName(ai.packageName, ai.name);
		}

		for (String pkg : CLOCK_PACKAGES) {
			// Null when the package is not installed or has no launcher activity, so the loop
			// moves on to the next name; list order decides which clock wins.
			Intent launch = pm.getLaunchIntentForPackage(pkg);
			if (launch != null && launch.getComponent() != null)
				return launch.getComponent();
		}
		return null;
	}
}
