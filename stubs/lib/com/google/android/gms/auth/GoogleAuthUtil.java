// Stand-in for Play services' GoogleAuthUtil: an in-memory sign-in service. A try or a test registers
// accounts with their OAuth2 tokens (addAccount); getToken hands out the token of a registered account
// and refuses unknown ones.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class GoogleAuthUtil {
	/** Account name -> token. */
	private static final Map<String, String> tokens = new HashMap<String, String>();

	private GoogleAuthUtil() {
	}

	public static synchronized void addAccount(String accountName, String token) {
		tokens.put(accountName, token);
	}

	public static synchronized void clear() {
		tokens.clear();
	}

	public static synchronized String getToken(Context context, String accountName, String scope)
			throws IOException, GoogleAuthException {
		// Any scope yields the same token, unlike Play services.
		String token = accountName == null ? null : tokens.get(accountName);
		if (token == null) {
			throw new GoogleAuthException("BadUsername");
		}
		return token;
	}

	/** The token is revoked: its account gets no token until registered again. */
	public static synchronized void invalidateToken(Context context, String token) {
		// Play services would instead issue a fresh token next time.
		tokens.values().remove(token);
	}
}
