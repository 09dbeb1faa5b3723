/*
 * A singleton widget plugin that serves rows from cached data and starts a refresh through
 * EvernoteRequestHelper when a widget's interval has passed. Settings live in the "EvernotePlugin"
 * SharedPreferences, keyed by widget id, except the last-update time, which is one key shared by
 * all widgets. getNotify is the only place that starts requests; the force methods zero that
 * shared time and call getNotify so the interval check always passes, then read the cache back.
 * Rows come from a single cache entry, "evernote0", because each loop over data items runs only
 * for index 0.
 */
package com.selvitix.organizer.plugins.evernote;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.CachedDataMulti;
import com.selvitix.organizer.local.utils.PluginWorker;
import com.selvitix.organizer.local.utils.WidgetDataMulti;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SOWEvernotePlugin implements PluginWorker {
	
	public static final String PLUGIN_PREFIX = "evernote";
	public static final String TMP_CACHE_PLUGIN_PREFIX = "evernote_tmp";
	
	int textSize = 0;
	
	/**
	 * Keeps the latest request helper for each widget id; each refresh for an id replaces its
	 * entry.
	 */
	SparseArray<EvernoteRequestHelper> mHelperList = new SparseArray<EvernoteRequestHelper>();
	
	private static class SingletonHolder {
		private final static SOWEvernotePlugin instance = new SOWEvernotePlugin();
	}
	
	public static SOWEvernotePlugin getInstance () {
		return SingletonHolder.instance;
	}
	
	@Override
	public List<WidgetDataMulti> getData(Context context, int appWidgetId) {
				
		// Rows that carry a two-part multiline text are flattened into one string "first: second";
		// this assumes the array has at least two entries.
		List<WidgetDataMulti> tmpWidgetData = getDataMultiline (context, appWidgetId);
		ArrayList<WidgetDataMulti> result = new ArrayList<WidgetDataMulti>();
		
		for (WidgetDataMulti data : tmpWidgetData) {
			if (data.multiline_res_str != null) {				
				data.res_str = data.multiline_res_str[0] + ": " + data.multiline_res_str[1];
				data.multiline_res_str = null;
			}
			
			result.add (data);
		}
		
		return result;
	}

	@Override
	public PendingIntent getOnClickActionIntent(Context context, int appWidgetId) {
		
		// This view intent is kept only as the fallback; if the package lookup succeeds it is
		// replaced by the package's launch intent.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo("com.evernote", 0);
			intent = pm.getLaunchIntentForPackage(pi.packageName);
		}
		catch (Exception e) {
			// Reached when getPackageInfo throws because the app is not installed; the intent then
			// opens the web home page instead.
			intent.setData(Uri.parse("https://www.evernote.com/Home.action"));
		}
				
		// FLAG_CANCEL_CURRENT with the widget id as request code replaces only an earlier
		// PendingIntent from this method for the same widget.
		return PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	@Override
	public int getNotify(Context context, int appWidgetId) {
		
		SharedPreferences config = context.getSharedPreferences("EvernotePlugin", Context.MODE_PRIVATE);
        // Getting widget updating interval (default is 15 seconds)
        int update_interval = config.getInt(String.format("OWP-Evernote-Interval-%d", appWidgetId), ConfigActivityEvernote.DEFAULT_INTERVAL); 
        // Getting lastUpdatedTime
        long lastUpdateTime = config.getLong("OWP-Evernote-LastUpdatedTime", 0);
        
        
    	int numberOfNotify = 0; // Number of notifications
        
        // The last-update time is shared, so a refresh for any widget postpones refreshes for the
        // others until their own interval has passed.
        if (System.currentTimeMillis() - lastUpdateTime >= update_interval * 1000) {
        
	        // Making requests to Evernote
	        EvernoteRequestHelper helper = new EvernoteRequestHelper(context, appWidgetId);
	        helper.sendRequests ();
	        mHelperList.put(appWidgetId, helper);
	        
	        // Storing new lastUpdateTime
	        config.edit().putLong("OWP-Evernote-LastUpdatedTime", System.currentTimeMillis() ).commit();
        }
        
        // Sums notification counts from the cache of each enabled item; the key is
        // "OWP-Evernote-ShowData-<id>-<i>", and an item counts as enabled when the key is missing.
        for(int i = 0; i < 1; i++){
        	String prefsEvernoteShowDataItemId = String.format("OWP-Evernote-ShowData-%d", appWidgetId);
        	prefsEvernoteShowDataItemId = prefsEvernoteShowDataItemId + "-" + i;
        	
        	boolean item_enabled = config.getBoolean(prefsEvernoteShowDataItemId, true);
        	if (item_enabled) {
        		CachedDataMulti tmpCache = CachedDataMulti.getData(PLUGIN_PREFIX + i, context, 0);
        		if (tmpCache != null) {
        			numberOfNotify = numberOfNotify + tmpCache.getNumberOfNotify ();
        		}
        	}
        }
        
        return numberOfNotify;
	}

	@Override
	public Intent getConfigActivity(Context context, int appWidgetId, int pluginAdd) {

        Intent intentActivity = new Intent (context, ConfigActivityEvernote.class);
        intentActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intentActivity.putExtra("PluginAdd", pluginAdd);
        return intentActivity;
	}

	/**
	 * Zeroes the shared update time so that getNotify's interval check passes, then returns
	 * freshly built single-line rows.
	 */
	@Override
	public List<WidgetDataMulti> forceGetData(Context context, int appWidgetId) {

		// Updating lastUpdatedTime to get completely new data from Evernote
		SharedPreferences config = context.getSharedPreferences("EvernotePlugin", Context.MODE_PRIVATE);
		SharedPreferences.Editor configEditor = config.edit();
		
		// Storing new lastUpdateTime
		configEditor.putLong("OWP-Evernote-LastUpdatedTime", 0);
        configEditor.commit();
        
        // Doing update
        getNotify(context, appWidgetId);
        
        return getData(context, appWidgetId);	
	}
	

	@Override
	public int getMinimalInterval (Context context, int[] appWidgetIdList) {
        
		SharedPreferences  config = context.getSharedPreferences("EvernotePlugin", Context.MODE_PRIVATE); 
        // Returns 0 when no widget has a stored interval, since missing keys read as 0 and are
        // skipped; for stored values 300, none and 60 the result is 60.
        int minimalInterval = 0;
        
        List<Integer> updateIntervals = new ArrayList<Integer>();
        
        // Collecting widgets update intervals
        for (int appWidgetId : appWidgetIdList) {
        	int interval = config.getInt(String.format("OWP-Evernote-Interval-%d", appWidgetId), 0);
        	if (interval != 0) {
        		updateIntervals.add(interval);
        	}
        }
        
        // Finding minimal update interval
        if (updateIntervals.size() != 0) {
	        minimalInterval = updateIntervals.get(0);    
	        for (Integer interval : updateIntervals) {
	        	if (interval < minimalInterval) {
	        		minimalInterval = interval;
	        	}
	        }
        
        }
		
		return minimalInterval;
	}	
	
	@Override
	public void deleteData(Context context, int appWidgetId) {
		
		// Deleting widget update interval from config
				SharedPreferences config = context.getSharedPreferences("EvernotePlugin", Context.MODE_PRIVATE);
				SharedPreferences.Editor configEditor = config.edit();
				// Only the interval key is removed; the per-item show-data keys for this widget
				// stay in the preferences.
				configEditor.remove(String.format("OWP-Evernote-Interval-%d", appWidgetId));
				configEditor.commit();
	}

	@Override
	public String getStateString(Context context, int appWidgetId) {
		
		String result = "";
		
		SharedPreferences config = context.getSharedPreferences("EvernotePlugin", Context.MODE_PRIVATE);
    	Resources res = context.getResources();
		
		String userName = config.getString("OWP-Evernote-UserName", null);
		
		if (TextUtils.isEmpty(userName)) {
			result = context.getString(R.string.not_logged);
		}
		else {
			result = userName;
		}
		
		// Builds, for example, "<name>, <update> 5 <minutes>" for 300 seconds, or "<name>,
		// <update> 90 <seconds>" for 90, because only whole minutes are shown in minutes.
		result = result + ", " + context.getString(R.string.update) + " ";
		
		int nowInterval = config.getInt(String.format("OWP-Evernote-Interval-%d", appWidgetId), ConfigActivityEvernote.DEFAULT_INTERVAL);
        
        if (nowInterval % 60 == 0) {
        	result = result + nowInterval / 60 + " " + res.getString(R.string.minuts_prefix);
        }
        // otherwise the time would be in seconds
        else {
        	result = result + nowInterval + " " + res.getString(R.string.seconds_prefix);
        }
		
		return result;
	}
	
	
	// The method that generates list of WidgetData from Evernote cached data and returns it.
	@Override
	public List<WidgetDataMulti> getDataMultiline (Context context, int appWidgetId) {
				
		List<WidgetDataMulti> resultData = new ArrayList<WidgetDataMulti>();
		
		SharedPreferences config = context.getSharedPreferences("EvernotePlugin", Context.MODE_PRIVATE);
		
		for(int i = 0; i < 1; i++){
        	String prefsEvernoteShowDataItemId = String.format("OWP-Evernote-ShowData-%d", appWidgetId);
        	prefsEvernoteShowDataItemId = prefsEvernoteShowDataItemId + "-" + i;
        	
        	// Getting if every item should be shown (i is number of item)
        	boolean item_enabled = config.getBoolean(prefsEvernoteShowDataItemId, true);
        	if (item_enabled) {
	        	CachedDataMulti tmpCache = CachedDataMulti.getData(PLUGIN_PREFIX + i, context, 0);
	        	if (tmpCache != null) {
	        		List<WidgetDataMulti> data = tmpCache.getData();
	        		if ((data != null) && (data.size() != 0)) {
	        			// Checking for the loading message
			        	if ((data.get(0).res_str != null) && (data.get(0).res_str.equals(context.getString(R.string.loading_message))) ) {
			        		return data;
			        	}
			        	// otherwise we will add all getting data to a result list of data
			        	else {
			        		resultData.addAll(data);
			        	}
	        		}
	        	}
        	}
        }
		
		// With no rows, a single placeholder message row is returned, so callers never receive an
		// empty list.
		if ((resultData.size()) == 0 || (resultData.get(0) == null)) {
			WidgetDataMulti tmp_str = new WidgetDataMulti ();
			tmp_str.res_str = context.getString(R.string.empty_facebook_log_msg);
			tmp_str.show_time = 0;
			resultData.add(tmp_str);
		}
		else {
			// Sorting resultData
			if (resultData.size() > 1) {
				// Rows are sorted only when there are at least two, using ComparatorWidgetData.
				Collections.sort(resultData, new ComparatorWidgetData());
			}
		}
        
		return resultData;
	}

	/**
	 * Same sequence as forceGetData, but returns the multiline rows without flattening them.
	 */
	@Override
	public List<WidgetDataMulti> forceGetDataMultiline(Context context, int appWidgetId) {

		// Updating lastUpdatedTime to get completely new data from Evernote
		SharedPreferences config = context.getSharedPreferences("EvernotePlugin", Context.MODE_PRIVATE);
		SharedPreferences.Editor configEditor = config.edit();
		
		// Storing new lastUpdateTime
		configEditor.putLong("OWP-Evernote-LastUpdatedTime", 0);
        configEditor.commit();
        
        // Doing update
        getNotify(context, appWidgetId);
        
        return getDataMultiline(context, appWidgetId);
	}
	
	@Override
	public void forceUpdateCache(Context context, int appWidgetId) {
		// Not used for Evernote plugin
	}
	
	@Override
	public void checkOldConfig(Context context, int appWidgetId, int instanceNumber) {
		
	}
	
	@Override
	public int getMaxInstanceCount () {
		// Only one instance of this plugin is allowed.
		return 1;
	}
	
	@Override
	public void registerObserver (Context context) {
		
	}

	@Override
	public void unregisterObserver (Context context) {
		
	}
}
