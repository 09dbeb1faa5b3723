/*
 * Settings screen for one e-mail instance of one widget: it reads the widget id, instance number
 * and add-or-edit mode from the intent, fills the form from that widget's prefs file using keys
 * formatted with the instance number, and writes them back when the button is pressed. Three
 * spinners keep their state in fields updated by their listeners: protocol, mail application and
 * interval index. Saving writes every setting, zeroes the last update time, puts a loading row
 * into the instance's cache slot and asks the plugin to check for an update, then finishes with
 * RESULT_OK.
 */
package com.selvitix.organizer.plugins.email;

import android.app.Activity;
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.AddAdapter;
import com.selvitix.organizer.local.utils.CachedDataMulti;
import com.selvitix.organizer.local.utils.DialogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConfigActivityEMail extends Activity {

    /**
     * Ids as saved under PREFS_EMAIL_PROTOCOL; the protocol spinner lists them in this order.
     */
    public enum Protocol {
        POP(0), IMAP(1), EXCHANGE_EWS(2);

        private final int mId;

        Protocol(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        /**
         * Returns null for an id no constant has; onCreate then falls back to POP.
         */
        public static Protocol getById(int id) {
            for (Protocol protocol : values()) {
                if (protocol.mId == id)
                    return protocol;
            }
            return null;
        }
    }

    /**
     * Formatted with the widget id; every other key below is formatted with the instance number
     * and stored in that file.
     */
    public static final String PREFS_NAME = "EMailPlugin-%d";

    public static final String PREFS_EMAIL_AEMAIL = "OWP-EMail-aEmail-%d";
    public static final String PREFS_EMAIL_APASSWORD = "OWP-EMail-aPassword-%d";
    public static final String PREFS_EMAIL_HOST = "OWP-EMail-aHost-%d";
    public static final String PREFS_EMAIL_SSL = "OWP_Email_aSSL-%d";
    public static final String PREFS_EMAIL_IGNORE_UNTRUSTED = "OWP_Email_aIgnoreUntrusted-%d";
    public static final String PREFS_EMAIL_PROTOCOL = "OWP-EMail-aProtocol-%d";
    public static final String PREFS_EMAIL_PORT = "OWP-EMail-aPort-%d";
    public static final String PREFS_EMAIL_PACKAGE = "OWP-EMAIL-PKG-%d";
    public static final String PREFS_EMAIL_ACTIVITY = "OWP-EMAIL-ACT-%d";
    public static final String PREFS_EMAIL_INTERVAL = "OWP-EMail-Interval-%d";
    public static final String PREFS_EMAIL_LAST_UPDATE_TIME = "OWP-EMail-LastUpdateTime-%d";

    /**
     * Seconds, kept in ascending order because onCreate finds the saved value with a binary
     * search.
     */
    public static int[] intervals = {15, 30, 60, 300, 600, 900, 1800};
    private static final int DEFAULT_INTERVAL_NUMBER = 3;
    /**
     * 300 seconds, the entry at index 3.
     */
    public static int DEFAULT_INTERVAL = intervals[DEFAULT_INTERVAL_NUMBER];

    private int intervalNowNumber = DEFAULT_INTERVAL_NUMBER;
    private int mailAppNumber = 0;
    private Protocol protocol = Protocol.POP;
    /**
     * Spinner labels, filled in onCreate to match intervals index by index.
     */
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
            // A missing id reads as 0, which is treated as an error and ends the activity.
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            pluginAdd = extras.getInt("PluginAdd");
            mInstanceNumber = extras.getInt("instance_number");
            //on error
            if (appWidgetId == 0)
                finish();
        } else
            finish();

        setTitle(R.string.email_label);
        final Resources res = getResources();

        // A text_align value of "right" selects the right-aligned layout.
        if (res.getString(R.string.text_align).equals("right"))
            setContentView(R.layout.config_activity_email_right);
        else
            setContentView(R.layout.config_activity_email);

        final EditText aEmail = (EditText) findViewById(R.id.account_email);
        final EditText aPassword = (EditText) findViewById(R.id.account_password);
        final EditText aHost = (EditText) findViewById(R.id.email_host);
        final EditText aPort = (EditText) findViewById(R.id.email_port);
        final CheckBox aSSL = (CheckBox) findViewById(R.id.sslChecked);
        final CheckBox aIgnoreUntrusted = (CheckBox) findViewById(R.id.ignoreUntrustedChecked);
        final View portLayout = findViewById(R.id.port_selection_layout);
        final SharedPreferences config = getSharedPreferences(String.format(PREFS_NAME, appWidgetId), 0);

        //Fill in the saved account of this instance
        aEmail.setText(config.getString(String.format(PREFS_EMAIL_AEMAIL, mInstanceNumber), ""), TextView.BufferType.EDITABLE);
        aPassword.setText(config.getString(String.format(PREFS_EMAIL_APASSWORD, mInstanceNumber), ""), TextView.BufferType.EDITABLE);
        aHost.setText(config.getString(String.format(PREFS_EMAIL_HOST, mInstanceNumber), ""), TextView.BufferType.EDITABLE);
        aPort.setText(config.getString(String.format(PREFS_EMAIL_PORT, mInstanceNumber), ""), TextView.BufferType.EDITABLE);
        // Both check boxes default to checked when nothing is saved.
        aSSL.setChecked(config.getBoolean(String.format(PREFS_EMAIL_SSL, mInstanceNumber), true));
        aIgnoreUntrusted.setChecked(config.getBoolean(String.format(PREFS_EMAIL_IGNORE_UNTRUSTED, mInstanceNumber), true));

        // Protocol spinner, in the order of the Protocol ids; Exchange (EWS) takes no port
        protocol = Protocol.getById(config.getInt(String.format(PREFS_EMAIL_PROTOCOL, mInstanceNumber), Protocol.POP.getId()));
        if (protocol == null)
            protocol = Protocol.POP;
        String[] protocolNames = {res.getString(R.string.protocol_pop3), res.getString(R.string.protocol_imap),
                res.getString(R.string.protocol_exchange_ews)};
        // Spinner positions equal Protocol ids, so the listener maps a position straight back with
        // getById.
        Spinner protocol_spinner = DialogUtils.setSpinner(this, R.id.protocol_spinner, protocolNames, protocol.getId());
        protocol_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                protocol = Protocol.getById(position);
                portLayout.setVisibility(protocol == Protocol.EXCHANGE_EWS ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Applies the saved protocol to the form now instead of waiting for a selection event.
        portLayout.setVisibility(protocol == Protocol.EXCHANGE_EWS ? View.GONE : View.VISIBLE);

        final PackageManager pm = getPackageManager();

        final AddAdapter mAdapter = new AddAdapter(this);

        // Every activity that can handle a mailto: send is offered as a mail application.
        Uri uri = Uri.parse("mailto:youremail@gmail.com?subject=subject&body=text");
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(uri);

        final List<AddAdapter.selected_app> MailApplications = new ArrayList<AddAdapter.selected_app>();

        List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(sendIntent, 0);
        int idx = 1;
        mailAppNumber = 0;
        // Row 0 is the automatic choice and the application rows follow, so spinner position n
        // maps to MailApplications[n - 1].
        mAdapter.mItems.add(new AddAdapter.ListItem(res, res.getString(R.string.auto_application_label), res.getDrawable(android.R.drawable.sym_def_app_icon), 0));

        for (ResolveInfo activity : pkgAppsList) {
            AddAdapter.selected_app app = new AddAdapter.selected_app();
            ActivityInfo ai = activity.activityInfo;

            app.PackageName = ai.packageName;
            app.ActivityName = ai.name;
            MailApplications.add(app);

            CharSequence AppLabel;
            try {
                // The application's label is preferred; if it cannot be read, the activity's own
                // label is used.
                AppLabel = pm.getApplicationLabel(
                        pm.getApplicationInfo(app.PackageName,
                                PackageManager.GET_META_DATA));
            } catch (Exception e) {
                AppLabel = activity.loadLabel(pm);
            }

            // actionTag holds the row index, 1 for the first application.
            mAdapter.mItems.add(new AddAdapter.ListItem(res, AppLabel, activity.loadIcon(pm), idx));
            idx++;
        }

        AddAdapter.selected_app tmpSA = new AddAdapter.selected_app();
        tmpSA.ActivityName = config.getString(String.format(PREFS_EMAIL_ACTIVITY, mInstanceNumber), "");
        tmpSA.PackageName = config.getString(String.format(PREFS_EMAIL_PACKAGE, mInstanceNumber), "");
        // Matching uses selected_app equality on package and activity; an unsaved choice reads as
        // two empty strings and matches nothing, and so does an application removed since saving,
        // so the spinner stays on automatic.
        if (MailApplications.contains(tmpSA))
            mailAppNumber = MailApplications.indexOf(tmpSA) + 1;

        Spinner mail_app_spinner = DialogUtils.setSpinner(this, R.id.mail_app_spinner, mAdapter, mailAppNumber);
        mail_app_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mailAppNumber = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Spinner element
        intervalNowNumber = Arrays.binarySearch(intervals, config.getInt(String.format(PREFS_EMAIL_INTERVAL, mInstanceNumber), DEFAULT_INTERVAL));
        // A saved 600 is found at index 4; nothing saved searches for the default 300 and finds
        // index 3; a value not in the list gives a negative result and falls back to index 3.
        if (intervalNowNumber < 0)
            intervalNowNumber = DEFAULT_INTERVAL_NUMBER;
        for (int i = 0; i < intervals.length; i++) {
            // 15 becomes "15" with the seconds label, 900 becomes "15" with the minutes label.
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
        // pluginAdd 1 means the tab is being added; it only changes the button text.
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
                // Host and port are trimmed, while the e-mail and password are kept as typed.
                String tmpHost = aHost.getText().toString().trim();
                String tmpPort = aPort.getText().toString().trim();
                // E-mail, password and host are always required; a port only when the protocol is
                // not EXCHANGE_EWS, whose port field is hidden.
                if (tmpName.length() != 0 && tmpPass.length() != 0 && tmpHost.length() != 0
                        && (tmpPort.length() != 0 || protocol == Protocol.EXCHANGE_EWS)) {

                    SharedPreferences.Editor configEditor = config.edit();

                    configEditor.putInt(String.format(PREFS_EMAIL_INTERVAL, mInstanceNumber), intervals[intervalNowNumber]);
                    configEditor.putString(String.format(PREFS_EMAIL_AEMAIL, mInstanceNumber), tmpName);
                    configEditor.putString(String.format(PREFS_EMAIL_APASSWORD, mInstanceNumber), tmpPass);
                    configEditor.putString(String.format(PREFS_EMAIL_HOST, mInstanceNumber), tmpHost);
                    configEditor.putString(String.format(PREFS_EMAIL_PORT, mInstanceNumber), tmpPort);
                    configEditor.putInt(String.format(PREFS_EMAIL_PROTOCOL, mInstanceNumber), protocol.getId());
                    configEditor.putBoolean(String.format(PREFS_EMAIL_SSL, mInstanceNumber), aSSL.isChecked());
                    configEditor.putBoolean(String.format(PREFS_EMAIL_IGNORE_UNTRUSTED, mInstanceNumber), aIgnoreUntrusted.isChecked());

                    String mail_pkg = "";
                    String mail_act = "";
                    // Position 0, or a position outside the list, saves an empty package and
                    // activity, which stand for the automatic choice.
                    if (mailAppNumber > 0 && mailAppNumber <= MailApplications.size()) {
                        mail_pkg = MailApplications.get(mailAppNumber - 1).PackageName;
                        mail_act = MailApplications.get(mailAppNumber - 1).ActivityName;
                    }

                    configEditor.putString(String.format(PREFS_EMAIL_PACKAGE, mInstanceNumber), mail_pkg);
                    configEditor.putString(String.format(PREFS_EMAIL_ACTIVITY, mInstanceNumber), mail_act);

                    // A last update time of 0 makes the next check read at once, so the new
                    // account is fetched without waiting an interval.
                    configEditor.putLong(String.format(PREFS_EMAIL_LAST_UPDATE_TIME, mInstanceNumber), 0);
                    configEditor.commit();

                    // Replaces the cached rows with a loading row, so the previous rows are not
                    // shown while the new account is read.
                    CachedDataMulti cachedData = new CachedDataMulti(SOWEMailPlugin.getLoadingDataMulti(context), 0,
                            SOWEMailPlugin.PLUG_PREFIX + "#" + mInstanceNumber, 0);
                    CachedDataMulti.saveData(cachedData, context, appWidgetId);
                    // Called only after commit, so the update check sees the new settings.
                    SOWEMailPlugin.checkUpdateTime(context, appWidgetId, mInstanceNumber);

                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // Nothing is saved and the screen stays open.
                    Toast.makeText(context, R.string.error_please_write_eamil_pass_host_port, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
