/*
 * Stores the plugin's login, update time, interval and per-widget filter switches in one
 * SharedPreferences file. Each getInstance() call builds a new wrapper over that file, and every
 * setter commits at once. The widget id keys only the four filter switches, so auth and update
 * time are shared by all widgets.
 */
package com.selvitix.organizer.plugins.vk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

class VKState {

	private SharedPreferences.Editor editor;
	private SharedPreferences prefs;
	private int widgetId;

	public static final String WALL_POSTS = "post";
	public static final String FRIEND_REQUESTS = "friend";
	public static final String COMMENTS = "comment";
	public static final String INBOX = "inbox";

	/**
	 * ALL_FILTERS is the set syncCache() copies, whether the filters are enabled or not.
	 */
	public static final String[] REQUEST_FILTERS = { WALL_POSTS,
			FRIEND_REQUESTS };
	public static final String[] ALL_FILTERS = { WALL_POSTS, FRIEND_REQUESTS,
			COMMENTS, INBOX };
	private ArrayList<String> filters = new ArrayList<String>();

	/**
	 * Milliseconds; countNewMessages() uses it as the cut-off between new and old rows.
	 */
	public static final int OUTDATED_MESSAGES_TIME = 3600000; // 1 hour
	public static final int DEFAULT_INTERVAL = 60;

	private static final String PREFS_NAME = "vk_plugin";
	private static final String INTERVAL = "interval_";
	private static final String LAST_UPDATED_TIME = "last_update_time_";
	private static final String USER_ID = "resource_update_time";
	private static final String USER_NAME = "temp_value";
	private static final String ACCESS_TOKEN = "time_present";
	private static final String SETUP_TIME = "setup_time";
	private static final String EXPIRE = "last_check_value";

	private VKState(Context appContext, int widgetId) {
		prefs = appContext.getSharedPreferences(PREFS_NAME, 0);
		editor = prefs.edit();
		this.widgetId = widgetId;
	}

	public static synchronized VKState getInstance(Context appContext,
			int widgetId) {

		return new VKState(appContext, widgetId);
	}

	/**
	 * Stores the current time as the setup time, which isExpired() adds the expire value to.
	 */
	public void setAuthParams(String tocken, long userId, long expire) {
		editor.putString(ACCESS_TOKEN, tocken);
		editor.putLong(USER_ID, userId);
		editor.putLong(EXPIRE, expire);
		editor.putLong(SETUP_TIME, System.currentTimeMillis());
		editor.commit();
	}

	public void setTocken(String tocken) {
		editor.putString(ACCESS_TOKEN, tocken);
		editor.commit();
	}

	public String getTocken() {
		return prefs.getString(ACCESS_TOKEN, null);
	}

	public long getUserId() {
		return prefs.getLong(USER_ID, -1);
	}

	public boolean isLoggedIn() {

		// A token and a user id other than -1 are both needed, so authReset() logs the user out.
		return getTocken() != null && getUserId() != -1;

	}

	public void authReset() {
		setAuthParams(null, -1, -1);
		setUserName(null);
	}

	/**
	 * An expire value of 0 never expires; otherwise the token expires once now passes setup time
	 * plus expire, e.g. setup 1,000 and expire 500 expire after 1,500 ms; a missing value counts
	 * as expired.
	 */
	public boolean isExpired() {
		boolean result = true;
		long date = prefs.getLong(EXPIRE, -1);
		long setupTime = prefs.getLong(SETUP_TIME, -1);
		if (date == 0) {
			result = false;
		} else if (date != -1 && setupTime != -1) {
			if (System.currentTimeMillis() > setupTime + date) {
				result = true;
			} else {
				result = false;
			}
		} else {
			result = true;
		}
		return result;
	}

	public long getLastUpdateTime() {
		// A missing value gives 0, which VKAgent.run() treats as the trigger to clear the cache.
		return prefs.getLong(LAST_UPDATED_TIME, 0);
	}

	public void setLastUpdateTime(long value) {
		editor.putLong(LAST_UPDATED_TIME, value);
		editor.commit();
	}

	public int getUpdateInterval() {
		return prefs.getInt(INTERVAL, DEFAULT_INTERVAL);
	}

	public void setUpdateInterval(int interval) {
		editor.putInt(INTERVAL, interval);
		editor.commit();
	}

	public String getUserName() {
		return prefs.getString(USER_NAME, null);
	}

	public void setUserName(String name) {
		editor.putString(USER_NAME, name);
		editor.commit();
	}

	public void setWallPosts(boolean flag) {
		// Each widget has its own switch, keyed by the filter name, "_" and the widget id.
		editor.putBoolean(WALL_POSTS + "_" + widgetId, flag);
		editor.commit();
	}

	public void setFriendRequests(boolean flag) {
		editor.putBoolean(FRIEND_REQUESTS + "_" + widgetId, flag);
		editor.commit();
	}

	public void setComments(boolean flag) {
		editor.putBoolean(COMMENTS + "_" + widgetId, flag);
		editor.commit();
	}

	public void setInbox(boolean flag) {
		editor.putBoolean(INBOX + "_" + widgetId, flag);
		editor.commit();
	}

	public boolean isWallPostsEnable() {
		// A missing switch reads as enabled, so a new widget starts with all four filters on.
		return prefs.getBoolean(WALL_POSTS + "_" + widgetId, true);
	}

	public boolean isFriendRequestsEnable() {
		return prefs.getBoolean(FRIEND_REQUESTS + "_" + widgetId, true);
	}

	public boolean isCommentsEnable() {
		return prefs.getBoolean(COMMENTS + "_" + widgetId, true);
	}

	public boolean isInboxEnable() {
		return prefs.getBoolean(INBOX + "_" + widgetId, true);
	}

	/**
	 * Returns the same list object on every call and clears it first, so a list from an earlier
	 * call changes with the next call.
	 */
	public ArrayList<String> getFilters() {
		filters.clear();
		if (isWallPostsEnable()) filters.add(WALL_POSTS);
		if (isFriendRequestsEnable()) filters.add(FRIEND_REQUESTS);
		if (isCommentsEnable()) filters.add(COMMENTS);
		if (isInboxEnable()) filters.add(INBOX);
		return filters;
	}

	/**
	 * Removes this widget's filter switches and the shared last update time, so the next VKAgent
	 * pass clears the cache.
	 */
	public void remove() {
		editor.remove(INTERVAL + widgetId);
		editor.remove(FRIEND_REQUESTS + "_" + widgetId);
		editor.remove(WALL_POSTS + "_" + widgetId);
		editor.remove(COMMENTS + "_" + widgetId);
		editor.remove(INBOX + "_" + widgetId);

		editor.remove(LAST_UPDATED_TIME);
		editor.commit();
	}

}
