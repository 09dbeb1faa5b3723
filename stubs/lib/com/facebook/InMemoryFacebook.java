// Part of the stand-in for the Facebook SDK 3.x: the in-memory Graph API the stand-in Request reads.
// A try or a test registers the user the login button signs in as, the people around them, and fills
// the inbox, the friend requests and the news feed; requests are answered from that data for the paths
// the app asks: me, me/home, me/inbox, me/friendrequests and the FQL multiquery on /fql.
package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class InMemoryFacebook {
	private static long userId;
	private static String firstName, lastName, accessToken;
	private static long inboxUpdatedTime;
	private static final Map<Long, String> names = new HashMap<Long, String>();
	private static final List<Item> messages = new ArrayList<Item>();
	private static final List<Item> friendRequests = new ArrayList<Item>();
	private static final List<Item> posts = new ArrayList<Item>();

	private InMemoryFacebook() {
	}

	/** The account the login button signs in as; its token is the one the graph accepts. */
	public static synchronized void registerUser(long id, String first, String last, String token) {
		userId = id;
		firstName = first;
		lastName = last;
		accessToken = token;
		names.put(id, first + " " + last);
	}

	/** Another person (message author, friend request sender, poster). */
	public static synchronized void addPerson(long uid, String name) {
		names.put(uid, name);
	}

	public static synchronized void addMessage(long threadId, String messageId, long authorUid, String body, long timeMillis) {
		try {
			messages.add(new Item(timeMillis, new JSONObject().put("thread_id", threadId).put("message_id", messageId)
					.put("author_id", authorUid).put("body", body).put("created_time", timeMillis / 1000)));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** When the user last looked at the inbox; messages after it count as new. */
	public static synchronized void setInboxUpdatedTime(long timeMillis) {
		inboxUpdatedTime = timeMillis;
	}

	public static synchronized void addFriendRequest(long fromUid, long timeMillis, boolean unread) {
		try {
			friendRequests.add(new Item(timeMillis, new JSONObject().put("from", person(fromUid))
					.put("created_time", isoTime(timeMillis)).put("unread", unread)));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** A news feed post; content holds what it says: message, story, status_type, type, link, source, application. */
	public static synchronized void addPost(String id, long fromUid, long timeMillis, boolean unread, JSONObject content) {
		try {
			JSONObject post = new JSONObject(content.toString()).put("id", id).put("from", person(fromUid))
					.put("created_time", isoTime(timeMillis)).put("unread", unread);
			posts.add(new Item(timeMillis, post));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static synchronized void clear() {
		userId = 0;
		firstName = lastName = accessToken = null;
		inboxUpdatedTime = 0;
		names.clear();
		messages.clear();
		friendRequests.clear();
		posts.clear();
		Session.setActiveSession(null);
	}

	/** The registered user's token, null when nobody is registered. */
	public static synchronized String getRegisteredToken() {
		return accessToken;
	}

	/** The answer to a GET of graphPath, or null when the graph refuses it (bad token, unknown path). */
	static synchronized JSONObject answer(String graphPath, Bundle parameters, String token) {
		// A missing or wrong token is refused with null, which Response turns into a bare 400,
		// where Facebook sends back an error object describing the OAuth problem.
		if (token == null || !token.equals(accessToken)) {
			return null;
		}
		String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		String limit = parameters == null ? null : parameters.getString("limit");
		int max = limit == null ? Integer.MAX_VALUE : Integer.parseInt(limit);
		try {
			if (path.equals("me")) {
				return person(userId).put("first_name", firstName).put("last_name", lastName);
			} else if (path.equals("me/home")) {
				return new JSONObject().put("data", newestFirst(posts, max));
			} else if (path.equals("me/friendrequests")) {
				return new JSONObject().put("data", newestFirst(friendRequests, max));
			} else if (path.equals("me/inbox")) {
				return inbox(max);
			} else if (path.equals("fql") && parameters != null && parameters.getString("q") != null) {
				return fql(parameters.getString("q"));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		// Any other path, or fql without q, also gets null and so a bare 400, where Facebook would
		// send back an error object.
		return null;
	}

	/** Threads by their latest message, and the time the inbox was last looked at. */
	private static JSONObject inbox(int max) throws JSONException {
		JSONArray threads = new JSONArray();
		Set<Long> seen = new HashSet<Long>();
		for (Item item : sorted(messages)) {
			long threadId = item.json.getLong("thread_id");
			if (threads.length() < max && seen.add(threadId)) {
				threads.put(new JSONObject().put("id", threadId).put("updated_time", isoTime(item.time)));
			}
		}
		return new JSONObject().put("data", threads)
				.put("summary", new JSONObject().put("updated_time", isoTime(inboxUpdatedTime)));
	}

	/** The app's multiquery: "messages" (others' inbox messages, newest first, up to its LIMIT), then "names" of their authors. */
	private static JSONObject fql(String query) throws JSONException {
		// Only the LIMIT clause is read and the rest of the query is ignored, so every query gets
		// these same two result sets, where Facebook would evaluate the FQL it is given.
		Matcher limit = Pattern.compile("LIMIT (\\d+)").matcher(query);
		int max = limit.find() ? Integer.parseInt(limit.group(1)) : Integer.MAX_VALUE;
		JSONArray found = new JSONArray();
		JSONArray authors = new JSONArray();
		Set<Long> authorIds = new HashSet<Long>();
		for (Item item : sorted(messages)) {
			long author = item.json.getLong("author_id");
			if (author != userId && found.length() < max) {
				found.put(item.json);
				if (names.containsKey(author) && authorIds.add(author)) {
					authors.put(new JSONObject().put("uid", author).put("name", names.get(author)));
				}
			}
		}
		return new JSONObject().put("data", new JSONArray()
				.put(new JSONObject().put("name", "messages").put("fql_result_set", found))
				.put(new JSONObject().put("name", "names").put("fql_result_set", authors)));
	}

	private static JSONArray newestFirst(List<Item> items, int max) {
		JSONArray array = new JSONArray();
		for (Item item : sorted(items)) {
			if (array.length() < max) {
				array.put(item.json);
			}
		}
		return array;
	}

	private static List<Item> sorted(List<Item> items) {
		List<Item> copy = new ArrayList<Item>(items);
		Collections.sort(copy, new Comparator<Item>() {
			@Override
			public int compare(Item a, Item b) {
				return a.time < b.time ? 1 : (a.time > b.time ? -1 : 0);
			}
		});
		return copy;
	}

	private static JSONObject person(long uid) throws JSONException {
		return new JSONObject().put("id", String.valueOf(uid)).put("name", names.get(uid));
	}

	private static String isoTime(long timeMillis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(timeMillis));
	}

	private static class Item {
		final long time;
		final JSONObject json;

		Item(long time, JSONObject json) {
			this.time = time;
			this.json = json;
		}
	}
}
