package com.selvitix.organizer.plugins.email;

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
 * Widget plugin that shows the newest inbox messages of a POP3, IMAP or Exchange (EWS) account,
 * read by EMailReader. One object per instance number (tab "email#n"); an instance keeps its
 * settings under its number in "EMailPlugin-<widgetId>" and its rows in the cache slot
 * ("email#n", widgetId).
 */
public class SOWEMailPlugin implements PluginWorker {
    public static final String PLUG_PREFIX = "email";
    /**
     * The tab icons have three levels, one per instance.
     */
    public static final int MAX_INSTANCE_COUNT = 3;

    private static final SOWEMailPlugin[] instances = new SOWEMailPlugin[MAX_INSTANCE_COUNT];
    /**
     * Last reader started per widget and instance, keyed "<widgetId>#<instance>".
     */
    private static final HashMap<String, EMailReader> readers = new HashMap<String, EMailReader>();

    private final int mInstanceNumber;

    private SOWEMailPlugin(int instanceNumber) {
        mInstanceNumber = instanceNumber;
    }

    public static synchronized SOWEMailPlugin getInstance(int instanceNumber) {
        if (instances[instanceNumber] == null) {
            instances[instanceNumber] = new SOWEMailPlugin(instanceNumber);
        }
        return instances[instanceNumber];
    }

    public static ArrayList<WidgetDataMulti> getLoadingDataMulti(Context context) {
        ArrayList<WidgetDataMulti> alWidgetData = new ArrayList<WidgetDataMulti>();
        WidgetDataMulti wd = new WidgetDataMulti();
        wd.res_str = context.getString(R.string.loading_message);
        alWidgetData.add(wd);
        return alWidgetData;
    }

    /**
     * Starts a read of the account when the interval (seconds) has passed since the last one and
     * no reader of this widget and instance is running. An instance without an account is not
     * read.
     */
    public static synchronized void checkUpdateTime(Context context, int appWidgetId, int instanceNumber) {
        SharedPreferences config = context.getSharedPreferences(String.format(ConfigActivityEMail.PREFS_NAME, appWidgetId), 0);
        String email = config.getString(String.format(ConfigActivityEMail.PREFS_EMAIL_AEMAIL, instanceNumber), null);
        String password = config.getString(String.format(ConfigActivityEMail.PREFS_EMAIL_APASSWORD, instanceNumber), null);
        if (email == null || password == null) {
            return;
        }
        int interval = config.getInt(String.format(ConfigActivityEMail.PREFS_EMAIL_INTERVAL, instanceNumber), ConfigActivityEMail.DEFAULT_INTERVAL);
        long lastUpdate = config.getLong(String.format(ConfigActivityEMail.PREFS_EMAIL_LAST_UPDATE_TIME, instanceNumber), 0);

        if (System.currentTimeMillis() - lastUpdate > interval * 1000L) {
            String key = appWidgetId + "#" + instanceNumber;
            EMailReader reader = readers.get(key);
            if (reader == null || reader.getStatus() != AsyncTask.Status.RUNNING) {
                reader = new EMailReader(email, password, context,
                        config.getInt(String.format(ConfigActivityEMail.PREFS_EMAIL_PROTOCOL, instanceNumber), 0),
                        config.getString(String.format(ConfigActivityEMail.PREFS_EMAIL_PORT, instanceNumber), ""),
                        config.getString(String.format(ConfigActivityEMail.PREFS_EMAIL_HOST, instanceNumber), ""),
                        PLUG_PREFIX + "#" + instanceNumber,
                        config.getBoolean(String.format(ConfigActivityEMail.PREFS_EMAIL_SSL, instanceNumber), true),
                        config.getBoolean(String.format(ConfigActivityEMail.PREFS_EMAIL_IGNORE_UNTRUSTED, instanceNumber), true));
                readers.put(key, reader);
                reader.execute(appWidgetId);
                config.edit().putLong(String.format(ConfigActivityEMail.PREFS_EMAIL_LAST_UPDATE_TIME, instanceNumber), System.currentTimeMillis()).commit();
            }
        }
    }

    @Override
    public List<WidgetDataMulti> getDataMultiline(Context context, int appWidgetId) {
        CachedDataMulti cachedData = CachedDataMulti.getData(PLUG_PREFIX + "#" + mInstanceNumber, context, appWidgetId);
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
        Intent intentActivity = new Intent(context, ConfigActivityEMail.class);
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
        SharedPreferences config = context.getSharedPreferences(String.format(ConfigActivityEMail.PREFS_NAME, appWidgetId), 0);
        String mailPackage = config.getString(String.format(ConfigActivityEMail.PREFS_EMAIL_PACKAGE, mInstanceNumber), "");

        Intent mailApp = null;
        if (mailPackage.length() != 0) {
            mailApp = context.getPackageManager().getLaunchIntentForPackage(mailPackage);
        }
        if (mailApp == null) {
            mailApp = new Intent(Intent.ACTION_MAIN);
            mailApp.addCategory(Intent.CATEGORY_APP_EMAIL);
        }
        mailApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return PendingIntent.getActivity(context, appWidgetId * MAX_INSTANCE_COUNT + mInstanceNumber, mailApp, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public String getStateString(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences(String.format(ConfigActivityEMail.PREFS_NAME, appWidgetId), 0);
        Resources res = context.getResources();
        String account = config.getString(String.format(ConfigActivityEMail.PREFS_EMAIL_AEMAIL, mInstanceNumber), null);
        String state = (account == null ? context.getString(R.string.not_logged) : account)
                + ", " + context.getString(R.string.update) + " ";
        int nowInterval = config.getInt(String.format(ConfigActivityEMail.PREFS_EMAIL_INTERVAL, mInstanceNumber), ConfigActivityEMail.DEFAULT_INTERVAL);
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
            SharedPreferences config = context.getSharedPreferences(String.format(ConfigActivityEMail.PREFS_NAME, id), 0);
            for (int i = 0; i < MAX_INSTANCE_COUNT; i++) {
                int currentVal = config.getInt(String.format(ConfigActivityEMail.PREFS_EMAIL_INTERVAL, i), 0);
                if (currentVal != 0 && (minInterval == 0 || currentVal < minInterval)) {
                    minInterval = currentVal;
                }
            }
        }
        return minInterval;
    }

    @Override
    public int getNotify(Context context, int appWidgetId) {
        checkUpdateTime(context, appWidgetId, mInstanceNumber);
        CachedDataMulti cachedData = CachedDataMulti.getData(PLUG_PREFIX + "#" + mInstanceNumber, context, appWidgetId);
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
        SharedPreferences config = context.getSharedPreferences(String.format(ConfigActivityEMail.PREFS_NAME, appWidgetId), 0);
        config.edit()
                .remove(String.format(ConfigActivityEMail.PREFS_EMAIL_AEMAIL, mInstanceNumber))
                .remove(String.format(ConfigActivityEMail.PREFS_EMAIL_APASSWORD, mInstanceNumber))
                .remove(String.format(ConfigActivityEMail.PREFS_EMAIL_HOST, mInstanceNumber))
                .remove(String.format(ConfigActivityEMail.PREFS_EMAIL_SSL, mInstanceNumber))
                .remove(String.format(ConfigActivityEMail.PREFS_EMAIL_IGNORE_UNTRUSTED, mInstanceNumber))
                .remove(String.format(ConfigActivityEMail.PREFS_EMAIL_PROTOCOL, mInstanceNumber))
                .remove(String.format(ConfigActivityEMail.PREFS_EMAIL_PORT, mInstanceNumber))
                .remove(String.format(ConfigActivityEMail.PREFS_EMAIL_PACKAGE, mInstanceNumber))
                .remove(String.format(ConfigActivityEMail.PREFS_EMAIL_ACTIVITY, mInstanceNumber))
                .remove(String.format(ConfigActivityEMail.PREFS_EMAIL_INTERVAL, mInstanceNumber))
                .remove(String.format(ConfigActivityEMail.PREFS_EMAIL_LAST_UPDATE_TIME, mInstanceNumber))
                .commit();
        CachedDataMulti.deleteData(PLUG_PREFIX + "#" + mInstanceNumber, context, appWidgetId);
    }

    /**
     * Runs the settings migration once per widget after an update. The updater stores the version
     * under the unformatted key PREFS_VERSION_CODE, so it is read back the same way; a formatted
     * key would rerun the migration on every call and wipe the saved settings.
     */
    @Override
    public void checkOldConfig(Context context, int appWidgetId, int instanceNumber) {
        SharedPreferences config = context.getSharedPreferences(String.format(ConfigActivityEMail.PREFS_NAME, appWidgetId), 0);
        int oldVersion = config.getInt(PREFS_VERSION_CODE, 0);
        try {
            int currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            if (oldVersion < currentVersion) {
                EmailSharedPreferenceUpdater.onUpgrade(context, config, appWidgetId, instanceNumber, oldVersion, currentVersion);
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
