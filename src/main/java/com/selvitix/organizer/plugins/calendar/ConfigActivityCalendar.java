/*
 * Configuration screen for the calendar plugin of one widget. It lets the user pick the calendar
 * app to open, the refresh interval and which calendars to show. The app list starts with an
 * "auto" entry, then adds every activity that handles editing an event, then any installed package
 * from a fixed table. All choices are stored in the PREFS_NAME preferences under keys formatted
 * with the widget id. The per-calendar "calendarEnabled<i>" flags are indexed by calendar position
 * and are read by CalendarReader.getCIds. setDefaultCalendarSelected can seed those flags from the
 * provider's own visibility column. On save, the screen sends a "calendarPlugin.Back.Broadcast"
 * with the widget id, plugin name and interval, commits the preferences and finishes with
 * RESULT_OK.
 */
package com.selvitix.organizer.plugins.calendar;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.AddAdapter;
import com.selvitix.organizer.local.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class ConfigActivityCalendar extends Activity {

    /**
     * Spinner position of the chosen app: 0 means auto, and any position p > 0 maps to
     * CalendarApplications[p - 1]. It is static, so it is reset in onCreate.
     */
    private static int PREFS_CALENDAR_APP = 0;
    public static final String PREFS_NAME = "CalendarPlugin";
    /**
     * Formatted with the widget id, this key holds the chosen package and also prefixes the enable
     * flags; widget 12, calendar 0 gives "OWP-Calendar-PKG-12calendarEnabled0".
     */
    public static final String PREFS_CALENDAR_PACKAGE = "OWP-Calendar-PKG-%d";
    /**
     * Stores the chosen interval value itself (an entry of intervals), not its index.
     */
    public static final String PREFS_CALENDAR_INTERVAL = "OWP-Calendar-Interval-%d";
    public static final String PREFS_CALENDAR_LAST_UPDATE_INTERVAL = "OWP-Calendar-Last-Update-Interval-%d";

    /**
     * Interval choices in seconds, as the labels built in onCreate show; intervalNowNumber is the
     * selected index and, being static, keeps its value across instances.
     */
    public static int[] intervals = {15, 30, 60, 300, 600, 900, 1800};
    public static int intervalNowNumber = 0;

    private int appWidgetId;
    private int pluginAdd;

    private LinearLayout mCalendarList;
    private LayoutInflater mInflater;
    private CheckBox[] mSelectedItems;
    public static String[] calendar_names = null;
    private int numberOfCalendars;

    /**
     * Display labels, kept in step with intervals index by index.
     */
    String names[] = new String[intervals.length];

    /**
     * Column indices into each CalPkgVars row.
     */
    public int CalPkgVars_NAME = 0;
    public int CalPkgVars_PKG = 1;
    public int CalPkgVars_PKGACT = 2;
    /**
     * Rows of display name, package and activity; the row whose package is "none" ends the scan in
     * onCreate.
     */
    public String[][] CalPkgVars = {
            {"ACalendarPro", "org.withouthat.acalendar", "org.withouthat.acalendar.ACalendarPro"},
            {"CalenGoo", "com.calengoo.android", "com.calengoo.android.Agenda"},
            {"aCalendar", "org.withouthat.acalendar", "org.withouthat.acalendar.ACalendar"},
            {"jorte", "jp.co.johospace.jorte.gcal", "jp.co.johospace.jorte.gcal.EditEvent"},
            {"none", "none", "none"}
    };

    private boolean isRightText = false;

    /**
     * Writes each calendar's enabled flag from column 2 (selected before API 14, visible after)
     * equal to 1, keyed by its position in the cursor. commit runs after the try, so flags written
     * before a failure are still saved.
     */
    public static void setDefaultCalendarSelected(Context context, int MyAppWidgetId) {
        Cursor c = null;
        String calendar_uri_str = "";

        // Check if installed Calendar provider
        if (context.getPackageManager().resolveContentProvider("calendar", 0) == null) {
            if (context.getPackageManager().resolveContentProvider("com.android.calendar", 0) != null) {
                calendar_uri_str = "content://com.android.calendar";
            }
        } else {
            calendar_uri_str = "content://calendar";
        }
        Uri calendarInstances = Uri.parse(calendar_uri_str + "/instances/when");

        if (calendarInstances == null) {
            // No calendar on device
        } else {
            SharedPreferences config = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor configEditor = config.edit();

            try {
                int i = 0;
                ContentResolver contentResolver = context.getContentResolver();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    c = contentResolver.query(Uri.parse(calendar_uri_str + "/calendars"),
                            new String[]{"_id", "displayName", "selected"},
                            null, null, null);
                } else {
                    c = contentResolver.query(Uri.parse(calendar_uri_str + "/calendars"),
                            new String[]{"_id", "calendar_displayName", "visible"},
                            null, null, null);
                }

                if (c.moveToFirst()) {
                    do {
                        configEditor.putBoolean(String.format(PREFS_CALENDAR_PACKAGE, MyAppWidgetId) + "calendarEnabled" + i, c.getInt(2) == 1);
                        i++;
                    } while (c.moveToNext());
                }
                if (c != null)
                    c.close();
                // Set to null after a normal close, so the close after the catch only runs when an
                // exception came before it.
                c = null;
            } catch (Exception e) {

            }
            if (c != null)
                c.close();
            configEditor.commit();

        }
    }
    /**
     * Builds the app spinner, interval spinner and calendar checkboxes from stored preferences,
     * then wires the save button that validates, broadcasts, persists and finishes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            pluginAdd = extras.getInt("PluginAdd");

            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
                this.finish();
        } else {
            this.finish();
        }
        setTitle(R.string.calendar_label);

        //settings localisation direction
        Resources res = getResources();
        // A "right" text_align picks the right-aligned layouts for the screen and for each
        // checkbox row.
        isRightText = res.getString(R.string.text_align).equals("right");

        setContentView(isRightText ? R.layout.calendar_config_activity_right : R.layout.calendar_config_activity);

        mCalendarList = (LinearLayout) findViewById(R.id.calendar_list);
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final PackageManager pm = getPackageManager();
        final SharedPreferences config = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // An empty default means no stored package, so the spinner stays on the auto entry.
        String calendar_applicaton = config.getString(String.format(PREFS_CALENDAR_PACKAGE,appWidgetId),"");

        final AddAdapter mCalAdapter = new AddAdapter(this);
        // Used only to discover activities that can edit an event item.
        final Intent showCalLog = new Intent(Intent.ACTION_EDIT);
        showCalLog.setType("vnd.android.cursor.item/event");
        final List<AddAdapter.selected_app> CalendarApplications = new ArrayList<AddAdapter.selected_app>();
        final List<CharSequence> calendar_app_items = new ArrayList<CharSequence>();
        int idx = 0;

        calendar_app_items.add(res.getString(R.string.auto_application_label));

        List<ResolveInfo> pkgCalAppsList = getPackageManager().queryIntentActivities( showCalLog, 0);
        idx=1;

        // Reset because the field is static and may still hold a choice from an earlier instance.
        PREFS_CALENDAR_APP = 0;
        mCalAdapter.mItems.add(new AddAdapter.ListItem(res, res.getString(R.string.auto_application_label), res.getDrawable(android.R.drawable.sym_def_app_icon), 0));
        CharSequence AppLabel;

        // Each resolved activity is added to both CalendarApplications and the adapter, so adapter
        // index idx always equals list position + 1. The label comes from the application info,
        // with the activity label as fallback.
        for (ResolveInfo activity : pkgCalAppsList) {

            AddAdapter.selected_app app = new AddAdapter.selected_app();
            ActivityInfo ai = activity.activityInfo;

            app.PackageName = ai.packageName;
            app.ActivityName = ai.name;

            CalendarApplications.add(app);
            try {
                AppLabel = pm.getApplicationLabel(pm.getApplicationInfo(app.PackageName.toString(), PackageManager.GET_META_DATA));
            } catch (Exception e) {
                AppLabel= activity.loadLabel(pm);
            }

            calendar_app_items.add(AppLabel);

            mCalAdapter.mItems.add(new AddAdapter.ListItem(res, AppLabel, activity.loadIcon(pm), idx));

            // If several entries share the stored package, the last one wins.
            if (calendar_applicaton.equals(app.PackageName))
                PREFS_CALENDAR_APP = idx;
            idx++;
        }

        // A table package that is not installed throws NameNotFoundException before anything is
        // added, so idx stays aligned. A package already found above is added a second time.
        for (int CalArrind = 0; CalPkgVars[CalArrind][CalPkgVars_PKG] != "none"; CalArrind++) {
            try {
                ApplicationInfo info = getPackageManager().getApplicationInfo(CalPkgVars[CalArrind][CalPkgVars_PKG], 0);
                AddAdapter.selected_app app = new AddAdapter.selected_app();

                app.PackageName = CalPkgVars[CalArrind][CalPkgVars_PKG];
                app.ActivityName = CalPkgVars[CalArrind][CalPkgVars_PKGACT];

                CalendarApplications.add(app);
                try {
                    AppLabel = pm.getApplicationLabel(pm.getApplicationInfo(app.PackageName.toString(), PackageManager.GET_META_DATA));
                } catch (Exception e) {
                    AppLabel = info.loadLabel(pm);
                }
                calendar_app_items.add(AppLabel);
                mCalAdapter.mItems.add(new AddAdapter.ListItem(res, AppLabel, info.loadIcon(pm), idx));

                if (calendar_applicaton.equals(app.PackageName))
                    PREFS_CALENDAR_APP = idx;
                idx++;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        Spinner calendarAppSpinner = DialogUtils.setSpinner(
                ConfigActivityCalendar.this, R.id.calendar_app_spinner, mCalAdapter, PREFS_CALENDAR_APP);
        calendarAppSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {
                        PREFS_CALENDAR_APP = position;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });

        int i;

        // Default 0 matches no interval, so the index then keeps its current value.
        int intervalInShares = config.getInt(String.format(PREFS_CALENDAR_INTERVAL,appWidgetId),0);
        for (i = 0; i < intervals.length; i++) {
            if (intervals[i] == intervalInShares) {
                intervalNowNumber = i;
                break;
            }
        }
        // Whole minutes are shown in minutes: 15 gives "15 " plus seconds_prefix, 60 gives "1 "
        // and 300 gives "5 " plus minuts_prefix.
        for (i = 0; i < names.length; i++) {
            if ( intervals[i]%60 == 0) {
                names[i] = intervals[i] / 60 +" "+ res.getString(R.string.minuts_prefix);
            } else {
                names[i] = intervals[i] + " " + res.getString(R.string.seconds_prefix);
            }
        }
                Spinner intervalSpinner = DialogUtils.setSpinner(
                        ConfigActivityCalendar.this, R.id.interval_spinner, names, intervalNowNumber);
                intervalSpinner.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent,
                                                       View view, int position, long id) {
                                intervalNowNumber = position;
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {}
                        });

        // Only the authority is kept here; "/calendars" is appended for the query.
        Uri calendarInstances = null;

        // Check if installed Calendar provider
        if (getPackageManager().resolveContentProvider("calendar", 0) == null) {
            if (getPackageManager().resolveContentProvider("com.android.calendar", 0) != null) {
                calendarInstances = Uri.parse("content://com.android.calendar");
            }
        } else {
            calendarInstances = Uri.parse("content://calendar");
        }

        if (calendarInstances != null) {
            String calendar_name;
            String[] projection = null;
            Cursor managedCursor = null;

            // SDK_INT > 13 is the same API 14 split used with ICE_CREAM_SANDWICH elsewhere; only
            // the display-name column is fetched.
            if (Build.VERSION.SDK_INT > 13) {
                projection = new String[]{"calendar_displayName"};
                managedCursor = getContentResolver()
                        .query(Uri.parse(calendarInstances + "/calendars"),
                                projection, null, null, null);
            } else {
                projection = new String[]{"displayName"};
                managedCursor = getContentResolver().query(Uri.parse(calendarInstances + "/calendars"), projection, null, null, null);
            }

            int idx_calendar = 0;
            if (managedCursor != null && managedCursor.moveToFirst()) {
                // Get the name of the calendar from the cursor
                calendar_names = new String[managedCursor.getCount()];
                do {
                    try {
                        calendar_name = managedCursor.getString(managedCursor.getColumnIndex(projection[0]));
                        calendar_names[idx_calendar] = calendar_name;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    idx_calendar++;
                } while (managedCursor.moveToNext());
                managedCursor.close();
            }

            if (calendar_names != null) {
                numberOfCalendars = calendar_names.length;

                mSelectedItems = new CheckBox[numberOfCalendars];
                for (i = 0; i < numberOfCalendars; i++) {
                    View view = mInflater.inflate(isRightText ? R.layout.checkbox_list_item_right : R.layout.checkbox_list_item, null);
                    TextView tv = (TextView) view.findViewById(R.id.item_text);
                    CheckBox cb = (CheckBox) view.findViewById(R.id.item_checkbox);
                    tv.setText(calendar_names[i]);
                    // A missing flag shows as checked, matching the default of true in
                    // CalendarReader.getCIds.
                    cb.setChecked(config.getBoolean(String.format(PREFS_CALENDAR_PACKAGE,appWidgetId) + "calendarEnabled" + i, true));
                    mCalendarList.addView(view);
                    mSelectedItems[i] = cb;
                }
            }
        }

        Button save = (Button) findViewById(R.id.save_button);
        // A pluginAdd extra of 1 labels the button as adding the plugin; any other value labels it
        // as applying.
        if (pluginAdd == 1)
            save.setText(R.string.plugin_add);
        else
            save.setText(R.string.plugin_apply);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With zero calendars listed this always reports none selected, so nothing can be
                // saved.
                if (zeroCalendarSelected(numberOfCalendars))
                    Toast.makeText(getApplicationContext(), R.string.no_calendars_selected, Toast.LENGTH_SHORT).show();
                else {
                    Intent intentBack = new Intent();
                    // The broadcast goes out before the preferences below are committed; the
                    // interval sent is the value in seconds, not the index.
                    intentBack.setAction("calendarPlugin.Back.Broadcast");
                    intentBack.putExtra("methodNum", 0);

                    Resources res = getResources();
                    intentBack.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

                    intentBack.putExtra("pluginName", res.getString(R.string.calendar_label));
                    intentBack.putExtra("pluginInterval", intervals[intervalNowNumber]);
                    sendBroadcast(intentBack);

                    String calendar_pkg = "";
                    try {
                        // Subtracting 1 skips the auto entry; a position outside the list falls
                        // back to auto with an empty package.
                        if (PREFS_CALENDAR_APP > 0)
                            calendar_pkg = CalendarApplications.get(PREFS_CALENDAR_APP - 1).PackageName;
                    } catch (Exception e) {
                        PREFS_CALENDAR_APP = 0;
                        calendar_pkg = "";
                    }


                    SharedPreferences.Editor configEditor = config.edit();

                    configEditor.putString(String.format(PREFS_CALENDAR_PACKAGE,appWidgetId), calendar_pkg);
                    configEditor.putInt(String.format(PREFS_CALENDAR_INTERVAL,appWidgetId), intervals[intervalNowNumber]);

                    // Every flag is written explicitly, so unchecked calendars are stored as false
                    // instead of falling back to the default of true.
                    for (int i = 0; i < numberOfCalendars; i++) {
                        boolean checked = false;
                        if (mSelectedItems[i] != null)
                            checked = mSelectedItems[i].isChecked();
                        configEditor.putBoolean(String.format(PREFS_CALENDAR_PACKAGE,appWidgetId) + "calendarEnabled" + i, checked);
                    }

                    configEditor.commit();

                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);

                    finish();
                }
            }
        });
    }

    /**
     * Returns true when no checkbox is checked, including when numberOfCalendars is 0.
     */
    private boolean zeroCalendarSelected(int numberOfCalendars) {
        boolean ret = true;

        for (int i = 0; i < numberOfCalendars; i++) {
            if (mSelectedItems[i] != null && mSelectedItems[i].isChecked()) {
                ret = false;
                break;
            }
        }
        return ret;
    }
}
