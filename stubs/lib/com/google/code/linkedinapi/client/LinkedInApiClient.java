// Stand-in for linkedin-j's LinkedInApiClient: answers from the in-memory LinkedIn for a valid
// access token, else throws IllegalStateException.
package com.google.code.linkedinapi.client;

import com.google.code.linkedinapi.client.enumeration.NetworkUpdateType;
import com.google.code.linkedinapi.schema.Network;
import com.google.code.linkedinapi.schema.Person;

import java.util.Date;
import java.util.Set;

public class LinkedInApiClient {
	private final String token;
	private final String tokenSecret;

	LinkedInApiClient(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public Person getProfileForCurrentUser() {
		return LinkedIn.member(token, tokenSecret);
	}

	/** Updates of the member's network, newest first; the hidden-members flag has no effect here. */
	public Network getNetworkUpdates(Set<NetworkUpdateType> types, int start, int count, Date startDate, Date endDate,
			boolean showHiddenMembers) {
		return LinkedIn.updates(false, token, tokenSecret, types, start, count, startDate, endDate);
	}

	/** The member's own updates, newest first. */
	public Network getUserUpdates(Set<NetworkUpdateType> types, int start, int count, Date startDate, Date endDate) {
		return LinkedIn.updates(true, token, tokenSecret, types, start, count, startDate, endDate);
	}
}
