/*
 * Connects the LinkedIn data source to the widget framework through the PluginWorker contract.
 * Per-widget settings come from LinkedInState, and one shared LinkedInAgent does the network
 * requests and caching. getNotify decides whether a refresh is due and returns the unread count,
 * and the force variants call it before reading entries. getDataMultiline turns the state and the
 * agent's entries into widget rows, and getData flattens those rows to single lines.
 */
package com.selvitix.organizer.plugins.linkedin;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.selvitix.organizer.OfficeWidgetProvider;
import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.PluginWorker;
import com.selvitix.organizer.local.utils.WidgetDataMulti;

import java.util.ArrayList;
import java.util.Collections;

public class SOWLinkedInPlugin implements PluginWorker {
	private LinkedInAgent pAgent;
	private long lastRequest;

	/**
	 * Returns the one shared instance. The holder class is only initialised on first call, and
	 * class initialisation makes that creation happen once.
	 */
	public static SOWLinkedInPlugin getInstance() {
		return SingletonHolder.instance;
	}

	private static class SingletonHolder {
		private static final SOWLinkedInPlugin instance = new SOWLinkedInPlugin();
	}

	/**
	 * Creates the agent lazily on first use and keeps it for every later call and every widget.
	 * The lock keeps concurrent callers from building two agents.
	 */
	public synchronized LinkedInAgent getAgent(Context context) {
		if (pAgent == null)
			pAgent = new LinkedInAgent(context);
		return pAgent;
	}

	@Override
	public synchronized int getNotify(Context context, int appWidgetId) {
		int res = 0;
		LinkedInState mLinkedInState = LinkedInState.get(context, appWidgetId);
		if (!mLinkedInState.isLoggedIn())
			return res;
		if (LinkedInAgent.isNetworkAvailable(context)) {
			long now = System.currentTimeMillis();
			// The interval is in seconds, so 300 needs more than 300000 ms since the last update.
			// lastRequest is shared by all widgets and adds a one-second gap between requests.
			if (now - mLinkedInState.getLastUpdateTime() > mLinkedInState
					.getUpdateInterval() * 1000 && now - lastRequest > 1000) {
				getAgent(context).request();
				lastRequest = now;
			}
		}
		// The count comes from the agent's state whether or not a request was just started.
		res = getAgent(context).getNewMesageCount(mLinkedInState);
		return res;
	}

	@Override
	public ArrayList<WidgetDataMulti> getData(Context context, int appWidgetId) {
		ArrayList<WidgetDataMulti> widgetData = getDataMultiline(context, appWidgetId);
		ArrayList<WidgetDataMulti> res = new ArrayList<WidgetDataMulti>();
		for (WidgetDataMulti data: widgetData){
			if (data.multiline_res_str != null){
				// Joins only the first two elements, so ["Title", "Body"] becomes "Title: Body".
				// Clearing the array makes the row single-line.
				data.res_str = data.multiline_res_str[0] + ": ";
				data.res_str += data.multiline_res_str[1];
				data.multiline_res_str = null;
			}
			res.add(data);
		}

		return res;
	}

	@Override
	public PendingIntent getOnClickActionIntent(Context context, int appWidgetId) {
		ComponentName cn = new ComponentName("com.linkedin.android",
				"com.linkedin.android.authenticator.LaunchActivity");
		Intent linkedin_intent = new Intent();
		try {
			// Throws NameNotFoundException when that LinkedIn activity isn't installed. That
			// clears cn and falls back to opening the website in a browser.
			context.getPackageManager().getActivityInfo(cn, 0);
		} catch (PackageManager.NameNotFoundException e) {
			cn = null;
		} 
		if (cn != null) {
			linkedin_intent.setComponent(cn);
		}else{
			linkedin_intent.setAction(Intent.ACTION_VIEW);
			linkedin_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			linkedin_intent.setData(Uri.parse("http://www.linkedin.com"));
		}
		return PendingIntent.getActivity(context, 0, linkedin_intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public Intent getConfigActivity(Context context, int appWidgetId,
			int PluginAdd) {
		Intent intentActivity = new Intent(context, ConfigActivityLinkedIn.class);
		intentActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intentActivity.putExtra("PluginAdd", PluginAdd);
		return intentActivity;
	}

	@Override
	public ArrayList<WidgetDataMulti> forceGetData(Context context,
			int appWidgetId) {
		// getNotify runs first so a due refresh is started before the rows are read.
		getNotify(context, appWidgetId);
		return getData(context, appWidgetId);
	}

	@Override
	public int getMinimalInterval(Context context, int[] appWidgetIds) {
		// Reads the interval stored for widget id 0, whatever ids are passed in.
		return LinkedInState.get(context, 0).getUpdateInterval();
	}


	@Override
	public void deleteData(Context context, int appWidgetId) {
		// Drops this widget's saved state and the shared agent cache.
		LinkedInState.get(context, appWidgetId).remove();
		getAgent(context).clearCache();
	}

	@Override
	public void registerObserver(Context context) {
	}

	@Override
	public void unregisterObserver(Context context) {
	}

	@Override
	public String getStateString(Context context, int appWidgetId) {
		String res = "";
		LinkedInState mLinkedInState = LinkedInState.get(context, appWidgetId);

		res = mLinkedInState.getUserName();
		if (res == null)
			res = context.getString(R.string.not_logged);
		res += ", " + context.getString(R.string.update) + " ";
		int nowInterval = mLinkedInState.getUpdateInterval();		
		// Whole minutes print as minutes: 300 becomes "5 " plus the minutes string, and 45 stays
		// "45 " plus the seconds string.
		if(nowInterval % 60 == 0 ){
			res += nowInterval / 60 + " " + context.getString(R.string.minuts_prefix);
		}else{
			res += nowInterval + " " + context.getString(R.string.seconds_prefix);
		}
		return res;
	}


	@Override
	public ArrayList<WidgetDataMulti> getDataMultiline(Context context, int appWidgetId) {
		ArrayList<WidgetDataMulti> result;
		LinkedInState mLinkedInState = LinkedInState.get(context, appWidgetId);
		if (!mLinkedInState.isLoggedIn()) {
			// A logged-out widget gets a single alert row with error_code 1 instead of entries.
			result = getAlertMessage(context,
					context.getString(R.string.error_session_expired));
		} else {
			result = getAgent(context).getEntries(mLinkedInState, appWidgetId);
			if (result.isEmpty()) {
				result = getEmptyDataMulti(context);
			} else {
				// Rows are sorted only when there are entries. The empty placeholder is returned
				// unsorted.
				Collections.sort(result, ComparatorWidgetData.instance);
			}
		}
		return result;
	}

	@Override
	public ArrayList<WidgetDataMulti> forceGetDataMultiline(
			Context context, int appWidgetId) {
		getNotify(context, appWidgetId);
		return getDataMultiline(context, appWidgetId);
	}

	private ArrayList<WidgetDataMulti> getAlertMessage(Context context, String message) {
		ArrayList<WidgetDataMulti> result = new ArrayList<WidgetDataMulti>();
		WidgetDataMulti tmpWidgetData = new WidgetDataMulti();
		tmpWidgetData.res_str = message;
		tmpWidgetData.error_code = 1;
		result.add(tmpWidgetData);
		return result;
	}

	public static void sentNotify(Context context) {
		Intent intent = new Intent(context, OfficeWidgetProvider.class);
		// Broadcasts GET_COUNTERS to OfficeWidgetProvider so it fetches the counters again.
		intent.setAction("com.selvitix.organizer.GET_COUNTERS");
		context.sendBroadcast(intent);
	}

	@Override
	public int getMaxInstanceCount() {
		return 1;
	}

	@Override
	public void forceUpdateCache(Context context, int appWidgetId){
	}

	@Override
	public void checkOldConfig(Context context, int appWidgetId,
			int instanceNumber) {
	}
	public  ArrayList<WidgetDataMulti> getEmptyDataMulti(Context context){
		ArrayList<WidgetDataMulti> empty_list = new ArrayList<WidgetDataMulti>(1);
		WidgetDataMulti wd = new WidgetDataMulti();
		wd.res_str = context.getString(R.string.empty_facebook_log_msg);
		// The placeholder row sets show_time to 0.
		wd.show_time = 0;
		empty_list.add(wd);
		return empty_list;
	}
}
