/*
 * Supplies calendar rows to a home-screen widget from a per-widget cache and refreshes that cache
 * in the background once a stored interval has passed. getData first runs checkUpdateTime, which
 * compares the last-update timestamp in the "CalendarPlugin" preferences with the widget's
 * interval and, if it is due, starts a CalendarReader for the cache key "calendar#0". getData then
 * returns whatever is cached at that moment and does not wait for the reader. forceGetData zeroes
 * the timestamp so the next check finds the interval elapsed. mInstanceNumber is 0, so the readers
 * slot and the cache key both use index 0.
 */
package com.selvitix.organizer.plugins.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.CachedDataMulti;
import com.selvitix.organizer.local.utils.PluginWorker;
import com.selvitix.organizer.local.utils.WidgetDataMulti;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SOWCalendarPlugin implements PluginWorker {

    public static final String LOG_TAG = "SOWCalendarPlugin";

    /**
     * Holds the last reader started for each instance number. A new reader is started only when
     * the slot is empty or its task is no longer RUNNING, so a refresh is not stacked on one still
     * in progress.
     */
    public static CalendarReader[] readers = new CalendarReader[1]; // ASync task thread watchdog

    private static final String PLUG_PREFIX = "calendar";

    /**
     * Only ever 0: it selects both the readers slot and the "#0" cache-key suffix, which matches
     * getMaxInstanceCount returning 1.
     */
    private int mInstanceNumber = 0;

    /**
     * Returns the one shared instance, which SingletonHolder creates the first time it is used.
     */
    public static SOWCalendarPlugin getInstance() {
        return SingletonHolder.instance;
    }

    @Override
    public Intent getConfigActivity(Context context, int appWidgetId, int pluginAdd) {
        // The config activity reads "PluginAdd" to choose its button label and the widget id to
        // key the preferences it writes.
        Intent intent = new Intent(context, ConfigActivityCalendar.class);
        intent.putExtra("PluginAdd", pluginAdd);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return intent;
    }

    /**
     * Synchronized on the singleton, so concurrent calls run the due check and the reader start
     * one at a time. The result reflects the cache before any refresh started here completes.
     */
    @Override
    public synchronized List<WidgetDataMulti> getData(Context context, int appWidgetId) {
        checkUpdateTime(context, appWidgetId, mInstanceNumber);

        List<WidgetDataMulti> list = new ArrayList<>();
        WidgetDataMulti tmp_str;
        CachedDataMulti cData = CachedDataMulti.getData(PLUG_PREFIX + "#" + mInstanceNumber, context, appWidgetId);
        // No cache for this widget yet: a single placeholder row carries the empty-calendar
        // message with show_time 0.
        if(cData == null){

            tmp_str= new WidgetDataMulti();
            tmp_str.res_str = context.getString(R.string.empty_calendar_log_msg);
            tmp_str.show_time = 0;
            list.add(tmp_str);

        } else {
            list = cData.getData();
            // A cache that exists but holds no rows is reported as null, not as an empty list, so
            // callers must handle null.
            if(list == null || list.size() == 0){
                list = null;
            }
        }

        return list;
    }

    /**
     * The interval is in seconds and defaults to 300; the timestamp is in milliseconds and
     * defaults to 0. For example, with a 300-second interval and a last update 200 s ago, the
     * difference of 200000 is below 300000 and nothing happens. At 301 s the refresh is due.
     */
    protected static void checkUpdateTime(Context context, int appWidgetId, int instanceNumber) {
        SharedPreferences config = context.getSharedPreferences(
                String.format("CalendarPlugin"), Context.MODE_PRIVATE);
        int update_interval = config.getInt(String.format("OWP-Calendar-Interval-%d",
                appWidgetId), 300);
        long lastUpdateTime = config.getLong(String.format("OWP-Calendar-Last-Update-Interval-%d",
                appWidgetId), 0);
        Log.d(LOG_TAG, "diff: " + (System.currentTimeMillis() - lastUpdateTime) + " upd_interl" + (update_interval * 1000));
        // A negative difference means the stored time is ahead of the clock, for example after the
        // clock was set back; that also counts as due.
        if (((System.currentTimeMillis() - lastUpdateTime > (update_interval * 1000)) || (System.currentTimeMillis() - lastUpdateTime < 0))) {
            Log.d(LOG_TAG, "Its time to update sms");

            if (readers[instanceNumber] == null || readers[instanceNumber].getStatus() != AsyncTask.Status.RUNNING ) {
                readers[instanceNumber] = new CalendarReader(context, appWidgetId, PLUG_PREFIX + "#" + instanceNumber);
                // A failure to start the reader is only logged. The timestamp below is still
                // written, so the next attempt waits a full interval.
                try {
                    Log.d(LOG_TAG, "Pre-update");
                    readers[instanceNumber].execute();
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getLocalizedMessage());
                }
            }

            // The timestamp is written whenever the interval is due, even when a reader was
            // already running and none was started.
            config.edit()
                    .putLong(String.format("OWP-Calendar-Last-Update-Interval-%d",
                            appWidgetId), System.currentTimeMillis())
                    .apply();
        }
    }

    @Override
    public PendingIntent getOnClickActionIntent(Context context, int appWidgetId) {
        // The chosen app is opened at the current moment through the "beginTime" extra.
        Calendar cdate = Calendar.getInstance();
        Intent intent = null;
        PackageManager pm = context.getPackageManager();

        SharedPreferences config = context.getSharedPreferences(
                "CalendarPlugin", Context.MODE_PRIVATE);
        // A package configured for this widget is tried first. The three fixed calendar packages
        // below are then tried in order, each only while no intent has been found.
        String appPakage = config.getString(String.format("OWP-Calendar-PKG-%d", appWidgetId), "");
        if ( !TextUtils.isEmpty(appPakage)) {
            try {
                intent = pm.getLaunchIntentForPackage(appPakage);
            } catch (Exception e) { intent = null; }
        }
        if (intent == null) {
            try {
                intent = pm.getLaunchIntentForPackage("com.htc.calendar");
            } catch (Exception e) { intent = null; }
        }

        if (intent == null) {
            try {
                intent = pm.getLaunchIntentForPackage("com.android.calendar");
            } catch (Exception e) { intent = null; }
        }

        if (intent == null) {
            try {
                intent = pm.getLaunchIntentForPackage("com.google.android.calendar");
            } catch (Exception e) { intent = null; }
        }

        // With no launchable calendar app, an empty intent is used, so the click still gets a
        // PendingIntent.
        if (intent == null) {
            intent = new Intent();
        }

        intent.putExtra("beginTime", cdate.getTimeInMillis());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request code 0 with FLAG_UPDATE_CURRENT means that intents that compare equal share one
        // PendingIntent, and its extras are replaced by the latest call.
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public int getNotify(Context context, int appWidgetId) {
        CachedDataMulti cData;
        // The notification count comes from the same "calendar#0" cache; it is 0 while nothing is
        // cached.
        cData = CachedDataMulti.getData(PLUG_PREFIX + "#" + mInstanceNumber, context, appWidgetId);
        return cData == null ? 0 : cData.getNumberOfNotify();
    }

    @Override
    public List<WidgetDataMulti> forceGetData(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences(
                String.format("CalendarPlugin"), Context.MODE_PRIVATE);
        // commit() is synchronous, so the zeroed timestamp is stored before getData reads it and
        // the due check then starts a refresh. The data returned is still the current cache.
        config.edit().putLong(String.format("OWP-Calendar-Last-Update-Interval-%d", appWidgetId), 0).commit();
        return getData(context, appWidgetId);
    }

    @Override
    public int getMinimalInterval(Context context, int[] appWidgetIdList) {
        // Widgets with no stored interval read as 0 and are skipped; the result is 0 when none has
        // one. For example, intervals {300, unset, 60} give 60.
        int minumimInterval = 0;
        int tmpNum;

        SharedPreferences config = context.getSharedPreferences(
                "CalendarPlugin", Context.MODE_PRIVATE);
        ArrayList<Integer> updateIntervals = new ArrayList<Integer>();

        for (int appWidgetId : appWidgetIdList) {
            tmpNum = config.getInt(String.format("OWP-Calendar-Interval-%d", appWidgetId), 0);
            if (tmpNum != 0) {
                updateIntervals.add(tmpNum);
            }
        }

        if (updateIntervals.size() != 0) {
            minumimInterval = updateIntervals.get(0);
            for (int j : updateIntervals) {
                if (j < minumimInterval) minumimInterval = j;
            }
        }

        return minumimInterval;
    }

    @Override
    public void registerObserver(Context context) {}

    @Override
    public void unregisterObserver(Context context) {}

    @Override
    public void deleteData(Context context, int appWidgetId) {
        // Removes only this widget's "calendar#0" cache entry.
        CachedDataMulti.deleteData(PLUG_PREFIX + "#" + mInstanceNumber, context, appWidgetId);
    }

    @Override
    public void checkOldConfig(Context context, int appWidgetId, int instanceNumber) {}

    /**
     * Builds "count: name, name" from the calendars that this widget has not disabled.
     */
    @Override
    public String getStateString(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences(
                "CalendarPlugin", Context.MODE_PRIVATE);
        String resultString = "";
        String calendar_uri_str = "";

        // The provider authority "calendar" is tried first, then "com.android.calendar". If
        // neither resolves, the base URI stays empty.
        ProviderInfo pinfo = context.getPackageManager()
                .resolveContentProvider("calendar", 0);
        if (pinfo == null) {
            pinfo = context.getPackageManager()
                    .resolveContentProvider("com.android.calendar", 0);
            if ( pinfo != null) {
                calendar_uri_str = "content://com.android.calendar";
            }
        } else {
            calendar_uri_str = "content://calendar";
        }

        ContentResolver contentResolver = context.getContentResolver();
        Cursor c;
        int countOfCalendars = 0;
        int selectedCalendars = 0;

        // Before SDK 14 the older column names are used; from 14 onward the CalendarContract names
        // are used. In both cases, column 1 is the display name read below.
        if (Build.VERSION.SDK_INT < 14) {
            c = contentResolver.query(Uri.parse(calendar_uri_str + "/calendars"),
                    new String[]{"_id", "displayName", "selected"}, null, null, null);
        } else {
            c = contentResolver.query(Uri.parse(calendar_uri_str + "/calendars"),
                    new String[]{"_id", CalendarContract.CalendarEntity.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.VISIBLE}, null, null, null);
        }

        if (c != null && c.moveToFirst()) {
            do {
                // A calendar's enabled flag is keyed by this widget's PKG key plus
                // "calendarEnabled" and the row's position, and it defaults to true. For example,
                // with rows A, B and C and only index 1 disabled, the result is "2: A, C".
                if (config.getBoolean(String.format("OWP-Calendar-PKG-%d", appWidgetId) + "calendarEnabled" + String.valueOf(countOfCalendars), true)) {
                    if (selectedCalendars != 0) resultString += ", ";
                    resultString += c.getString(1);
                    selectedCalendars++;
                }

                countOfCalendars++;

            } while (c.moveToNext());
        }

        if (c != null) {
            c.close();
        }

        // When the query returns no cursor or no rows, the result is "0: ".
        return String.valueOf(selectedCalendars) +  ": " + resultString;
    }

    @Override
    public int getMaxInstanceCount() {
        // One instance only, which is why index 0 is used throughout.
        return 1;
    }

    /**
     * The instance is created when this holder class is first loaded, which is on the first
     * getInstance call.
     */
    private static class SingletonHolder {
        private static final SOWCalendarPlugin instance = new SOWCalendarPlugin();
    }

    /**
     * The multiline and cache-refresh entry points reuse the single-line paths, so they share the
     * same due check and cache.
     */
    @Override
    public List<WidgetDataMulti> getDataMultiline(Context context, int appWidgetId) {
        return getData(context, appWidgetId);
    }

    @Override
    public List<WidgetDataMulti> forceGetDataMultiline(Context context, int appWidgetId) {
        return forceGetData(context, appWidgetId);
    }

    @Override
    public void forceUpdateCache(Context context, int appWidgetId) {
        forceGetData(context, appWidgetId);
    }
}
