// Stand-in for the Kate VK API Api class: the calls the app makes, answered from the in-memory VK
// for a token issued by VK.signInRedirect(); any other token gives an IOException.
package com.perm.kate.api;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Api {
	private final String accessToken;

	public Api(String accessToken, String appId) {
		this.accessToken = accessToken;
	}

	/** Users by id; unknown ids are left out. Only the ids are used here. */
	public ArrayList<User> getProfiles(Collection<Long> uids, Collection<String> domains, String fields,
			String nameCase, String captchaKey, String captchaSid) throws IOException {
		synchronized (VK.class) {
			VK.check(accessToken);
			ArrayList<User> result = new ArrayList<User>();
			for (Long uid : uids) {
				if (VK.users.containsKey(uid))
					result.add(VK.users.get(uid));
			}
			return result;
		}
	}

	public ArrayList<User> getProfilesMod(ArrayList<Long> uids) throws IOException {
		return getProfiles(uids, null, null, null, null, null);
	}

	/** Ids of users asking the account for friendship, at most count. */
	public JSONArray getFriendRequest(int count) throws IOException {
		synchronized (VK.class) {
			VK.check(accessToken);
			JSONArray result = new JSONArray();
			for (int i = 0; i < VK.friendRequests.size() && i < count; i++)
				result.put((long) VK.friendRequests.get(i));
			return result;
		}
	}

	/** Feed posts (filters holds "post") dated at or after startTime (s; -1 = any), newest first. */
	public Newsfeed getNews(String filters, long startTime, int count) throws IOException {
		synchronized (VK.class) {
			VK.check(accessToken);
			Newsfeed feed = new Newsfeed();
			if (Arrays.asList(filters.split(",")).contains("post")) {
				for (NewsItem p : newestFirst(VK.posts)) {
					if (p.date >= startTime && feed.items.size() < count) {
						feed.items.add(p);
						VK.mention(feed, p.source_id);
					}
				}
			}
			return feed;
		}
	}

	/**
	 * Feed posts with comments dated at or after startTime (s; -1 = any), as copies whose
	 * comments_json holds only those comments; newest post first, at most count posts.
	 */
	public Newsfeed getNewsComments(long startTime, int count) throws IOException, JSONException {
		synchronized (VK.class) {
			VK.check(accessToken);
			Newsfeed feed = new Newsfeed();
			for (NewsItem p : newestFirst(VK.posts)) {
				JSONArray json = new JSONArray();
				for (Comment c : VK.comments.get(p)) {
					if (c.date >= startTime) {
						json.put(c.toJson());
						VK.mention(feed, c.from_id);
					}
				}
				if (json.length() > 0 && feed.items.size() < count) {
					NewsItem item = new NewsItem(p.source_id, p.date, p.text);
					item.comments_json = json.toString();
					feed.items.add(item);
					VK.mention(feed, p.source_id);
				}
			}
			return feed;
		}
	}

	/**
	 * Messages of the account, newest first, skipping offset and at most count. Only incoming
	 * messages are kept, so out = true gives none; filters is not applied (no chats or spam here).
	 */
	public ArrayList<Message> getMessages(long offset, int filters, boolean out, int count) throws IOException {
		synchronized (VK.class) {
			VK.check(accessToken);
			ArrayList<Message> result = new ArrayList<Message>();
			List<Message> all = new ArrayList<Message>(VK.inbox);
			Collections.sort(all, new Comparator<Message>() {
				@Override
				public int compare(Message a, Message b) {
					return Long.valueOf(b.date).compareTo(a.date);
				}
			});
			for (int i = (int) offset; !out && i < all.size() && result.size() < count; i++)
				result.add(all.get(i));
			return result;
		}
	}

	public ArrayList<Message> getMessagesById(ArrayList<Long> mids) throws IOException {
		synchronized (VK.class) {
			VK.check(accessToken);
			ArrayList<Message> result = new ArrayList<Message>();
			for (Message m : VK.inbox) {
				if (mids.contains(m.mid))
					result.add(m);
			}
			return result;
		}
	}

	private static List<NewsItem> newestFirst(List<NewsItem> items) {
		List<NewsItem> sorted = new ArrayList<NewsItem>(items);
		Collections.sort(sorted, new Comparator<NewsItem>() {
			@Override
			public int compare(NewsItem a, NewsItem b) {
				return Long.valueOf(b.date).compareTo(a.date);
			}
		});
		return sorted;
	}
}
