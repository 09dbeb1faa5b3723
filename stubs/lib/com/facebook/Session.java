// Stand-in for the Facebook SDK 3.x Session: a signed-in (or closed) session holding the access token.
// State changes are reported on the main thread to the session's own callback and, while the session
// is the active one, to the screens in front (UiLifecycleHelper between onResume and onPause).
package com.facebook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {
	private static Session activeSession;
	private static final List<StatusCallback> screenCallbacks = new ArrayList<StatusCallback>();

	private final StatusCallback callback;
	private SessionState state = SessionState.OPENED;
	private String accessToken;

	private Session(String accessToken, StatusCallback callback) {
		this.accessToken = accessToken;
		this.callback = callback;
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public static synchronized void setActiveSession(Session session) {
		// The session being replaced stays open here, unlike the SDK, which closes it.
		activeSession = session;
	}

	public static Session openActiveSessionWithAccessToken(Context context, AccessToken accessToken,
			StatusCallback callback) {
		Session session = new Session(accessToken.getToken(), callback);
		setActiveSession(session);
		session.report();
		return session;
	}

	public void closeAndClearTokenInformation() {
		// Only the in-memory token is dropped; the SDK also wipes its saved token cache.
		accessToken = null;
		close();
	}

	public void close() {
		if (!state.isClosed()) {
			state = SessionState.CLOSED;
			report();
		}
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public SessionState getState() {
		return state;
	}

	public String getAccessToken() {
		return accessToken;
	}

	static synchronized void addScreenCallback(StatusCallback callback) {
		if (callback != null && !screenCallbacks.contains(callback)) {
			screenCallbacks.add(callback);
		}
	}

	static synchronized void removeScreenCallback(StatusCallback callback) {
		screenCallbacks.remove(callback);
	}

	private void report() {
		final SessionState reported = state;
		final List<StatusCallback> targets = new ArrayList<StatusCallback>();
		if (callback != null) {
			targets.add(callback);
		}
		synchronized (Session.class) {
			if (this == activeSession) {
				targets.addAll(screenCallbacks);
			}
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (StatusCallback target : targets) {
					target.call(Session.this, reported, null);
				}
			}
		});
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}
}
