/*
 * Keeps one lazily created plugin object per instance number and hands MailPlugin the Gmail config
 * activity, preference file and per-instance key names, with no host, port, SSL or protocol keys.
 * The static checkUpdateTime forwards the rows now on screen to that object. The newReader
 * override builds a GMailReader that receives those rows and always the IMAPS protocol value. The
 * upgrade override hands preference migration to GmailSharedPreferenceUpdater.
 */
package com.selvitix.organizer.plugins.gmail;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.selvitix.organizer.local.utils.WidgetDataMulti;
import com.selvitix.organizer.plugins.MailPlugin;

import java.util.List;

/**
 * Widget plugin that shows the newest Gmail inbox messages, read over IMAPS by GMailReader. One
 * object per instance number (tab "gmail#n"); an instance keeps its settings under its number in
 * "GMailPlugin-<widgetId>" and its rows in the cache slot ("gmail#n", widgetId).
 */
public class SOWGMailPlugin extends MailPlugin {
    public static final String PLUG_PREFIX = "gmail";
    /**
     * GMailReader reads 1 as POP3, which it cannot read (its folder is cast to IMAPFolder); any
     * other value selects IMAPS.
     */
    private static final int PROTOCOL_IMAPS = 0;

    /**
     * Indexed by instance number, so getInstance throws ArrayIndexOutOfBoundsException for numbers
     * outside 0 to MAX_INSTANCE_COUNT - 1.
     */
    private static final SOWGMailPlugin[] instances = new SOWGMailPlugin[MAX_INSTANCE_COUNT];

    private SOWGMailPlugin(int instanceNumber) {
        super(PLUG_PREFIX, instanceNumber, ConfigActivityGMail.class, ConfigActivityGMail.PREFS_NAME,
                ConfigActivityGMail.DEFAULT_INTERVAL, ConfigActivityGMail.PREFS_GMAIL_AEMAIL,
                ConfigActivityGMail.PREFS_GMAIL_APASSWORD, ConfigActivityGMail.PREFS_GMAIL_INTERVAL,
                ConfigActivityGMail.PREFS_GMAIL_LAST_UPDATE_TIME, ConfigActivityGMail.PREFS_GMAIL_PACKAGE,
                ConfigActivityGMail.PREFS_GMAIL_ACTIVITY);
    }

    /**
     * Synchronized so two threads asking for the same unset number cannot create two objects for
     * it.
     */
    public static synchronized SOWGMailPlugin getInstance(int instanceNumber) {
        if (instances[instanceNumber] == null) {
            instances[instanceNumber] = new SOWGMailPlugin(instanceNumber);
        }
        return instances[instanceNumber];
    }

    /**
     * Starts a read of the instance's account when it is due; oldData holds the rows shown now,
     * and the reader reuses those whose UID it meets again.
     */
    public static void checkUpdateTime(Context context, int appWidgetId, List<WidgetDataMulti> oldData, int instanceNumber) {
        getInstance(instanceNumber).checkUpdateTime(context, appWidgetId, oldData);
    }

    @Override
    protected AsyncTask<Integer, Void, Void> newReader(Context context, SharedPreferences config, String email,
            String password, List<WidgetDataMulti> oldData, String cachePrefix) {
        // The config argument is not read, because server and protocol are fixed here. Only the
        // address and password passed in vary per instance.
        return new GMailReader(email, password, context, PROTOCOL_IMAPS, oldData, cachePrefix);
    }

    @Override
    protected void upgrade(Context context, SharedPreferences config, int appWidgetId, int instanceNumber,
            int oldVersion, int currentVersion) {
        GmailSharedPreferenceUpdater.onUpgrade(context, config, appWidgetId, instanceNumber, oldVersion, currentVersion);
    }
}
