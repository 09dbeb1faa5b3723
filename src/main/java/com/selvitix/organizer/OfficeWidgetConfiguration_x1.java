/*
 * Configuration screen for one 4x1 widget instance. onCreate takes the widget id from the
 * launching intent, presets the activity result and loads the layout. onResume picks the theme and
 * wires the save and support buttons. Saving deletes data for tabs that were dropped, writes
 * per-widget settings keyed by the id, and returns the id. The add-tab control opens ListPlugins
 * with the plugins this widget may use, up to three tabs.
 */
package com.selvitix.organizer;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.selvitix.organizer.local.utils.AnalyticsUtils;
import com.selvitix.organizer.local.utils.ThemeAdapter;
import com.selvitix.organizer.local.utils.Utils;
import com.selvitix.organizer.plugins.weatherandclock.SOWClockPlugin;
import com.selvitix.organizer.theme.Theme;

import java.util.ArrayList;

public class OfficeWidgetConfiguration_x1 extends OfficeWidgetConfiguration implements ICheckOption {

	/**
	 * Compared with the tab list adapter's count; once three tabs exist, the add control shows an
	 * alert instead of opening the plugin list.
	 */
	private static final int MAX_TAB_COUNT = 3;

	protected static final String PLUGIN_PREFIX_EXTRA = "tab_plugin_prefix";

	protected static final String PLUGIN_NAME_EXTRA = "plugin_name";
	
	/**
	 * Holds the theme last saved from any x1 widget, so a widget without its own theme key starts
	 * with it.
	 */
	public static final String PREFS_THEME_LAST_X1 = "THEME-LAST-X1";
	
	/**
	 * Tab extra name.
	 */
	protected static final String TAB_EXTRA = "tab_number";

	@Override
	protected void initViews(int appWidgetId){
		setStatisticsCheckBox();
		setTabSpinner(appWidgetId);
		setAddButton(appWidgetId);
		setLanguageSpinner();
		findViewById(R.id.buttons_spinner_layout).setVisibility(View.GONE);
		setFbButton();
		setTextSizeSpinner(appWidgetId);
		// On SDK versions that Utils.sdkVersionAbove16 accepts, the multiline option is hidden.
		if (Utils.sdkVersionAbove16()) {
			findViewById(R.id.multiline_spinner_layout).setVisibility(View.GONE);
		}
		setThemeList();
		// Posted to the plugin list's queue, so it runs after initViews returns rather than during
		// it.
		pluginsListLayout.post(new Runnable() {

			@Override
			public void run() {
				findViewById(R.id.showTipBtn).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						setReorderButton(true);
					}
				});
				setReorderButton(false);
			}
		});
		checkOptions();
	}
	
	@Override
	protected void setThemeAdapter() { 
		themeAdapter = new ThemeAdapter(this, true);
		Theme[] allThemes = Theme.values();
		ArrayList<Theme> themesList = new ArrayList<Theme>(allThemes.length);
		for (Theme theme: allThemes){
			// Only themes that provide an X1 layout are offered.
			if (theme.hasX1Layout()){
				themesList.add(theme);
			}
		}
		themeAdapter.setItems(themesList);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent launchIntent = getIntent();
		Bundle extras = launchIntent.getExtras();
		
		// Gets the appWidgetId from the configured widget
		Intent retResultValue = new Intent();
		// Without extras the activity finishes with no result set. An invalid id sets
		// RESULT_CANCELED first.
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			retResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetId);

			if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				setResult(RESULT_CANCELED, retResultValue);
				finish();
			} else {
				setResult(RESULT_OK, retResultValue);
			}
		} else {
			finish();
		}

		// finish() does not end this method, so resources and layout are still set after an early
		// finish.
		res = getResources();

		setContentView(R.layout.configuration);
	}

	@Override
	protected void onResume() {
		super.onResume();
				
		// Theme lookup order: the widget's own key (for id 42, "THEME-42"), then the last x1
		// theme, then Utils' default. -1 marks the key as missing.
		PREFS_THEMES = config.getInt(String.format("THEME-%d", appWidgetId), -1);
		if (PREFS_THEMES == -1) {
			PREFS_THEMES = config.getInt(PREFS_THEME_LAST_X1, Utils.getDefaultTheme(true, this));
		}
		
		// Init buttons
		Button saveButton = (Button)findViewById(R.id.save_button);
		saveButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				Context context = getApplicationContext();
				
				State state = State.getState(context, appWidgetId);
				
                // Each tab in the saved state that is no longer selected has its data deleted.
                // Prefixes containing "clock" go to the clock singleton. Others resolve a worker
                // from prefix and instance number.
                for (String prefix : state.showTabs) {
                    if (!mPluginSelectedPrefixes.contains(prefix)) {
                        if (prefix.contains("clock")) {
                            SOWClockPlugin.getInstance().deleteData(context, appWidgetId);
                            continue;
                        }
                        Utils.getPluginWorker(context, appWidgetId, Utils.getPluginPrefix(prefix),
                                Utils.getPluginInstanceNumber(prefix)).deleteData(context, appWidgetId);
                    }
                }
				
				SharedPreferences.Editor configEditor = config.edit();

				configEditor.putInt(String.format("UpdateWMode-%d", appWidgetId), 0);
				configEditor.putInt("LANGUAGE", PREFS_UPDATE_LNG);
				configEditor.putInt(String.format("THEME-%d", appWidgetId), PREFS_THEMES);
				configEditor.putInt(String.format("TEXTSIZE-%d", appWidgetId), PREFS_TEXT_SIZE);
				// Written with the widget's own key, so the next new x1 widget defaults to this
				// theme.
				configEditor.putInt(PREFS_THEME_LAST_X1, PREFS_THEMES); // store last used theme
				configEditor.commit();

				// Return current id
				if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
					Intent resultValue = new Intent();
					resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					setResult(RESULT_OK, resultValue);
				}
				AnalyticsUtils.logDefaultEvent("config_saved", OfficeWidgetConfiguration_x1.this,
						appWidgetId);
				finish();
			}
		});
		
		
		Button contactUs = (Button) findViewById(R.id.tech_support_button);
		contactUs.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = prepareContactDeveloperIntent(appWidgetId);
				// Tags the support request with this widget's size.
				intent.putExtra("widgetSize", "4x1");
				startActivity(intent);
			}
		});
	}
	
	/** Sets add tab button */
	@Override
	protected void setAddButton(final int appWidgetId) {
		RelativeLayout add_tab_spinner = (RelativeLayout) findViewById(R.id.tab_add_spinner);
		add_tab_spinner.setVisibility(View.VISIBLE);
		add_tab_spinner.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Example: with three tabs the count is 3, and 3 >= 3 shows the alert.
				if (pluginsListLayout.getAdapter().getCount() >= MAX_TAB_COUNT) {
					Utils.showAlertDialog(
							OfficeWidgetConfiguration_x1.this,
							"",
							String.format(
									getString(R.string.you_cannot_add_more_than_n_tabs_in_this_widget),
									MAX_TAB_COUNT));
				} else {

					ArrayList<Integer> tmpPlugIndexes = new ArrayList<Integer>();

					ArrayList<String> exceptPlug = new ArrayList<String>();
					// Clock and contacts are always excluded here. SMS and calls are excluded only
					// on devices without telephony.
					exceptPlug.add("clock");
					exceptPlug.add("contacts");
					if (!getPackageManager().hasSystemFeature(
							PackageManager.FEATURE_TELEPHONY)) {
						exceptPlug.add("sms");
						exceptPlug.add("calls");
					}

					// Indexes into pluginPrefixes are sent, not the prefixes. For prefixes [clock,
					// X, sms] on a device without telephony, only index 1 is passed.
					for (int i = 0; i < pluginPrefixes.length; i++) {
						String tmpPr = pluginPrefixes[i];
						if (exceptPlug.contains(tmpPr)) {
						} else {
							tmpPlugIndexes.add(i);
						}
					}

					Intent intentOfList = new Intent(OfficeWidgetConfiguration_x1.this,
							ListPlugins.class);
					intentOfList.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
							appWidgetId);
					// The new tab's number is one past the current spinner count, so with two tabs
					// it is 3.
					intentOfList.putExtra(TAB_EXTRA,
							tab_spinners.size() + 1);
					intentOfList.putIntegerArrayListExtra(PLUGIN_PREFIX_EXTRA
							+ "_available", tmpPlugIndexes);
					intentOfList.putExtra(PLUGIN_PREFIX_EXTRA,
							mPluginSelectedPrefixes);
					// The plugin list's result comes back under request code 11111111.
					startActivityForResult(intentOfList, 11111111);
				}
			}
		});
	}

}
