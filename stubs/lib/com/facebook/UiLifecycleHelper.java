// Stand-in for the Facebook SDK 3.x UiLifecycleHelper: while its activity is resumed, its callback hears
// the active session's state changes. Sign-in needs no activity of its own and no saved state, so the
// other lifecycle calls have nothing to do.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
		Session.addScreenCallback(callback);
	}

	public void onPause() {
		Session.removeScreenCallback(callback);
	}

	public void onDestroy() {
	}

	/**
	 * Ignored here; the SDK passes the result on to the active session to finish a login.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onSaveInstanceState(Bundle outState) {
	}
}
