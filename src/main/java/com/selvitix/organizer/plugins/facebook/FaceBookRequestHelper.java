/*
 * Fetches a user's Facebook news feed, friend requests and inbox messages for one widget instance
 * and caches each as a list of widget rows. The constructor restores or clears the SDK session
 * based on the token kept in the "FacebookPlugin" preferences. sendRequests fires the news feed,
 * inbox summary and friend request calls; the inbox summary callback stores the inbox update time
 * and only then issues the inbox query, which uses that time to mark new messages. Each request
 * method and each callback first checks that a stored token exists, and writes an error row into
 * all three cache slots when it does not.
 */
package com.selvitix.organizer.plugins.facebook;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.CachedDataMulti;
import com.selvitix.organizer.local.utils.Constants;
import com.selvitix.organizer.local.utils.LocaleContainer;
import com.selvitix.organizer.local.utils.SerializableIntent;
import com.selvitix.organizer.local.utils.WidgetDataMulti;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceBookRequestHelper {

	private static final String TAG = FaceBookRequestHelper.class.getSimpleName();

	/**
	 * Slot indices for cached results; each is appended to "facebook" to form the cache key, so
	 * the inbox lands in "facebook0", friend requests in "facebook1" and the news feed in
	 * "facebook2".
	 */
	private static final int                    INBOX_POSITION    = 0;
	private static final int                    FRIEND_REQUEST_POSITION = 1;
	private static final int                    NEWS_FEED_REQUEST_POSITION = 2;

	/**
	 * Number of slots; returnGlobalError loops over 0..REQUEST_TOTAL-1 to overwrite each one with
	 * the error row.
	 */
	public static final  int                    REQUEST_TOTAL     = 3;
	/**
	 * Re-read in sendRequests; the inbox callback reads the stored inbox update time from it.
	 */
	SharedPreferences config;

	Context mContext;
	int appWidgetId;
	private Resources res;

	/**
	 * Null when no token is stored and no active session existed; the graph requests below pass
	 * this field, while requestInbox uses the active session.
	 */
	Session session;

	private static final int INBOX_MESSAGE_QUERY_NUMBER = 1;
	private static final int INBOX_NAMES_QUERY_NUMBER = 0;

	public static final List<String> PERMISSIONS_ALL = Arrays.asList("read_requests", "read_mailbox", "read_stream");

	public static final List<String> PERMISSIONS_READ = Arrays.asList("read_requests", "read_mailbox", "read_stream");

	/**
	 * appWidgetId is kept but not read anywhere in the shown methods.
	 */
	public FaceBookRequestHelper(final Context context, int appWidgetId) {
		this.appWidgetId = appWidgetId;
		mContext = context;
		res = context.getResources();
		config = context.getSharedPreferences("FacebookPlugin", 0);

		String accessToken = config.getString("access_token", null);

		session = Session.getActiveSession();

		if (accessToken != null) {
			// An already active session is kept unchanged, even if it was opened with a different
			// token than the stored one; a new one is built from the stored token only when none
			// is active.
			if (session == null) {
				AccessToken accessTokenObj = AccessToken.createFromExistingAccessToken(accessToken, null, null, AccessTokenSource.FACEBOOK_APPLICATION_NATIVE, PERMISSIONS_ALL);
				session = Session.openActiveSessionWithAccessToken(context, accessTokenObj, null);
			}


		} else {
			// With no stored token, any active session is closed and its token cleared so this
			// helper does not reuse it.
			if (session != null) {
				session.closeAndClearTokenInformation();
				session = null;
			}
		}


	}

	/**
	 * The callbacks complete independently, so the slots are filled in whatever order responses
	 * arrive; requestInbox is not called here because requestUpdateTime starts it after saving the
	 * update time it depends on.
	 */
	public void sendRequests() {
		config = mContext.getSharedPreferences("FacebookPlugin", 0);

		if (checkSession()) {
			requestNewsFeed();
			requestUpdateTime();
			requestFriendRequests();

		}

	}

	private void requestInbox() {

		if (checkSession()) {
/* make the API call */


			String fqlQuery = "{" +
					"'messages': 'SELECT body, created_time, author_id, thread_id, message_id, source  FROM message WHERE thread_id IN(SELECT thread_id FROM thread WHERE folder_id = 0) AND author_id != me() ORDER BY created_time DESC LIMIT " +
					"25" +
					"'," +
					"'names': 'SELECT uid, name FROM user WHERE uid IN (SELECT author_id FROM #messages)'" +
					"}";
			Bundle params = new Bundle();
			params.putString("q", fqlQuery);

			Session session = Session.getActiveSession();
			Request request = new Request(session,
					"/fql",
					params,
					HttpMethod.GET,
					new Request.Callback() {
						public void onCompleted(Response response) {

							if (checkSession()) {

								int numberOfNotify = 0;
								// A missing stored time defaults to Long.MAX_VALUE, so data minus
								// it is never positive for a non-negative time and no message is
								// marked new.
								long updatedTime = config.getLong("OWP-Facebook-UserInboxLastUpdatedTime", Long.MAX_VALUE);
								ArrayList<WidgetDataMulti> result = new ArrayList<WidgetDataMulti>(Constants.MAX_ROWS);
								try {
									// On a non-200 response nothing is saved, so the slot keeps
									// its previous cached rows.
									if (response.getConnection().getResponseCode() == 200) {
										boolean facebookInstalled = isFacebookAppInstalled(mContext);
										JSONObject responseJSON = response.getGraphObject().getInnerJSONObject();
										JSONArray queryResultArray = responseJSON.getJSONArray("data");

										int i;
										// Names are loaded first into a uid-to-name map so each
										// message below can look up its sender.
										JSONArray nameData = queryResultArray.getJSONObject(1).getJSONArray("fql_result_set");

										HashMap<Long, String> userNameList = new HashMap<Long, String>();
										for (i = 0; i < nameData.length(); i++) {
											JSONObject tmpJSON = nameData.getJSONObject(i);
											Long userId = tmpJSON.getLong("uid");
											String userName = tmpJSON.getString("name");
											userNameList.put(userId, userName);
										}

										JSONArray messageData = queryResultArray.getJSONObject(0).getJSONArray("fql_result_set");

										for (i = 0; i < messageData.length(); i++) {

											JSONObject tmpJSON;
											// A single unreadable entry is skipped instead of
											// aborting the whole list.
											try {
												tmpJSON = messageData.getJSONObject(i);
											} catch (JSONException e) {
												continue;
											}
											WidgetDataMulti tmpWidgetData = new WidgetDataMulti();

											Long fromUid = tmpJSON.optLong("author_id");

											String from;
											// Author id 0 (also what optLong gives when the field
											// is absent) shows the generic Facebook label; an id
											// with no name in the map shows the unknown-sender
											// text.
											if (fromUid == 0) {
												from = mContext.getString(R.string.facebook_label);
											} else {
												from = userNameList.get(fromUid);
												from = (TextUtils.isEmpty(from)) ? mContext.getString(R.string.facebook_unknown_sender) : from;
											}

											// created_time is in seconds and is scaled to
											// milliseconds, e.g. 1500 becomes 1500000, to compare
											// with the stored update time.
											long time = tmpJSON.optLong("created_time", -1);
											if (time != -1) {
												tmpWidgetData.data = time  * 1000L;
											}

											// A message newer than the inbox update time gets the
											// active marker and raises the notification count.
											if ((tmpWidgetData.data - updatedTime) > 0) {
												tmpWidgetData.iconResourceName = "mark_listdata_active";
												numberOfNotify++;
											}

											String dataStr = tmpJSON.optString("body");
											// Each pair of newlines becomes one, e.g. "a\n\n\nb"
											// becomes "a\n\nb", then surrounding whitespace is
											// trimmed.
											dataStr = dataStr.replace("\n\n", "\n").trim();

											tmpWidgetData.multiline_res_str = new String[]{from, dataStr};
											Long threadId = tmpJSON.optLong("thread_id");
											String messageId = tmpJSON.optString("message_id");

											SerializableIntent onClickAction;
											// The app deep link needs a known author id; otherwise
											// the web conversation link built from the thread id
											// is used.
											if (facebookInstalled && fromUid > 0) {
												onClickAction = new SerializableIntent(Intent.ACTION_VIEW, Uri.parse("fb://messaging/" + fromUid));
											} else {
												onClickAction = new SerializableIntent(Intent.ACTION_VIEW, Uri.parse("https://facebook.com/messages/conversation-id." + threadId));
											}

											tmpWidgetData.onClickIntent = onClickAction;
											result.add(tmpWidgetData);
										}
									} else {
										return;
									}

								} catch (Exception e) {
									Log.e(TAG, String.valueOf(e.getLocalizedMessage()), e);
									return;
								}
								saveTmpResult(INBOX_POSITION, result, numberOfNotify);

							}
						}
					}
			);

			executeRequest(request);
		}
	}

	private void requestFriendRequests() {
		if (checkSession()) {
			Request request = Request.newGraphPathRequest(session, "me/friendrequests", new Request.Callback() {
						public void onCompleted(Response response) {
							if (checkSession()) {
								ArrayList<WidgetDataMulti> result = new ArrayList<WidgetDataMulti>(Constants.MAX_ROWS);
								int numberOfNotify = 0;

								try {
									// getResponseCode can throw IOException, which the catch below
									// turns into an early return.
									if (response.getConnection().getResponseCode() == 200) {
										JSONObject data = response.getGraphObject().getInnerJSONObject();
										JSONArray dataArray = data.optJSONArray("data");
										boolean facebookInstalled = isFacebookAppInstalled(mContext);
										for (int i = 0; i < dataArray.length(); i++) {
											JSONObject tmpJSON = dataArray.getJSONObject(i);
											WidgetDataMulti tmpWidgetData = new WidgetDataMulti();

											String timeStr = tmpJSON.optString("created_time");
											// parseTime returns -1 on failure, in which case data
											// is left at its default.
											long time = parseTime(timeStr);

											if (time != -1) {
												tmpWidgetData.data = time;
											}

											// The unread flag, not a time comparison, drives the
											// marker and the count for friend requests.
											boolean unread = tmpJSON.optBoolean("unread");

											if (unread) {
												tmpWidgetData.iconResourceName = "mark_listdata_active";
												numberOfNotify++;
											}

											// An entry without a "from" object throws a
											// NullPointerException here, which the catch below
											// turns into dropping the entire result.
											String from = tmpJSON.optJSONObject("from").optString("name");

											tmpWidgetData.multiline_res_str = new String[] {from, mContext.getString(R.string.friend_requests)};

											SerializableIntent onClickAction;
											if (facebookInstalled) {
												onClickAction = new SerializableIntent(Intent.ACTION_VIEW, Uri.parse("fb://friends/requests"));
											} else {
												onClickAction = new SerializableIntent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/friends/requests/"));
											}

											tmpWidgetData.onClickIntent = onClickAction;
											result.add(tmpWidgetData);
										}
									} else {
										return;
									}
								} catch (Exception e) {
									return;
								}
								saveTmpResult(FRIEND_REQUEST_POSITION, result, numberOfNotify);
							}

						}
					}
			);

			// The app's language code is sent as the "locale" parameter.
			Bundle params = new Bundle();
			params.putString("locale", LocaleContainer.getAppLocale(mContext).getLanguage());
			request.setParameters(params);

			executeRequest(request);
		}
	}

	private void requestNewsFeed() {
		if (checkSession()) {
			Request request = Request.newGraphPathRequest(session, "me/home", new Request.Callback() {
						public void onCompleted(Response response) {
							if (checkSession()) {
								ArrayList<WidgetDataMulti> result = new ArrayList<WidgetDataMulti>(Constants.MAX_ROWS);
								int numberOfNotify = 0;

								try {
									Log.d("TAG", "response code " + response.getConnection().getResponseCode());
									Log.d("TAG", "session " + session.toString());

									if (response.getConnection().getResponseCode() == 200) {
										JSONObject data = response.getGraphObject().getInnerJSONObject();
										Log.d("TAG", "data " + data.toString());
										JSONArray dataArray = data.optJSONArray("data");
										boolean facebookInstalled = isFacebookAppInstalled(mContext);

										for (int i = 0; i < dataArray.length(); i++) {
											JSONObject tmpJSON = dataArray.getJSONObject(i);
											WidgetDataMulti tmpWidgetData = new WidgetDataMulti();

											String timeStr = tmpJSON.optString("created_time");
											long time = parseTime(timeStr);

											if (time != -1) {
												tmpWidgetData.data = time;
											}

											boolean unread = tmpJSON.optBoolean("unread");

											if (unread) {
												tmpWidgetData.iconResourceName = "mark_listdata_active";
												numberOfNotify++;
											}

											// Absent fields come back from optString as empty
											// strings, so the TextUtils checks below treat missing
											// and empty alike.
											String from = tmpJSON.optJSONObject("from").optString("name");
											String message = tmpJSON.optString("message");
											String statusType = tmpJSON.optString("status_type");
											String story = tmpJSON.optString("story");
											String link = tmpJSON.optString("link");
											String type = tmpJSON.optString("type");
											String source = tmpJSON.optString("source");

											// A story replaces the message text and blanks the
											// sender line.
											if (!TextUtils.isEmpty(story)) {
												message = story;
												from = "";
												Log.d("TAG", "Story " + story + " .lang " + LocaleContainer.getAppLocale(mContext).getLanguage());

											} else {
												// getStatus supplies a localized status label,
												// followed by a newline when a message follows it.
												message = getStatus(statusType, message) + message;
											}

											// With no text at all, the entry falls back to the
											// application's namespace; when that is also empty the
											// entry is skipped.
											if (TextUtils.isEmpty(message)) {
												JSONObject app = tmpJSON.optJSONObject("application");
												String action;
												if (app != null) {
													action = app.optString("namespace");
												} else {
													action = "";
												}

												// Nothing to show for this entry
												if (TextUtils.isEmpty(action)) {
													continue;
												}
												// E.g. a sender name, namespace "games" and type
												// "status" produce "<name> games status", and the
												// sender line is blanked.
												message = from + " " + action + " " + type;
												from = "";
											}

											// A link is appended only for entries of type "link";
											// otherwise a non-empty source URL is appended.
											if (type.equals("link") && !TextUtils.isEmpty(link)) {
												message = message + "\n" + link;
											} else if (!TextUtils.isEmpty(source)) {
												message = message + "\n" + source;
											}

											tmpWidgetData.multiline_res_str = new String[] {from, message};

											String messageId = tmpJSON.optString("id");

											SerializableIntent onClickAction;
											if (facebookInstalled) {
												// The post id is used both in the app deep link and
												// in the web URL.
												onClickAction = new SerializableIntent(Intent.ACTION_VIEW, Uri.parse("fb://post/" + messageId));
											} else {
												onClickAction = new SerializableIntent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + messageId));
											}

											tmpWidgetData.onClickIntent = onClickAction;
											result.add(tmpWidgetData);
										}
									} else {
										return;
									}
								} catch (Exception e) {
									return;
								}
								saveTmpResult(NEWS_FEED_REQUEST_POSITION, result, numberOfNotify);
							}

						}
					}
			);
			Bundle params = new Bundle();
			params.putString("locale", LocaleContainer.getAppLocale(mContext).getLanguage());
			request.setParameters(params);
			executeRequest(request);
			Log.d("TAG", "lang " + LocaleContainer.getAppLocale(mContext).getLanguage());
		}
	}

	/**
	 * Looks up a string resource named "facebook_" plus the status type, e.g.
	 * "mobile_status_update" maps to facebook_mobile_status_update; getIdentifier returns 0 for an
	 * unknown name, getString(0) then throws, and the catch yields an empty label.
	 */
	private String getStatus(String statusType, String message) {
		if (TextUtils.isEmpty(statusType)) {
			return "";
		}
		String status;
		try {
			status = res.getString(res.getIdentifier("facebook_" + statusType, "string", mContext.getPackageName()));

			status = (TextUtils.isEmpty(message)) ? status : status + "\n";

		} catch (Exception e) {
			status = "";
		}

		return status;
	}

	/**
	 * Only checks that a non-empty token is stored, not that the session is valid; on failure it
	 * also writes the error row into every slot, so a token cleared while a request is in flight
	 * turns that callback's result into error rows.
	 */
	private boolean checkSession() {

		SharedPreferences config = mContext.getSharedPreferences("FacebookPlugin", 0);

		String token = config.getString("access_token", "");
		if (token.equals("")) {
			returnGlobalError(mContext.getString(R.string.facebook_session_expired_error));
			return false;
		} else {
			return true;
		}
	}

	private void requestUpdateTime() {
		if (checkSession()) {
			// Asks for a single inbox thread (limit 1) only to read the inbox summary's
			// updated_time.
			Request request = Request.newGraphPathRequest(session, "me/inbox", new Request.Callback() {
						public void onCompleted(Response response) {
							if (checkSession()) {
								SharedPreferences config = mContext.getSharedPreferences("FacebookPlugin", 0);
								long updatedTimeNew = 0;
								try {
									if (response.getConnection().getResponseCode() == 200) {
										JSONObject data = response.getGraphObject().getInnerJSONObject();
										JSONObject summary = data.getJSONObject("summary");
										String updatedTime = summary.getString("updated_time");
										updatedTimeNew = parseTime(updatedTime);
									} else {
										return;
									}
								} catch (NullPointerException e) {
									e.printStackTrace();
									return;
								} catch (IOException e) {
									return;
								} catch (JSONException e) {
									// A JSON error stores 0, so every inbox message with a
									// positive time is later marked as new.
									updatedTimeNew = 0;
								}
								SharedPreferences.Editor editor = config.edit();
								editor.putLong("OWP-Facebook-UserInboxLastUpdatedTime", updatedTimeNew);
								// The value is committed before requestInbox so its callback reads
								// the new time.
								editor.commit();
								requestInbox();
							}
						}
					}
			);

			Bundle params = new Bundle();
			params.putString("limit", "1");
			request.setParameters(params);

			executeRequest(request);
		}
	}

	/**
	 * On the main thread executeAsync is used; elsewhere a new thread runs the blocking
	 * executeAndWait, so the callback runs on that thread.
	 */
	private void executeRequest(final Request request) {
		if (Looper.getMainLooper().equals(Looper.myLooper())) {
			request.executeAsync();
		}
		else {
			Thread connectionThread;
			connectionThread = new Thread(new Runnable() {
				@Override
				public void run() {
					request.executeAndWait();
				}
			});
			connectionThread.start();
		}

	}

	/**
	 * The trailing Z accepts numeric offsets such as +0000; an unparseable string yields -1, which
	 * callers use to leave the row's time unset.
	 */
	private long parseTime(String time) {
		long updatedTimeNew;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", LocaleContainer.getAppLocale(mContext));
		try {
			updatedTimeNew = df.parse(time).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			updatedTimeNew = -1;
		}
		return updatedTimeNew;
	}


	/**
	 * Stores the rows with their notification count under "facebook" plus the slot number.
	 */
	private void saveTmpResult(int request_number, ArrayList<WidgetDataMulti> data, int numberOfNotify) {
		CachedDataMulti cachedData = new CachedDataMulti(data, numberOfNotify, "facebook" + request_number, 1);
		CachedDataMulti.saveData(cachedData, mContext, 0);
	}

	/**
	 * Builds one row with error_code 1 and saves the same list to every slot with a notification
	 * count of 0.
	 */
	private void returnGlobalError(String errorMessage) {
		ArrayList<WidgetDataMulti> result = new ArrayList<WidgetDataMulti>();
		WidgetDataMulti tmpWidgetData = new WidgetDataMulti();
		tmpWidgetData.res_str = errorMessage;
		tmpWidgetData.error_code = 1;
		result.add(tmpWidgetData);
		CachedDataMulti cachedData;
		for (int i = 0; i < REQUEST_TOTAL; i++) {
			cachedData = new CachedDataMulti(result, 0, "facebook" + i, 1);
			CachedDataMulti.saveData(cachedData, mContext, 0);
		}
	}

	/**
	 * getPackageInfo throws when the package is not installed, which returns false here.
	 */
	private boolean isFacebookAppInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Only the SDK session is closed; the stored "access_token" preference is not touched, so
	 * checkSession still passes afterwards.
	 */
	public void closeAndClearTokenInformation() {

		Log.d("TAG", "Close And Clear Token Info");

		try {
			Session session = Session.getActiveSession();

			if (session != null) {
				Session.getActiveSession().closeAndClearTokenInformation();
				Session.getActiveSession().close();
				Session.setActiveSession(null);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage());
		}
	}
}
