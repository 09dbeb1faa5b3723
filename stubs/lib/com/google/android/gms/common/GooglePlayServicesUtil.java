// Stand-in for Play services' GooglePlayServicesUtil: Play services count as installed and current.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	/** 0 is ConnectionResult.SUCCESS. */
	public static int isGooglePlayServicesAvailable(Context context) {
		return 0;
	}

	/** Missing (1), update required (2), disabled (3) and invalid (9) are the states a user can fix. */
	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		// Only a message with OK; the real dialog offers a button to install, update or enable
		// Play services.
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services are not available (error " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
