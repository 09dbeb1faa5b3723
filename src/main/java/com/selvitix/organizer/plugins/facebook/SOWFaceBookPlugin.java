/*
 * Serves as the single Facebook plugin behind the organizer widgets: it refreshes data through a
 * FaceBookRequestHelper, then reads it back from three cached slots, "facebook0" to "facebook2",
 * and shapes it for display. getNotify is the refresh gate: it sends new requests only after the
 * configured interval has passed since the last refresh. The force variants reset the shared
 * "OWP-Facebook-LastUpdatedTime" to 0 before calling getNotify so that the gate always opens.
 * Settings live in the "FacebookPlugin" preferences, with interval and per-item "ShowData" flags
 * keyed by widget id. The refresh timestamp, the user name and the three cache slots have no
 * widget id, so all widgets share them.
 */
package com.selvitix.organizer.plugins.facebook;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.CachedDataMulti;
import com.selvitix.organizer.local.utils.PluginWorker;
import com.selvitix.organizer.local.utils.WidgetDataMulti;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SOWFaceBookPlugin implements PluginWorker{

    public static final String PLUGIN_PREFIX = "facebook";
    private static final String TAG = SOWFaceBookPlugin.class.getSimpleName();
    /**
     * Keeps a reference to the helper created for each widget id; a later refresh for the same
     * widget replaces the earlier entry.
     */
    SparseArray<FaceBookRequestHelper> mHelperList = new SparseArray<>();

    public static SOWFaceBookPlugin getInstance()
    {
        return SingletonHolder.instance;
    }

    /**
     * Holds the most recently created helper, whichever widget it belongs to; checkOldConfig uses
     * it to close the token.
     */
    private FaceBookRequestHelper helper;

    /**
     * Flattens the multiline entries into single-line ones. An entry whose pair is {"Anna", "hi"}
     * gets res_str "Anna: hi", and its multiline array is cleared. Entries without a multiline
     * array pass through unchanged.
     */
    @Override
    public List<WidgetDataMulti> getData(Context context, int appWidgetId) {
        List<WidgetDataMulti> tmpWidgetData = getDataMultiline(context,appWidgetId);
        ArrayList<WidgetDataMulti> result = new ArrayList<WidgetDataMulti>();
        for(WidgetDataMulti data: tmpWidgetData)
        {
            if(data.multiline_res_str!=null) {
                // Assumes every multiline array has at least two elements.
                data.res_str = data.multiline_res_str[0] + ": " + data.multiline_res_str[1];
                data.multiline_res_str = null;
            }
            result.add(data);
        }
        return result;
    }

    @Override
    public PendingIntent getOnClickActionIntent(Context context, int appWidgetId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // getPackageInfo throws when the Facebook app is not installed, so the catch branch falls
        // back to the website.
        try {
            //Check if exist facebook application -> open application, else open it in browser
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            intent.setData(Uri.parse("fb://profile/me"));
        }
        catch (Exception e)
        {
            intent.setData(Uri.parse("https://www.facebook.com/"));
        }
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public int getNotify(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences("FacebookPlugin", 0);
        int update_interval = config.getInt(String.format("OWP-Facebook-Interval-%d", appWidgetId), ConfigActivityFacebook.DEFAULT_INTERVAL);
        long lastUpdateTime = config.getLong("OWP-Facebook-LastUpdatedTime",0);
        int numberOfNotify = 0;
        // The interval is stored in seconds and the timestamps are in milliseconds. With an
        // interval of 300, a refresh happens once 300000 ms have passed since the shared
        // timestamp.
        if((System.currentTimeMillis()-lastUpdateTime)>=update_interval*1000) {
            helper = new FaceBookRequestHelper(context, appWidgetId);
            helper.sendRequests();
            mHelperList.put(appWidgetId,helper);
            // The timestamp is written right after the requests are sent, so other widgets also
            // skip refreshing until the interval passes again.
            config.edit().putLong("OWP-Facebook-LastUpdatedTime",System.currentTimeMillis()).commit();
        }

        //Get number of notify for all data
        for(int i=0; i<3; i++)
        {
            boolean item_enabled = config.getBoolean(String.format("OWP-Facebook-ShowData-%d", appWidgetId) + "-" + i, false);
            if(item_enabled) {
                CachedDataMulti tmpCache = CachedDataMulti.getData(PLUGIN_PREFIX + i, context, 0);
                if(tmpCache != null)
                    numberOfNotify += tmpCache.getNumberOfNotify();
            }
        }
        return numberOfNotify;
    }

    @Override
    public Intent getConfigActivity(Context context, int appWidgetId, int pluginAdd) {
        Intent intentActivity = new Intent(context, ConfigActivityFacebook.class);
        intentActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intentActivity.putExtra("PluginAdd", pluginAdd);
        return intentActivity;
    }

    @Override
    public List<WidgetDataMulti> forceGetData(Context context, int appWidgetId) {
        SharedPreferences.Editor configEditor = context.getSharedPreferences("FacebookPlugin", 0).edit();
        // Setting the timestamp to 0 makes the elapsed time in getNotify always exceed the
        // interval, which forces a fresh request.
        configEditor.putLong("OWP-Facebook-LastUpdatedTime",0);
        configEditor.commit();
        getNotify(context, appWidgetId);
        return getData(context,appWidgetId);
    }

    /**
     * Returns the smallest non-zero saved interval among the given widgets, or 0 when none has
     * one. For example, saved values 0, 300 and 60 give 60. Unlike the other methods it defaults
     * to 0 instead of DEFAULT_INTERVAL, so widgets with no saved interval are ignored.
     */
    @Override
    public int getMinimalInterval(Context context, int[] appWidgetIdList) {
        SharedPreferences config = context.getSharedPreferences("FacebookPlugin", 0);
        int minimumInterval=0;
        ArrayList<Integer> updateIntervals = new ArrayList<Integer>();
        for (int appWidgetId: appWidgetIdList)
        {
            int interval = config.getInt(String.format("OWP-Facebook-Interval-%d", appWidgetId), 0);
            if(interval!=0)
                updateIntervals.add(interval);
        }
        if(updateIntervals.size()!=0)
        {
            minimumInterval = updateIntervals.get(0);
            for(int interval: updateIntervals)
            {
                if(interval<minimumInterval)
                    minimumInterval = interval;
            }
        }
        return minimumInterval;
    }

    @Override
    public void deleteData(Context context, int appWidgetId) {
        SharedPreferences.Editor configEditor = context.getSharedPreferences("FacebookPlugin", 0).edit();
        configEditor.remove(String.format("OWP-Facebook-Interval-%d", appWidgetId));
        configEditor.commit();
        // The three cache slots are shared, so deleting one widget clears the cached data shown by
        // every widget.
        for(int i=0; i<3; i++)
            CachedDataMulti.deleteData(PLUGIN_PREFIX+i, context, 0);
    }

    @Override
    public String getStateString(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences("FacebookPlugin", 0);
        Resources res = context.getResources();
        String state = config.getString("OWP-Facebook-UserName", null);
        if(state==null)
            state = context.getString(R.string.not_logged);
        state += ", " + context.getString(R.string.update) + " ";
        int nowInterval = config.getInt(String.format("OWP-Facebook-Interval-%d", appWidgetId), ConfigActivityFacebook.DEFAULT_INTERVAL);
        // Whole minutes are shown in minutes and anything else in seconds. For example, 120 gives
        // "2" plus the minutes label, and 90 gives "90" plus the seconds label.
        if(nowInterval%60==0)
            state += nowInterval/60 + " " + res.getString(R.string.minuts_prefix);
        else
            state += nowInterval + " " + res.getString(R.string.seconds_prefix);
        return state;
    }

    @Override
    public List<WidgetDataMulti> getDataMultiline(Context context, int appWidgetId) {
        ArrayList<WidgetDataMulti> resultData = new ArrayList<WidgetDataMulti>();
        SharedPreferences config = context.getSharedPreferences("FacebookPlugin", 0);

        // Collects the cached entries of the enabled slots, in order 0, 1, 2.
        for(int i=0; i<3; i++)
        {
            boolean item_enabled = config.getBoolean(String.format("OWP-Facebook-ShowData-%d", appWidgetId) + "-" + i, false);
            if(item_enabled) {
                CachedDataMulti tmpCache = CachedDataMulti.getData(PLUGIN_PREFIX + i, context, 0);
                if(tmpCache != null)
                {
                    List<WidgetDataMulti> data = tmpCache.getData();
                    if(data != null && data.size()!=0) {
                        // A slot whose first entry is the loading message ends the method at once
                        // and returns just that slot's list, so the widget shows only the loading
                        // state and not partial data from other slots.
                        if (data.get(0).res_str != null && data.get(0).res_str.equals(context.getString(R.string.loading_message)))
                        {
                            //Still loading: show only the loading entry
                            return data;
                        }
                        resultData.addAll(data);
                    }
                }
            }
        }
        // When nothing was collected, a single placeholder with the empty-log message and
        // show_time 0 is returned, so callers never receive an empty list.
        if(resultData.size()==0 || resultData.get(0)==null)
        {
            WidgetDataMulti tmp_str = new WidgetDataMulti();
            tmp_str.res_str = context.getString(R.string.empty_facebook_log_msg);
            tmp_str.show_time = 0;
            resultData.add(tmp_str);
        }
        else if(resultData.size()>1)
        {
            // Orders the merged entries from all slots with ComparatorWidgetData.
            Collections.sort(resultData, new ComparatorWidgetData());
        }
        return resultData;
    }

    @Override
    public List<WidgetDataMulti> forceGetDataMultiline(Context context, int appWidgetId) {
        SharedPreferences.Editor configEditor = context.getSharedPreferences("FacebookPlugin", 0).edit();
        configEditor.putLong("OWP-Facebook-LastUpdatedTime",0);
        configEditor.commit();
        getNotify(context, appWidgetId);
        return getDataMultiline(context,appWidgetId);
    }

    @Override
    public int getMaxInstanceCount() {
        // Only one instance of this plugin is allowed per widget.
        return 1;
    }

    @Override
    public void forceUpdateCache(Context context, int appWidgetId) {

    }

    @Override
    public void checkOldConfig(Context context, int appWidgetId, int instanceNumber) {

        SharedPreferences config = context.getSharedPreferences("FacebookPlugin", 0);
        int old =  config.getInt("OWD-Version-Code-%d", 0);
        int current = 0;

        try {
            current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionCode;
            // Runs the cleanup only when the stored version code is both older than the installed
            // one and below 301. After it stores the current version, later calls skip it.
            if(old < current && old<301)
            {
                deleteData(context, appWidgetId);
                if(helper != null) {
                    // The helper may not exist yet, for example before any refresh in this
                    // process, so the token is closed only when one is present.
                    helper.closeAndClearTokenInformation();
                }
                config.edit().
                        remove("OWP-Facebook-UserName").
                        remove("access_token").
                        putInt("OWD-Version-Code-%d", current).
                        commit();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }

    }

    @Override
    public void registerObserver(Context context) {

    }

    @Override
    public void unregisterObserver(Context context) {

    }

    /**
     * Holder idiom: the JVM creates the instance on first access to getInstance, and class
     * initialization makes that creation happen once.
     */
    private static class SingletonHolder
    {
        private static final SOWFaceBookPlugin instance = new SOWFaceBookPlugin();
    }
}
