/*
 * Migrates one Gmail widget's account settings into the per-widget keys of PrefToImport when
 * upgrading from a version code below 250, then records the target version. The settings come from
 * the standalone "GMailPlugin" preferences file when it holds an undivided email, and otherwise
 * from PrefToImport's own oldIndex keys. They are written under newIndex, the oldIndex keys are
 * removed, and the standalone file is then cleared.
 */
package com.selvitix.organizer.plugins.gmail;

import android.content.Context;
import android.content.SharedPreferences;

public class GmailSharedPreferenceUpdater {
    public static void onUpgrade(Context context, SharedPreferences PrefToImport, int oldIndex, int newIndex, int InputVersionCode, int TargetVersionCode) {
        if (InputVersionCode < 250) {
            SharedPreferences ImportOldPreviousOldPluginSharedPrefs = PrefToImport;
            // Migration is skipped when newIndex already has an email, so running it again does
            // not overwrite data imported earlier.
            if ((ImportOldPreviousOldPluginSharedPrefs.getString(String.format("OWP-GMail-aEmail-%d", newIndex), "").isEmpty())) {       //If Prev we didn't import any data
                SharedPreferences ImportOldAfterOldPluginSharedPrefs;
                // Mode 0 is Context.MODE_PRIVATE.
                ImportOldAfterOldPluginSharedPrefs = context.getSharedPreferences("GMailPlugin", 0);
                String tmpName = null;
                String tmpPass = null;
                String mail_pkg = null;
                String mail_act = null;
                long tmpLastUpdate = 0;
                // These defaults are what gets written when neither source holds an email.
                int intervals = ConfigActivityGMail.DEFAULT_INTERVAL;
                if (
                        !ImportOldAfterOldPluginSharedPrefs.getString("OWP-GMail-aEmail", "").isEmpty()
                        ) {                            //If we have old, undivided config file

                    // In the undivided file, the email, password and last update time have
                    // unindexed keys, while package, activity and interval are still read with the
                    // oldIndex suffix.
                    tmpName = ImportOldAfterOldPluginSharedPrefs.getString("OWP-GMail-aEmail", "");
                    tmpPass = ImportOldAfterOldPluginSharedPrefs.getString("OWP-GMail-aPassword", "");
                    mail_pkg = ImportOldAfterOldPluginSharedPrefs.getString(String.format("OWP-GMAIL-PKG-%d", oldIndex), "");
                    mail_act = ImportOldAfterOldPluginSharedPrefs.getString(String.format("OWP-GMAIL-ACT-%d", oldIndex), "");
                    tmpLastUpdate = ImportOldAfterOldPluginSharedPrefs.getLong("OWP-GMail-LastUpdateTime", 0);
                    intervals = ImportOldAfterOldPluginSharedPrefs.getInt(String.format("OWP-GMail-Interval-%d", oldIndex), ConfigActivityGMail.DEFAULT_INTERVAL);
                } else if (!ImportOldPreviousOldPluginSharedPrefs.getString(String.format("OWP-GMail-aEmail-%d", oldIndex), "").isEmpty()) {
                    tmpName = ImportOldPreviousOldPluginSharedPrefs.getString(String.format("OWP-GMail-aEmail-%d", oldIndex), "");
                    tmpPass = ImportOldPreviousOldPluginSharedPrefs.getString(String.format("OWP-GMail-aPassword-%d", oldIndex), "");
                    mail_pkg = ImportOldPreviousOldPluginSharedPrefs.getString(String.format("OWP-GMAIL-PKG-%d", oldIndex), "");
                    mail_act = ImportOldPreviousOldPluginSharedPrefs.getString(String.format("OWP-GMAIL-ACT-%d", oldIndex), "");
                    tmpLastUpdate = ImportOldPreviousOldPluginSharedPrefs.getLong(String.format("OWP-GMail-LastUpdateTime-%d", oldIndex), 0);
                    intervals = ImportOldPreviousOldPluginSharedPrefs.getInt(String.format("OWP-GMail-Interval-%d", oldIndex), ConfigActivityGMail.DEFAULT_INTERVAL);
                }
                // When neither source had an email, the null strings written below act as removals
                // in Android's editor. The interval becomes DEFAULT_INTERVAL and the last update
                // time 0.
                SharedPreferences.Editor newEditor = ImportOldPreviousOldPluginSharedPrefs.edit();
                newEditor.putInt(String.format("OWP-GMail-Interval-%d", newIndex), intervals);
                newEditor.putString(String.format("OWP-GMail-aEmail-%d", newIndex), tmpName);
                newEditor.putString(String.format("OWP-GMail-aPassword-%d", newIndex), tmpPass);
                newEditor.putString(String.format("OWP-GMAIL-PKG-%d", newIndex), mail_pkg);
                newEditor.putString(String.format("OWP-GMAIL-ACT-%d", newIndex), mail_act);
                newEditor.putLong(String.format("OWP-GMail-LastUpdateTime-%d", newIndex), tmpLastUpdate);

                // Deleting the oldIndex keys in the same editor means the copy and the cleanup are
                // committed together.
                newEditor.remove(String.format("OWP-GMail-Interval-%d", oldIndex));
                newEditor.remove(String.format("OWP-GMail-aEmail-%d", oldIndex));
                newEditor.remove(String.format("OWP-GMail-aPassword-%d", oldIndex));
                newEditor.remove(String.format("OWP-GMAIL-PKG-%d", oldIndex));
                newEditor.remove(String.format("OWP-GMAIL-ACT-%d", oldIndex));
                newEditor.remove(String.format("OWP-GMail-LastUpdateTime-%d", oldIndex));


                // The migrated values are saved before the standalone file is cleared below.
                newEditor.commit();

                SharedPreferences.Editor trashClear = ImportOldAfterOldPluginSharedPrefs.edit();
                // Empties the whole standalone file, including any keys that were not copied.
                trashClear.clear();
                trashClear.commit();
            }

        }

        // Runs on every call, whatever the input version. The key is used exactly as written,
        // without String.format.
        PrefToImport.edit().putInt("OWD-Version-Code-%d", TargetVersionCode).commit();

    }
}
