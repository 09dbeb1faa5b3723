// Stand-in for linkedin-j's LinkedInApiClientFactory.
package com.google.code.linkedinapi.client;

import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;

public class LinkedInApiClientFactory {
	/**
	 * The consumer key and secret are ignored here, unlike linkedin-j, whose factory uses them to
	 * sign each request.
	 */
	public static LinkedInApiClientFactory newInstance(String consumerKey, String consumerSecret) {
		return new LinkedInApiClientFactory();
	}

	public LinkedInApiClient createLinkedInApiClient(String token, String tokenSecret) {
		return new LinkedInApiClient(token, tokenSecret);
	}

	public LinkedInApiClient createLinkedInApiClient(LinkedInAccessToken accessToken) {
		return new LinkedInApiClient(accessToken.getToken(), accessToken.getTokenSecret());
	}
}
