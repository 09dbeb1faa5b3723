/*
 * Singleton plugin that connects the widget host to VK data through one shared VKAgent. getNotify
 * drives updates: for a logged-in user whose update interval has passed, it asks the agent for a
 * request at most once per two seconds, then sums notification counts from the cached entries of
 * each enabled filter. getDataMultiline merges those cached rows, sorts them newest first and
 * trims them to the widget's row limit, and getData flattens two-line rows into one. The force
 * variants zero the last update time before calling getNotify, so a request is made regardless of
 * the interval.
 */
package com.selvitix.organizer.plugins.vk;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selvitix.organizer.OfficeWidgetProvider;
import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.Constants;
import com.selvitix.organizer.local.utils.PluginWorker;
import com.selvitix.organizer.local.utils.WidgetDataMulti;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Singleton класс
public class SOWVKPlugin implements PluginWorker {

    private static final SOWVKPlugin instance = new SOWVKPlugin();
    /**
     * Created on the first getAgent call with the context given then, and reused afterwards for
     * all widgets.
     */
    private VKAgent pAgent;

    // чтобы по каждому сигналу не отправлялось много запросов,
    // установим задержку в две секунды
    private long lastRequest;

    public static SOWVKPlugin getInstance(){
        return SOWVKPlugin.instance;
    }

    public VKAgent getAgent(Context context) {
        if (pAgent == null) {
            pAgent = new VKAgent(context);
        }
        return pAgent;
    }

    @Override
    public int getNotify(Context context, int appWidgetId) {
        VKState state = VKState.getInstance(context, appWidgetId);
        VKAgent pAgent = getAgent(context);
        int numberOfNotify = 0;

        if (state.isLoggedIn()) {
            if (VKAgent.isNetworkAvailable(context)) {
                long cTime = System.currentTimeMillis();
                // The interval is kept in seconds, hence the factor 1000: with a 300 s interval, a
                // request is due once more than 300000 ms have passed since the last update.
                if ((cTime - state.getLastUpdateTime()) > (state
                        .getUpdateInterval() * 1000)) {
                    // Throttle: two calls within 1.5 seconds, even from different widgets, trigger
                    // only one request.
                    if (cTime - lastRequest > 2000) {
                        pAgent.request();
                        lastRequest = System.currentTimeMillis();
                    }
                }

            }

            // Counts are read from the cache whether or not a request was just issued; null
            // entries add nothing.
            for (String key : state.getFilters()) {
                CachedDataMulti cData = pAgent.getCacheEntries(key);
                if (cData != null)
                    numberOfNotify += cData.getNumberOfNotify();
            }

        } else {
            numberOfNotify = 0;
        }
        return numberOfNotify;
    }


    @Override
    public ArrayList<WidgetDataMulti> getData(Context pContext, int mAppWidgetId) {
        ArrayList<WidgetDataMulti> tmpWidgetData = getDataMultiline(pContext, mAppWidgetId);
        ArrayList<WidgetDataMulti> arr = new ArrayList<WidgetDataMulti>();
        for (WidgetDataMulti wmd : tmpWidgetData) {
            // Two-line rows become one line, e.g. {"Ann", "Hi"} becomes "Ann: Hi", and the
            // multi-line array is cleared on the same row object.
            if (wmd.multiline_res_str != null) {
                wmd.res_str = wmd.multiline_res_str[0] + ": ";
                wmd.res_str += wmd.multiline_res_str[1];
                wmd.multiline_res_str = null;
            }
            arr.add(wmd);
        }
        return arr;
    }

    @Override
    public PendingIntent getOnClickActionIntent(Context pContext,
                                                int mAppWidgetId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tapping opens the site in a new task; with request code 0 and FLAG_UPDATE_CURRENT,
        // repeated calls share one PendingIntent.
        intent.setData(Uri.parse("https://vk.com/"));

        return PendingIntent.getActivity(pContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    @Override
    public int getMinimalInterval(Context pContext, int[] mAppWidgetIds) {
        // Reads the interval in seconds from the state stored under id 0; the passed ids are not
        // consulted.
        VKState state = VKState.getInstance(pContext, 0);
        return state.getUpdateInterval();
    }

    @Override
    public void deleteData(Context pContext, int mAppWidgetId) {
        VKState state = VKState.getInstance(pContext, mAppWidgetId);
        state.remove();
    }

    @Override
    public void forceUpdateCache(Context pContext, int mAppWidgetId) {

    }

    @Override
    public String getStateString(Context context, int appWidgetId) {
        VKState state = VKState.getInstance(context, appWidgetId);
        String s = state.getUserName();
        // Example result for a 300 s interval: the user name, ", ", the update label, then "5" and
        // the minutes label.
        if (s == null) s = context.getString(R.string.not_logged);

        s += ", " + context.getString(R.string.update) + " ";

        int nowInterval = state.getUpdateInterval();

        if (nowInterval % 60 == 0)
            s += nowInterval / 60 + " " + context.getString(R.string.minuts_prefix);
        else
            s += nowInterval + " " + context.getString(R.string.seconds_prefix);

        return s;
    }

    @Override
    public int getMaxInstanceCount() {
        return 1;
    }

    @Override
    public ArrayList<WidgetDataMulti> getDataMultiline(Context pContext,
                                                       int mAppWidgetId) {
        VKState state = VKState.getInstance(pContext, mAppWidgetId);

        ArrayList<WidgetDataMulti> arr;


        if (!state.isLoggedIn()) {
            // When not logged in, the widget shows a single row flagged with error code 1 instead
            // of data.
            arr = getAlert(pContext, pContext.getString(R.string.error_session_expired));
        } else {
            arr = new ArrayList<WidgetDataMulti>();
            VKAgent pAgent = getAgent(pContext);
            for (String key : state.getFilters()) {
                CachedDataMulti cData = pAgent.getCacheEntries(key);
                if (cData != null) {
                    ArrayList<WidgetDataMulti> tmp = cData.getData();
                    if (tmp != null) arr.addAll(tmp);
                }
            }

            // When no cached rows exist, a single placeholder message row with show_time 0 is
            // shown.
            if (arr.isEmpty()) {
                WidgetDataMulti wdata = new WidgetDataMulti();
                wdata.res_str = pContext.getString(R.string.empty_facebook_log_msg);
                wdata.show_time = 0;
                arr.add(wdata);
            } else {

                // Sorts newest first, then keeps only the first nMsg rows, e.g. ten cached rows on
                // a one-row-size widget keep the newest four.
                Collections.sort(arr, ComparatorWidgetData.instance);

                int nMsg = getMsgNumberLimit(pContext, mAppWidgetId);
                if (arr.size() > nMsg) {
                    List<WidgetDataMulti> tmp = arr.subList(0, nMsg);
                    // The sublist is copied into a new list so the returned list does not depend
                    // on the sorted one.
                    arr = new ArrayList<WidgetDataMulti>(tmp);
                }
            }
        }

        return arr;

    }


    @Override
    public ArrayList<WidgetDataMulti> forceGetDataMultiline(Context pContext, int mAppWidgetId) {
        VKState state = VKState.getInstance(pContext, mAppWidgetId);
        state.setLastUpdateTime(0);
        // getNotify is called for its request side effect; its count is discarded.
        getNotify(pContext, mAppWidgetId);

        return getDataMultiline(pContext, mAppWidgetId);
    }

    private ArrayList<WidgetDataMulti> getAlert(Context pContext, String msg) {
        ArrayList<WidgetDataMulti> arr = new ArrayList<WidgetDataMulti>();

        WidgetDataMulti tmpWidgetData = new WidgetDataMulti();
        tmpWidgetData.res_str = msg;
        tmpWidgetData.error_code = 1;
        arr.add(tmpWidgetData);

        return arr;
    }

    /**
     * Broadcasts to the widget provider so it refreshes its counters.
     */
    public static void sentNotify(Context context) {
        Intent intent = new Intent(context, OfficeWidgetProvider.class);
        intent.setAction("com.selvitix.organizer.GET_COUNTERS");
        context.sendBroadcast(intent);
    }

    @Override
    public void checkOldConfig(Context context, int appWidgetId, int checkAlsoDual) {
    }

    public int getMsgNumberLimit(Context context, int appWidgetId) {

        // One-row-size widgets show at most four messages; the others show up to
        // Constants.MAX_ROWS.
        int nMsg = OfficeWidgetProvider.isAppWidgetId_x1Widget(appWidgetId, context) ? 4 : Constants.MAX_ROWS;

        return nMsg;
    }

    @Override
    public void registerObserver(Context context) {

    }

    @Override
    public void unregisterObserver(Context context) {

    }

    @Override
    public Intent getConfigActivity(Context pContext, int mAppWidgetId,
                                    int pluginAdd) {
        Intent intentActivity = new Intent(pContext,
                ConfigActivityVK.class);
        intentActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                mAppWidgetId);
        intentActivity.putExtra("PluginAdd", pluginAdd);
        return intentActivity;
    }

    @Override
    public ArrayList<WidgetDataMulti> forceGetData(Context pContext, int mAppWidgetId){
        VKState state = VKState.getInstance(pContext, mAppWidgetId);
        state.setLastUpdateTime(0);
        getNotify(pContext, mAppWidgetId);
        return getData(pContext, mAppWidgetId);
    }

}
