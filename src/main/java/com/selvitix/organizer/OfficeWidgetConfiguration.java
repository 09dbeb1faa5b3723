/*
 * Configures one home-screen or lock-screen widget instance identified by the widget id in the
 * launching intent, storing every choice in the shared preferences file PREFS_NAME under keys
 * built by formatting a pattern with that id. onCreate reads the id, sets the result and builds
 * the static parts of the screen, and onResume calls initViews, which rebuilds the plugin list,
 * the spinners and the theme grid from the stored state. Most single settings are written at once
 * and then announced to OfficeWidgetProvider by a broadcast. The plugin order is written by
 * saveTabsToShared on pause and on save. Adding a plugin runs ListPlugins and then the plugin's
 * own config activity through onActivityResult, and the screen is rebuilt by restarting the
 * activity.
 */
package com.selvitix.organizer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selvitix.organizer.local.utils.AnalyticsUtils;
import com.selvitix.organizer.local.utils.DialogUtils;
import com.selvitix.organizer.local.utils.GlobalPreferenceUpdater;
import com.selvitix.organizer.local.utils.LocaleContainer;
import com.selvitix.organizer.local.utils.PluginWorker;
import com.selvitix.organizer.local.utils.ScrollableGridView;
import com.selvitix.organizer.local.utils.ThemeAdapter;
import com.selvitix.organizer.local.utils.Trial;
import com.selvitix.organizer.local.utils.Utils;
import com.selvitix.organizer.local.utils.data.PluginData;
import com.selvitix.organizer.local.utils.fullpluginslist.CacheViewProvider;
import com.selvitix.organizer.local.utils.lists.draganddrop.PluginsArrayAdapter;
import com.selvitix.organizer.local.utils.lists.draganddrop.PluginsDynamicListView;
import com.selvitix.organizer.plugins.contacts.SOWContactsPlugin;
import com.selvitix.organizer.plugins.weatherandclock.SOWClockPlugin;
import com.selvitix.organizer.plugins.weatherandclock.SOWWetherClockPlugin;
import com.selvitix.organizer.theme.Theme;
import com.crashlytics.android.Crashlytics;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

public class OfficeWidgetConfiguration extends Activity implements ICheckOption {

    /**
     * Action of the broadcast that the receiver registered in onCreate listens for; on receipt it
     * refreshes the state text of the first contacts plugin row.
     */
    public static final String CONTACTS_GENERATE_FINISH_BROADCAST = "com.selvitix.organizer.CONTACTS_GENERATE_FINISH_BROADCAST";
    public static final String ACTION_RELOAD_ACTIVITY = "com.selvitix.organizer.RELOAD_ACTIVITY";
    public static final String BUY_MODE_EXTRA = "buy_mode";

    protected static final String PLUGIN_AVAILABLE_PREFIX_EXTRA = "tab_plugin_prefix_available";
    protected static final String TAB_EXTRA = "tab_number";
    protected static final String PLUGIN_PREFIX_EXTRA = "tab_plugin_prefix";
    protected static final String PLUGIN_NAME_EXTRA = "plugin_name";
    /**
     * Request code for the ListPlugins picker. Plugin config activities are started with the
     * widget id as request code instead, and onActivityResult tells the two apart by this value.
     */
    protected static final int requestCode = 11111111;


    /**
     * Static, so it is shared by every instance of this activity; onCreate reloads it from the
     * OrganizerAdvPrefs file under the advancedOption key. When true, the buy rows are hidden and
     * the trial does not lock themes.
     */
    public static boolean advancedMode = false;

    public static final String PREFS_NAME = "OfficeWidgetPrefsTest";
    public static final  String PREFS_THEMES_PATTERN = "THEME-%d";
    public static final  String PREFS_TAB_COUNT_PATTERN = "TABCOUNT-%d";
    public static final  String PREFS_ADVANCED_OPTION_PATTERN ="advancedOption";
    public static final  String PREFS_ADVANCED_OPTION_NAME = "OrganizerAdvPrefs";
    public static final  String PREFS_BUTTON_POSITION_PATTERN = "BUTTONPOSITION-%d";
    public static final  String PREFS_MULTILINE_PATTERN = "MULTILINE-%d";
    public static final  String PREFS_TEXT_SIZE_PATTERN = "TEXTSIZE-%d";
    @Deprecated
    public static final  String PREFS_UPDATE_LNG_PATTERN = "UpdateLNG-%d";
    public static final  String PREFS_VERSION_CODE = "version_code-%d";
    public static final  String PREFS_WIDGET_LANGUAGE = "LANGUAGE";
    public static final  String PREFS_SHOW_DAD_TIPS = "show-drag-and-drop-tip";
    public static final  String PREFS_KEY_ALLOW_STATISTICS = "allow_statistics";

    private static final String TAG = OfficeWidgetConfiguration.class.getSimpleName();

    /**
     * Index of the widget language, kept in a global key rather than a per-widget one, so every
     * widget shares it; it is also the position of the language spinner.
     */
    protected static int PREFS_UPDATE_LNG = 0;
    /**
     * Index into buttons_positions: 0 bottom, 1 right, 2 left, matching the spinner order.
     */
    private int PREFS_BUTTONS_POS = 0;
    private static final int[] buttons_positions = {R.string.pos_bottom, R.string.pos_right, R.string.pos_left};
    /**
     * Filled from buttons_positions each time the spinner is set up, so its labels follow the
     * current locale.
     */
    private static final String[] buttons_pos_names = new String[buttons_positions.length];
    /**
     * Index into multiline_text; the stored default of 1 selects the enabled entry.
     */
    private  int PREFS_MULTILINE = 1;
    private static final int[] multiline_text = {R.string.multiline_disabled, R.string.multiline_enabled};
    private static final String[] multiline_names = new String[multiline_text.length];

    /**
     * Theme id of the widget; onCreate replaces this default with the value from State, and theme
     * clicks save it under THEME-<id>.
     */
    protected int PREFS_THEMES = 2;

    protected static final int[] text_sizes = {R.string.text_size_normal, R.string.text_size_large};
    protected static final String[] text_size_names = new String[text_sizes.length];
    /**
     * Index into text_sizes: 0 normal, 1 large. The stored default depends on the locale; see
     * setTextSizeSpinner.
     */
    protected int PREFS_TEXT_SIZE = 0;

    protected boolean PREFS_ALLOW_STATISTICS = true;

    protected String[] pluginPrefixes;
    /**
     * Loaded again in setTabSpinner from the same array resource as pluginPrefixes; it is used to
     * find a plugin's row in plugins_names and plugins_icons.
     */
    String plugins_prefixes[];
    /**
     * Obtained anew on each setTabSpinner call and recycled in onDestroy.
     */
    protected TypedArray plugins_icons;

    protected SharedPreferences config;
    protected int appWidgetId;

    protected PluginsDynamicListView pluginsListLayout;
    protected LinearLayout buyButtonsLayout;
    protected ArrayList<View> tab_spinners;
    /**
     * Plugin prefixes in tab order for this widget. A prefix may carry an instance number that
     * Utils.getPluginPrefix strips when looking up the plugin's name and icon.
     */
    protected ArrayList<String> mPluginSelectedPrefixes = new ArrayList<String>();

    protected Resources res;

    protected ThemeAdapter themeAdapter;

    private PluginsArrayAdapter mAdapter;
    /**
     * Row data shown by mAdapter; it is rebuilt in step with mPluginSelectedPrefixes, so row i
     * belongs to prefix i until the user drags rows.
     */
    private ArrayList<PluginData> mPluginData = new ArrayList<PluginData>();
    private BroadcastReceiver onContactsGenerateFinish;
    /**
     * True when the host placed the widget on the lock screen. It hides layout options and limits
     * the number of tabs to eight.
     */
    private boolean isKeyguard = false;
    /**
     * Prefix picked in ListPlugins whose config activity was started. The next setTabSpinner
     * appends it to the tab list once and clears it.
     */
    private String selectedPlugin = "";

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void initViews(final int appWidgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        if (Utils.sdkVersionAbove16()) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            int category = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
            isKeyguard = category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
        }
        setStatisticsCheckBox();
        setTabSpinner(appWidgetId);
        setAddButton(appWidgetId);
        setLanguageSpinner();
        setButtonPositionSpinner(appWidgetId);
        setFbButton();
        setTextSizeSpinner(appWidgetId);
        if (Utils.sdkVersionAbove16()) {
            setMultilineSpinner(appWidgetId);
        }
        // Run after the spinners and before setThemeList, so on the first pass themeAdapter may
        // still be null, and checkOptions skips the refresh in that case.
        checkOptions();

        setThemeList();

        if (isKeyguard) {
            findViewById(R.id.buttons_spinner_layout).setVisibility(View.GONE);
            findViewById(R.id.text_size_spinner_layout).setVisibility(View.GONE);
            findViewById(R.id.multiline_spinner_layout).setVisibility(View.GONE);
        }
        
        // Posted so it runs after the plugin list has laid out its rows; the tip targets the first
        // child view, which does not exist before layout.
        pluginsListLayout.post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.showTipBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A manual request always shows the tip and leaves the stored show-once
                        // flag untouched.
                        setReorderButton(true);
                    }
                });

                setReorderButton(false);
            }
        });

    }

    /**
     * Applies the stored statistics choice, which defaults to true. The listener is attached
     * before setChecked, so if restoring the value changes the box's state, the listener runs and
     * writes the same value back.
     */
    protected void setStatisticsCheckBox() {
        CheckBox statistics = (CheckBox) findViewById(R.id.cb_enable_statistics);
        final SharedPreferences config = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean enableStatistics = config.getBoolean(PREFS_KEY_ALLOW_STATISTICS, true);

        AnalyticsUtils.setEnabled(enableStatistics);

        statistics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit writes at once, so the choice is stored before AnalyticsUtils is told
                // about it.
                config.edit().putBoolean(PREFS_KEY_ALLOW_STATISTICS, isChecked).commit();
                PREFS_ALLOW_STATISTICS = isChecked;
                AnalyticsUtils.setEnabledManual(isChecked, OfficeWidgetConfiguration.this);
            }
        });

        statistics.setChecked(enableStatistics);
    }

    /**
     * Hook used by the theme grid's click check; it defers to the theme's own isFree flag.
     */
    protected boolean isThemeFree(Theme theme) {
        return theme.isFree();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        restartActivity();
    }

    /**
     * Shows every Theme value in the grid with the stored theme checked. A click on a theme is
     * refused with the buy dialog only when the trial has expired, advanced mode is off and the
     * theme is not free. Otherwise the id is saved, which also broadcasts an update.
     */
    protected void setThemeList() {
        buyButtonsLayout = (LinearLayout) findViewById(R.id.buy_buttons_square);
        setThemeAdapter();
        ScrollableGridView gv = (ScrollableGridView) findViewById(R.id.gv_themes);
        gv.setAdapter(themeAdapter);
        themeAdapter.setCheckedItemId(PREFS_THEMES);

        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item id is taken as the theme id, so the ThemeAdapter must report
                // theme ids and not grid positions.
                int themeId = (int) id;
                if (Trial.isTrialPeriodExpired(OfficeWidgetConfiguration.this) &&
                        !advancedMode && !isThemeFree(Theme.getInstance(themeId))) {
                    showBuyDialog();
                } else {
                    PREFS_THEMES = themeId;
                    saveToShared(PREFS_THEMES_PATTERN, appWidgetId, PREFS_THEMES);
                    // Writes -2 under Trial's per-widget theme-number key whenever the user picks
                    // a theme by hand.
                    saveToShared(Trial.PREFS_TRIAL_THEME_NUMBER_PATTERN, appWidgetId, -2);
                    OfficeWidgetConfiguration.this.themeAdapter.setCheckedItemId(themeId);
                }
            }
        });
    }

    @Override
    protected void onStop() {
        // The session is stopped only when statistics are allowed, which follows the checkbox's
        // latest state.
        if (PREFS_ALLOW_STATISTICS) {
            AnalyticsUtils.stopSession(this);
        }
        super.onStop();
    }

    protected void setThemeAdapter() {
        themeAdapter = new ThemeAdapter(this, false);
        themeAdapter.setItems(Arrays.asList(Theme.values()));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    protected void setFbButton(){
        // Opens a fixed web page through ACTION_VIEW, which the system hands to a browser.
        RelativeLayout fbButton = (RelativeLayout) findViewById(R.id.fb_button);
        fbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://social.example/pages/sample-page"));
                startActivity(browserIntent);
            }
        });
    }

    /**
     * Called only when Utils.sdkVersionAbove16 returns true, so on older systems the stored
     * multiline value keeps its default. The spinner position is stored as the value, so position
     * 1 stores 1 under MULTILINE-<id>.
     */
    private void setMultilineSpinner(final int appWidgetId) {
        final SharedPreferences config = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Resources res = getResources();

        PREFS_MULTILINE = config.getInt(String.format(PREFS_MULTILINE_PATTERN, appWidgetId), 1);

        for(int i=0; i< multiline_text.length; i++)
            multiline_names[i] = res.getString(multiline_text[i]);

        DialogUtils.setSpinner(this, R.id.multiline_spinner, multiline_names, PREFS_MULTILINE)
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        PREFS_MULTILINE = position;
                        saveToShared(PREFS_MULTILINE_PATTERN, appWidgetId, PREFS_MULTILINE);
                    }

                    public void onNothingSelected(AdapterView<?> parent) {}
                });
    }

    /**
     * Restores and saves the button position as a spinner index under BUTTONPOSITION-<id>. For
     * example, picking "right" for widget 42 stores 1 under BUTTONPOSITION-42 and broadcasts an
     * update.
     */
    protected void setButtonPositionSpinner(final int appWidgetId) {
        final SharedPreferences config = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Resources res = getResources();

        PREFS_BUTTONS_POS = config.getInt(String.format(PREFS_BUTTON_POSITION_PATTERN, appWidgetId), 0);

        for(int i=0; i<buttons_positions.length; i++)
            buttons_pos_names[i] = res.getString(buttons_positions[i]);

        DialogUtils.setSpinner(this, R.id.buttons_spinner, buttons_pos_names, PREFS_BUTTONS_POS)
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        PREFS_BUTTONS_POS = position;
                        saveToShared(PREFS_BUTTON_POSITION_PATTERN, appWidgetId, PREFS_BUTTONS_POS);
                    }
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Intent intent;
        Bundle extras;
        Intent retResultValue;
        int appWidgetIdtmp = 0;

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Crashlytics.start(this);

        intent = getIntent();
        extras = intent.getExtras();
        retResultValue = new Intent();

        // With extras and a valid id, the result is OK and carries the id. An invalid id gives
        // RESULT_CANCELED and finish(). With no extras, finish() is called with no result set, and
        // appWidgetId stays 0 for the rest of onCreate.
        if(extras != null){
            appWidgetIdtmp = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            retResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIdtmp);

            if(appWidgetIdtmp == AppWidgetManager.INVALID_APPWIDGET_ID){
                setResult(RESULT_CANCELED, retResultValue);
                finish();
            } else
                setResult(RESULT_OK, retResultValue);
        } else
            finish();

        appWidgetId = appWidgetIdtmp;

        // Runs before the preferences are read here, so any stored data that
        // GlobalPreferenceUpdater handles is brought forward first.
        GlobalPreferenceUpdater.checkOldConfig(this, appWidgetId);

        config = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        res = getResources();

        onContactsGenerateFinish = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the first row whose prefix contains "contacts" is refreshed, and its state
                // string is read again from SOWContactsPlugin for this widget.
                for (PluginData pluginData : mPluginData) {
                    if(pluginData.prefix.contains("contacts")){
                        pluginData.stateString = SOWContactsPlugin.getInstance(
                                ).getStateString(OfficeWidgetConfiguration.this, appWidgetId);
                        mAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        };
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(onContactsGenerateFinish,
                new IntentFilter(CONTACTS_GENERATE_FINISH_BROADCAST));

        // get array of prefixes for plugin names
        pluginPrefixes = res.getStringArray(R.array.plugins_prefixes);

        // Must come before setContentView so the layout is inflated after the widget language has
        // been applied.
        setWidgetLocale();
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.configuration);

        // Reloaded on every creation, so a change made elsewhere reaches this screen after a
        // restart.
        advancedMode = getSharedPreferences(PREFS_ADVANCED_OPTION_NAME, MODE_PRIVATE).getBoolean(PREFS_ADVANCED_OPTION_PATTERN, false);

        State state = State.getState(this, appWidgetId);
        PREFS_THEMES = state.theme;

        Button saveButton = (Button) findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // State is read again here because it holds what was stored before this session.
                // Any stored tab missing from the current selection has its plugin data deleted
                // before the new tab list is written.
                State state = State.getState(OfficeWidgetConfiguration.this, appWidgetId);

                for(String prefix : state.showTabs){
                    if (!mPluginSelectedPrefixes.contains(prefix)) {
                       // Clock prefixes go to SOWClockPlugin directly. Other prefixes are split
                       // into base prefix and instance number to find their PluginWorker, and a
                       // null worker is skipped.
                       if(prefix.contains("clock")) {
                           SOWClockPlugin.getInstance().deleteData(OfficeWidgetConfiguration.this,
                                   appWidgetId);
                       }
                       else {
                          PluginWorker worker = Utils.getPluginWorker(OfficeWidgetConfiguration.this, appWidgetId,
                                  Utils.getPluginPrefix(prefix),
                                  Utils.getPluginInstanceNumber(prefix));
                          if (worker != null) {
                              worker.deleteData(OfficeWidgetConfiguration.this, appWidgetId);
                          }
                       }
                   }
                }

                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                OfficeWidgetConfiguration.this.setResult(RESULT_OK, resultValue);
                AnalyticsUtils.logDefaultEvent("config_saved", OfficeWidgetConfiguration.this, appWidgetId);
                // Saved before finish(), because finish also leads to onPause, which saves the
                // tabs again from the same list.
                saveTabsToShared();
                OfficeWidgetConfiguration.this.finish();
            }
        });

        Button contactUs = (Button) findViewById(R.id.tech_support_button);
        contactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = prepareContactDeveloperIntent(appWidgetId);
                // The size string comes from getWidgetSize and may be null when the id matches
                // none of the provider's components.
                intent.putExtra("widgetSize", getWidgetSize(OfficeWidgetConfiguration.this, appWidgetId));
                OfficeWidgetConfiguration.this.startActivity(intent);
            }
        });

        // Clears any cached views kept for this widget id, so the widget is drawn from the new
        // settings.
        CacheViewProvider.getInstance(this).removeCache(appWidgetId);
        // While the trial is still running and advanced mode is off, a toast shows the remaining
        // trial days.
        if(!advancedMode && !Trial.isTrialPeriodExpired(this)) {
            String msg = getString(R.string.notification_trial_period, Trial.getRemainTrialPeriodInDays(this));
            Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Highlights the first plugin row with a ShowcaseView tip about reordering after scrolling it
     * into view. The automatic call shows it once, because it then stores false under the
     * show-tips key. A manual call shows it whenever asked.
     */
    protected void setReorderButton(boolean manualAppearance) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean isShowTip = prefs.getBoolean(PREFS_SHOW_DAD_TIPS, true);

        if (isShowTip || manualAppearance) {
            View showcasedView = pluginsListLayout.getChildAt(0);
            findViewById(R.id.configuration_layout).scrollTo(0, showcasedView.getTop());
            ViewTarget viewTarget = new ViewTarget(showcasedView);

            new ShowcaseView.Builder(this, true)
                    .setTarget(viewTarget)
                    .setContentTitle(R.string.order_is_available)
                    .setContentText(R.string.order_tip_text)
                    .setStyle(R.style.reorderTipsStyle)
                    .build();

            if (!manualAppearance) {
                prefs.edit().putBoolean(PREFS_SHOW_DAD_TIPS, false).commit();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        initViews(appWidgetId);
    }

    /**
     * Reads the global language index, 0 by default, and passes it to LocaleContainer before
     * pushing a configuration into the resources.
     */
    protected void setWidgetLocale(){
        Resources res = getResources();
        Configuration c = new Configuration();

        PREFS_UPDATE_LNG = config.getInt(PREFS_WIDGET_LANGUAGE, 0);
        LocaleContainer.setAppLocale(this, PREFS_UPDATE_LNG);

        res.updateConfiguration(c, res.getDisplayMetrics());
    }

    /**
     * Finds which provider component holds this widget id and maps it to a size label.
     * ComponentsNames[1] gives "4x1", [2] gives "4x2", and any other component that holds the id,
     * index 0 included, gives "4x3". An id held by no component returns null.
     */
    public static String getWidgetSize(Context context, int appWidgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        for (ComponentName componentName : OfficeWidgetProvider.ComponentsNames) {
            for (int widgetId : appWidgetManager.getAppWidgetIds(componentName)) {

                if (widgetId == appWidgetId) {
                    return componentName.equals(OfficeWidgetProvider.ComponentsNames[1]) ?
                            "4x1" : componentName.equals(OfficeWidgetProvider.ComponentsNames[2]) ?
                            "4x2" : "4x3";
                }
            }
        }
        return null;
    }

    /**
     * Stores a per-widget int. The pattern must contain one %d, which is replaced by the widget
     * id: THEME-%d with id 42 becomes THEME-42. The value is committed at once, so the provider
     * reads the new value after the broadcast that follows.
     */
    protected void saveToShared(String PREFS_PATTERN, int appWidgetId, int value ) {
        SharedPreferences.Editor configEditor = config.edit();
        configEditor.putInt( String.format(PREFS_PATTERN,
                appWidgetId), value );
        configEditor.commit();
        sendUpdateBroadcast();

    }

    /**
     * Same as saveToShared but with the key used as given, for settings shared by all widgets,
     * such as the language.
     */
    protected void saveToSharedInt(String PREFS, int value ) {
        SharedPreferences.Editor configEditor = config.edit();
        configEditor.putInt(PREFS, value );
        configEditor.commit();
        sendUpdateBroadcast();
    }

    /**
     * Sends an explicit GET_COUNTERS broadcast to OfficeWidgetProvider after each saved setting.
     */
    protected void sendUpdateBroadcast(){
        Log.d(TAG, "ACTION_WIDGET_GET_COUNTERS was sent");
        Intent intent = new Intent(this, OfficeWidgetProvider.class);
        intent.setAction("com.selvitix.organizer.GET_COUNTERS");
        this.sendBroadcast(intent);
    }

    /**
     * Rebuilds the plugin list from the stored State each time it runs. A pending selectedPlugin
     * is appended last. Each prefix is mapped to its name and icon through its index in the
     * prefixes array, so plugins_prefixes, plugins_names and plugins_icons_preview must list
     * plugins in the same order. A row click opens that plugin's config activity with the widget
     * id as request code.
     */
    protected void setTabSpinner(int appWidgetId){

        plugins_prefixes = res.getStringArray(R.array.plugins_prefixes);
        String[] plugins_names = res.getStringArray(R.array.plugins_names);
        plugins_icons = res.obtainTypedArray(R.array.plugins_icons_preview);

        // Fresh lists are made here, and the adapter gets mPluginSelectedPrefixes itself, so the
        // adapter and this activity work on the same list object.
        mPluginSelectedPrefixes = new ArrayList<String>();
        tab_spinners = new ArrayList<View>();
        pluginsListLayout = (PluginsDynamicListView) findViewById(R.id.configuration_plugins);

        final State state = State.getState(OfficeWidgetConfiguration.this, appWidgetId);
        mPluginSelectedPrefixes.clear();
        mPluginData.clear();

        Collections.addAll(mPluginSelectedPrefixes, state.showTabs);

        if (!selectedPlugin.isEmpty()) {
            mPluginSelectedPrefixes.add(selectedPlugin);
            selectedPlugin = "";
        }

        for(int i = 0; i < mPluginSelectedPrefixes.size(); i++){
            int indexOfPlugin = Utils.indexOf(plugins_prefixes,Utils.getPluginPrefix(mPluginSelectedPrefixes.get(i)));
            String tabPlugName = plugins_names[indexOfPlugin];
            mPluginData.add(getPluginData(i, tabPlugName, mPluginSelectedPrefixes.get(i), appWidgetId));
        }

        mAdapter = new PluginsArrayAdapter(this, R.layout.configuration_plugin_item,
                mPluginData, appWidgetId, mPluginSelectedPrefixes);

        pluginsListLayout.setContactList(mPluginData);
        pluginsListLayout.setAdapter(mAdapter);
        pluginsListLayout.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        pluginsListLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final PluginData mPluginData = (PluginData) pluginsListLayout.getItemAtPosition(position);

                if (mPluginData.configActivityIntent != null) {
                    startActivityForResult(mPluginData.configActivityIntent, appWidgetId);
                }
            }
        });
    }

    /**
     * Builds one row. The icon comes from the plugin's index in the prefixes array, and the state
     * text comes from the weather-and-clock plugin for clock prefixes or from the plugin's worker
     * otherwise, staying null when no worker is found. The config intent and prefix are read from
     * mPluginSelectedPrefixes at tab_number, so tab_number must be the prefix's index in that
     * list.
     */
    private PluginData getPluginData(int tab_number, String namePlugin, String plugPrefix, int appWidgetId) {

        PluginData data = new PluginData();
        data.imageResource = plugins_icons.getResourceId(Utils.indexOf(plugins_prefixes,Utils.getPluginPrefix(plugPrefix)), 0);
        data.name = namePlugin;

        String stateString = null;

        if (plugPrefix.contains("clock"))
            stateString = SOWWetherClockPlugin.getInstance().getStateString(this, appWidgetId);
        else{
            PluginWorker pluginWorker = Utils.getPluginWorker(this, appWidgetId, Utils.getPluginPrefix(plugPrefix), Utils.getPluginInstanceNumber(plugPrefix));
            if(pluginWorker != null)
                stateString = pluginWorker.getStateString(this, appWidgetId);
        }

        data.stateString = stateString;

        String namePrefix = mPluginSelectedPrefixes.get(tab_number);
        data.configActivityIntent = Utils.getPluginConfigActivity(this, namePrefix, appWidgetId);
        data.prefix = mPluginSelectedPrefixes.get(tab_number);

        return data;

    }

    /**
     * Writes each tab as "<index>SHOWTABPOSITION-<id>" mapped to its prefix; for example, the
     * third tab of widget 57 is stored under "2SHOWTABPOSITION-57". The first loop uses indexOf,
     * so a repeated prefix is written at its first index only. The adapter loop then overwrites
     * the positions in the order the list now shows.
     */
    protected void saveTabsToShared(){
        SharedPreferences.Editor configEditor = config.edit();

        for(String pluginPrefix : mPluginSelectedPrefixes)
            if(!pluginPrefix.equals(""))
                configEditor.putString(
                        mPluginSelectedPrefixes.indexOf(pluginPrefix) +
                                String.format("SHOWTABPOSITION-%d", appWidgetId), pluginPrefix);

        // overwrite the positions with the order shown in the reorderable list

        if(pluginsListLayout != null) {

            // The adapter order can differ from mPluginSelectedPrefixes after the user drags rows,
            // and that shown order is what gets stored.
            ListAdapter sortedList = pluginsListLayout.getAdapter();

            for (int i = 0; i < sortedList.getCount(); i++) {
                PluginData pluginData = (PluginData) sortedList.getItem(i);
                configEditor.putString(i + String.format("SHOWTABPOSITION-%d", appWidgetId), pluginData.prefix);
            }

            // The tab count stored is the size of the selection list, while the positions written
            // above follow the adapter's item count.
            configEditor.putInt(String.format(PREFS_TAB_COUNT_PATTERN, appWidgetId), mPluginSelectedPrefixes.size());
            configEditor.apply();
        }

    }

    /**
     * Opens ListPlugins to pick a plugin to add. On a lock-screen widget with eight or more tabs,
     * it shows an alert instead. The picker gets every prefix index whose prefix is not in the
     * exclusion list, along with the current selection, so it can tell which plugins are already
     * used.
     */
    protected void setAddButton(final int appWidgetId){

        // Add new tab button
        RelativeLayout add_tab_spinner = (RelativeLayout) findViewById(R.id.tab_add_spinner);
        add_tab_spinner.setVisibility(View.VISIBLE);
        add_tab_spinner.setContentDescription(getString(R.string.add_new_tab));
        add_tab_spinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final int MAX_PLUGIN_NUMBER = 8;

                // The eight-tab cap applies only to lock-screen widgets; home-screen widgets have
                // no limit here.
                if (isKeyguard && mPluginSelectedPrefixes.size() >= MAX_PLUGIN_NUMBER) {
                    String msg = String.format(getString(R.string.you_cannot_add_more_than_n_tabs_in_this_widget), MAX_PLUGIN_NUMBER);
                    Utils.showAlertDialog(OfficeWidgetConfiguration.this, "", msg);
                } else {

                    ArrayList<Integer> tmpPlugIndexes = new ArrayList<Integer>();
                    ArrayList<String> exceptPlug = new ArrayList<String>();

                    for(int i=0;i<pluginPrefixes.length;i++){
                        final String tmpPr = pluginPrefixes[i];
                        if(!exceptPlug.contains(tmpPr)){
                            tmpPlugIndexes.add(i);
                        }
                    }

                    final Intent intentOfList = new Intent(OfficeWidgetConfiguration.this, ListPlugins.class);
                    intentOfList.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    // onActivityResult acts on the picker's answer only when the tab number it
                    // sends back is nonzero.
                    intentOfList.putExtra(TAB_EXTRA, tab_spinners.size() + 1);
                    intentOfList.putIntegerArrayListExtra(PLUGIN_AVAILABLE_PREFIX_EXTRA, tmpPlugIndexes);
                    intentOfList.putExtra(PLUGIN_PREFIX_EXTRA, mPluginSelectedPrefixes);
                    startActivityForResult(intentOfList, requestCode);
                }
            }
        });
    }


    @Override
    public void checkOptions() {
        if (advancedMode) {
            findViewById(R.id.in_app).setVisibility(View.GONE);
            findViewById(R.id.in_app_delim).setVisibility(View.GONE);
        } else {
            findViewById(R.id.in_app).setVisibility(View.VISIBLE);
            findViewById(R.id.in_app_delim).setVisibility(View.VISIBLE);
        }

        if (themeAdapter != null) {
            themeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Offers no purchase action; it only tells the user that an extra pack unlocks the theme.
     */
    protected void showBuyDialog() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this)
                .setPositiveButton(R.string.ok, null)
                .setTitle(R.string.buy_extra_pack_to_unlock);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if(resultCode == RESULT_OK) {
            if(requestCode == OfficeWidgetConfiguration.requestCode){

                final int tab = data.getIntExtra(TAB_EXTRA, 0);
                final State state = State.getState(this, appWidgetId);

                // An empty selection is filled again from the stored state first, so the duplicate
                // check below compares against the real tabs.
                if(mPluginSelectedPrefixes.size() == 0) {
                    for(String prefix : state.showTabs){
                        mPluginSelectedPrefixes.add(prefix);
                    }
                }

                if(tab != 0){

                    // This local id, read from the picker's result with 0 as the default, replaces
                    // the field for the rest of this branch.
                    final int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                    data.getStringExtra(PLUGIN_NAME_EXTRA);
                    String prefix = data.getStringExtra(PLUGIN_AVAILABLE_PREFIX_EXTRA);

                    if (!mPluginSelectedPrefixes.contains(prefix)) {
                        Intent ret = Utils.getPluginConfigActivity(this, prefix, appWidgetId);
                        selectedPlugin = prefix;
                        if (ret != null) {
                            startActivityForResult(ret, appWidgetId);
                        }
                    }
                }
            } else if (requestCode == appWidgetId){
                restartActivity();
            }
        }
        superOnActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns prefixes in the order the list currently shows, which after a drag can differ from
     * mPluginSelectedPrefixes.
     */
    private ArrayList<String> getPluginPrefixesFromAdapter() {
        ArrayList<String> res = new ArrayList<String>();

        ListAdapter adapter = pluginsListLayout.getAdapter();

        for (int i=0; i<adapter.getCount(); i++) {
            PluginData data = (PluginData) adapter.getItem(i);
            res.add(data.prefix);
        }

        return res;
    }

    /**
     * Lets a subclass call the base Activity handling directly, skipping this class's override.
     */
    protected void superOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Offers twenty languages whose spinner position is the stored language index. A different
     * position is saved globally and the activity is restarted so the layout is inflated in the
     * new locale. Picking the current index does nothing, which stops a restart from firing again
     * and again when the spinner reports its starting selection.
     */
    protected void setLanguageSpinner(){
        Resources res = getResources();
        String[] lng_items = {res.getString(R.string.lang_0),res.getString(R.string.lang_1),res.getString(R.string.lang_2),res.getString(R.string.lang_3),res.getString(R.string.lang_4),res.getString(R.string.lang_5),res.getString(R.string.lang_6),res.getString(R.string.lang_7),res.getString(R.string.lang_8),res.getString(R.string.lang_9),res.getString(R.string.lang_10),res.getString(R.string.lang_11),res.getString(R.string.lang_12),res.getString(R.string.lang_13),res.getString(R.string.lang_14),res.getString(R.string.lang_15),res.getString(R.string.lang_16),res.getString(R.string.lang_17),res.getString(R.string.lang_18),res.getString(R.string.lang_19)};

        // setup lng spinner
        DialogUtils.setSpinner(this, R.id.lang_spinner, lng_items, PREFS_UPDATE_LNG)
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if ( PREFS_UPDATE_LNG != position) {
                            PREFS_UPDATE_LNG = position;
                            saveToSharedInt(PREFS_WIDGET_LANGUAGE, PREFS_UPDATE_LNG);
                           restartActivity();
                        }
                    }

                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
    }

    /**
     * For a Chinese, Japanese or Korean locale the stored default is 1 (large); otherwise it is 0
     * (normal). A value already saved for the widget overrides either default.
     */
    protected void setTextSizeSpinner(final int appWidgetId) {
        final SharedPreferences config = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Resources res = getResources();

        if(isHieroglyph(getHieroglyphLocaleList())){
            PREFS_TEXT_SIZE = config.getInt(String.format(PREFS_TEXT_SIZE_PATTERN, appWidgetId), 1);
        }
        else PREFS_TEXT_SIZE = config.getInt(String.format(PREFS_TEXT_SIZE_PATTERN, appWidgetId), 0);

        for(int i=0; i< text_sizes.length; i++)
            text_size_names[i] = res.getString(text_sizes[i]);

        DialogUtils.setSpinner(this, R.id.text_size_spinner, text_size_names,  PREFS_TEXT_SIZE)
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        PREFS_TEXT_SIZE = position;
                        saveToShared(PREFS_TEXT_SIZE_PATTERN, appWidgetId, PREFS_TEXT_SIZE);
                    }
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
    }

    /**
     * Uses Locale equality, which compares language, country and variant. Locale.CHINA (zh_CN) and
     * the bare zh match, but a default of zh_TW matches neither entry.
     */
    private boolean isHieroglyph(ArrayList<Locale> localeList){
        Locale appLocale = LocaleContainer.getAppLocale(this);
        Locale systemLocale = Locale.getDefault();

        return localeList.contains(systemLocale) || localeList.contains(appLocale);
    }

    public ArrayList<Locale> getHieroglyphLocaleList() {
        ArrayList<Locale> hieroglyphLocaleList = new ArrayList<Locale>();
        hieroglyphLocaleList.add(Locale.CHINA);
        hieroglyphLocaleList.add(Locale.CHINESE);
        hieroglyphLocaleList.add(Locale.JAPAN);
        hieroglyphLocaleList.add(Locale.JAPANESE);
        hieroglyphLocaleList.add(Locale.KOREA);
        hieroglyphLocaleList.add(Locale.KOREAN);

        return hieroglyphLocaleList;
    }

    /**
     * Runs only the base Activity onCreate and the old-config check, skipping all of this class's
     * setup.
     */
    protected void onCreateChild(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalPreferenceUpdater.checkOldConfig(this, appWidgetId);
    }

    /**
     * Restarts with the same intent, so the new instance runs onCreate again, applies the locale
     * again and reads the stored settings again.
     */
    private void restartActivity() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        saveTabsToShared();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(onContactsGenerateFinish);

        if(plugins_icons != null){
            plugins_icons.recycle();
        }

        super.onDestroy();
    }

    /**
     * Passes the widget id, language index and theme id to ContactDeveloperActivity; the save
     * button's caller adds the widget size.
     */
    protected Intent prepareContactDeveloperIntent(int appWidgetId) {
        Intent intent =  new Intent(this,ContactDeveloperActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("widgetLanguage", PREFS_UPDATE_LNG);
        intent.putExtra("widgetTheme", PREFS_THEMES);
        return intent;
    }
}
