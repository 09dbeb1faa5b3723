// Stand-in for linkedin-j's LinkedInRequestToken: a pending sign-in and the page to approve it.
package com.google.code.linkedinapi.client.oauth;

public class LinkedInRequestToken {
	private final String token;
	private final String authorizationUrl;

	public LinkedInRequestToken(String token, String authorizationUrl) {
		this.token = token;
		this.authorizationUrl = authorizationUrl;
	}

	public String getToken() { return token; }
	public String getAuthorizationUrl() { return authorizationUrl; }
}
