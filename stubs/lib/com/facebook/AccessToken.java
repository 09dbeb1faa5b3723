// Stand-in for the Facebook SDK 3.x AccessToken: a token string the in-memory graph (InMemoryFacebook) checks.
package com.facebook;

import java.util.Date;
import java.util.List;

public final class AccessToken {
	private final String token;

	private AccessToken(String token) {
		this.token = token;
	}

	public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime,
			Date lastRefreshTime, AccessTokenSource accessTokenSource, List<String> permissions) {
		// Only the token string is kept; the SDK's token also keeps the expiry, source and
		// permissions.
		return new AccessToken(accessToken);
	}

	String getToken() {
		return token;
	}
}
