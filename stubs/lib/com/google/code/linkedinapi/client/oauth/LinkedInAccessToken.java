// Stand-in for linkedin-j's LinkedInAccessToken: token, secret and expiry of a sign-in.
package com.google.code.linkedinapi.client.oauth;

import java.util.Date;

public class LinkedInAccessToken {
	private final String token;
	private final String tokenSecret;
	private final Date expirationTime;

	public LinkedInAccessToken(String token, String tokenSecret, Date expirationTime) {
		this.token = token;
		this.tokenSecret = tokenSecret;
		this.expirationTime = expirationTime;
	}

	public String getToken() { return token; }
	public String getTokenSecret() { return tokenSecret; }
	public Date getExpirationTime() { return expirationTime; }
}
