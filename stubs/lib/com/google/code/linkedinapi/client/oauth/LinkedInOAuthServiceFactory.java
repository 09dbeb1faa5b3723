// Stand-in for linkedin-j's LinkedInOAuthServiceFactory.
package com.google.code.linkedinapi.client.oauth;

public class LinkedInOAuthServiceFactory {
	private static final LinkedInOAuthServiceFactory INSTANCE = new LinkedInOAuthServiceFactory();

	public static LinkedInOAuthServiceFactory getInstance() { return INSTANCE; }

	/**
	 * The consumer key and secret are ignored; linkedin-j signs the sign-in requests with them.
	 */
	public LinkedInOAuthService createLinkedInOAuthService(String consumerKey, String consumerSecret) {
		return new LinkedInOAuthService();
	}
}
