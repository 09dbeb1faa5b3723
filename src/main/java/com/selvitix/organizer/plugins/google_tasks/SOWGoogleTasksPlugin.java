/*
 * Singleton widget plugin that serves cached Google Tasks rows for app widgets and decides when to
 * refresh them. getNotify is the refresh gate: once the widget's interval has passed since its
 * stored last-update time and no load is running, it starts an AsyncLoadTasks, stamps the time,
 * then reports the cached notification count. getDataMultiline reads the cache stored under
 * PLUGIN_PREFIX. It passes a loading placeholder through untouched, substitutes a message row when
 * the cache is empty and otherwise sorts, while getData flattens two-part rows into one string.
 * The force variants zero the stored time so their getNotify call starts a load unless one is
 * running, and an expired trial replaces all data with the trial message and blocks loading.
 */
package com.selvitix.organizer.plugins.google_tasks;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.CachedDataMulti;
import com.selvitix.organizer.local.utils.PluginWorker;
import com.selvitix.organizer.local.utils.Trial;
import com.selvitix.organizer.local.utils.WidgetDataMulti;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SOWGoogleTasksPlugin implements PluginWorker {

    public static final String PLUGIN_PREFIX = "google_tasks";
    public static final String TASKS_WEB_VERSION_URL = "https://mail.google.com/tasks/android";

    private static final String LOG_TAG = SOWGoogleTasksPlugin.class.getSimpleName();

    /**
     * One load task for the whole plugin, shared by every widget since there is a single instance;
     * checkTaskRunning reads it so a second load is not started while one runs.
     */
    private CommonAsyncTask mTasksLoadTask;

    /**
     * Lazy holder: the instance is created when SingletonHolder is first initialized, and JVM
     * class initialization runs that once.
     */
    public static SOWGoogleTasksPlugin getInstance() {
        return SingletonHolder.instance;
    }

    @Override
    public int getMaxInstanceCount() {
        return 1;
    }

    @Override
    public ArrayList<WidgetDataMulti> getData(final Context context, final int appWidgetId) {
        List<WidgetDataMulti> tmpWidgetData = getDataMultiline(context, appWidgetId);
        ArrayList<WidgetDataMulti> result = new ArrayList<>();
        for(WidgetDataMulti data : tmpWidgetData){
            if (data.multiline_res_str != null){
                // Rows whose data is Long.MAX_VALUE, the value TasksLevelArranger gives open tasks
                // without a due date, keep only the second part; others join both, e.g. {"A", "B"}
                // becomes "A: B".
                if (data.data == Long.MAX_VALUE)
                    data.res_str = data.multiline_res_str[1];
                else
                    data.res_str = data.multiline_res_str[0] + ": " + data.multiline_res_str[1];
                // Clearing the array leaves res_str as the row's only text.
                data.multiline_res_str = null;
            }
            result.add(data);
        }
        return result;
    }

    @Override
    public void forceUpdateCache(final Context context, final int appWidgetId) {
        // do nothing
    }

    @Override
    public List<WidgetDataMulti> getDataMultiline(final Context context, final int appWidgetId) {
        Log.i(LOG_TAG, "getDataMultiline()");
        List<WidgetDataMulti> result;
        final WidgetDataMulti trialMessage;
        ArrayList<WidgetDataMulti> widgetData = new ArrayList<>();
        result = widgetData;

        // With an expired trial the list holds only the trial message and the cache is not read.
        trialMessage = Trial.getTrialExpiredMessage(context);
        if (trialMessage != null) {
            widgetData.add(trialMessage);
        } else {
            CachedDataMulti tmpCache = CachedDataMulti.getData(PLUGIN_PREFIX, context, appWidgetId);
            if (tmpCache != null) {
                List<WidgetDataMulti> tmpData = tmpCache.getData();
                if (tmpData != null && tmpData.size() != 0) {
                    // A cached list headed by the loading string is returned as is, unsorted and
                    // without the empty placeholder.
                    if (tmpData.get(0).res_str != null && tmpData.get(0).res_str.equals(context.getString(R.string.loading_message))){
                        return tmpData;
                    }
                    widgetData.addAll(tmpData);
                }
            }

            // An empty cache, or a null first row, gets a placeholder row with show_time 0, and
            // sorting is skipped.
            if (widgetData.size() == 0 || widgetData.get(0) == null) {
                WidgetDataMulti tmp_str = new WidgetDataMulti();
                tmp_str.res_str = context.getString(R.string.empty_facebook_log_msg);
                tmp_str.show_time = 0;
                widgetData.add(tmp_str);
            } else {
                if (widgetData.size() > 1) {
                    // result and widgetData are the same list, so this sorts what is returned.
                    Collections.sort(result, new ComparatorWidgetData());
                }
            }
        }

        return result;
    }

    @Override
    public int getMinimalInterval(final Context context, final int[] appWidgetIds) {
        // Returns the smallest nonzero stored interval across the given widgets, or 0 when none
        // has one; e.g. intervals 300, unset and 120 give 120.
        int min_interval = 0;
        SharedPreferences preferences = context.getSharedPreferences("GoogleTasksPlugin", Context.MODE_PRIVATE);
        ArrayList<Integer> intervals = new ArrayList<>();
        for (int appWidgetId : appWidgetIds) {
            int tmpInterval = preferences.getInt(String.format("OWP-GoogleTasks-Interval-%d", appWidgetId), 0);
            if (tmpInterval != 0) {
                intervals.add(tmpInterval);
            }
        }
        if (intervals.size() != 0) {
            min_interval = intervals.get(0);
            for (int interval : intervals) {
                if (interval < min_interval) {
                    min_interval = interval;
                }
            }
        }

        return min_interval;
    }

    /**
     * Only RUNNING counts; a PENDING or FINISHED task lets a new load start.
     */
    private boolean checkTaskRunning(){
        return mTasksLoadTask != null && mTasksLoadTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * synchronized so two callers cannot both pass the elapsed-time check and start two loads.
     */
    @Override
    public synchronized int getNotify(Context context, int appWidgetId) {
        int numberOfNotify = 0;
        final WidgetDataMulti trialMessage = Trial.getTrialExpiredMessage(context);
        if (trialMessage == null) {
            SharedPreferences preferences = context.getSharedPreferences("GoogleTasksPlugin", Context.MODE_PRIVATE);
            int update_interval = preferences.getInt(String.format("OWP-GoogleTasks-Interval-%d", appWidgetId), ConfigActivityGoogleTasks.DEFAULT_INTERVAL);
            long lastUpdateTime = preferences.getLong(String.format("OWP-GoogleTasks-LastUpdatedTime-%d", appWidgetId), 0);
            // The interval is in seconds: with 300 s and a last update 200 s ago, 200000 < 300000
            // and nothing starts; a stored time of 0 (never updated, or forced) passes.
            if (System.currentTimeMillis() - lastUpdateTime >= update_interval * 1000 && !checkTaskRunning()) {
                mTasksLoadTask = new AsyncLoadTasks(context, null, appWidgetId);
                mTasksLoadTask.execute();

                // The time is stamped when the load starts, not when it ends, so the next load
                // waits a full interval whatever this one's outcome.
                preferences.edit().putLong(String.format("OWP-GoogleTasks-LastUpdatedTime-%d", appWidgetId), System.currentTimeMillis()).apply();
            }

            // The count comes from the cache as it stands at this call.
            CachedDataMulti tmpCache = CachedDataMulti.getData(PLUGIN_PREFIX, context, appWidgetId);
            if (tmpCache != null) {
                numberOfNotify += tmpCache.getNumberOfNotify();
            }
        }
        return numberOfNotify;
    }

    @Override
    public PendingIntent getOnClickActionIntent(Context context, int appWidgetId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        SharedPreferences pref = context.getSharedPreferences(String.format("GoogleTasksPlugin", appWidgetId), Context.MODE_PRIVATE);

        String packageStr = pref.getString(String.format("OWP-GoogleTAsks-Package-%d", appWidgetId), "");
        Intent test = null;
        // Any lookup failure is swallowed and leaves test null, which sends the click to the web
        // page.
        try {
            test = context.getPackageManager().getLaunchIntentForPackage(packageStr);
        } catch (Exception e) {
        }

        // With a stored package that has a launch activity the click opens that component;
        // otherwise ACTION_VIEW on the tasks URL opens the web version.
        if (packageStr != "" && test != null) {
            intent.setComponent(test.getComponent());
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        } else {
            intent.setData(Uri.parse(TASKS_WEB_VERSION_URL));
        }

        // FLAG_CANCEL_CURRENT with the widget id as request code replaces only an earlier
        // PendingIntent from this method for the same widget.
        return PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }


    @Override
    public Intent getConfigActivity(Context context, int appWidgetId, int pluginAdd) {
        Intent intentActivity = new Intent(context, ConfigActivityGoogleTasks.class);
        intentActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intentActivity.putExtra("PluginAdd", pluginAdd);
        return intentActivity;
    }

    @Override
    public ArrayList<WidgetDataMulti> forceGetData(Context context, int appWidgetId) {
        SharedPreferences pref = context.getSharedPreferences("GoogleTasksPlugin", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(String.format("OWP-GoogleTasks-LastUpdatedTime-%d", appWidgetId), 0);
        editor.commit();
        getNotify(context, appWidgetId);
        return getData(context, appWidgetId);
    }

    @Override
    public List<WidgetDataMulti> forceGetDataMultiline(Context context, int appWidgetId) {
        SharedPreferences pref = context.getSharedPreferences("GoogleTasksPlugin", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(String.format("OWP-GoogleTasks-LastUpdatedTime-%d", appWidgetId), 0);
        editor.commit();
        getNotify(context, appWidgetId);
        return getDataMultiline(context, appWidgetId);
    }

    @Override
    public void checkOldConfig(Context context, int appWidgetId, int instanceNumber) {
        // do nothing
    }

    @Override
    public void deleteData(Context context, int appWidgetId) {
        SharedPreferences.Editor editor = context.getSharedPreferences("GoogleTasksPlugin", Context.MODE_PRIVATE).edit();
        editor.remove(String.format("OWP-GoogleTasks-Interval-%d", appWidgetId));
        editor.commit();
    }

    @Override
    public String getStateString(Context context, int appWidgetId) {
        SharedPreferences pref = context.getSharedPreferences("GoogleTasksPlugin", Context.MODE_PRIVATE);
        Resources res = context.getResources();
        String status = pref.getString("OWP-GoogleTasks-UserName", null);
        if (status == null) {
            status = context.getString(R.string.not_logged);
        }

        status = status + ", " + context.getString(R.string.update) + " ";
        int nowInterval = pref.getInt(String.format("OWP-GoogleTasks-Interval-%d", appWidgetId), ConfigActivityGoogleTasks.DEFAULT_INTERVAL);
        if (nowInterval % 60 == 0) {
            int minuts = nowInterval / 60;
            status = status + minuts + " " + res.getString(R.string.minuts_prefix);
        } else {
            status = status + nowInterval + " " + res.getString(R.string.seconds_prefix);
        }

        return status;
    }

    @Override
    public void registerObserver(Context context) {
        // do nothing
    }

    @Override
    public void unregisterObserver(Context context) {

    }

    private static class SingletonHolder {
        private final static SOWGoogleTasksPlugin instance = new SOWGoogleTasksPlugin();
    }

}
