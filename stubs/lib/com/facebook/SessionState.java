// Stand-in for the Facebook SDK 3.x SessionState: the states a stand-in Session goes through.
package com.facebook;

public enum SessionState {
	/**
	 * The SDK also has created, opening and login-failed states.
	 */
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED;

	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}
