/*
 * Moves one e-mail widget's plugin settings from old_id to new_id in the plugin preferences when
 * upgrading from a version below 250, then records newVersion. Each value is copied under the new
 * id, and the old key is removed in the same edit.
 */
package com.selvitix.organizer.plugins.email;

import android.content.Context;
import android.content.SharedPreferences;

public class EmailSharedPreferenceUpdater {
    /**
     * Keys mix the prefixes "OWP-EMail", "OWP_Email" and "OWP-EMAIL", and each must match the key
     * used when the setting was written. For example, old_id 5 and new_id 12 move
     * "OWP-EMail-aHost-5" to "OWP-EMail-aHost-12".
     */
    public static void onUpgrade(final Context context, SharedPreferences configPlugin, int old_id, int new_id, int oldVersion, int newVersion) {
        // All puts and removes share one editor and one commit. Missing values get defaults: true
        // for both SSL flags, protocol 0, empty strings for port, PKG and ACT, and
        // DEFAULT_INTERVAL. A missing address, password or host is put as null, which the editor
        // treats as a remove.
        if (oldVersion < 250) {
            configPlugin.edit()
                .putString(String.format("OWP-EMail-aEmail-%d", new_id), configPlugin.getString(String.format("OWP-EMail-aEmail-%d", old_id), null))
                .putString(String.format("OWP-EMail-aPassword-%d", new_id), configPlugin.getString(String.format("OWP-EMail-aPassword-%d", old_id), null))
                .putString(String.format("OWP-EMail-aHost-%d", new_id), configPlugin.getString(String.format("OWP-EMail-aHost-%d", old_id), null))
                .putBoolean(String.format("OWP_Email_aSSL-%d", new_id), configPlugin.getBoolean(String.format("OWP_Email_aSSL-%d", old_id), true))
                .putBoolean(String.format("OWP_Email_aIgnoreUntrusted-%d", new_id), configPlugin.getBoolean(String.format("OWP_Email_aIgnoreUntrusted-%d", old_id), true))
                .putInt(String.format("OWP-EMail-aProtocol-%d", new_id), configPlugin.getInt(String.format("OWP-EMail-aProtocol-%d", old_id), 0))
                .putString(String.format("OWP-EMail-aPort-%d", new_id), configPlugin.getString(String.format("OWP-EMail-aPort-%d", old_id), ""))
                .putString(String.format("OWP-EMAIL-PKG-%d", new_id), configPlugin.getString(String.format("OWP-EMAIL-PKG-%d", old_id), ""))
                .putString(String.format("OWP-EMAIL-ACT-%d", new_id), configPlugin.getString(String.format("OWP-EMAIL-ACT-%d", old_id), ""))
                .putInt(String.format("OWP-EMail-Interval-%d", new_id), configPlugin.getInt(String.format("OWP-EMail-Interval-%d", old_id), ConfigActivityEMail.DEFAULT_INTERVAL))
                .remove(String.format("OWP-EMail-aEmail-%d", old_id))
                .remove(String.format("OWP-EMail-aPassword-%d", old_id))
                .remove(String.format("OWP-EMail-aHost-%d", old_id))
                .remove(String.format("OWP_Email_aSSL-%d", old_id))
                .remove(String.format("OWP_Email_aIgnoreUntrusted-%d", old_id))
                .remove(String.format("OWP-EMail-aProtocol-%d", old_id))
                .remove(String.format("OWP-EMail-aPort-%d", old_id))
                .remove(String.format("OWP-EMAIL-PKG-%d", old_id))
                .remove(String.format("OWP-EMAIL-ACT-%d", old_id))
                .remove(String.format("OWP-EMail-Interval-%d", old_id)).commit();
        }

        // Runs on every call, after any migration, and stores newVersion under this literal key.
        configPlugin.edit()
            .putInt("OWD-Version-Code-%d", newVersion)
            .commit();
    }
}
