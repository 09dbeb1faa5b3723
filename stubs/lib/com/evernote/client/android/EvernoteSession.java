// Stand-in for the Evernote Android SDK's EvernoteSession: logs in the user registered with
// InMemoryEvernote (as the user would on Evernote's login page) and hands out store clients that read
// that user's account.
package com.evernote.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

public class EvernoteSession {
	public static final int REQUEST_CODE_OAUTH = 14390;

	private static EvernoteSession instance;

	private final ClientFactory clientFactory = new ClientFactory(this);
	private boolean loggedIn;

	public enum EvernoteService {
		SANDBOX,
		PRODUCTION
	}

	private EvernoteSession() {
	}

	public static synchronized EvernoteSession getInstance(Context context, String consumerKey, String consumerSecret,
			EvernoteService evernoteService) {
		if (instance == null) {
			instance = new EvernoteSession();
		}
		return instance;
	}

	static synchronized void reset() {
		instance = null;
	}

	public synchronized boolean isLoggedIn() {
		return loggedIn;
	}

	/**
	 * Logs in the registered user, if any, and reports to the activity's onActivityResult with
	 * REQUEST_CODE_OAUTH: RESULT_OK when logged in, RESULT_CANCELED when nobody could log in.
	 */
	public void authenticate(Context context) {
		synchronized (this) {
			loggedIn = InMemoryEvernote.getUser() != null;
		}
		final int resultCode = isLoggedIn() ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		final Activity activity = (Activity) context;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
							int.class, int.class, Intent.class);
					onActivityResult.setAccessible(true);
					onActivityResult.invoke(activity, REQUEST_CODE_OAUTH, resultCode, null);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	public synchronized void logOut(Context context) throws InvalidAuthenticationException {
		if (!loggedIn) {
			throw new InvalidAuthenticationException("Not logged in");
		}
		loggedIn = false;
	}

	public ClientFactory getClientFactory() {
		return clientFactory;
	}
}
