package com.selvitix.organizer.plugins.smsInt;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.CachedDataMulti;
import com.selvitix.organizer.local.utils.PluginWorker;
import com.selvitix.organizer.local.utils.WidgetDataMulti;

import java.util.ArrayList;
import java.util.List;

/**
 * Widget plugin that shows the newest inbox SMS messages. All widget ids share one cache slot,
 * keyed "smsInt#0", and one background reader.
 */
public class SOWSmsPlugin implements PluginWorker {
    public static final String TAG = SOWSmsPlugin.class.getSimpleName();
    private static final String PLUG_PREFIX = "smsInt";
    public static final int DEFAULT_APP_WIDGET_ID = 0;

    private static SOWSmsPlugin instance;
    /**
     * Always 0, because getMaxInstanceCount returns 1. Every cache key and readers index uses it.
     */
    private static final int mInstanceNumber = 0;

    /**
     * Sized to one slot for instance 0. A larger instance number would throw
     * ArrayIndexOutOfBoundsException.
     */
    public static SmsReader[] readers = new SmsReader[1];
    public static final Uri incomingSMS = Uri.parse("content://sms/inbox");
    private ContentObserver smsContentObserver;
    private boolean isObserverRegister = false;

    /**
     * Lazily created singleton. Synchronized so two callers cannot build separate instances with
     * separate observer state.
     */
    public static synchronized SOWSmsPlugin getInstance(){
        if(instance == null){
            instance = new SOWSmsPlugin();
        }
        return(instance);
    }

    @Override
    public synchronized List<WidgetDataMulti> getDataMultiline(Context context, int appWidgetId) {
        // A null cache means no reader has finished yet. Returning null here while a reader is
        // started lets the next call see data.
        final CachedDataMulti cachedData = CachedDataMulti.getData( PLUG_PREFIX +"#"+ mInstanceNumber, context, 0);
        List<WidgetDataMulti> alWidgetData = null;
        if (cachedData == null) {
            startCaching(context, appWidgetId);
        } else {
            alWidgetData = cachedData.getData();
            // An empty list is normalized to null, so callers only need to test for null.
            if (alWidgetData == null || alWidgetData.size() == 0) {
                alWidgetData = null;
            }
        }

        return alWidgetData;
    }


    @Override
    public PendingIntent getOnClickActionIntent(Context context, int appWidgetId) {

        Intent showLog = new Intent(Intent.ACTION_VIEW);
        showLog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        showLog.addCategory(Intent.CATEGORY_DEFAULT);

        SharedPreferences config = context.getSharedPreferences("SmsIntPlugin", Context.MODE_PRIVATE);
        final String smsAppPackage = config.getString(String.format("OWP-SMS-PKG-%d", appWidgetId), "");

        Intent test = null;
        try{
            test = context.getPackageManager().getLaunchIntentForPackage(smsAppPackage);
        }
        catch (Exception e){}
        // The != compares references, not contents, so the getString default "" still fails this
        // test only when it is the same literal. When test is null, the code always falls back to
        // the generic SMS MIME type.
        if(smsAppPackage != "" && test != null){
            showLog.setComponent(test.getComponent());
        }
        else{
            showLog.setAction("android.intent.action.MAIN");
            showLog.setType("vnd.android-dir/mms-sms");
        }

        // Request code 0 together with FLAG_UPDATE_CURRENT means every widget shares one
        // PendingIntent. The last call decides the target for all of them.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, showLog,  PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }


    @Override
    public int getNotify(Context context, int appWidgetId) {
        // The observer is created only once, bound to the first widget id that asks. Later widgets
        // reuse it, so change refreshes run with that first id.
        if (!isObserverRegister){
            smsContentObserver = new SmsChangeObserver(null, context, appWidgetId);
            registerObserver(context);
            startCaching(context, appWidgetId);
        }

        checkUpdateTime(context, appWidgetId, mInstanceNumber);
        CachedDataMulti cachedDataMulti = CachedDataMulti.getData(PLUG_PREFIX + "#" + mInstanceNumber, context, 0);
        if (cachedDataMulti != null) {
            return cachedDataMulti.getNumberOfNotify();
        }
        return 0;
    }


    /**
     * Throttles reads. The interval is in seconds per widget, default 300. The last-update stamp
     * is a single key shared by all widgets. Example: at interval 300, a call at t=200000 ms after
     * a read at t=0 starts a new read, because the gap is over 300000 ms.
     */
    protected static  void checkUpdateTime(Context context, int appWidgetId, int instanceNumber){

        SharedPreferences smsIntPluginConf = context.getSharedPreferences(String.format( "SmsIntPlugin"), Context.MODE_PRIVATE);
        int update_interval = smsIntPluginConf.getInt(String.format("OWP-Sms-Interval-%d", appWidgetId), 300);
        long last_update_interval = smsIntPluginConf.getLong(String.format("OWP-Sms-Last-Update-Interval"), 0);

        if(System.currentTimeMillis() - last_update_interval > update_interval * 1000){
            // A running reader is never replaced, so only one query runs at a time.
            if (readers[instanceNumber] == null || readers[instanceNumber].getStatus() != AsyncTask.Status.RUNNING)
            {
                readers[instanceNumber] = new SmsReader(context, appWidgetId, PLUG_PREFIX + "#" + instanceNumber);
                try{
                    readers[instanceNumber].execute();
                }catch (Exception e){}
            }
            // The stamp is written even when a running reader blocked a new one. The next due read
            // therefore waits a full interval.
            smsIntPluginConf.edit().putLong(String.format("OWP-Sms-Last-Update-Interval"), System.currentTimeMillis()).apply();
        }
    }

    @Override
    public Intent getConfigActivity(Context context, int appWidgetId, int pluginAdd) {
        Intent intentActivity = new Intent(context, ConfigActivitySms.class);
        intentActivity.putExtra("PluginAdd", pluginAdd);
        intentActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return intentActivity;
    }


    @Override
    public List<WidgetDataMulti> forceGetData(Context context, int appWidgetId) {
        return getData(context, appWidgetId);
    }

    @Override
    public int getMinimalInterval(Context context, int[] appWidgetIdList) {
        SharedPreferences config =  context.getSharedPreferences("SmsIntPlugin", Context.MODE_PRIVATE);
        ArrayList<Integer> foundIntervals = new ArrayList<Integer>();
        int minInterval = 0;
        // An interval of 0 means not configured, and it is ignored. If no widget is configured, 0
        // is returned.
        for( int id : appWidgetIdList){
            int currentVal = config.getInt(String.format("OWP-Sms-Interval-%d", id), 0);

            if(currentVal != 0){
                foundIntervals.add(currentVal);
            }
        }

        if(foundIntervals.size() != 0){
            minInterval = foundIntervals.get(0);
            for (int currentVal: foundIntervals){
                if(currentVal < minInterval){
                    minInterval = currentVal;
                }
            }
        }

        return minInterval;
    }

    @Override
    public void deleteData(Context context, int appWidgetId) {
        // Any widget's deletion removes the shared cache, the observer, and the shared stamp.
        // Other widgets still in place rebuild them on their next call.
        if (isObserverRegister) {
            unregisterObserver(context);
        }
        CachedDataMulti.deleteData( PLUG_PREFIX +"#"+ mInstanceNumber, context, 0);

        SharedPreferences config = context.getSharedPreferences("SmsIntPlugin", Context.MODE_PRIVATE);
        final SharedPreferences.Editor configEditor = config.edit();
        configEditor.remove(String.format("OWP-Sms-Interval-%d", appWidgetId));
        configEditor.remove(String.format("OWP-SMS-ACT-%d", appWidgetId));
        configEditor.remove(String.format("OWP-SMS-PKG-%d", appWidgetId));
        configEditor.remove(String.format("OWP-Sms-Last-Update-Interval"));
        configEditor.commit();

    }

    @Override
    public String getStateString(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences("SmsIntPlugin", Context.MODE_PRIVATE);
        Resources res = context.getResources();
        String state = context.getString(R.string.update) + " ";
        // Falls back to the first configured choice. Example: 300 is shown as "5" plus the minutes
        // label, and 90 as "90" plus the seconds label.
        int nowInterval = config.getInt(String.format("OWP-Sms-Interval-%d", appWidgetId), ConfigActivitySms.intervals[0]);
        if (nowInterval % 60 == 0) {
            state = state + (nowInterval / 60 + " " + res.getString(R.string.minuts_prefix));
        } else {
            state = state + (nowInterval + " " + res.getString(R.string.seconds_prefix));
        }

        return state;
    }

    @Override
    public synchronized List<WidgetDataMulti> getData(Context context, int appWidgetId) {
        checkUpdateTime(context, appWidgetId, mInstanceNumber);
        final CachedDataMulti cachedDataMulti = CachedDataMulti.getData(PLUG_PREFIX+"#"+mInstanceNumber, context, 0);
        List<WidgetDataMulti> tmpList;
        ArrayList<WidgetDataMulti> result = new ArrayList<WidgetDataMulti>();

        if (cachedDataMulti == null){
            startCaching(context, appWidgetId);
            result = null;
        }
        else {
            tmpList = cachedDataMulti.getData();
            if (tmpList ==null || tmpList.size() ==0){
                result = null;
            }
            else{
                // For right-to-left layouts the order is body, then sender, so the sender reads
                // first.
                boolean direction_right = context.getString(R.string.text_align).equals("right");
                for (WidgetDataMulti data : tmpList){
                    if(direction_right){
                        data.res_str = data.multiline_res_str[1] + " " + data.multiline_res_str[0];
                    }else{
                        data.res_str = data.multiline_res_str[0] + " " + data.multiline_res_str[1];
                    }
                    data.multiline_res_str = null;
                    result.add(data);
                }
            }
        }
        return  result;
    }

    @Override
    public List<WidgetDataMulti> forceGetDataMultiline(Context context, int appWidgetId) {
        SharedPreferences smsIntPluginConf = context.getSharedPreferences(String.format( "SmsIntPlugin"), Context.MODE_PRIVATE);
        // Clearing the stamp makes checkUpdateTime inside getNotify start a read right away.
        smsIntPluginConf.edit().putLong(String.format("OWP-Sms-Last-Update-Interval"), 0).commit();
        getNotify(context, appWidgetId);
        return getDataMultiline(context, appWidgetId);
    }

    @Override
    public int getMaxInstanceCount(){
        return 1;
    }

    @Override
    public void forceUpdateCache( Context context, int appWidgetId){
        forceGetData(context,appWidgetId);
    }

    @Override
    public void checkOldConfig(Context context, int appWidgetId, int instanceNumber) {

    }

    /**
     * Both onChange overloads only schedule a reread. Passing a null Handler means onChange runs
     * on a binder thread, not the main thread.
     */
    private class SmsChangeObserver extends ContentObserver
    {
        private Context mContext;
        private int mAppWidgetId;

        public SmsChangeObserver(Handler handler, Context context, int appWidgetId){
            super(handler);
            mContext = context;
            mAppWidgetId = appWidgetId;
        }
        @Override
        public void onChange(boolean selfChange)
        {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri)
        {
            startCaching(mContext, mAppWidgetId);
        }
    }
    @Override
    public void registerObserver(Context context){
        if (smsContentObserver != null){
            try{
                context.getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true,
                        smsContentObserver);
                isObserverRegister = true;
            }
            catch (Exception e){}
        }
    }

    @Override
    public void unregisterObserver(Context context){
        if (smsContentObserver != null){
            try{
                context.getContentResolver().unregisterContentObserver(smsContentObserver);
                isObserverRegister = false;
            }
            catch (Exception e){}
        }
    }

    /**
     * Same single-reader guard as checkUpdateTime, but without the interval check. Used when there
     * is no cache yet or the SMS data changes.
     */
    public void startCaching(Context mContext, int mAppWidgetId){
        if(readers[mInstanceNumber] == null  ||  readers[mInstanceNumber].getStatus() != AsyncTask.Status.RUNNING) {
            readers[mInstanceNumber] = new SmsReader(mContext, mAppWidgetId, PLUG_PREFIX + "#" + mInstanceNumber);
            try {
                readers[mInstanceNumber].execute();
            }catch (Exception e){}
        }
    }
}
