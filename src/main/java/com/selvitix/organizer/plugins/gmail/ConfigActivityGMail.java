/*
 * Provides the settings screen for one GMail plugin instance on a widget: account email and
 * password, the mail app to open, and the refresh interval. The widget id, instance number and
 * add/apply mode arrive as intent extras. Settings go into a preferences file named per widget,
 * under keys named per instance. The mail-app list comes from the installed activities that answer
 * a mailto send intent, with an extra "automatic" entry at position 0. Saving writes all settings
 * and resets the last-update time. It then caches a single loading entry for the instance and
 * hands the previously shown data to SOWGMailPlugin.checkUpdateTime before closing with RESULT_OK.
 */
package com.selvitix.organizer.plugins.gmail;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.AddAdapter;
import com.selvitix.organizer.local.utils.CachedDataMulti;
import com.selvitix.organizer.local.utils.DialogUtils;
import com.selvitix.organizer.local.utils.WidgetDataMulti;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConfigActivityGMail extends Activity{

    /**
     * Formatted with the widget id, so each widget has its own preferences file. The keys below
     * are formatted with the instance number, which separates instances within that file.
     */
    public static final String PREFS_NAME = "GMailPlugin-%d";

    public static final String PREFS_GMAIL_AEMAIL = "OWP-GMail-aEmail-%d";
    public static final String PREFS_GMAIL_APASSWORD = "OWP-GMail-aPassword-%d";
    public static final String PREFS_GMAIL_LAST_UPDATE_TIME = "OWP-GMail-LastUpdateTime-%d";
    public static final String PREFS_GMAIL_PACKAGE = "OWP-GMAIL-PKG-%d";
    public static final String PREFS_GMAIL_ACTIVITY = "OWP-GMAIL-ACT-%d";
    public static final String PREFS_GMAIL_INTERVAL = "OWP-GMail-Interval-%d";

    /**
     * Spinner position of the chosen mail app. 0 means automatic, and n ≥ 1 means MailApplications
     * entry n-1. It is static, so it is shared by every open instance of this screen.
     */
    private static int PREFS_GMAIL_APP = 0;

    public static final String OLD_PREFS_NAME = "GMailPlugin";
    public static final String OLD_PREFS_GMAIL_AEMAIL = "OWP-GMail-aEmail";
    public static final String OLD_PREFS_GMAIL_APASSWORD = "OWP-GMail-aPassword";
    public static final String OLD_PREFS_GMAIL_LAST_UPDATE_TIME = "OWP-GMail-LastUpdateTime";

    /**
     * Refresh intervals in seconds, kept in ascending order because onCreate looks them up with
     * Arrays.binarySearch. The default index 3 gives 300 seconds.
     */
    public static int[] intervals = {15, 30, 60, 300, 600, 900, 1800};
    private static final int DEFAULT_INTERVAL_NUMBER = 3;
    public static int DEFAULT_INTERVAL = intervals[DEFAULT_INTERVAL_NUMBER];

    /**
     * Index into intervals of the current spinner choice; the spinner listener updates it and the
     * save handler reads it.
     */
    public static int intervalNowNumber = DEFAULT_INTERVAL_NUMBER;
    String[] names = new String[intervals.length];

    private int appWidgetId;
    private int pluginAdd;
    private int mInstanceNumber;
    private Context context = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Read the widget id and options from the intent extras
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A widget id of 0 is used as the "missing" value, which leads to finish().
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            pluginAdd = extras.getInt("PluginAdd");
            mInstanceNumber = extras.getInt("instance_number");
            //on error
            if (appWidgetId == 0)
                finish();
        } else
            finish();

        setTitle(R.string.gmail_label);
        final Resources res = getResources();

        // The text_align resource picks the right-aligned layout variant for locales that set it
        // to "right".
        if (res.getString(R.string.text_align).equals("right"))
            setContentView(R.layout.config_activity_gmail_right);
        else
            setContentView(R.layout.config_activity_gmail);

        final EditText aEmail = (EditText) findViewById(R.id.account_email);
        final EditText aPassword = (EditText) findViewById(R.id.account_password);
        final SharedPreferences config = getSharedPreferences(String.format(PREFS_NAME, appWidgetId), 0);

        //Fill in the saved account of this instance
        if (config.getString(String.format(PREFS_GMAIL_AEMAIL, mInstanceNumber), null) != null && config.getString(String.format(PREFS_GMAIL_APASSWORD, mInstanceNumber), null) != null) {
            aEmail.setText(config.getString(String.format(PREFS_GMAIL_AEMAIL, mInstanceNumber), null), TextView.BufferType.EDITABLE);
            aPassword.setText(config.getString(String.format(PREFS_GMAIL_APASSWORD, mInstanceNumber), null), TextView.BufferType.EDITABLE);
        }

        final PackageManager pm = getPackageManager();

        final String mail_applicaton = config.getString(String.format(PREFS_GMAIL_PACKAGE, mInstanceNumber), "");
        final String mail_activity = config.getString(String.format(PREFS_GMAIL_ACTIVITY, mInstanceNumber), "");

        final AddAdapter mAdapter = new AddAdapter(this);

        AlertDialog.Builder mail_app_bld = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.appChooserDialog));

        mail_app_bld.setTitle(R.string.select_the_application);

        // This intent only serves as a query to find apps that can send mail; the address in it is
        // never used otherwise.
        Uri uri = Uri.parse("mailto:youremail@gmail.com?subject=subject&body=text");
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(uri);

        List<AddAdapter.selected_app> MailApplications = new ArrayList<AddAdapter.selected_app>();
        List<CharSequence> mail_app_items = new ArrayList<CharSequence>();
        mail_app_items.add(res.getString(R.string.auto_application_label));

        List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities(sendIntent, 0);
        // Numbering starts at 1 because position 0 is the automatic entry added below. Each
        // adapter position therefore equals its MailApplications index plus 1.
        int idx = 1;
        // Reset so that a stale value from an earlier screen does not survive when the saved app
        // is no longer installed.
        PREFS_GMAIL_APP = 0;
        mAdapter.mItems.add(new AddAdapter.ListItem(res, res.getString(R.string.auto_application_label), res.getDrawable(android.R.drawable.sym_def_app_icon), 0));

        for (ResolveInfo activity : pkgAppsList) {
            AddAdapter.selected_app app = new AddAdapter.selected_app();
            ActivityInfo ai = activity.activityInfo;

            app.PackageName = ai.packageName;
            app.ActivityName = ai.name;
            MailApplications.add(app);

            CharSequence AppLabel;
            try {
                AppLabel = pm.getApplicationLabel(
                        pm.getApplicationInfo(app.PackageName,
                                PackageManager.GET_META_DATA));
            } catch (Exception e) {
                AppLabel = activity.loadLabel(pm);
            }
            mail_app_items.add(AppLabel);

            mAdapter.mItems.add(new AddAdapter.ListItem(res, AppLabel, activity.loadIcon(pm), idx));

            // Preselects the app whose saved package and activity both match.
            if (mail_applicaton.equals(app.PackageName) && mail_activity.equals(app.ActivityName))
                PREFS_GMAIL_APP = idx;
            idx++;
        }

        AddAdapter.selected_app tmpSA = new AddAdapter.selected_app();
        tmpSA.ActivityName = config.getString(String.format(PREFS_GMAIL_ACTIVITY, mInstanceNumber), "");
        tmpSA.PackageName = config.getString(String.format(PREFS_GMAIL_PACKAGE, mInstanceNumber), "");
        // When contains reports a match, its index plus 1 replaces the position found in the loop.
        if (MailApplications.contains(tmpSA))
            PREFS_GMAIL_APP = MailApplications.indexOf(tmpSA) + 1;

        Spinner mail_app_spinner = DialogUtils.setSpinner(this, R.id.mail_app_spinner, mAdapter, PREFS_GMAIL_APP);
        mail_app_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PREFS_GMAIL_APP = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Spinner element
        intervalNowNumber = Arrays.binarySearch(intervals, config.getInt(String.format(PREFS_GMAIL_INTERVAL, mInstanceNumber), DEFAULT_INTERVAL));
        if (intervalNowNumber < 0)
            intervalNowNumber = DEFAULT_INTERVAL_NUMBER;
        for (int i = 0; i < intervals.length; i++) {
            // Values divisible by 60 are labelled in minutes, so 900 becomes "15" plus the minutes
            // label, while 15 and 30 keep the seconds label.
            if (intervals[i] % 60 == 0) {
                names[i] = intervals[i] / 60 + " " + res.getString(R.string.minuts_prefix);
            } else {
                names[i] = intervals[i] + " " + res.getString(R.string.seconds_prefix);
            }
        }
        Spinner interval_spinner = DialogUtils.setSpinner(this, R.id.interval_spinner, names, intervalNowNumber);
        interval_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                intervalNowNumber = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Save button
        Button save = (Button) findViewById(R.id.save_button);
        // pluginAdd 1 means the plugin is being added, so the button reads "add"; any other value
        // means editing, so it reads "apply".
        if (pluginAdd == 1) {
            save.setText(R.string.plugin_add);
        } else {
            save.setText(R.string.plugin_apply);
        }

        //On save button listener
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tmpName = aEmail.getText().toString();
                String tmpPass = aPassword.getText().toString();
                // Both fields must be non-empty; otherwise nothing is saved and a toast asks for
                // them.
                if (tmpName.length() != 0 && tmpPass.length() != 0) {

                    SharedPreferences.Editor configEditor = config.edit();

                    configEditor.putInt(String.format(PREFS_GMAIL_INTERVAL, mInstanceNumber), intervals[intervalNowNumber]);
                    configEditor.putString(String.format(PREFS_GMAIL_AEMAIL, mInstanceNumber), tmpName);
                    configEditor.putString(String.format(PREFS_GMAIL_APASSWORD, mInstanceNumber), tmpPass);

                    String mail_pkg = "";
                    String mail_act = "";
                    // An out-of-range position makes the lookup throw, which resets the choice to
                    // automatic. Empty package and activity strings are what represent automatic.
                    try {
                        if (PREFS_GMAIL_APP > 0) {
                            mail_pkg = MailApplications.get(PREFS_GMAIL_APP - 1).PackageName;
                            mail_act = MailApplications.get(PREFS_GMAIL_APP - 1).ActivityName;
                        }
                    } catch (Exception e) {
                        PREFS_GMAIL_APP = 0;
                        mail_pkg = "";
                        mail_act = "";
                    }

                    configEditor.putString(String.format(PREFS_GMAIL_PACKAGE, mInstanceNumber), mail_pkg);
                    configEditor.putString(String.format(PREFS_GMAIL_ACTIVITY, mInstanceNumber), mail_act);

                    // A last-update time of 0 marks the data as stale, so the next update check
                    // refreshes it.
                    configEditor.putLong(String.format(PREFS_GMAIL_LAST_UPDATE_TIME, mInstanceNumber), 0);
                    configEditor.commit();

                    // The currently shown data is read before the cache is overwritten with the
                    // loading entry, because checkUpdateTime needs the old list.
                    List<WidgetDataMulti> oldData = SOWGMailPlugin.getInstance(mInstanceNumber).getDataMultiline(context, appWidgetId);
                    ArrayList<WidgetDataMulti> data = new ArrayList<>();
                    {
                        WidgetDataMulti dataMulti = new WidgetDataMulti();
                        dataMulti.res_str = getString(R.string.loading_message);
                        data.add(dataMulti);
                    }

                    // Caches a one-item list holding the loading message under the key PLUG_PREFIX
                    // + "#" + instance number, so the widget shows the loading state until new
                    // data arrives.
                    CachedDataMulti cachedData = new CachedDataMulti(data, 0, SOWGMailPlugin.PLUG_PREFIX + "#" + mInstanceNumber, 0);
                    CachedDataMulti.saveData(cachedData, context, appWidgetId);
                    SOWGMailPlugin.checkUpdateTime(context, appWidgetId, oldData, mInstanceNumber);

                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Toast.makeText(context, R.string.error_please_write_your_email_and_pass, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
