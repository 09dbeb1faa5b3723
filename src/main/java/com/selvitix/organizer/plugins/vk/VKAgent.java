/*
 * Polls a social network account on a background thread and turns friend requests, feed comments,
 * wall posts and inbox messages into widget rows. request() starts or wakes the worker, and each
 * run() pass checks the session, then has each fetcher load its previous temporary cache, merge in
 * fresh items and save the result back under TEMP_PATH. syncCache() then copies each temporary
 * cache to its PATH name under the same lock that getCacheEntries() uses. The Api instance and the
 * VKState preferences are the state shared across passes.
 */
package com.selvitix.organizer.plugins.vk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.SerializableIntent;
import com.selvitix.organizer.local.utils.WidgetDataMulti;
import com.perm.kate.api.Api;
import com.perm.kate.api.Comment;
import com.perm.kate.api.Group;
import com.perm.kate.api.Message;
import com.perm.kate.api.NewsItem;
import com.perm.kate.api.Newsfeed;
import com.perm.kate.api.User;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class VKAgent implements Runnable {

	public static final String PATH = "vk";
	public static final String TEMP_PATH = "vk_temp_";

	/**
	 * Used both as the number of items asked of the server per request and as the most rows kept
	 * in each merged cache list.
	 */
	public static final int MSGS_LIMIT = 30;

	private Thread thread;
	private Api api;
	private Context context;
	private VKState state;

	public VKAgent(Context appContext) {
		this.context = appContext;
		state = VKState.getInstance(appContext, 0);
		iconResName = "mark_listdata_active";
	}

	public void request() {
		// A live worker is either fetching or blocked in wait(), so it is only notified; otherwise
		// a new thread is started.
		if (thread != null && thread.isAlive()) {
			synchronized (this) {
				notify();
			}
		} else {
			thread = new Thread(this, "VKAgent");
			thread.start();
		}
	}

	/**
	 * @see Runnable#run()
	 */
	public void run() {
		// Each pass runs only when checkSession() succeeds, and the thread then blocks until the
		// next notify() from request().
		while (true) {
			if (checkSession()) {

				// A last update time of 0 or less clears the temporary caches of the enabled
				// filters before fetching.
				if (state.getLastUpdateTime() <= 0) {
					clearCache();
				}

				// Each fetcher catches its own exceptions, so one failing feed does not stop the
				// others or syncCache().
				getFriendRequests();

				getComments();

				getWallPosts();

				getInbox();

				// Publishing has to come after all four fetchers have written their temporary
				// caches.
				syncCache();

				state.setLastUpdateTime(System.currentTimeMillis());
				SOWVKPlugin.sentNotify(context);
			}
			// Sleep until the next request() call
			synchronized (this) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Field initializers run before the constructor body, so the constructor's
	 * "mark_listdata_active" replaces this null; countNewMessages() sets the same string, and
	 * getInbox() counts rows by it.
	 */
	private String iconResName = null;

	/**
	 * Friend requests are not merged with the cache: each pass replaces the list, and every row
	 * counts as new.
	 */
	public void getFriendRequests() {
		try {
			JSONArray rawRequests = api.getFriendRequest(MSGS_LIMIT);
			ArrayList<Long> uIds = new ArrayList<Long>();

			int N = rawRequests.length();
			for (int i = 0; i < N; i++) {
				long uId = rawRequests.getLong(i);
				uIds.add(uId);
			}
			ArrayList<WidgetDataMulti> friends = new ArrayList<WidgetDataMulti>();
			if (!uIds.isEmpty()) {
				// Get profile name of friend
				ArrayList<User> users = api.getProfilesMod(uIds);
				// Create widget entities
				for (User user : users) {
					WidgetDataMulti item = new WidgetDataMulti();
					SerializableIntent intent = new SerializableIntent(
							Intent.ACTION_VIEW, Uri.parse(getUriSuffix()
									+ "vk.com/id" + Math.abs(user.uid)));
					item.onClickIntent = (intent);
					String from = user.first_name + " " + user.last_name;
					String friendRequest = context
							.getString(R.string.friend_requests);
					item.multiline_res_str = new String[] { from,
							"\n" + friendRequest };
					item.iconResourceName = iconResName;
					friends.add(item);

				}

			}
			// Save data to cache
			saveToCache(state.FRIEND_REQUESTS, friends, friends.size());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void getWallPosts() {
		try {
			// New posts are asked for only from one second past the newest cached post, so already
			// cached posts are not fetched again.
			ArrayList<WidgetDataMulti> cacheMsgs = loadFromCache(state.WALL_POSTS);
			long startTime = getLastPostTime(cacheMsgs, state.WALL_POSTS);
			Newsfeed newsFeed = api.getNews(state.WALL_POSTS, startTime,
					MSGS_LIMIT);
			if (newsFeed != null) {
				ArrayList<WidgetDataMulti> newMsgs = new ArrayList<WidgetDataMulti>();
				ArrayList<User> users = newsFeed.profiles;
				ArrayList<Group> groups = newsFeed.groups;
				ArrayList<NewsItem> news = newsFeed.items;
				int N = news.size();
				NewsItem msg;
				for (int i = 0; i < N; i++) {
					msg = news.get(i);
					try {
						WidgetDataMulti multiData = new WidgetDataMulti();

						SerializableIntent intent = new SerializableIntent(
								Intent.ACTION_VIEW);
						Uri uri;
						// A negative source id marks a group, linked by its screen name; a
						// positive one marks a user, linked by id.
						if (msg.source_id < 0) {
							String name = getGroupName(msg.source_id, groups);
							uri = Uri.parse(getUriSuffix() + "vk.com/" + name);

						} else {
							uri = Uri.parse(getUriSuffix() + "vk.com/id"
									+ msg.source_id);
						}
						intent.setData(uri);
						multiData.onClickIntent = (intent);
						// The feed gives the date in seconds; rows keep milliseconds so
						// countNewMessages() can compare them with the current time.
						multiData.data = msg.date * 1000L;
						String user = getName(msg.source_id, groups, users);
						String text = msg.text;
						// Posts with no text are dropped; a failure on one post only skips that
						// post.
						if (!TextUtils.isEmpty(text)) {
							text = text.replace("\n\n", "\n").trim();
							multiData.multiline_res_str = new String[] { user,
									text };
							newMsgs.add(multiData);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				ArrayList<WidgetDataMulti> rEntries = addRestFromCache(newMsgs,
						cacheMsgs);
				// The new count covers cached rows too, because each row is re-marked by its age
				// on every pass.
				int newsCount = countNewMessages(rEntries);
				saveToCache(state.WALL_POSTS, rEntries, newsCount);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Matches the absolute id against group ids; if several match, the last one wins, and no match
	 * gives an empty string.
	 */
	public String getGroupName(long gid, ArrayList<Group> groups) {
		String result = "";
		long abs = Math.abs(gid);
		if (groups != null) {
			for (Group group : groups) {
				if (group.gid == abs) {
					result = group.screen_name;
				}
			}
		}
		return result;
	}

	/**
	 * The newest MSGS_LIMIT messages are split into ones already cached, matched by message id,
	 * which are reused, and unknown ones, which are fetched in full by id together with their
	 * senders' profiles.
	 */
	public void getInbox() {
		try {
			ArrayList<WidgetDataMulti> oldEntries = new ArrayList<WidgetDataMulti>();
			ArrayList<WidgetDataMulti> newEntries = new ArrayList<WidgetDataMulti>();
			ArrayList<WidgetDataMulti> cacheMsgs = loadFromCache(state.INBOX);
			ArrayList<Long> mIds = new ArrayList<Long>();
			ArrayList<Message> inbox = api.getMessages(0, 1, false, MSGS_LIMIT);
			for (Message msg : inbox) {
				WidgetDataMulti entry = findMessage(msg, cacheMsgs);
				if (entry != null) {
					oldEntries.add(entry);
				} else {
					mIds.add(msg.mid);
				}
			}
			if (!mIds.isEmpty()) {
				ArrayList<Message> newMsgs = api.getMessagesById(mIds);
				ArrayList<Long> uIds = new ArrayList<Long>(inbox.size());
				WidgetDataMulti entry;
				for (Message message : newMsgs) {
					uIds.add(message.uid);
				}
				ArrayList<User> users = api.getProfilesMod(uIds);
				for (Message msg : newMsgs) {
					entry = createMessage(msg, users);
					if (entry != null) {
						newEntries.add(entry);
					}
				}
			}
			// Cached rows come first, then new ones; the list is not re-sorted and not trimmed.
			oldEntries.addAll(newEntries);
			int newsCount = 0;
			for (WidgetDataMulti msg : oldEntries) {
				// Unread messages carry the active mark (createMessage, findMessage).
				if (iconResName.equals(msg.iconResourceName)) {
					newsCount++;
				}
			}
			saveToCache(state.INBOX, oldEntries, newsCount);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public WidgetDataMulti createMessage(Message msg, ArrayList<User> users) {
		WidgetDataMulti entry = new WidgetDataMulti();
		// The link opens a chat with the sender rather than the sender's profile.
		Uri data = Uri.parse(getUriSuffix() + "vk.com/write" + msg.uid);
		SerializableIntent intent = new SerializableIntent(Intent.ACTION_VIEW,
				data);
		entry.onClickIntent = (intent);
		String text = msg.body;
		// Messages with an empty body give null, and getInbox() skips them.
		if (TextUtils.isEmpty(text)) {
			entry = null;
		} else {
			text = text.replace("\n\n", "\n").trim();
			// The message id is kept in date_end so findMessage() can recognise this row on later
			// passes.
			entry.date_end = msg.mid;
			entry.data = msg.date * 1000L;
			String user = getName(msg.uid, null, users);
			entry.multiline_res_str = new String[] { user, text };
			// Read messages get the plain mark and unread ones the active mark, which getInbox()
			// counts.
			entry.iconResourceName = msg.read_state ? "mark_listdata"
					: iconResName;
		}
		return entry;
	}

	public WidgetDataMulti findMessage(Message m,
			ArrayList<WidgetDataMulti> messages) {
		WidgetDataMulti multi;
		for (Iterator<WidgetDataMulti> iterator = messages.iterator(); iterator
				.hasNext();) {
			multi = iterator.next();
			// Besides the lookup, this updates the cached row's mark to the message's current read
			// state.
			if (multi.date_end == m.mid) {
				multi.iconResourceName = m.read_state ? "mark_listdata"
						: iconResName;
				return multi;
			}
		}
		return null;
	}

	public void getComments() {
		try {
			ArrayList<WidgetDataMulti> cacheMsgs = loadFromCache(state.COMMENTS);
			long startTime = getLastPostTime(cacheMsgs, state.COMMENTS);
			Newsfeed newsFeed = api.getNewsComments(startTime, MSGS_LIMIT);
			if (newsFeed != null) {
				ArrayList<NewsItem> posts = newsFeed.items;
				ArrayList<User> users = newsFeed.profiles;
				ArrayList<Group> groups = newsFeed.groups;
				ArrayList<WidgetDataMulti> newMsgs = new ArrayList<WidgetDataMulti>();
				// Each post carries its comments as a JSON string; a parse error skips only that
				// post's comments, and comments with a null message are dropped.
				for (NewsItem post : posts) {
					if (!TextUtils.isEmpty(post.comments_json)) {
						try {
							JSONArray json = new JSONArray(post.comments_json);
							int N = json.length();
							for (int i = 0; i < N; i++) {
								Comment comment = Comment
										.parse((JSONObject) json.get(i));
								String text = comment.message;
								if (text != null) {
									text = text.replace("\n\n", "\n").trim();
									WidgetDataMulti item = new WidgetDataMulti();

									SerializableIntent intent = new SerializableIntent(
											Intent.ACTION_VIEW);
									Uri uri;
									// Every comment links to the post's source, not to the
									// commenter, while the shown name comes from the commenter's
									// from_id.
									if (post.source_id < 0) {
										String name = getGroupName(
												post.source_id, groups);
										uri = Uri.parse(getUriSuffix()
												+ "vk.com/" + name);

									} else {
										uri = Uri.parse(getUriSuffix()
												+ "vk.com/id" + post.source_id);
									}
									intent.setData(uri);
									item.onClickIntent = (intent);
									String from = getName(comment.from_id,
											groups, users);
									item.multiline_res_str = new String[] {
											from, text };
									item.data = comment.date * 1000L;
									newMsgs.add(item);
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}
				ArrayList<WidgetDataMulti> rEntries = addRestFromCache(newMsgs,
						cacheMsgs);
				int newsCount = countNewMessages(rEntries);
				saveToCache(state.COMMENTS, rEntries, newsCount);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public String getName(long uid, ArrayList<Group> groups,
			ArrayList<User> users) {
		// Users are checked before groups, both by absolute id, so a user and a group sharing an
		// id resolve to the user; with no match the result is "uknown".
		long abs = Math.abs(uid);
		String result = null;
		if (users != null) {
			for (User user : users) {
				if (user.uid == abs) {
					result = user.first_name + " " + user.last_name;
				}
			}
		}
		if (result == null && groups != null) {
			for (Group group : groups) {
				if (group.gid == abs) {
					result = group.name;
				}
			}
		}
		if (result == null) {
			result = "uknown";
		}
		return result;
	}

	public boolean checkSession() {

		// The Api is built once with the stored token and the app id from resources and kept until
		// rest() drops it when the login or network check fails.
		if (state.isLoggedIn() && isNetworkAvailable(context)) {
			if (api == null) {
				String appId = context.getString(R.string.vk_app_id);
				api = new Api(state.getTocken(), appId);
			}
			return true;
		} else {
			rest();
			return false;
		}

	}

	public void rest() {
		api = null;
	}

	public CachedDataMulti getCacheEntries(String filter) {

		// Shares the lock with syncCache(), so a reader never runs in the middle of the copy loop.
		synchronized (sync) {
			return CachedDataMulti.getData(PATH + filter, context);
		}
	}

	private Object sync = new Object();

	/**
	 * Reads the temporary copy that the fetchers maintain, not the copy published under PATH.
	 */
	private ArrayList<WidgetDataMulti> loadFromCache(String filter) {
		ArrayList<WidgetDataMulti> entries;
		CachedDataMulti cacheEntry;
		cacheEntry = CachedDataMulti.getData(VKAgent.TEMP_PATH + filter,
				context);
		entries = cacheEntry.getData();
		return entries;
	}

	private void saveToCache(String filter, ArrayList<WidgetDataMulti> messages,
			int newsCount) {
		CachedDataMulti data = new CachedDataMulti(messages, newsCount,
				VKAgent.TEMP_PATH + filter);
		CachedDataMulti.saveData(data, context);
	}

	private void syncCache() {
		synchronized (sync) {
			// All four filters are copied, whether enabled or not.
			for (String filter : state.ALL_FILTERS) {
				CachedDataMulti temp = CachedDataMulti.getData(
						VKAgent.TEMP_PATH + filter, context);
				// Renaming the prefix and saving again writes a second copy under the published
				// name; the temporary one stays as the base for the next merge.
				temp.setPrefix(VKAgent.PATH + filter);
				CachedDataMulti.saveData(temp, context);
			}
		}

	}

	public void clearCache() {
		ArrayList<WidgetDataMulti> emptyList = new ArrayList<WidgetDataMulti>();

		// Only enabled filters are emptied; getFilters() decides which.
		for (String filter : state.getFilters()) {
			saveToCache(filter, emptyList, 0);
		}

	}

	/**
	 * Returns one second past the newest row time, in seconds: rows at 3,200 and 5,500 ms give 5 +
	 * 1 = 6; an empty list gives -1.
	 */
	public long getLastPostTime(List<WidgetDataMulti> messages, String filter) {
		long result = -1;
		if (!messages.isEmpty()) {
			long lastTime = -1;
			for (WidgetDataMulti msg : messages) {
				if (msg.data > lastTime) {
					lastTime = msg.data;
				}
			}
			if (lastTime != -1) {
				result = lastTime / 1000 + 1;
			}
		}
		return result;
	}

	public ArrayList<WidgetDataMulti> addRestFromCache(
			ArrayList<WidgetDataMulti> newMsgs,
			ArrayList<WidgetDataMulti> cacheMsgs) {
		// The comparator decides both order and duplicates: new rows are added first, so when a
		// cached row compares equal to a new one, the new one is kept.
		TreeSet<WidgetDataMulti> newsSet = new TreeSet<WidgetDataMulti>(
				ComparatorWidgetData.instance);
		newsSet.addAll(newMsgs);
		newsSet.addAll(cacheMsgs);
		ArrayList<WidgetDataMulti> fullSet = new ArrayList<WidgetDataMulti>(
				newsSet);
		// After sorting, only the first MSGS_LIMIT rows in comparator order are kept; 45 merged
		// rows become 30.
		if (fullSet.size() > MSGS_LIMIT) {
			List<WidgetDataMulti> subList = fullSet.subList(0, MSGS_LIMIT);
			fullSet = new ArrayList<WidgetDataMulti>(subList);
		}
		return fullSet;
	}

	public static int countNewMessages(ArrayList<WidgetDataMulti> messages) {
		long currentTime = System.currentTimeMillis();
		int count = 0;
		for (WidgetDataMulti msg : messages) {
			// A row is new if it is under one hour old: a row 1,800,000 ms old is active, one
			// 4,000,000 ms old is not.
			if (currentTime - msg.data < VKState.OUTDATED_MESSAGES_TIME) {
				msg.iconResourceName = "mark_listdata_active";
				count++;
			} else {
				msg.iconResourceName = "mark_listdata";
			}
		}
		return count;

	}

	public boolean isAppInstalled() {
		PackageManager pm = context.getPackageManager();
		boolean app_installed = false;
		String packagename = "com.vkontakte.android";
		try {
			pm.getPackageInfo(packagename,
					PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	public String getUriSuffix() {
		// Links use the app scheme when the checked package is installed, and https otherwise.
		return isAppInstalled() ? "vkontakte://" : "https://";
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

}
