/*
 * Holds everything the mail tabs share, set up by the key formats passed to the constructor;
 * subclasses supply only the account reader and the settings upgrade. Reads are driven from
 * getNotify: it passes the cached rows to checkUpdateTime, which starts a reader once the saved
 * interval has elapsed and records the start time, and the reader later fills the cache slot that
 * getDataMultiline and getData show. Until that slot holds rows, the tab shows a single loading
 * row. deleteData removes only this instance's settings and cache slot.
 */
package com.selvitix.organizer.plugins;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.CachedDataMulti;
import com.selvitix.organizer.local.utils.Constants;
import com.selvitix.organizer.local.utils.PluginWorker;
import com.selvitix.organizer.local.utils.WidgetDataMulti;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What the Gmail and e-mail tabs share: one object per instance number (tab "<prefix>#n"); an
 * instance keeps its settings under its number in the widget's prefs file and its rows in the
 * cache slot ("<prefix>#n", widgetId), filled by a reader that runs when the interval has passed.
 */
public abstract class MailPlugin implements PluginWorker {
    /**
     * The tab icons have three levels, one per instance.
     */
    public static final int MAX_INSTANCE_COUNT = 3;

    /**
     * Also substituted into every setting key and part of the click request code, so it must stay
     * within 0 to MAX_INSTANCE_COUNT - 1 for getMinimalInterval to see it and for request codes to
     * stay distinct.
     */
    protected final int mInstanceNumber;
    private final String mCachePrefix;
    private final Class<?> mConfigActivity;
    /**
     * A format taking the widget id, so each widget has its own prefs file, shared by all its
     * instances.
     */
    private final String mPrefsName;
    /**
     * In seconds; used when no interval is saved.
     */
    private final int mDefaultInterval;
    private final String mEmailKey;
    private final String mPasswordKey;
    private final String mIntervalKey;
    private final String mLastUpdateKey;
    private final String mPackageKey;
    private final String[] mOtherKeys;
    /**
     * Last reader started per widget.
     */
    private final HashMap<Integer, AsyncTask<Integer, Void, Void>> readers = new HashMap<Integer, AsyncTask<Integer, Void, Void>>();

    /**
     * The keys are the settings' formats (%d = instance number); otherKeys are the settings that
     * only deleteData names.
     */
    protected MailPlugin(String prefix, int instanceNumber, Class<?> configActivity, String prefsName, int defaultInterval,
            String emailKey, String passwordKey, String intervalKey, String lastUpdateKey, String packageKey, String... otherKeys) {
        mInstanceNumber = instanceNumber;
        // Instance 1 of a tab with prefix "P" uses the cache slot "P#1".
        mCachePrefix = prefix + "#" + instanceNumber;
        mConfigActivity = configActivity;
        mPrefsName = prefsName;
        mDefaultInterval = defaultInterval;
        mEmailKey = emailKey;
        mPasswordKey = passwordKey;
        mIntervalKey = intervalKey;
        mLastUpdateKey = lastUpdateKey;
        mPackageKey = packageKey;
        mOtherKeys = otherKeys;
    }

    /**
     * A reader of the account that saves its rows under cachePrefix; oldData holds the rows shown
     * now (never null).
     */
    protected abstract AsyncTask<Integer, Void, Void> newReader(Context context, SharedPreferences config, String email,
            String password, List<WidgetDataMulti> oldData, String cachePrefix);

    /**
     * Moves the settings of an older version to this instance.
     */
    protected abstract void upgrade(Context context, SharedPreferences config, int appWidgetId, int instanceNumber,
            int oldVersion, int currentVersion);

    /**
     * A fresh single-row list on every call, used as the placeholder while no rows are cached.
     */
    public static ArrayList<WidgetDataMulti> getLoadingDataMulti(Context context) {
        ArrayList<WidgetDataMulti> alWidgetData = new ArrayList<WidgetDataMulti>();
        WidgetDataMulti wd = new WidgetDataMulti();
        wd.res_str = context.getString(R.string.loading_message);
        alWidgetData.add(wd);
        return alWidgetData;
    }

    private SharedPreferences prefs(Context context, int appWidgetId) {
        return context.getSharedPreferences(String.format(mPrefsName, appWidgetId), 0);
    }

    private String key(String format) {
        // Key formats take the instance number for %d, while mPrefsName's %d takes the widget id.
        return String.format(format, mInstanceNumber);
    }

    /**
     * Starts a read of the account when the interval (seconds) has passed since the last one and
     * no reader of this widget is running. An instance without an account is not read.
     */
    public synchronized void checkUpdateTime(Context context, int appWidgetId, List<WidgetDataMulti> oldData) {
        SharedPreferences config = prefs(context, appWidgetId);
        String email = config.getString(key(mEmailKey), null);
        String password = config.getString(key(mPasswordKey), null);
        // A missing e-mail or password means the instance is not set up, so nothing is read.
        if (email == null || password == null) {
            return;
        }
        int interval = config.getInt(key(mIntervalKey), mDefaultInterval);
        // A missing timestamp reads as 0, so the first check after setup always starts a read.
        long lastUpdate = config.getLong(key(mLastUpdateKey), 0);

        // The interval is widened to long before multiplying; 300 s gives 300000 ms.
        if (System.currentTimeMillis() - lastUpdate > interval * 1000L) {
            AsyncTask<Integer, Void, Void> reader = readers.get(appWidgetId);
            // A reader that has finished or was never started is replaced; a running one is left
            // alone, and since the method is synchronized two callers cannot both pass this test.
            if (reader == null || reader.getStatus() != AsyncTask.Status.RUNNING) {
                reader = newReader(context, config, email, password,
                        oldData != null ? oldData : new ArrayList<WidgetDataMulti>(), mCachePrefix);
                readers.put(appWidgetId, reader);
                reader.execute(appWidgetId);
                // The time stored is the start of the read, not its end, so the next read is due
                // one interval after this start whether or not the read succeeds.
                config.edit().putLong(key(mLastUpdateKey), System.currentTimeMillis()).commit();
            }
        }
    }

    @Override
    public List<WidgetDataMulti> getDataMultiline(Context context, int appWidgetId) {
        CachedDataMulti cachedData = CachedDataMulti.getData(mCachePrefix, context, appWidgetId);
        // A missing cache, missing rows and an empty list all show the loading row instead of an
        // empty tab.
        if (cachedData == null || cachedData.getData() == null || cachedData.getData().size() == 0) {
            return getLoadingDataMulti(context);
        }
        return cachedData.getData();
    }

    /**
     * The rows of getDataMultiline on one line: "Sender: " + subject.
     */
    @Override
    public List<WidgetDataMulti> getData(Context context, int appWidgetId) {
        List<WidgetDataMulti> alWidgetData = getDataMultiline(context, appWidgetId);
        // Rows are changed in place: the two multiline parts are joined into res_str and the array
        // is cleared, so later code treats the row as a single line.
        for (WidgetDataMulti wd : alWidgetData) {
            if (wd.multiline_res_str != null) {
                wd.res_str = wd.multiline_res_str[0] + wd.multiline_res_str[1];
                wd.multiline_res_str = null;
            }
        }
        return alWidgetData;
    }

    @Override
    public List<WidgetDataMulti> forceGetData(Context context, int appWidgetId) {
        return getData(context, appWidgetId);
    }

    @Override
    public List<WidgetDataMulti> forceGetDataMultiline(Context context, int appWidgetId) {
        return getDataMultiline(context, appWidgetId);
    }

    @Override
    public Intent getConfigActivity(Context context, int appWidgetId, int pluginAdd) {
        Intent intentActivity = new Intent(context, mConfigActivity);
        intentActivity.putExtra("PluginAdd", pluginAdd);
        intentActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intentActivity.putExtra(Constants.EXTRA_INSTANCE_NUMBER, mInstanceNumber);
        return intentActivity;
    }

    /**
     * Opens the mail application chosen in the settings, or the default e-mail application when
     * none is chosen ("auto") or it is gone.
     */
    @Override
    public PendingIntent getOnClickActionIntent(Context context, int appWidgetId) {
        String mailPackage = prefs(context, appWidgetId).getString(key(mPackageKey), "");

        Intent mailApp = null;
        // The default "" stands for the automatic choice and skips the lookup.
        if (mailPackage.length() != 0) {
            mailApp = context.getPackageManager().getLaunchIntentForPackage(mailPackage);
        }
        // Covers both the automatic choice and a saved package that is no longer installed or has
        // no launcher activity.
        if (mailApp == null) {
            mailApp = new Intent(Intent.ACTION_MAIN);
            mailApp.addCategory(Intent.CATEGORY_APP_EMAIL);
        }
        // Needed because the activity is started from a widget, outside any activity task.
        mailApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The request code keeps one PendingIntent per widget and instance: widget 5, instance 2
        // gives 5 * 3 + 2 = 17. FLAG_UPDATE_CURRENT makes an existing PendingIntent take this
        // intent's extras.
        return PendingIntent.getActivity(context, appWidgetId * MAX_INSTANCE_COUNT + mInstanceNumber, mailApp, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public String getStateString(Context context, int appWidgetId) {
        SharedPreferences config = prefs(context, appWidgetId);
        Resources res = context.getResources();
        String account = config.getString(key(mEmailKey), null);
        // Without a saved account the not-logged text is shown in place of the address.
        String state = (account == null ? context.getString(R.string.not_logged) : account)
                + ", " + context.getString(R.string.update) + " ";
        int nowInterval = config.getInt(key(mIntervalKey), mDefaultInterval);
        // Whole minutes are shown in minutes: 300 gives "5" with the minutes label, 45 gives "45"
        // with the seconds label.
        if (nowInterval % 60 == 0) {
            state = state + (nowInterval / 60 + " " + res.getString(R.string.minuts_prefix));
        } else {
            state = state + (nowInterval + " " + res.getString(R.string.seconds_prefix));
        }
        return state;
    }

    /**
     * Smallest saved interval over the given widgets and all instances, 0 when none is saved.
     */
    @Override
    public int getMinimalInterval(Context context, int[] appWidgetIdList) {
        int minInterval = 0;
        for (int id : appWidgetIdList) {
            SharedPreferences config = prefs(context, id);
            for (int i = 0; i < MAX_INSTANCE_COUNT; i++) {
                // Each instance key is read by index; a missing key reads as 0 and is skipped, so
                // saved intervals 300 and 60 on one widget and none elsewhere give 60.
                int currentVal = config.getInt(String.format(mIntervalKey, i), 0);
                if (currentVal != 0 && (minInterval == 0 || currentVal < minInterval)) {
                    minInterval = currentVal;
                }
            }
        }
        return minInterval;
    }

    @Override
    public int getNotify(Context context, int appWidgetId) {
        CachedDataMulti cachedData = CachedDataMulti.getData(mCachePrefix, context, appWidgetId);
        // Each notify poll is also what triggers a read; the cached rows become the reader's
        // oldData.
        checkUpdateTime(context, appWidgetId, cachedData == null ? null : cachedData.getData());
        if (cachedData == null) {
            return 0;
        }
        return cachedData.getNumberOfNotify();
    }

    @Override
    public void registerObserver(Context context) {
    }

    @Override
    public void unregisterObserver(Context context) {
    }

    @Override
    public void deleteData(Context context, int appWidgetId) {
        SharedPreferences.Editor editor = prefs(context, appWidgetId).edit();
        // Only this instance's keys are removed; the prefs file and the other instances' settings
        // stay.
        for (String setting : new String[] {mEmailKey, mPasswordKey, mIntervalKey, mLastUpdateKey, mPackageKey}) {
            editor.remove(key(setting));
        }
        for (String setting : mOtherKeys) {
            editor.remove(key(setting));
        }
        editor.commit();
        CachedDataMulti.deleteData(mCachePrefix, context, appWidgetId);
    }

    /**
     * Runs the settings migration once per widget after an update. The updaters store the version
     * under the unformatted key PREFS_VERSION_CODE, so it is read back the same way; a formatted
     * key would rerun the migration on every call and wipe the saved settings.
     */
    @Override
    public void checkOldConfig(Context context, int appWidgetId, int instanceNumber) {
        SharedPreferences config = prefs(context, appWidgetId);
        // A widget never migrated reads as version 0, so the first call after install or update
        // runs upgrade.
        int oldVersion = config.getInt(PREFS_VERSION_CODE, 0);
        try {
            int currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            if (oldVersion < currentVersion) {
                upgrade(context, config, appWidgetId, instanceNumber, oldVersion, currentVersion);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    @Override
    public int getMaxInstanceCount() {
        return MAX_INSTANCE_COUNT;
    }

    @Override
    public void forceUpdateCache(Context context, int appWidgetId) {
    }
}
