/*
 * Shows a picker of plugins for one widget tab and returns the chosen one to the caller. onCreate
 * loads resource arrays that run in parallel by plugin position, then reads from the intent the
 * tab number, the indexes of supported plugins and the instance keys already selected.
 * updatePlugInfo then builds one row per plugin. A row is locked unless advanced mode is on, the
 * plugin is free or the trial is still running. Clicking an unlocked row checks support and
 * instance limits and, if allowed, finishes with RESULT_OK and a key of the form prefix#number.
 */
package com.selvitix.organizer;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvitix.organizer.local.utils.PluginWorker;
import com.selvitix.organizer.local.utils.Trial;
import com.selvitix.organizer.local.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListPlugins extends Activity {

    public Context context = this;

    public static final String PREFS_NAME = "OfficeWidgetPrefsTest";

    /**
     * Formatted with the widget id, e.g. id 7 gives "FirstRun-7".
     */
    public static final String PREFS_FIRST_ADD_PATTERN = "FirstRun-%d";
    public static final String PREFS_BUTTON_POSITION_PATTERN = "BUTTONPOSITION-%d";

    /**
     * These arrays share one index: position m in plugins_prefixes has its name, URL and icon at
     * position m in the others.
     */
    String[] plugins_names;
    String[] plugins_prefixes;
    List<String> plugins_free_prefixes;
    List<String> plugin_internal_prefixes;
    String[] plugins_uris;
    TypedArray plugins_icons;
    private int mTab = 0;

    private LinearLayout linearLayout;
    private LayoutInflater layoutInflater;

    ArrayList<String> selectedPluginsList;
    /**
     * Holds positions into plugins_prefixes, not prefixes. When tab_number is 0 it stays empty, so
     * every click stops at the not-supported alert before selectedPluginsList, which stays null
     * then, is read.
     */
    List<Integer> availablePluginsList = new ArrayList<Integer>();

    public static final String PackagePrefix = "com.selvitix.organizer.plugins.";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_plugins);

        Resources res = getResources();

        plugins_names = res.getStringArray(R.array.plugins_names);
        plugins_prefixes = res.getStringArray(R.array.plugins_prefixes);
        plugins_free_prefixes = Arrays.asList(res.getStringArray(R.array.plugins_free_prefixes));
        plugin_internal_prefixes = Arrays.asList(res.getStringArray(R.array.plugins_internal_prefixes));
        plugins_uris = res.getStringArray(res.getIdentifier("plugins_urls", "array", context.getPackageName()));
        // Recycled at the end of updatePlugInfo, so that method can build the rows only once per
        // onCreate.
        plugins_icons = res.obtainTypedArray(R.array.plugins_icons_preview);

        linearLayout = (LinearLayout) findViewById(R.id.viewWidgetConfig);
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            mTab = extras.getInt("tab_number", 0);
            if (mTab == 0) {
                mTab = extras.getInt("tab_number", 0);
            }
            // With tab 0, a cancelled result carrying the widget id is preset, so the caller gets
            // RESULT_CANCELED if the user leaves without choosing.
            if (mTab == 0) {
                Intent cancelResultValue = new Intent();
                cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_CANCELED, cancelResultValue);

            } else {
                availablePluginsList = extras.getIntegerArrayList("tab_plugin_prefix_available");
                selectedPluginsList = extras.getStringArrayList("tab_plugin_prefix");
            }
        } else {
            // finish only schedules closing; the rest of onCreate still runs, with the invalid
            // widget id.
            finish();
        }

        SharedPreferences config = getSharedPreferences(PREFS_NAME, 0);
        config.edit().putInt(String.format(PREFS_FIRST_ADD_PATTERN, appWidgetId), (config.getInt(String.format(PREFS_FIRST_ADD_PATTERN, appWidgetId), -1)) + 1);

        updatePlugInfo(appWidgetId);
    }

    /**
     * Adds one row per plugin to the container in resource order; both view and tmpView point at
     * the latest inflated row.
     */
    public void updatePlugInfo(int appWidgetId_tmp) {

        final Resources res = getResources();

        final int appWidgetId = appWidgetId_tmp;

        View tmpView = null;
        View view = null;

        for (int m = 0; m < plugins_prefixes.length; m++) {

            // The text_align resource picks the right-aligned row layout for right-to-left text.
            if (context.getResources().getString(R.string.text_align).equals("right")) {
                view = tmpView = layoutInflater.inflate(R.layout.list_plugins_item_right, null);

            } else {
                view = tmpView = layoutInflater.inflate(R.layout.list_plugins_item, null);

            }

            final String plugPrefTmp = plugins_prefixes[m];

            // the contacts plugin needs API level 11
            if (plugPrefTmp.equals("contacts") && Build.VERSION.SDK_INT < 11) {
                continue;
            }

            // A row is usable if the app is unlocked, the plugin is free, or the trial has not
            // expired; otherwise it becomes a locked row.
            if (OfficeWidgetConfiguration.advancedMode || plugins_free_prefixes.contains(plugPrefTmp) || !Trial.isTrialPeriodExpired(context)) {

                final int tmpM = m;

                String textInterval = "";
                // Plugins outside the supported positions are still listed but labelled as not
                // supported.
                if (!availablePluginsList.contains(m)) {
                    textInterval = res.getString(R.string.plugin_is_not_supported_now);
                }

                final View.OnClickListener onClickListener = new View.OnClickListener() {
                    public void onClick(final View v) {

                        if (!availablePluginsList.contains(tmpM)) {

                            Utils.showAlertDialog(context,
                                    R.string.notice,
                                    R.string.plugin_is_not_supported_now);

                            return;
                        }

                        // Without a worker, the plugin is treated as single-instance.
                        PluginWorker pluginWorker = Utils.getPluginWorker(context, appWidgetId, plugins_prefixes[tmpM], 0);

                        int pluginMaxCount = 1;
                        if (pluginWorker != null) {
                            pluginMaxCount = pluginWorker.getMaxInstanceCount();
                        }

                        // Matches by substring of stored keys, e.g. "notes#0" counts as selected
                        // for prefix "notes".
                        boolean pluginSelected = false;
                        for (String plugin : selectedPluginsList) {
                            if (plugin.contains(plugPrefTmp)) {
                                pluginSelected = true;
                            }
                        }

                        if (pluginMaxCount == 1 && pluginSelected) {
                            Utils.showAlertDialog(context,
                                    R.string.notice,
                                    R.string.plugin_is_already_selected);
                            return;
                        }
                        // Multi-instance plugins stop once as many keys contain the prefix as the
                        // worker allows, e.g. 3 of 3.
                        if (getPluginCount(plugPrefTmp) >= pluginMaxCount) {
                            Utils.showAlertDialog(context,
                                    R.string.notice,
                                    R.string.max_plugin_instances_is_selected);
                            return;
                        }

                        Intent returnIntent = new Intent();

                        // The extra named "tab_plugin_prefix_available" carries a key string in
                        // the result, while the incoming extra of that name is a list of
                        // positions.
                        String key = plugPrefTmp + "#" + getMinAvailableInstanceNumber(plugPrefTmp,
                                pluginMaxCount);
                        returnIntent.putExtra("tab_plugin_prefix_available", key);

                        returnIntent.putExtra("plugin_name", plugins_names[tmpM]);
                        returnIntent.putExtra("tab_number", mTab);
                        returnIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

                        setResult(Activity.RESULT_OK, returnIntent);

                        finish();
                    }
                };

                TextView spinnerText = (TextView) tmpView.findViewById(res.getIdentifier("spinner_value", "id", getPackageName()));
                spinnerText.setText(textInterval);

                RelativeLayout spinner = (RelativeLayout) tmpView.findViewById(res.getIdentifier("spinner", "id", getPackageName()));
                spinner.setVisibility(View.VISIBLE);
                spinner.setOnClickListener(onClickListener);

                TextView tv2 = (TextView) tmpView.findViewById(
                        res.getIdentifier("spinner_value", "id", getPackageName()));

                // During the trial, this text replaces the not-supported label on the same view,
                // because tv2 and spinnerText are found by the same id.
                if (!OfficeWidgetConfiguration.advancedMode
                        && !Trial.isTrialPeriodExpired(context) && !plugins_free_prefixes.contains(plugPrefTmp)) {
                    String msg = res.getString(R.string.notification_trial_period, Trial.getRemainTrialPeriodInDays(context));
                    tv2.setText(msg);
                }
            } else {
                setLockedItem(res, m, tmpView);
            }

            TextView tv1 = (TextView) tmpView.findViewById(R.id.spinner_label);
            tv1.setText(plugins_names[m]);

            ImageView tv_icon = (ImageView) tmpView.findViewById(R.id.spinner_image);
            // Icon resource at the same position; 0 if the array has no resource there.
            int iconId = plugins_icons.getResourceId(m, 0);

            tv_icon.setImageResource(iconId);

            linearLayout.addView(tmpView);

        }

        // Hides the separator of the last inflated row, which may be a skipped contacts row that
        // was never added.
        if (view != null) {
            view.findViewById(R.id.separator_inv_for_zero).setVisibility(View.GONE);
        }

        plugins_icons.recycle();

    }

    /**
     * Returns the lowest instance number whose key is not yet selected, e.g. with "notes#0" and
     * "notes#1" selected and a maximum of 3, it returns 2. If every number is taken or the lookup
     * throws, it falls back to 0.
     */
    private int getMinAvailableInstanceNumber(String pluginPrefix, int maxInstanceCount) {

        int i;

        for (i = 0; i < maxInstanceCount; i++) {
            int indexOf;
            try {
                indexOf = selectedPluginsList.indexOf(pluginPrefix + "#" + i);
            } catch (Exception ex) {
                ex.printStackTrace();
                break;
            }
            if (indexOf == -1) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Counts selected keys containing the prefix as a substring, so the instance limit counts
     * every matching key.
     */
    private int getPluginCount(String pluginPrefix) {

        int plugin_count = 0;
        for (String pluginPref : selectedPluginsList) {
            if (pluginPref.contains(pluginPrefix)) {
                plugin_count++;
            }
        }

        return plugin_count;
    }

    /**
     * Shows the unlock message on the row and makes a click show the same notice instead of
     * returning a result.
     */
    private void setLockedItem(final Resources res, int i, final View tmpView) {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(final View v) {
                Utils.showAlertDialog(context,
                        R.string.notice,
                        R.string.buy_extra_pack_to_unlock_this_plugin);
            }
        };

        TextView tv2 = (TextView) tmpView.findViewById(res.getIdentifier("spinner_value", "id", getPackageName()));
        tv2.setText(res.getString(R.string.buy_extra_pack_to_unlock_this_plugin));
        RelativeLayout spinner = (RelativeLayout) tmpView.findViewById(res.getIdentifier("spinner", "id", getPackageName()));
        spinner.setVisibility(View.VISIBLE);
        spinner.setOnClickListener(onClickListener);

    }

}
