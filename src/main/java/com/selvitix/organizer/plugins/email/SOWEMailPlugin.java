/*
 * Keeps one lazily created plugin object per instance number and gives MailPlugin the config
 * activity, the preference file and the per-instance key names that the email settings use. The
 * static checkUpdateTime hands the work to that object and passes no old rows. The newReader
 * override builds an EMailReader from the connection settings stored for this instance. The
 * upgrade override hands preference migration to EmailSharedPreferenceUpdater.
 */
package com.selvitix.organizer.plugins.email;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.selvitix.organizer.local.utils.WidgetDataMulti;
import com.selvitix.organizer.plugins.MailPlugin;

import java.util.List;

/**
 * Widget plugin that shows the newest inbox messages of a POP3, IMAP or Exchange (EWS) account,
 * read by EMailReader. One object per instance number (tab "email#n"); an instance keeps its
 * settings under its number in "EMailPlugin-<widgetId>" and its rows in the cache slot
 * ("email#n", widgetId).
 */
public class SOWEMailPlugin extends MailPlugin {
    public static final String PLUG_PREFIX = "email";

    /**
     * Indexed by instance number, so getInstance throws ArrayIndexOutOfBoundsException for numbers
     * outside 0 to MAX_INSTANCE_COUNT - 1. It is separate from the Gmail plugin's array, so
     * email#0 and gmail#0 are different objects.
     */
    private static final SOWEMailPlugin[] instances = new SOWEMailPlugin[MAX_INSTANCE_COUNT];

    /**
     * Private so that objects come only from getInstance, which keeps one per instance number.
     * Unlike the Gmail plugin, it also passes the host, SSL, untrusted-certificate, protocol and
     * port keys.
     */
    private SOWEMailPlugin(int instanceNumber) {
        super(PLUG_PREFIX, instanceNumber, ConfigActivityEMail.class, ConfigActivityEMail.PREFS_NAME,
                ConfigActivityEMail.DEFAULT_INTERVAL, ConfigActivityEMail.PREFS_EMAIL_AEMAIL,
                ConfigActivityEMail.PREFS_EMAIL_APASSWORD, ConfigActivityEMail.PREFS_EMAIL_INTERVAL,
                ConfigActivityEMail.PREFS_EMAIL_LAST_UPDATE_TIME, ConfigActivityEMail.PREFS_EMAIL_PACKAGE,
                ConfigActivityEMail.PREFS_EMAIL_ACTIVITY, ConfigActivityEMail.PREFS_EMAIL_HOST,
                ConfigActivityEMail.PREFS_EMAIL_SSL, ConfigActivityEMail.PREFS_EMAIL_IGNORE_UNTRUSTED,
                ConfigActivityEMail.PREFS_EMAIL_PROTOCOL, ConfigActivityEMail.PREFS_EMAIL_PORT);
    }

    /**
     * Synchronized so two threads asking for the same unset number cannot create two objects for
     * it.
     */
    public static synchronized SOWEMailPlugin getInstance(int instanceNumber) {
        if (instances[instanceNumber] == null) {
            instances[instanceNumber] = new SOWEMailPlugin(instanceNumber);
        }
        return instances[instanceNumber];
    }

    /**
     * Starts a read of the instance's account when it is due (EMailReader loads the old rows
     * itself).
     */
    public static void checkUpdateTime(Context context, int appWidgetId, int instanceNumber) {
        getInstance(instanceNumber).checkUpdateTime(context, appWidgetId, null);
    }

    @Override
    protected AsyncTask<Integer, Void, Void> newReader(Context context, SharedPreferences config, String email,
            String password, List<WidgetDataMulti> oldData, String cachePrefix) {
        // The oldData argument is not passed on. Each key is a format pattern filled with
        // mInstanceNumber, so each instance reads its own values. Missing values fall back to
        // protocol 0, an empty port and host, SSL on and the untrusted flag on.
        return new EMailReader(email, password, context,
                config.getInt(String.format(ConfigActivityEMail.PREFS_EMAIL_PROTOCOL, mInstanceNumber), 0),
                config.getString(String.format(ConfigActivityEMail.PREFS_EMAIL_PORT, mInstanceNumber), ""),
                config.getString(String.format(ConfigActivityEMail.PREFS_EMAIL_HOST, mInstanceNumber), ""),
                cachePrefix,
                config.getBoolean(String.format(ConfigActivityEMail.PREFS_EMAIL_SSL, mInstanceNumber), true),
                config.getBoolean(String.format(ConfigActivityEMail.PREFS_EMAIL_IGNORE_UNTRUSTED, mInstanceNumber), true));
    }

    @Override
    protected void upgrade(Context context, SharedPreferences config, int appWidgetId, int instanceNumber,
            int oldVersion, int currentVersion) {
        EmailSharedPreferenceUpdater.onUpgrade(context, config, appWidgetId, instanceNumber, oldVersion, currentVersion);
    }
}
