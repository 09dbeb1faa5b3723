// Stand-in for linkedin-j's LinkedInOAuthService: the sign-in steps, answered by the in-memory
// LinkedIn (com.google.code.linkedinapi.client.LinkedIn).
package com.google.code.linkedinapi.client.oauth;

import com.google.code.linkedinapi.client.LinkedIn;

public class LinkedInOAuthService {
	public LinkedInRequestToken getOAuthRequestToken() {
		return LinkedIn.newRequestToken();
	}

	/** Fails (IllegalStateException) unless the verifier is the code shown for this request token. */
	public LinkedInAccessToken getOAuthAccessToken(LinkedInRequestToken requestToken, String verifier) {
		return LinkedIn.exchange(requestToken, verifier);
	}
}
