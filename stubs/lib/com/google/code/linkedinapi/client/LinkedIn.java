// In-memory LinkedIn behind the linkedin-j stand-in (no such class in linkedin-j). Tries and tests
// fill it through the static API (reset, setMember, addConnection, addNetworkUpdate,
// addUserUpdate) and read the code a user would see on the authorization page (getAccessCode).
package com.google.code.linkedinapi.client;

import com.google.code.linkedinapi.client.enumeration.NetworkUpdateType;
import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;
import com.google.code.linkedinapi.client.oauth.LinkedInRequestToken;
import com.google.code.linkedinapi.schema.Network;
import com.google.code.linkedinapi.schema.NetworkUpdateReturnType;
import com.google.code.linkedinapi.schema.Person;
import com.google.code.linkedinapi.schema.Update;
import com.google.code.linkedinapi.schema.UpdateContent;
import com.google.code.linkedinapi.schema.Updates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public final class LinkedIn {
	/** Lifetime of an access token: 60 days. */
	public static final long TOKEN_LIFE = 60L * 24 * 60 * 60 * 1000;

	private static final Random random = new Random();
	private static Person member;
	private static final List<Update> networkUpdates = new ArrayList<Update>();
	private static final List<Update> userUpdates = new ArrayList<Update>();
	/** Pending request token -> access code shown on its authorization page. */
	private static final Map<String, String> codes = new HashMap<String, String>();
	private static final Map<String, LinkedInAccessToken> accessTokens = new HashMap<String, LinkedInAccessToken>();

	private LinkedIn() {
	}

	/** Forgets the member, updates and every token. */
	public static synchronized void reset() {
		member = null;
		networkUpdates.clear();
		userUpdates.clear();
		codes.clear();
		accessTokens.clear();
	}

	/** Registers the account that signs in; getProfileForCurrentUser answers with it. */
	public static synchronized Person setMember(String firstName, String lastName) {
		member = new Person(firstName, lastName);
		return member;
	}

	/** Adds a connection of the member (member.getConnections()) and returns it. */
	public static synchronized Person addConnection(String firstName, String lastName) {
		Person p = new Person(firstName, lastName);
		member.getConnections().getPersonList().add(p);
		return p;
	}

	/** An update from the member's network, at timestamp (ms). */
	public static synchronized Update addNetworkUpdate(NetworkUpdateReturnType type, long timestamp, UpdateContent content) {
		Update u = new Update(type, timestamp, content);
		networkUpdates.add(u);
		return u;
	}

	/** An update of the member's own, at timestamp (ms). */
	public static synchronized Update addUserUpdate(NetworkUpdateReturnType type, long timestamp, UpdateContent content) {
		Update u = new Update(type, timestamp, content);
		userUpdates.add(u);
		return u;
	}

	/** The code a user reads on the authorization page of a pending request token; null if none. */
	public static synchronized String getAccessCode(LinkedInRequestToken requestToken) {
		return requestToken == null ? null : codes.get(requestToken.getToken());
	}

	/** Used by LinkedInOAuthService. */
	public static synchronized LinkedInRequestToken newRequestToken() {
		String token = Long.toHexString(random.nextLong());
		codes.put(token, String.valueOf(10000 + random.nextInt(90000)));
		// The URL is not LinkedIn's page; the code is read through getAccessCode.
		return new LinkedInRequestToken(token, "http://127.0.0.1/uas/oauth/authorize?oauth_token=" + token);
	}

	/** Used by LinkedInOAuthService; a request token is good for one exchange. */
	public static synchronized LinkedInAccessToken exchange(LinkedInRequestToken requestToken, String verifier) {
		String code = getAccessCode(requestToken);
		if (member == null || code == null || verifier == null || !code.equals(verifier.trim()))
			throw new IllegalStateException("oauth_problem=permission_denied");
		codes.remove(requestToken.getToken());
		LinkedInAccessToken t = new LinkedInAccessToken(Long.toHexString(random.nextLong()),
				Long.toHexString(random.nextLong()), new Date(System.currentTimeMillis() + TOKEN_LIFE));
		accessTokens.put(t.getToken(), t);
		return t;
	}

	static synchronized Person member(String token, String secret) {
		LinkedInAccessToken t = accessTokens.get(token);
		if (member == null || t == null || !t.getTokenSecret().equals(secret)
				|| t.getExpirationTime().getTime() <= System.currentTimeMillis())
			throw new IllegalStateException("invalid access token");
		return member;
	}

	static synchronized Network updates(boolean own, String token, String secret, Set<NetworkUpdateType> types,
			int start, int count, Date from, Date to) {
		member(token, secret);
		List<Update> found = new ArrayList<Update>();
		for (Update u : own ? userUpdates : networkUpdates) {
			long time = u.getTimestamp();
			if (types.contains(u.getUpdateType().getRequestType()) && time >= from.getTime() && time <= to.getTime())
				found.add(u);
		}
		Collections.sort(found, new Comparator<Update>() {
			@Override
			public int compare(Update a, Update b) {
				return b.getTimestamp().compareTo(a.getTimestamp());
			}
		});
		int end = Math.min(found.size(), start + count);
		List<Update> page = start < end ? found.subList(start, end) : Collections.<Update>emptyList();
		return new Network(new Updates(new ArrayList<Update>(page)));
	}
}
