/*
 * Lets the user choose, for each widget, how often the calls plugin refreshes and whether its
 * counter resets, and stores both in the "CallIntPlugin" preferences. onCreate reads the widget id
 * and the add/apply mode from the launching intent, picks a layout by the text_align resource, and
 * preselects the stored interval and checkbox state. The save button writes the interval in
 * seconds and the reset flag, then returns RESULT_OK. ListItem and AddAdapter describe a
 * text-and-icon list built from the add_list_item layout.
 */
package com.selvitix.organizer.plugins.callsInt;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.DialogUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class ConfigActivityCalls extends Activity
{
    public static final String PREFS_NAME = "CallIntPlugin";

    /**
     * The values are seconds and must stay in ascending order, because onCreate maps a stored
     * value back to its index with Arrays.binarySearch.
     */
    public static final int[] intervals = {15, 30, 60, 300, 600, 900, 1800};
    public static final int defaultIntervalNubmer = 0;
    public static final String PREFS_CALLS_INTERVAL = "OWP-Phone-Interval-%d";

    /**
     * Static, so it is shared by every instance of this activity. onCreate and the spinner
     * listener set it, and the save handler reads it as an index into intervals.
     */
    public static int intervalNowNumber = 0;

    private int appWidgetId;

    private int pluginAdd;

    /**
     * Both keys are formatted with the widget id. A stored value of 1 means the counter reset is
     * enabled.
     */
    public static final String PREFS_RESET_CALLS_COUNTER = "ResetPhoneCNT-%d";
    public static final String PREFS_RESET_CALLS_COUNTER_LONG = "ResetPhoneCNTLong-%d";

    /**
     * Spinner labels, kept parallel to intervals by index.
     */
    String[] names = new String[intervals.length];

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // finish() only requests closing, so onCreate still runs to the end. Without extras,
            // appWidgetId keeps its field default of 0.
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            pluginAdd = extras.getInt("PluginAdd");
            if(appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
                finish();
        } else {
            finish();
        }

        setTitle(R.string.calls_label);

        Resources res = getResources();

        // Locales whose text_align resource is "right" get the right-aligned layout.
        if(res.getString(R.string.text_align).equals("right"))
            setContentView(R.layout.config_activity_calls_right);
        else
            setContentView(R.layout.config_activity_calls);

        final SharedPreferences config = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        // The stored value is an interval in seconds, looked up by its index. The default passed
        // here is 0, which is not in the array, so binarySearch returns a negative insertion point
        // (-1) when nothing is stored; the first entry is then selected.
        intervalNowNumber = Arrays.binarySearch(intervals, config.getInt(String.format(PREFS_CALLS_INTERVAL, appWidgetId), defaultIntervalNubmer));
        if (intervalNowNumber < 0)
            intervalNowNumber = defaultIntervalNubmer;

        // Whole minutes are labelled in minutes and everything else in seconds. For example, 15
        // becomes "15" plus the seconds label, 60 becomes "1" plus the minutes label, and 1800
        // becomes "30" plus the minutes label.
        for (int i = 0; i < intervals.length; i++) {
            if (intervals[i] % 60 == 0) {
                names[i] = intervals[i]/60 + " " + res.getString(R.string.minuts_prefix);
            } else {
                names[i] = intervals[i] + " " + res.getString(R.string.seconds_prefix);
            }
        }

        Spinner spinner = DialogUtils.setSpinner(this, R.id.interval_spinner, names, intervalNowNumber);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
                // Узнаем выбранный пункт
                intervalNowNumber = position;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final CheckBox checkBox = (CheckBox) findViewById(R.id.reset_phone_informer);
        // The default of 1 leaves the box checked for a widget that has never been saved.
        int reset_phone_cnt = config.getInt(String.format(PREFS_RESET_CALLS_COUNTER, appWidgetId), 1);
        if(reset_phone_cnt == 1) {
            checkBox.setChecked(true);
        }

        View addButton = findViewById(R.id.save_button);
        // PluginAdd of 1 means the plugin is being added, so the button reads "add"; any other
        // value means "apply".
        if (pluginAdd == 1) {
            ((Button) addButton).setText(R.string.plugin_add);
        } else {
            ((Button) addButton).setText(R.string.plugin_apply);
        }
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final SharedPreferences.Editor configEditor = config.edit();
                int reset_phone_counter = 0;
                if(checkBox.isChecked())
                    reset_phone_counter = 1;
                configEditor.putInt(String.format(PREFS_RESET_CALLS_COUNTER, appWidgetId) ,reset_phone_counter);
                // The interval value in seconds is stored, not the spinner index, so reordering
                // intervals does not change saved settings.
                configEditor.putInt(String.format(PREFS_CALLS_INTERVAL, appWidgetId), intervals[intervalNowNumber]);
                // commit() writes synchronously, so the settings are stored before the result is
                // returned and the activity closes.
                configEditor.commit();

                final Intent intent = new Intent();
                setResult(RESULT_OK, intent);

                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * One list row: its label, its icon, and an action code for the click handler.
     */
    class ListItem {
        public final CharSequence text;
        public final Drawable image;
        public final int actionTag;

        public ListItem(Resources res, CharSequence textResource, Drawable imageResource, int actionTag) {
            text = textResource;
            image = imageResource;
            this.actionTag = actionTag;
        }
    }

    /**
     * Renders mItems as text rows, with each item's image drawn to the left of its text.
     */
    class AddAdapter extends BaseAdapter {
        public ArrayList<ListItem> mItems = new ArrayList<>();

        private final LayoutInflater mInflater;

        public AddAdapter(Activity Launcher) {
            mInflater = (LayoutInflater) Launcher.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem item = (ListItem) getItem(position);
            TextView textView;
            // A recycled row view is reused when offered; otherwise a new one is inflated without
            // attaching it to the parent.
            if (convertView == null) {
                textView = (TextView) mInflater.inflate(R.layout.add_list_item, parent, false);
            } else {
                textView = (TextView)convertView;
            }

            // The item is stored as the view's tag, so click handlers can recover it from the
            // view.
            textView.setTag(item);
            textView.setText(item.text);
            textView.setCompoundDrawablesWithIntrinsicBounds(item.image, null, null, null);
            return textView;
        }

        public int getCount() {
            return mItems.size();
        }

        public Object getItem(int position) {
            return mItems.get(position);
        }

        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable if mItems changes.
            return position;
        }
    }
}
