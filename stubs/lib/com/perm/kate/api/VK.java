// In-memory VK behind the Kate VK API stand-in (no such class in the Kate API). Tries and tests
// fill it through the static API (reset, setAccount, addUser, addGroup, addFriendRequest, addPost,
// addComment, addMessage) and sign in with signInRedirect(); Api answers from it.
package com.perm.kate.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class VK {
	/** Lifetime of an access token in seconds (expires_in of the redirect). */
	public static final long TOKEN_LIFE = 24 * 60 * 60;

	private static final Random random = new Random();
	static long accountId;
	static final Map<Long, User> users = new HashMap<Long, User>();
	static final Map<Long, Group> groups = new HashMap<Long, Group>();
	static final List<Long> friendRequests = new ArrayList<Long>();
	static final List<NewsItem> posts = new ArrayList<NewsItem>();
	static final Map<NewsItem, List<Comment>> comments = new HashMap<NewsItem, List<Comment>>();
	static final List<Message> inbox = new ArrayList<Message>();
	/** Access token -> expiry (ms). */
	private static final Map<String, Long> tokens = new HashMap<String, Long>();

	private VK() {
	}

	public static synchronized void reset() {
		accountId = 0;
		users.clear();
		groups.clear();
		friendRequests.clear();
		posts.clear();
		comments.clear();
		inbox.clear();
		tokens.clear();
	}

	/** Registers the account that signs in. */
	public static synchronized User setAccount(long uid, String firstName, String lastName) {
		accountId = uid;
		return addUser(uid, firstName, lastName);
	}

	/** Another user (friend-request sender, post or comment author, message sender). */
	public static synchronized User addUser(long uid, String firstName, String lastName) {
		User u = new User(uid, firstName, lastName);
		users.put(uid, u);
		return u;
	}

	/** A group; its posts use source_id -gid. */
	public static synchronized Group addGroup(long gid, String name, String screenName) {
		Group g = new Group(gid, name, screenName);
		groups.put(gid, g);
		return g;
	}

	public static synchronized void addFriendRequest(long uid) {
		friendRequests.add(uid);
	}

	/** A post in the account's news feed from a user (sourceId > 0) or a group (-gid); date in seconds. */
	public static synchronized NewsItem addPost(long sourceId, long date, String text) {
		NewsItem p = new NewsItem(sourceId, date, text);
		posts.add(p);
		comments.put(p, new ArrayList<Comment>());
		return p;
	}

	public static synchronized Comment addComment(NewsItem post, long fromId, long date, String text) {
		Comment c = new Comment(fromId, date, text);
		comments.get(post).add(c);
		return c;
	}

	/** An incoming message; its read_state may be changed later on the returned object. */
	public static synchronized Message addMessage(long fromUid, long date, String body, boolean read) {
		Message m = new Message(inbox.size() + 1, fromUid, date, body, read);
		inbox.add(m);
		return m;
	}

	/** Issues a token for the account and returns the URL the sign-in page redirects to. */
	public static synchronized String signInRedirect() {
		if (accountId == 0)
			throw new IllegalStateException("no account");
		String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		tokens.put(token, System.currentTimeMillis() + TOKEN_LIFE * 1000);
		return Auth.redirect_url + "#access_token=" + token + "&expires_in=" + TOKEN_LIFE + "&user_id=" + accountId;
	}

	/**
	 * An unknown or expired token throws IOException here, while the Kate API reports VK's
	 * authorization error as a KException.
	 */
	static void check(String token) throws IOException {
		Long expiry = tokens.get(token);
		if (expiry == null || expiry <= System.currentTimeMillis())
			throw new IOException("User authorization failed: invalid access_token");
	}

	/** Adds the user or group behind id (group when negative) to the feed, once. */
	static void mention(Newsfeed feed, long id) {
		if (id > 0 && users.containsKey(id) && !feed.profiles.contains(users.get(id)))
			feed.profiles.add(users.get(id));
		if (id < 0 && groups.containsKey(-id) && !feed.groups.contains(groups.get(-id)))
			feed.groups.add(groups.get(-id));
	}
}
