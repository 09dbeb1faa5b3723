/*
 * Registers the contacts feature with the plugin framework through PluginWorker, as one shared
 * instance. Most data hooks return null or 0, or do nothing. The working parts build the intent
 * for ConfigActivityContacts, find the smallest refresh interval among widgets, remove a widget's
 * saved selection, and report how many contacts are saved.
 */
package com.selvitix.organizer.plugins.contacts;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.PluginWorker;
import com.selvitix.organizer.local.utils.WidgetDataMulti;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class SOWContactsPlugin implements PluginWorker {

    public static SOWContactsPlugin getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * The holder class is initialized on the first getInstance call, so the instance is created
     * lazily, and class initialization makes that creation thread safe.
     */
    private static class SingletonHolder {
        private static final SOWContactsPlugin instance = new SOWContactsPlugin();
    }

    @Override
    public ArrayList<WidgetDataMulti> getData(Context context, int appWidgetId) {
        return null;
    }

    @Override
    public PendingIntent getOnClickActionIntent(Context context, int appWidgetId) {
        return null;
    }

    @Override
    public int getNotify(Context context, int mAppWidgetId) {
        return 0;
    }

    @Override
    public Intent getConfigActivity(Context context, int appWidgetId, int PluginAdd) {
        // Extras carry the widget id under appWidgetId and the PluginAdd value unchanged.
        Intent intentActivity = new Intent(context, ConfigActivityContacts.class);
        intentActivity.putExtra("PluginAdd", PluginAdd);
        intentActivity.putExtra("appWidgetId", appWidgetId);
        return intentActivity;
    }

    @Override
    public ArrayList<WidgetDataMulti> forceGetData(Context context, int appWidgetId) {
        return getData(context, appWidgetId);
    }

    @Override
    public int getMinimalInterval(Context context, int[] mAppWidgetIds) {
        // Intervals are read from the CallIntPlugin preferences, not ContactsPlugin, and 0 counts
        // as unset and is ignored. Example: widgets with 0, 30 and 15 give 15; if all are 0 the
        // result is 0.
        SharedPreferences preferences = context.getSharedPreferences("CallIntPlugin", 0);
        ArrayList<Integer> intervals = new ArrayList<Integer>();
        for (int mAppWidgetId : mAppWidgetIds) {
            final int interval = preferences.getInt(String.format("OWP-Phone-Interval-%d", mAppWidgetId), 0);
            if (interval != 0) {
                intervals.add(interval);
            }
        }
        if (intervals.size() != 0) {
            int minimum = intervals.get(0);
            for (int interval : intervals) {
                if (interval < minimum) {
                    minimum = interval;
                }
            }
            return minimum;
        }
        return 0;
    }

    @Override
    public void deleteData(Context context, int mAppWidgetId) {
        SharedPreferences.Editor settings = context.getSharedPreferences("ContactsPlugin", 0).edit();
        // Removes the key under which ContactsListInflater saves the selected ids, using the same
        // per-widget format.
        settings.remove(String.format("selected-id-%d", mAppWidgetId));
        settings.commit();

    }

    @Override
    public String getStateString(Context context, int appWidgetId) {
        String result = context.getString(R.string.selected) + " : ";
        // The result is the selected label, then " : ", then the saved count, or 0 when the read
        // returns null.
        List<?> list = ContactsBook.readSavedContacts(context, appWidgetId);
        if (list != null) {
            result += list.size();
        } else {
            result += "0";
        }
        return result;
    }

    @Override
    public ArrayList<WidgetDataMulti> getDataMultiline(Context context,
                                                       int widgetID) {
        return getData(context, widgetID);
    }

    @Override
    public ArrayList<WidgetDataMulti> forceGetDataMultiline(Context context,
                                                            int instanceID) {
        return forceGetData(context, instanceID);
    }

    @Override
    public void forceUpdateCache(Context context, int appWidgetId) {
    }

    @Override
    public void checkOldConfig(Context context, int appWidgetId, int plAdd) {
    }

    @Override
    public int getMaxInstanceCount() {
        // The framework is told this plugin allows at most one instance.
        return 1;
    }

    @Override
    public void registerObserver(Context context) {
    }

    @Override
    public void unregisterObserver(Context context) {
    }

}
