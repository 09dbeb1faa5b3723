/*
 * Builds the RemoteViews content of one app widget on a background thread and pushes it to
 * AppWidgetManager. doInBackground picks the lock-screen builder or the home-screen builder from
 * the widget's size. The home-screen builder chooses a base layout from the stored State (tab
 * count, text size, alignment string, button position), applies the theme, then fills one tab
 * button for each entry of state.showTabs. Only the tab whose index equals state.widgetViewMode
 * gets its content filled, through getPluginsData, which routes to the clock or weather views, the
 * contacts grid, or a plugin's data list. The list is drawn either as a scrolling collection or as
 * hand-built rows. Cancellation is checked between steps, so a stale task stops early and never
 * pushes its views.
 */
package com.selvitix.organizer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import com.selvitix.organizer.local.utils.Constants;
import com.selvitix.organizer.local.utils.DataListUtils;
import com.selvitix.organizer.local.utils.DateTimeUtils;
import com.selvitix.organizer.local.utils.LocaleContainer;
import com.selvitix.organizer.local.utils.PluginWorker;
import com.selvitix.organizer.local.utils.Trial;
import com.selvitix.organizer.local.utils.Utils;
import com.selvitix.organizer.local.utils.WidgetDataMulti;
import com.selvitix.organizer.local.utils.WidgetSize;
import com.selvitix.organizer.plugins.contacts.ContactsFillerService;
import com.selvitix.organizer.plugins.contacts.PopUpContactActivity;
import com.selvitix.organizer.plugins.contacts.SOWContactsPlugin;
import com.selvitix.organizer.plugins.weatherandclock.SOWClockPlugin;
import com.selvitix.organizer.plugins.weatherandclock.SOWWetherClockPlugin;
import com.selvitix.organizer.plugins.weatherandclock.WeatherLayout;
import com.selvitix.organizer.plugins.weatherandclock.WeatherViewUpdater;
import com.selvitix.organizer.theme.ListRow;
import com.selvitix.organizer.theme.Theme;
import com.selvitix.organizer.theme.ThemeEngine;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * One instance builds and pushes a single update for a single widget id; doInBackground clears its
 * context and resources at the end, so an instance can't be reused afterwards.
 */
public class WidgetUpdateTask extends AsyncTask<Void, Void, Void> {

	/**
	 * Indexed in getRemoteViews as (right alignment ? 3 : 0) + button position id + text_size * 6,
	 * so the first six entries are normal text and the last six large text, each half split into
	 * left then right alignment.
	 */
	public static final int[] widgetLayouts = {
		R.layout.new_test_layout_old,
		R.layout.widget_vertical_tabr_old,
		R.layout.widget_vertical_tabl_old,
		R.layout.new_test_layout_right_old,
		R.layout.widget_vertical_tabr_right_old,
		R.layout.widget_vertical_tabl_right_old,
		R.layout.new_test_layout_old_large,
		R.layout.widget_vertical_tabr_old_large,
		R.layout.widget_vertical_tabl_old_large,
		R.layout.new_test_layout_right_old_large,
		R.layout.widget_vertical_tabr_right_old_large,
		R.layout.widget_vertical_tabl_right_old_large,
	};
	
	/**
	 * Indexed in getRemoteViews as tab-count offset + widgetViewMode + (right alignment ? 6 : 0):
	 * offsets 0..2 serve three tabs, 3..4 two tabs and 5 one tab, matching the tabs3/tabs2/tabs1
	 * groups in each half.
	 */
	public static final int[] layouts_x1 = {
		// left alignment
		R.layout.x1_a1_tabs3_color_normal_left,
		R.layout.x1_a2_tabs3_color_normal_left,
		R.layout.x1_a3_tabs3_color_normal_left,
		R.layout.x1_a1_tabs2_color_normal_left,
		R.layout.x1_a2_tabs2_color_normal_left,
		R.layout.x1_a1_tabs1_color_normal_left,

		// right alignment
		R.layout.x1_a1_tabs3_color_normal_right,
		R.layout.x1_a2_tabs3_color_normal_right,
		R.layout.x1_a3_tabs3_color_normal_right,
		R.layout.x1_a1_tabs2_color_normal_right,
		R.layout.x1_a2_tabs2_color_normal_right,
		R.layout.x1_a1_tabs1_color_normal_right,
	};
	/**
	 * Same order and indexing as layouts_x1, chosen instead of it whenever state.text_size is not
	 * 0.
	 */
	public static final int[] layouts_x1_large = {

		// left alignment
		R.layout.x1_a1_tabs3_color_large_left,
		R.layout.x1_a2_tabs3_color_large_left,
		R.layout.x1_a3_tabs3_color_large_left,
		R.layout.x1_a1_tabs2_color_large_left,
		R.layout.x1_a2_tabs2_color_large_left,
		R.layout.x1_a1_tabs1_color_large_left,

		// right alignment
		R.layout.x1_a1_tabs3_color_large_right,
		R.layout.x1_a2_tabs3_color_large_right,
		R.layout.x1_a3_tabs3_color_large_right,
		R.layout.x1_a1_tabs2_color_large_right,
		R.layout.x1_a2_tabs2_color_large_right,
		R.layout.x1_a1_tabs1_color_large_right,
	};

	public static final int layoutLockScreen = R.layout.lock_screen_layout;

	/**
	 * When true, the data loaders are asked for fresh data (forceGetData) instead of their usual
	 * getData path.
	 */
	private final boolean mForceUpdate;

	/**
	 * True whenever the constructor got a non-null Boolean, even Boolean.FALSE; only a null
	 * argument leaves it false.
	 */
	public final boolean mUserUpdate;

	/**
	 * Static, so every task in the process shares it and pushes to AppWidgetManager happen one at
	 * a time.
	 */
	private final static Object mMonitor = new Object();

	private final static String LOG_TAG = WidgetUpdateTask.class.getSimpleName();

	private final int mAppWidgetId;

	/**
	 * Cleared at the end of doInBackground; any helper that reads it must run before then.
	 */
	private Context mContext;

	/**
	 * Resources taken from the context in the constructor; also cleared at the end of
	 * doInBackground.
	 */
	Resources res;

	/**
	 * forceUpdate maps as follows: null gives force false and user false, TRUE gives both true,
	 * FALSE gives force false and user true.
	 */
	public WidgetUpdateTask(Context context, int AppWidgetId, Boolean forceUpdate) {
		mContext = context;
		mAppWidgetId = AppWidgetId;
		mForceUpdate = (forceUpdate != null) ? (forceUpdate) : (false);
		res = context.getResources();
		mUserUpdate = (forceUpdate != null) ? (true) : (false);
	}

	@Override
	protected Void doInBackground(Void... params) {
		RemoteViews remoteView;
		// The size stored for this widget id decides between the lock-screen layout and the
		// regular tabbed layouts.
		WidgetSize widgetType = OfficeWidgetProvider.getWidgetSize(mAppWidgetId, mContext);
		if (!widgetType.equals(WidgetSize.SIZE_LOCK_SCREEN)) {
			remoteView = updateDisplayState();
		} else {
			remoteView = updateLockScreenDisplayState();
		}
		// A cancelled task may hold a partly built view, so it skips the push entirely and leaves
		// the widget as the newer task sets it.
		if (!isCancelled()) { // widget may be already updated for not current state because of cancel or forceUpdate
			synchronized (mMonitor) {
				AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
				// updateAppWidget replaces the widget's whole view with this RemoteViews, so
				// everything shown must have been set on it by this run.
				manager.updateAppWidget(mAppWidgetId, remoteView);
			}
		}
		// it is for garbage collector,
		res = null;
		mContext = null;
		return null;
	}

	@TargetApi(15)
	public RemoteViews updateDisplayState() {
		// State is read fresh for every run; the wider-widget path writes it back at the end with
		// updated notify counts.
		State state = State.getState(mContext, mAppWidgetId);
		boolean landMode = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		WidgetSize widgetType = OfficeWidgetProvider.getWidgetSize(mAppWidgetId, mContext);
		int[] tabres;
		// Besides picking the layout, getRemoteViews sets the app locale from state.language
		// before any tab is built.
		RemoteViews remoteView = getRemoteViews(state, res);

		ThemeEngine themeEngine = ThemeEngine.getInstance();
		// The theme is applied before the tab loop so the tab icons and backgrounds set below sit
		// on top of the themed base.
		themeEngine.setTheme(mContext, remoteView, state, widgetType, landMode);
		// Row of tab backgrounds for the current button position: index 0 is used for normal tabs
		// and index 1 for the current one.
		tabres = themeEngine.tabres_all[state.getButttonsPosition().getID()];

		Theme theme = state.getTheme();
		// Clearing first keeps repeated updates from appending a second set of tab buttons to the
		// same container.
		remoteView.removeAllViews(R.id.tab_linearl); // RemoteViews.removeAllViews Since API Level 11

		// The 4x1 layouts already hold fixed tab slots named tab_N and btn_N, so this path fills
		// them by id instead of inflating new buttons.
		if (widgetType.equals(WidgetSize.SIZE_4X1)) {
			for (int i = 0; i < state.showTabs.length; i++) {
				// Returning here hands back a partly filled view; doInBackground sees the cancel
				// and does not push it.
				if (isCancelled()) {
					return remoteView;
				}
				// getIdentifier returns 0 when the layout has no such id, for example when there
				// are more tabs than slots such as tab_3 in a three-slot layout.
				int tmpTabId = res.getIdentifier("tab_" + i, "id", mContext.getPackageName());
				// A contains test, so any tab string holding "calendar", with or without an
				// instance suffix, gets the theme's calendar bitmap.
				if (state.showTabs[i].contains("calendar")) {
					Bitmap calendarIcon = theme.getCalendarIcon(mContext);
					remoteView.setImageViewBitmap(res.getIdentifier("btn_" + i, "id",
							mContext.getPackageName()), calendarIcon);
					if(Utils.sdkVersionAbove16()) {
						remoteView.setContentDescription(res.getIdentifier("btn_" + i, "id",
								mContext.getPackageName()), res.getString(R.string.calendar_label));
					}
				} else if (state.showTabs[i].contains("clock")) {
					Bitmap clockIcon = theme.getClockIcon(mContext);
					remoteView.setImageViewBitmap(res.getIdentifier("btn_" + i, "id",
							mContext.getPackageName()), clockIcon);
					if(Utils.sdkVersionAbove16()) {
						remoteView.setContentDescription(res.getIdentifier("btn_" + i, "id",
								mContext.getPackageName()), res.getString(R.string.clock_label));
					}
				} else {
					// The theme's icon array is laid out in the same order as the plugins_prefixes
					// array, so the prefix's index there selects the icon; getResourceId falls
					// back to 0 if that index has no resource.
					TypedArray typedArray = state.getTheme().getIconsArray(res);
					String pluginPrefix = Utils.getPluginPrefix(state.showTabs[i]);
					int pluginNum = Utils.indexOf(res.getStringArray(R.array.plugins_prefixes), pluginPrefix);
					int imageResId = typedArray.getResourceId(pluginNum, 0);
					// The TypedArray is recycled right after its one lookup, since a new one is
					// obtained for each tab.
					typedArray.recycle();
					remoteView.setImageViewResource(res.getIdentifier("btn_" + i, "id",
							mContext.getPackageName()), imageResId);
					if (Utils.sdkVersionAbove16()) {
						remoteView.setContentDescription(res.getIdentifier("btn_" + i, "id",
								mContext.getPackageName()), pluginPrefix);
					}	// seting the number of the plugin. it will be used to add an additional image.
					// The image level carries the plugin instance number so a level-list drawable
					// can show which instance this tab is.
					remoteView.setInt(res.getIdentifier("btn_" + i, "id",
							mContext.getPackageName()), "setImageLevel",
							Utils.getPluginInstanceNumber(state.showTabs[i]));
				}
				remoteView.setViewVisibility(tmpTabId, View.VISIBLE); // RemoteViews.setViewVisibility Since API Level 11
				// put pending intent to the tab button
				remoteView.setOnClickPendingIntent(
					tmpTabId,
					OfficeWidgetProvider.makeControlPendingIntent(
						mContext, "active_" + state.showTabs[i],
						mAppWidgetId
					)
				);
				// add warning image and notifies
				getPluginsNotifies(remoteView, state.showTabs[i], mAppWidgetId, "_" + i, state);

				// fill list view widget with data if this plugin is current
				if (state.widgetViewMode == i) {
					getPluginsData(remoteView, state, mAppWidgetId, widgetType, mForceUpdate);
				}
			}

			// In landscape the 4x1 layout has no room for the name, so it is only set in portrait.
			if(!landMode) { // show the current plugin name
				// The current tab's prefix is looked up in plugins_prefixes and the same index is
				// read from plugins_names, so the two arrays must stay in the same order.
				remoteView.setTextViewText(R.id.plugin_name_x1,
						res.getStringArray(R.array.plugins_names)[
								Utils.indexOf(res.getStringArray(R.array.plugins_prefixes),
										Utils.getPluginPrefix(state.showTabs[state.widgetViewMode]))]);
			}
			// This path returns before State.storeState, so notify counts are not written for 4x1
			// widgets.
			return remoteView;
		} else {
			// for widget > 4x1 widget
			int showTabsCount = getMaxCountOfTabs(state);
			for (int i = 0; i < state.getShowTabs().length; i++) {
				if (isCancelled()) {
					return remoteView;
				}
				// buttons linear layout for buttons
				RemoteViews sideButtonsView = new RemoteViews(mContext.getPackageName(),
						(state.getButttonsPosition() == State.ButtonsPosition.BOTTOM) ?
								(R.layout.tab_buttons_linear_layout_bottom)
								: (R.layout.tab_buttons_linear_layout_side));
				if (state.showTabs[i].contains("calendar")) {
					Bitmap calendarIcon = theme.getCalendarIcon(mContext);
					sideButtonsView.setImageViewBitmap(R.id.btn_background, calendarIcon);
					if (Utils.sdkVersionAbove16()) {
						sideButtonsView.setContentDescription(R.id.btn_background, res.getString(R.string.calendar_label));
					}
				} else if (state.showTabs[i].contains("clock")) {
					Bitmap clockIcon = theme.getClockIcon(mContext);
					sideButtonsView.setImageViewBitmap(R.id.btn_background, clockIcon);
					if (Utils.sdkVersionAbove16()) {
						sideButtonsView.setContentDescription(R.id.btn_background, res.getString(R.string.clock_label));
					}
				} else {
					TypedArray typedArray = state.getTheme().getIconsArray(res);
					String pluginPrefix = Utils.getPluginPrefix(state.showTabs[i]);
					int pluginNum = Utils.indexOf(res.getStringArray(R.array.plugins_prefixes), pluginPrefix);
					int imageResId = typedArray.getResourceId(pluginNum, 0);
					typedArray.recycle();
					sideButtonsView.setImageViewResource(R.id.btn_background, imageResId);
					if (Utils.sdkVersionAbove16()) {
						sideButtonsView.setContentDescription(R.id.btn_background, pluginPrefix);
					}	// seting the number of the plugin. it will be used to add an additional image.
					sideButtonsView.setInt(R.id.btn_background, "setImageLevel",
							Utils.getPluginInstanceNumber(state.showTabs[i]));
				}
				// put pending intent to the tab button
				sideButtonsView.setOnClickPendingIntent(
					R.id.tab_for_button,
					OfficeWidgetProvider.makeControlPendingIntent(
						mContext, "active_" + state.showTabs[i],
						mAppWidgetId
					)
				);
				// add warning image and notifies
				int notifies = getPluginsNotifies(sideButtonsView, state.showTabs[i], mAppWidgetId, "", state);
				// Counts are kept per tab index in State and saved by storeState at the end of
				// this branch.
				state.setNotifiesForTab(i, notifies);
				// fill list view widget with data if this plugin is current
				if (state.widgetViewMode == i) {
					getPluginsData(remoteView, state, mAppWidgetId, widgetType, mForceUpdate);
				}
				// The current tab gets tabres[1] as background and every other tab tabres[0].
				sideButtonsView.setInt(R.id.tab_for_button, "setBackgroundResource",
						(i != state.widgetViewMode) ? tabres[0] : tabres[1]);
				sideButtonsView.setViewVisibility(R.id.tab_for_button, View.VISIBLE);
				// Buttons are appended in showTabs order, so the strip order follows the stored
				// tab order.
				remoteView.addView(R.id.tab_linearl, sideButtonsView);
			}

			// if there are more tabs than fit, show the "open plugins list" button instead of settings
			if (showTabsCount < state.getShowTabs().length && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				remoteView.setViewVisibility(R.id.openFullPluginsList, View.VISIBLE);
				remoteView.setOnClickPendingIntent(R.id.openFullPluginsList, OfficeWidgetProvider.
						makeControlPendingIntent(mContext, "open_plugins_list", mAppWidgetId));
				remoteView.setViewVisibility(R.id.tab_settings, View.GONE);
			} else {
				remoteView.setViewVisibility(R.id.openFullPluginsList, View.GONE);
				remoteView.setViewVisibility(R.id.tab_settings, View.VISIBLE);
			}

			// put pending intent to the settings.
			remoteView.setOnClickPendingIntent(R.id.tab_settings,
					OfficeWidgetProvider.makeControlPendingIntent(mContext,
							"com.selvitix.organizer.OPEN_CONFIG_ACTIVITY", mAppWidgetId)
							);
			if (Utils.sdkVersionAbove16()) {
				remoteView.setContentDescription(R.id.tab_settings, res.getString(R.string.global_settings_label));
			}
			// Written back so the per-tab notify counts set above persist for later readers of
			// this widget's State.
			State.storeState(mContext, mAppWidgetId, state);
		}
		return remoteView;
	}

	/**
	 * returns maximum number of tabs
	 */
	private int getMaxCountOfTabs(State state) {
		// Reads the orientation at call time, so a rotation between updates can change the limit.
		Configuration systemConfiguration = mContext.getResources().getConfiguration();

		// Four cases: bottom buttons allow 8 in landscape and 6 in portrait; side buttons allow 4
		// in landscape and 5 in portrait.
		return (state.getButttonsPosition() == State.ButtonsPosition.BOTTOM)
						? (systemConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) ? (8) : (6)
						: (systemConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) ? (4) : (5);
	}

	@TargetApi(15)
	public RemoteViews updateLockScreenDisplayState(){
		State state = State.getState(mContext, mAppWidgetId);
		WidgetSize widgetType = OfficeWidgetProvider.getWidgetSize(mAppWidgetId, mContext);
		// The lock-screen widget always uses one fixed layout, and the theme is applied as
		// portrait by passing false for landscape.
		RemoteViews remoteView = new RemoteViews(mContext.getPackageName(), R.layout.lock_screen_layout);
		ThemeEngine themeEngine = ThemeEngine.getInstance();
		themeEngine.setTheme(mContext, remoteView, state, widgetType, false);
		Theme theme = state.getTheme();
		// The lock-screen layout has eight tab containers, lock_screen_tab_1 to lock_screen_tab_8,
		// filled in showTabs order.
		for (int i = 0; i < 8; i++){
			// Below: tab wrapper is one of the tabs in lock screen
			// tabContainerId: the container for the wrapper. (8 slots)
			int tabContainerId = mContext.getResources().getIdentifier("lock_screen_tab_"+ (i+1), "id",
					mContext.getPackageName());
			//Creating a tab wrapper
			RemoteViews wrapper = new RemoteViews(mContext.getPackageName(), R.layout.tab_buttons_lock_screen);

			// Every slot is hidden first, so slots past the last tab stay invisible and tabs
			// beyond the eighth are never shown.
			remoteView.setViewVisibility(tabContainerId, View.INVISIBLE);
			if (i < state.showTabs.length) {
				if (isCancelled() || i > 8) {
					return remoteView;
				}
				if (state.showTabs[i].contains("calendar")) {
					Bitmap calendarIcon = theme.getCalendarIcon(mContext);
					wrapper.setImageViewBitmap(R.id.btn_background, calendarIcon);
					if (Utils.sdkVersionAbove16()) {
						wrapper.setContentDescription(R.id.btn_background, res.getString(R.string.calendar_label));
					}
				} else if (state.showTabs[i].contains("clock")) {
					Bitmap clockIcon = theme.getClockIcon(mContext);
					wrapper.setImageViewBitmap(R.id.btn_background, clockIcon);
					if (Utils.sdkVersionAbove16()) {
						wrapper.setContentDescription(R.id.btn_background, res.getString(R.string.clock_label));
					}
				} else {
					TypedArray typedArray = state.getTheme().getIconsArray(res);
					String pluginPrefix = Utils.getPluginPrefix(state.showTabs[i]);
					int pluginNum = Utils.indexOf(res.getStringArray(R.array.plugins_prefixes), pluginPrefix);
					int imageResId = typedArray.getResourceId(pluginNum, 0);
					typedArray.recycle();
					wrapper.setImageViewResource(R.id.btn_background, imageResId);
					if (Utils.sdkVersionAbove16()) {
						wrapper.setContentDescription(R.id.btn_background, pluginPrefix);
					}	// seting the number of the plugin. it will be used to add an additional image.
					wrapper.setInt(R.id.btn_background, "setImageLevel",
							Utils.getPluginInstanceNumber(state.showTabs[i]));
				}

				// Instance number 0 is passed here, unlike getPluginsData, which passes the tab's
				// own instance number.
				PluginWorker currentPlugin = Utils.getPluginWorker(
						mContext,
						mAppWidgetId,
						Utils.getPluginPrefix(state.showTabs[i]),
						0
				);
				// Clock tabs open the clock plugin's action; other tabs open their worker's
				// action, and a tab without a worker gets no click intent.
				if(Utils.getPluginPrefix(state.showTabs[i]).contains("clock")) {
					wrapper.setOnClickPendingIntent(R.id.tab_for_button,
							SOWClockPlugin.getInstance().getOnClickActionIntent(mContext));
				} else if(currentPlugin != null ) {
					wrapper.setOnClickPendingIntent(R.id.tab_for_button,
							currentPlugin.getOnClickActionIntent(mContext, mAppWidgetId));
				}
				getPluginsNotifies(wrapper, state.showTabs[i], mAppWidgetId, "", state);
				wrapper.setViewVisibility(R.id.tab_for_button, View.VISIBLE);
				// The container is emptied before adding, so each update leaves exactly one
				// wrapper per slot.
				remoteView.removeAllViews(tabContainerId);
				remoteView.addView(tabContainerId, wrapper);
				remoteView.setViewVisibility(tabContainerId, View.VISIBLE);
			}
		}
		// put pending intent to the settings.
		remoteView.setOnClickPendingIntent(R.id.tab_settings,
				OfficeWidgetProvider.makeControlPendingIntent(mContext,
						"com.selvitix.organizer.OPEN_CONFIG_ACTIVITY", mAppWidgetId)
		);
		if (Utils.sdkVersionAbove16()) {
			remoteView.setContentDescription(R.id.tab_settings, res.getString(R.string.global_settings_label));
		}
		return remoteView;
	}

	/**
	 * Returns object of RemoteViews, which will be used as the widget layout
	 */
	private RemoteViews getRemoteViews(State state, Resources res){
		RemoteViews remoteViews;
		// The locale is set before the layout is chosen and before the tabs read their strings.
		LocaleContainer.setAppLocale(mContext, state.language);
		if (OfficeWidgetProvider.isAppWidgetId_x1Widget(mAppWidgetId, mContext)) {
			// Offset into the x1 layout arrays by tab count: 0 for three or more tabs, 3 for two,
			// 5 for one.
			int plusTmp = 0;
			// if the number of tabs is < 3 then increase the seek id
			if (state.showTabs.length == 1) {
				plusTmp = 5;
			} else if (state.showTabs.length == 2) {
				plusTmp = 3;
			}

			// determine layout_array
			int[] layouts_x1_select = (state.text_size == 0) ? layouts_x1 : layouts_x1_large;

			// select the layout according to side
			plusTmp += (res.getString(R.string.text_align).equals("right")) ? 6 : 0;

			// select widget layout
			int id = plusTmp + state.widgetViewMode;
			int layout_id = layouts_x1_select[id];

			remoteViews = new RemoteViews(mContext.getPackageName(), layout_id);
		} else {
			// Example: right alignment, button position id 1, large text gives 3 + 1 + 6 = 10,
			// widget_vertical_tabr_right_old_large; text_size 0 or 1 and ids 0..2 keep the index
			// within the 12 entries.
			remoteViews = new RemoteViews(mContext.getPackageName(),
					widgetLayouts[((res.getString(R.string.text_align).equals("right")) ? 3 : 0)
							+ state.getButttonsPosition().getID() + state.text_size * 6]);
		}
		return remoteViews;
	}

	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void getPluginsData(RemoteViews remoteView, State state, int appWidgetId, WidgetSize widgetType, boolean forceUpdate){
		if (!isCancelled()) {
			// The full tab string of the current tab; the prefix and instance number derived from
			// it select the worker.
			String plugin = state.showTabs[state.widgetViewMode];
			PluginWorker currentPlugin = Utils.getPluginWorker(
					mContext, appWidgetId, Utils.getPluginPrefix(plugin), Utils.getPluginInstanceNumber(plugin));
			// Clock tab: the plugin list and contacts grid are hidden and either the weather view
			// or the digital clock is shown.
			if (plugin.contains("clock")) {
				remoteView.setViewVisibility(R.id.list_view_text_square, View.GONE);
				remoteView.setViewVisibility(R.id.contacts_layout, View.GONE);
				if (Utils.sdkVersionAbove16()) {
					remoteView.setViewVisibility(R.id.text_square, View.GONE);
					AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
					// On newer releases the collection view is hidden and the host is told its
					// data changed, so old list rows don't linger under the clock.
					manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.text_square);
				}

				// With weather enabled, the weather view replaces the digital clock, and its today
				// section is filled from the weather plugin's data intent.
				if (state.isWeatherEnabled()) {
					SOWWetherClockPlugin weatherPlugin = SOWWetherClockPlugin.getInstance();
					remoteView.setOnClickPendingIntent(R.id.weather_square, weatherPlugin.getOnClickActionIntent(mContext, appWidgetId));
					remoteView.setViewVisibility(R.id.weather_square, View.VISIBLE);
					remoteView.setViewVisibility(R.id.digital_clock_square, View.GONE);
					WeatherLayout weatherLayout = WeatherLayout.getWeatherLayout(state);
					Intent data = weatherPlugin.getData(mContext, appWidgetId, forceUpdate);
					WeatherViewUpdater weatherViewUpdater = new WeatherViewUpdater(mContext, remoteView, appWidgetId, data);
					weatherViewUpdater.updateTodayWeather(weatherLayout);
				} else {
					remoteView.setOnClickPendingIntent(R.id.digital_clock_square, SOWClockPlugin.getInstance().getOnClickActionIntent(mContext));
					remoteView.setViewVisibility(R.id.weather_square, View.GONE);
					remoteView.setViewVisibility(R.id.digital_clock_square, View.VISIBLE);
					processClock(remoteView, state, appWidgetId);
				}
			} else if(plugin.contains("contacts")) {
                SOWContactsPlugin.getInstance();
                remoteView.setViewVisibility(R.id.contacts_layout, View.VISIBLE);
                int containerId;
                // The grid is placed by button position: bottom buttons use the bottom grid, side
                // buttons the side grid, and the other grid is hidden.
                if (state.getButttonsPosition() == State.ButtonsPosition.BOTTOM) {
                    containerId = R.id.contacts_grid_bottom;
                    remoteView.setViewVisibility(R.id.contacts_grid_side, View.GONE);
                } else {
                    containerId = R.id.contacts_grid_side;
                    remoteView.setViewVisibility(R.id.contacts_grid_bottom, View.GONE);
                }
                remoteView.setViewVisibility(containerId, View.VISIBLE);
                remoteView.setViewVisibility(R.id.weather_square, View.GONE);
                remoteView.setViewVisibility(R.id.digital_clock_square, View.GONE);
                remoteView.setViewVisibility(R.id.list_view_text_square, View.GONE);
                remoteView.setViewVisibility(R.id.text_square, View.GONE);

                Intent intent = new Intent(mContext, ContactsFillerService.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // The intent's own URI is set as its data so the adapter intent differs per widget
                // id; extras alone don't make two intents distinct when the system compares them.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                remoteView.setRemoteAdapter(containerId, intent);

                Intent openPopupIntent = new Intent(mContext, PopUpContactActivity.class);
                openPopupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // Items of the contacts grid fill in this template; FLAG_UPDATE_CURRENT keeps one
                // PendingIntent and refreshes its contents.
                PendingIntent openPopupPendingIntent = PendingIntent.getActivity(mContext, 0, openPopupIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteView.setPendingIntentTemplate(containerId, openPopupPendingIntent);
                AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
                // Tells the host to reload the grid from the adapter service on this update.
                manager.notifyAppWidgetViewDataChanged(appWidgetId, containerId);
			} else {
				// A tab with no plugin worker leaves the content area as the layout and theme set
				// it.
				if (currentPlugin == null) {
					return;
				}
				if (!widgetType.equals(WidgetSize.SIZE_4X1)) {
					// make visible the list, which shows plugin data.
					remoteView.setViewVisibility(R.id.weather_square, View.GONE);
					remoteView.setViewVisibility(R.id.digital_clock_square, View.GONE);
					remoteView.setViewVisibility(R.id.contacts_layout, View.GONE);
				}

				// getData()
				List<WidgetDataMulti> alWD = (forceUpdate) ? currentPlugin.forceGetData(mContext, appWidgetId) : currentPlugin.getData(mContext, appWidgetId);
				// adding a pending intent to text widget
				if (Utils.sdkVersionAbove16() && !Utils.isEmptyData(alWD) && !widgetType.equals(WidgetSize.SIZE_4X1) ) {
					// The plugin counts as locked only when all three hold: it is not free,
					// advanced mode is off, and the trial has expired; a tap then opens the
					// configuration activity instead of the plugin.
					if (!isFreePlugin(plugin) && !OfficeWidgetConfiguration.advancedMode && Trial.isTrialPeriodExpired(mContext)) {
						remoteView.setPendingIntentTemplate(R.id.text_square,
								OfficeWidgetProvider.makeControlPendingIntent(mContext,
										"com.selvitix.organizer.OPEN_CONFIG_ACTIVITY", mAppWidgetId)
						);
					} else {
						// path on widget the adding pending intent template to get pending intents from remote views.
						remoteView.setPendingIntentTemplate(R.id.text_square,
								generateListViewPendingIntentListViewTemplate(state, mContext, appWidgetId)
						);
					}
				} else {
					// below we add on click pending intent to the new widget.
					if (!isFreePlugin(plugin) && !OfficeWidgetConfiguration.advancedMode && Trial.isTrialPeriodExpired(mContext)) {
						remoteView.setOnClickPendingIntent(
								R.id.list_view_text_square,
								OfficeWidgetProvider.makeControlPendingIntent(
										mContext, "com.selvitix.organizer.OPEN_CONFIG_ACTIVITY", mAppWidgetId
								)
						);
					} else {
						remoteView.setOnClickPendingIntent(
								R.id.list_view_text_square,
								currentPlugin.getOnClickActionIntent(mContext, appWidgetId)
						);
					}
				}

				// The list container is shown for every plugin tab, whether it is filled by rows,
				// an error row, or left empty.
				remoteView.setViewVisibility(R.id.list_view_text_square, View.VISIBLE);

				if (!widgetType.equals(WidgetSize.SIZE_4X1)) {
					// make visible the list, which shows plugin data.
					remoteView.setViewVisibility(R.id.digital_clock_square, View.GONE);
				}
				// Exact match on the whole tab string, so a tab with an instance suffix is not
				// treated as a calendar here.
				boolean isCalendar = (plugin.equals("calendar") || plugin.equals("birthdays")) ? (true) : (false);
				if (alWD != null) {
					// Date and time text is added to the records before rendering, formatted for
					// 4x1 or larger and for the alignment direction.
					DataListUtils.addDateAndTimeToWidgetData(widgetType.equals(WidgetSize.SIZE_4X1), isCalendar, alWD,
							res.getString(R.string.text_align).equals("right"), mContext);
				}

				checkFreePlugin(alWD, state);

				// A null list leaves the rows from the previous content in place.
				if (alWD != null) { // alWD can be null
					// here we display the data.
					if (widgetType.equals(WidgetSize.SIZE_4X1)) {
						updateListDataX1(alWD, appWidgetId, remoteView, state);
					} else {
						updateListData(state, alWD, appWidgetId, remoteView, isCalendar);
					}
				}
			}
		}
	}

	/**
	 * Add warnings and notifies into tab button, returns the number of notifies
	 * @param sideButtonsView
	 * @param tabPluginPrefixAndInstanceNumber
	 */
	private int getPluginsNotifies(RemoteViews sideButtonsView, String tabPluginPrefixAndInstanceNumber, int appWidgetId, String suffixWarnBackground, State state) {
		// A cancelled task returns 0 without touching the badge views.
		if (isCancelled()) return 0;
		// Clock and contacts never show a count. A tab with no plugin worker shows no count
		// either.
		PluginWorker notifyPlugin = ( tabPluginPrefixAndInstanceNumber.contains("clock") || tabPluginPrefixAndInstanceNumber.contains("contacts")) ?
				null : Utils.getPluginWorker(mContext, appWidgetId, Utils.getPluginPrefix(tabPluginPrefixAndInstanceNumber), Utils.getPluginInstanceNumber(tabPluginPrefixAndInstanceNumber));
		int numberOfNotifies = (notifyPlugin == null) ? 0 : notifyPlugin.getNotify(mContext, appWidgetId);
		// Badge view ids come from the suffix: an empty suffix gives btn_warn_bg and btn_warn, and
		// "_2" gives btn_warn_bg_2 and btn_warn_2.
		int tmpIdW = res.getIdentifier("btn_warn_bg" + suffixWarnBackground, "id", mContext.getPackageName());
		int tmpIdT  = res.getIdentifier("btn_warn" + suffixWarnBackground, "id", mContext.getPackageName());
		int redCircleResourceId = R.drawable.red_circle;
		// Theme.NOKIA uses its own badge background; every other theme uses the red circle.
		if (state.theme == Theme.NOKIA.getId()) redCircleResourceId = R.drawable.nokia_notification_bg;
		// If either view is missing from the layout, the views are left alone but the count is
		// still returned to the caller.
		if (tmpIdT == 0 || tmpIdW == 0) {
			// layout without notifies views
		} else {
			if (numberOfNotifies != 0) {
				// Counts above 99 are capped in the text, for example 150 shows "99+" and 7 shows
				// "7".
				sideButtonsView.setTextViewText(tmpIdT, (numberOfNotifies > 99) ? ("99+") : ("" + numberOfNotifies));
				sideButtonsView.setViewVisibility(tmpIdW, View.VISIBLE);
				sideButtonsView.setImageViewResource(tmpIdW, redCircleResourceId);
				sideButtonsView.setViewVisibility(tmpIdT, View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE, so the badge keeps its space and the icon does not
				// shift when a count appears.
				sideButtonsView.setViewVisibility(tmpIdW, View.INVISIBLE);
				sideButtonsView.setViewVisibility(tmpIdT, View.INVISIBLE);
			}
		}
		return numberOfNotifies;
	}

	/***
	 * Method parsing Date and Time returning by getData() method in
	 * ClockPlugin class and update all views of Digital Clock and Nokia Clock themes
	 */
	private void processClock(RemoteViews remoteView, State state, int appWidgetId) {
		String packageName = mContext.getPackageName();
		// The clock plugin returns its values in an intent: StrSizes picks the size variant,
		// ClkTheme the digit drawable set, and DataOfPlugin the string fields read by index below.
		Intent data = SOWClockPlugin.getInstance().getData(mContext, appWidgetId);
		int strSizes = data.getIntExtra("StrSizes", 0);
		int clkTheme = data.getIntExtra("ClkTheme", 0);
		String[] clockStrings = data.getStringArrayExtra("DataOfPlugin");
		// For Theme.NOKIA all three digital size variants are hidden and its own clock view is
		// filled instead.
		if (Theme.getInstance(state.theme) == Theme.NOKIA) {
			for (int i=0; i<3; i++) {
				remoteView.setViewVisibility(res.getIdentifier("digital_clock_electron_" + i, "id",
						packageName), View.GONE);
			}
			remoteView.setViewVisibility(R.id.nokia_clock_square, View.VISIBLE);
			processNokiaClock(remoteView, appWidgetId, clockStrings);
		} else {
			remoteView.setViewVisibility(R.id.nokia_clock_square, View.GONE);
			for (int i=0; i<3; i++) {
				// Only the variant whose index equals StrSizes stays visible; for example 1 shows
				// digital_clock_electron_1 and hides 0 and 2.
				if (strSizes == i) {
					remoteView.setViewVisibility(res.getIdentifier("digital_clock_electron_" + i, "id",
							packageName), View.VISIBLE);
				} else {
					remoteView.setViewVisibility(res.getIdentifier("digital_clock_electron_" + i, "id",
							packageName), View.GONE);
				}
			}
			Theme theme = Theme.getInstance(state.theme);
			// The theme suffix is appended to every drawable name so each theme can have its own
			// digit images.
			String theme_name = theme.getClockResSuffix();

			// Digits are read from the end of field 7, at positions length-5, length-4, length-2
			// and length-1, skipping the character at length-3; for a value such as "14/03" that
			// gives 1, 4, 0 and 3. With ClkTheme 0 the first drawable is clock_1_1 plus the
			// suffix.
			remoteView.setImageViewResource(res.getIdentifier("dc_electron_day_1_" + strSizes,
					"id", packageName), res.getIdentifier("clock_" + (clkTheme + 1) + "_"
					+ clockStrings[7].charAt(clockStrings[7].length() - 5) + theme_name,
					"drawable", packageName));
			remoteView.setImageViewResource(res.getIdentifier("dc_electron_day_2_" + strSizes,
					"id", packageName), res.getIdentifier("clock_" + (clkTheme + 1) + "_"
					+ clockStrings[7].charAt(clockStrings[7].length() - 4) + theme_name,
					"drawable", packageName));
			remoteView.setImageViewResource(res.getIdentifier(
					"dc_electron_month_1_" + strSizes, "id", packageName), res.getIdentifier(
					"clock_" + (clkTheme + 1) + "_" + clockStrings[7].charAt(clockStrings[7].length() - 2)
							+ theme_name, "drawable", packageName));
			remoteView.setImageViewResource(res.getIdentifier("dc_electron_month_2_"
					+ strSizes, "id", packageName), res.getIdentifier("clock_" + (clkTheme + 1) + "_"
					+ clockStrings[7].charAt(clockStrings[7].length() - 1)
					+ theme_name, "drawable", packageName));
			// Hour and minute digits come from field 6 by the same positions from its end.
			remoteView.setImageViewResource(res.getIdentifier("dc_electron_hour_1_"+ strSizes,
					"id", packageName), res.getIdentifier("clock_" + (clkTheme + 1) + "_"
					+ clockStrings[6].charAt(clockStrings[6].length() - 5) + theme_name,
					"drawable", packageName));
			remoteView.setImageViewResource(res.getIdentifier("dc_electron_hour_2_"
					+ strSizes, "id", packageName), res.getIdentifier("clock_" + (clkTheme + 1) + "_"
					+ clockStrings[6].charAt(clockStrings[6].length() - 4) + theme_name,
					"drawable", packageName));
			remoteView.setImageViewResource(res.getIdentifier(
					"dc_electron_minute_1_" + strSizes, "id", packageName), res.getIdentifier(
					"clock_" + (clkTheme + 1) + "_" + clockStrings[6].charAt(clockStrings[6].length() - 2)
							+ theme_name, "drawable", packageName));
			remoteView.setImageViewResource(res.getIdentifier("dc_electron_minute_2_"
					+ strSizes, "id", packageName), res.getIdentifier("clock_" + (clkTheme + 1) + "_"
					+ clockStrings[6].charAt(clockStrings[6].length() - 1) + theme_name,
					"drawable", packageName));
			// Both separators depend only on the clock set and theme, not on the time.
			remoteView.setImageViewResource(res.getIdentifier("dc_electron_day_separator_"
					+ strSizes, "id", packageName), res.getIdentifier("clock_" + (clkTheme + 1)
					+ "_separator" + theme_name, "drawable", packageName));
			remoteView.setImageViewResource(res.getIdentifier("dc_electron_hour_separator_"
					+ strSizes, "id", packageName), res.getIdentifier("clock_" + (clkTheme + 1)
					+ "_double_point" + theme_name, "drawable", packageName));
			int ampm_id = res.getIdentifier("dc_electron_ampm_" + strSizes, "id", packageName);
			// An empty field 3 hides the AM/PM image.
			if (clockStrings[3].equals("")) {
				remoteView.setViewVisibility(ampm_id, View.GONE);
			} else {
				// Lower-casing with Locale.US keeps the drawable name stable on devices whose
				// default locale maps letters differently.
				remoteView.setImageViewResource(ampm_id, res.getIdentifier("clock_"+(clkTheme + 1)
						+ "_" + clockStrings[3].toLowerCase(Locale.US) + theme_name, "drawable", packageName));
				remoteView.setViewVisibility(ampm_id, View.VISIBLE);
			}
			// Field 5 names the week-day image, used as-is in the drawable name.
			remoteView.setImageViewResource(res.getIdentifier("dc_electron_week_day_"
					+ strSizes, "id", packageName), res.getIdentifier("clock_"+(clkTheme + 1)
					+"_day_" + clockStrings[5] + theme_name, "drawable", packageName));
			int alarm_id = res.getIdentifier("dc_electron_alarm_" + strSizes, "id", packageName);
			// A non-empty field 4 shows the alarm icon; its text is not displayed.
			if (clockStrings[4].equals("")) {
				remoteView.setViewVisibility(alarm_id, View.GONE);
			} else {
				remoteView.setImageViewResource(alarm_id, res.getIdentifier("clock_"+(clkTheme + 1)
						+"_alarm" + theme_name, "drawable", packageName));
				remoteView.setViewVisibility(alarm_id, View.VISIBLE);
			}
		}
	}

	/**
	 * processNokiaClock() processes Date and Time and
	 * make a Nokia Clock theme
	 */
	private void processNokiaClock(RemoteViews remoteView, int appWidgetId, String[] clockStrings) {
		// Drawable names here are built from these prefixes, the "electron_" part and the "_black"
		// suffix, plus a digit, letter or word.
		final String PATH = "weather_digit_";
		final String PATH_CLK = "weather_clock_";
		final String PATH_NOKIA = "nokia_clock_font_";
		final String electron = "electron_";
		final String black = "_black";
		String packageName = mContext.getPackageName();
		// The same end-relative digit positions as in processClock are used on fields 7 and 6.
		remoteView.setImageViewResource(R.id.clock_nokia_day_1,res.getIdentifier(PATH+ electron +
				clockStrings[7].charAt(clockStrings[7].length() - 5) + black, "drawable", packageName));
		remoteView.setImageViewResource(R.id.clock_nokia_day_2,res.getIdentifier(PATH+ electron +
				clockStrings[7].charAt(clockStrings[7].length() - 4) + black, "drawable", packageName));
		remoteView.setImageViewResource(R.id.clock_nokia_month_1,res.getIdentifier(PATH+ electron +
				clockStrings[7].charAt(clockStrings[7].length() - 2) + black, "drawable", packageName));
		remoteView.setImageViewResource(R.id.clock_nokia_month_2,res.getIdentifier(PATH+ electron +
				clockStrings[7].charAt(clockStrings[7].length() - 1) + black, "drawable", packageName));
		remoteView.setImageViewResource(R.id.clock_nokia_hour_1,res.getIdentifier(PATH+ electron +
				clockStrings[6].charAt(clockStrings[6].length() - 5) + black, "drawable", packageName));
		remoteView.setImageViewResource(R.id.clock_nokia_hour_2,res.getIdentifier(PATH+ electron +
				clockStrings[6].charAt(clockStrings[6].length() - 4) + black, "drawable", packageName));
		remoteView.setImageViewResource(R.id.clock_nokia_minute_1,res.getIdentifier(PATH+ electron +
				clockStrings[6].charAt(clockStrings[6].length() - 2) + black, "drawable", packageName));
		remoteView.setImageViewResource(R.id.clock_nokia_minute_2,res.getIdentifier(PATH+ electron +
				clockStrings[6].charAt(clockStrings[6].length() - 1) + black, "drawable", packageName));
		remoteView.setImageViewResource(R.id.clock_nokia_day_separator,res.getIdentifier(PATH_CLK+
				electron + "day_separator" + black, "drawable", packageName));
		remoteView.setImageViewResource(R.id.clock_nokia_hour_separator,res.getIdentifier(PATH+ electron +
				"double_point" + black, "drawable", packageName));
		int ampm_id = R.id.clock_nokia_ampm;
		// AM/PM visibility follows the system 24-hour setting here, while processClock decides by
		// whether field 3 is empty.
		if (DateFormat.is24HourFormat(mContext)) {
			remoteView.setViewVisibility(ampm_id, View.INVISIBLE);
		} else {
			remoteView.setImageViewResource(ampm_id,res.getIdentifier(PATH_CLK+ electron +
					clockStrings[3].toLowerCase(Locale.US) + black, "drawable", packageName));
			remoteView.setViewVisibility(ampm_id, View.VISIBLE);
		}
		remoteView.setImageViewResource(R.id.clock_nokia_week_day,res.getIdentifier(PATH_CLK+ electron
				+ "day_" + clockStrings[5] + black, "drawable", packageName));
		int alarm_id = R.id.clock_nokia_alarm;
		if (clockStrings[4].equals("")) {
			remoteView.setViewVisibility(alarm_id,  View.GONE);
		} else {
			remoteView.setImageViewResource(alarm_id,res.getIdentifier(PATH_CLK+ electron +
					"alarm" + black, "drawable", packageName));
			remoteView.setViewVisibility(alarm_id, View.VISIBLE);
		}
		// The TelephonyManager is fetched once and cached in a static field of
		// OfficeWidgetProvider for later updates.
		if (OfficeWidgetProvider.manager == null) {
			OfficeWidgetProvider.manager = (TelephonyManager) mContext.
					getSystemService(Context.TELEPHONY_SERVICE);
		}
		String operator = OfficeWidgetProvider.manager.getNetworkOperatorName();
		operator = operator.toLowerCase(Locale.getDefault());
		// Letters from the previous update are removed before the current operator name is added.
		remoteView.removeAllViews(R.id.clock_nokia_electron_operator_string);
		// Each character of the lower-cased operator name becomes one letter view; a character
		// with no matching font drawable resolves to resource id 0.
		for (char letter : operator.toCharArray()) {
			RemoteViews remoteViewLetter = new RemoteViews(mContext.getPackageName(),
					R.layout.nokia_digital_clock_text_letter);
			remoteViewLetter.setImageViewResource(R.id.clock_nokia_letter,
					res.getIdentifier(PATH_NOKIA + letter, "drawable", packageName));
			remoteView.addView(R.id.clock_nokia_electron_operator_string, remoteViewLetter);
		}
		// Seven image slots each for signal and battery; a level of N shows slots 1..N, for
		// example a network strength of 3 shows slots 1 to 3 and hides 4 to 7.
		for (int i = 0; i < 7; ++i) {
			int visibility = (MonitorService.NETWORK_STRENGTH > i) ? View.VISIBLE : View.INVISIBLE;
			remoteView.setViewVisibility(res.getIdentifier("signal_level_image_" + (i+1),
					"id", mContext.getPackageName()), visibility);
			visibility = (MonitorService.BATTERY_LEVEL > i) ? View.VISIBLE : View.INVISIBLE;
			remoteView.setViewVisibility(res.getIdentifier("battery_level_image_" + (i+1),
					"id", mContext.getPackageName()), visibility);
		}
	}

	/**
	 * Generates an intent to pass it to the RemoteViews Listview Widget
	 */
	private PendingIntent generateListViewPendingIntentListViewTemplate(State state, Context context, int appWidgetId) {
		Intent intent = new Intent("com.selvitix.organizer.ACTION_WIDGET_REMOTE_LIST_VIEW_ON_CLICK");
		// The receiver gets the current tab string and widget id from these extras to decide what
		// a tapped row does.
		intent.putExtra("onClickPluginPrefix", state.showTabs[state.widgetViewMode]);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Using the widget id as request code keeps a separate PendingIntent per widget;
		// FLAG_UPDATE_CURRENT refreshes the extras on an existing one.
		return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Put data into widget.
	 */
	@SuppressLint("NewApi")
	private void updateListData(State state, List<WidgetDataMulti> al, int appWidgetId, RemoteViews remoteView, boolean isCalendar){
		if (!isCancelled()) {
			Theme theme = state.getTheme();

			int textColor = theme.getTextColor();
			OfficeWidgetProvider.TextAlign align = getTextAlign(state);

			String old_date = "";
			// Hand-built rows and separators from the last update are removed first, so each
			// update starts from an empty list.
			remoteView.removeAllViews(R.id.list_view_text_square); // Remove rows and separators
			// The first record decides the mode, so the list must hold at least one entry:
			// error_code -1 shows the generic error text, any other non-zero code shows that
			// record's own text, and 0 means data.
			if (al.get(0).error_code == -1) {
				errorMes(remoteView, res.getString(R.string.unknown_error), appWidgetId, textColor, align);
			} else if (al.get(0).error_code != 0) {
				// the first record carries the error message
				errorMes(remoteView, al.get(0).res_str, appWidgetId, textColor, align);
			} else {
				if (!isCancelled()) { // Do not chage views if isCanceled()
					// On releases above 16 non-empty data goes to the collection view backed by
					// MyRemoteViewsService, and the hand-built rows below are skipped.
					if (Utils.sdkVersionAbove16() && !Utils.isEmptyData(al)) {
						remoteView.setViewVisibility(R.id.text_square, View.VISIBLE);
						Intent intentCopy = new Intent(mContext, MyRemoteViewsService.class);
						intentCopy.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
						intentCopy.putExtra("text_align", res.getString(R.string.text_align));
						// The intent's own URI is set as its data so each widget's adapter intent
						// is distinct; the alignment string travels as an extra for the row
						// layouts.
						intentCopy.setData(Uri.parse(intentCopy.toUri(Intent.URI_INTENT_SCHEME)));
						remoteView.setRemoteAdapter(R.id.text_square, intentCopy);
						AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
						manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.text_square);
					} else {
						// When rows are built by hand on a newer release, the collection view is
						// hidden so the two lists don't overlap.
						if (Utils.sdkVersionAbove16()) {
							remoteView.setViewVisibility(R.id.text_square, View.GONE);
							AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
							manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.text_square);
						}
						ListRow listRow = theme.getListRow(align);
						int rowLayout = listRow.rowLayoutId;
						int separatorLayout = listRow.separatorLayoutId;
						int separatorTriangleDrawableId = listRow.separatorTriangleDrawableId;
						int separatorBackgroundDrawableId = listRow.separatorBgId;
						int separatorLineDrawableId = listRow.separatorLineId;
						String listIconsPrefix = theme.getListDataIconPrefix(state.text_size);
						// At most Constants.MAX_ROWS records are drawn, fewer if the list is
						// shorter or the task is cancelled mid-way.
						for (int i=0; i < Constants.MAX_ROWS && !isCancelled() && i < al.size(); i++) {
							RemoteViews rv = new RemoteViews(mContext.getPackageName(), rowLayout);
							RemoteViews sv = new RemoteViews(mContext.getPackageName(), separatorLayout);
							String current_date = DateTimeUtils.convert_date_from_long(mContext, al.get(i).data);
							Calendar c = Calendar.getInstance();
							c.setTimeInMillis(al.get(i).data);
							// A separator is built only when this record's date string differs
							// from the previous record's; otherwise sv is set to null and only the
							// row is added.
							if (!old_date.equals(current_date)) {
								// long separator row = "Сегодня" / "Завтра" / "14 ноября" / "ноя 15" etc. Depends on locale!
								/*
								 * when we have maxCount of rows, the separator must be omitted. because there is no place.
								 */
								if(i == Constants.MAX_ROWS - 1) {
									// With one slot left, a separator would use it and leave no
									// room for the row, so the list ends there.
									break;
								}
								old_date = current_date;
								int day_of_date = 0;
								int year_of_date = 0;
								int day_tomorrow = 0;
								int year_tomorrow = 0;
								int day_yesterday = 0;
								int year_yesterday = 0;
								Calendar dateStart = Calendar.getInstance();
								Calendar dateNow = Calendar.getInstance();
								Calendar dateTommorow = Calendar.getInstance();
								// 86400000 ms is 24 hours; tomorrow and yesterday are found by
								// moving the current time one day each way and comparing day of
								// year and year.
								dateTommorow.setTimeInMillis(System.currentTimeMillis()
										+ 86400000L);
								day_tomorrow = dateTommorow.get(Calendar.DAY_OF_YEAR);
								year_tomorrow = dateTommorow.get(Calendar.YEAR);
								Calendar dateYesterday = Calendar.getInstance();
								dateYesterday.setTimeInMillis(System.currentTimeMillis()
										- 86400000L);
								day_yesterday = dateYesterday.get(Calendar.DAY_OF_YEAR);
								year_yesterday = dateYesterday.get(Calendar.YEAR);
								dateStart.setTimeInMillis(al.get(i).data);
								day_of_date = dateStart.get(Calendar.DAY_OF_YEAR);
								year_of_date = dateStart.get(Calendar.YEAR);
								// The label is checked in order: tomorrow, yesterday, then for the
								// first row today or the date string, and for later rows the date
								// string.
								if (day_of_date == day_tomorrow && year_of_date == year_tomorrow) {
									sv.setTextViewText(R.id.separator_text, res.getString(R.string.tomorrow_label));
								} else if (day_of_date == day_yesterday && year_of_date == year_yesterday) {
									sv.setTextViewText(R.id.separator_text, res.getString(R.string.yesterday_label));
								} else if (i == 0) {
									// For calendar data, a first event still in progress is
									// labelled today even if it started on an earlier day.
									if (isCalendar && Utils.isEventActive(al.get(i).data, al.get(i).date_end)) {
										sv.setTextViewText(R.id.separator_text, res.getString(R.string.today));
									} else if (dateNow.get(Calendar.YEAR) == dateStart.get(Calendar.YEAR)
											&& dateNow.get(Calendar.DAY_OF_YEAR) == dateStart.get(Calendar.DAY_OF_YEAR)) {
										sv.setTextViewText(R.id.separator_text, res.getString(R.string.today));
									} else {
										// A date string equal to the text of Long.MAX_VALUE is
										// shown as blank spaces instead of the raw number.
										sv.setTextViewText(R.id.separator_text,
												(!old_date.equals(String.valueOf(Long.MAX_VALUE))) ? (old_date) : ("   "));
									}
								} else if (isCalendar && Utils.isEventActive(al.get(i).data, al.get(i).date_end)) {
									// A later record that is an active calendar event gets no
									// separator at all.
									sv = null;
								} else {
									sv.setTextViewText(R.id.separator_text,
											(!old_date.equals(String.valueOf(Long.MAX_VALUE))) ? (old_date) : ("   "));
								}
							} else {
								sv = null;
							}

							String resStringName;
							// Separators take all their drawables and text colour from the theme's
							// ListRow for this alignment.
							if (sv != null) {
								sv.setImageViewResource(R.id.separator_triangle, separatorTriangleDrawableId);
								sv.setInt(R.id.separator_line, "setBackgroundResource", separatorLineDrawableId);
								sv.setInt(R.id.separator_text, "setBackgroundResource", separatorBackgroundDrawableId);
								sv.setTextColor(R.id.separator_text, listRow.separatorTextColor);
								remoteView.addView(R.id.list_view_text_square, sv);
							}

							// Icon priority: a named drawable with the theme's size prefix, then
							// raw image bytes, else the icon slot is hidden but keeps its space.
							if(al.get(i).iconResourceName != null) {
								StringBuffer iconResourceStringBuffer = new StringBuffer(listIconsPrefix);
								iconResourceStringBuffer.append(al.get(i).iconResourceName);
								resStringName = iconResourceStringBuffer.toString();
								int resId = res.getIdentifier(resStringName, "drawable", mContext.getPackageName());
								rv.setViewVisibility(R.id.row_type, View.VISIBLE);
								rv.setImageViewResource(R.id.row_type, resId);
							} else if(al.get(i).icon != null) {
								rv.setViewVisibility(R.id.row_type, View.VISIBLE);
								rv.setImageViewBitmap(R.id.row_type,
										BitmapFactory.decodeByteArray(al.get(i).icon, 0, al.get(i).icon.length));
							} else {
								rv.setViewVisibility(R.id.row_type, View.INVISIBLE);
							}
							rv.setTextViewText(R.id.row_text, al.get(i).res_str);
							rv.setTextColor(R.id.row_text, textColor);
							rv.setViewVisibility(R.id.row, View.VISIBLE);

							remoteView.addView(R.id.list_view_text_square, rv);
						}
					}
				}
			}
		}
	}

	/**
	 * @param state - widget state
	 * @return text alignment and size for the widget rows
	 */
	private OfficeWidgetProvider.TextAlign getTextAlign(State state) {
		// Only the exact string "right" selects right alignment; any other value of text_align is
		// treated as left.
		boolean right = res.getString(R.string.text_align).equals("right");
		OfficeWidgetProvider.TextAlign align;
		if(right) {
			if (state.text_size == 0) {
				align = OfficeWidgetProvider.TextAlign.NORMAL_RIGHT;
			} else {
				align = OfficeWidgetProvider.TextAlign.LARGE_RIGHT;
			}
		} else {
			if (state.text_size == 0) {
				align = OfficeWidgetProvider.TextAlign.NORMAL_LEFT;
			} else {
				align = OfficeWidgetProvider.TextAlign.LARGE_LEFT;
			}
		}
		return align;
	}

	/**
	 * Builds a message entry about the plugin not being free;
	 * the entry is not added to the given list.
	 */
	private void checkFreePlugin(List<WidgetDataMulti> al, State state) { // if plugin is not free
		// The condition holds when advanced mode is off and the current tab's prefix is not free,
		// or whenever the trial has expired regardless of the other two.
		if ((!OfficeWidgetConfiguration.advancedMode &&
				!isFreePlugin(Utils.getPluginPrefix(state.showTabs[state.widgetViewMode])))
					|| Trial.isTrialPeriodExpired(mContext)) {
			ArrayList<WidgetDataMulti> tmpWDList = new ArrayList<WidgetDataMulti>(1);
			WidgetDataMulti tmpWD = new WidgetDataMulti();
			tmpWD.error_code = 1;
			tmpWD.res_str = res.getString(R.string.buy_extra_pack_to_unlock_this_plugin);
			tmpWDList.add(tmpWD);
		}
	}

	/**
	 * Puts data in widget table rewriting old data if any.
	 */
	private void updateListDataX1(List<WidgetDataMulti> al, int appWidgetId, RemoteViews remoteView, State state) {
		// show row elements
		String current_date = "";
		// Date string of the previous row; a change between rows decides the delimiter between
		// them.
		String old_date = "";
		Calendar timeNow = Calendar.getInstance();
		Calendar timeRf = Calendar.getInstance();
		long previous_time_long = 0;
		long current_time_long = 0;
		int day_now = timeNow.get(Calendar.DAY_OF_YEAR);
		int year_now = timeNow.get(Calendar.YEAR);
		// Normal text fits four rows in the 4x1 layout, large text three.
		int row_length = (state.text_size == 0) ? (4) : (3);

		// The error text is hidden first and shown again only if an error record is met below.
		remoteView.setViewVisibility(R.id.error_text_relative, View.GONE);
		Theme theme = state.getTheme();
		String listIconPrefix = theme.getListDataIconPrefix(state.text_size);
		// Rows with neither an icon name nor icon bytes show the theme's grey circle.
		int inactiveRowResId = theme.getListRow(getTextAlign(state)).greyCircleId;

		for (int i=0; i < row_length; i++) {
			// Slots beyond the number of records are hidden, so two records in a four-row layout
			// hide row_2 and row_3.
			if (i >= al.size()) {
				remoteView.setViewVisibility(
						res.getIdentifier("row_" + i, "id", mContext.getPackageName()),
						View.GONE
				);
				continue;
			}
			if (al.get(i).error_code == 0) {
				if (i == 0) {
					// timeRf holds the previous record's time (the record's own time for the first
					// row) and is used to test whether the upper row is today.
					previous_time_long = al.get(i).data;
				} else {
					previous_time_long = al.get(i - 1).data;
				}
				current_time_long = al.get(i).data;
				timeRf.setTimeInMillis(previous_time_long);
				current_date = DateTimeUtils.convert_date_from_long(mContext, current_time_long);
				if (i != 0) {
					if (!old_date.equals(current_date)) {
						old_date = current_date;
						// The delimiter above row i is shown only when the date changes and the
						// previous row is today, and is hidden when the date stays the same; for
						// rows today, today, tomorrow, row_delim_0 is hidden and row_delim_1
						// shown. Otherwise its visibility is left as it was.
						if (timeRf.get(Calendar.DAY_OF_YEAR) == day_now && timeRf.get(Calendar.YEAR) == year_now) {
							remoteView.setViewVisibility(
									res.getIdentifier("row_delim_" + (i - 1), "id", mContext.getPackageName()),
									View.VISIBLE
							);
						}
					} else {
						remoteView.setViewVisibility(
								res.getIdentifier("row_delim_" + (i - 1), "id", mContext.getPackageName()),
								View.INVISIBLE
						);
					}
				} else {
					old_date = current_date; // initiate it
				}
				remoteView.setViewVisibility(
						res.getIdentifier("row_" + i, "id", mContext.getPackageName()),
						View.VISIBLE
				);
				remoteView.setTextViewText(
						res.getIdentifier("row_text_" + i, "id", mContext.getPackageName()),
						al.get(i).res_str
				);
				int row_id = res.getIdentifier("row_type_" + i, "id", mContext.getPackageName());
				remoteView.setViewVisibility(row_id, View.VISIBLE);

				// Same icon priority as updateListData, but the fallback is the grey circle
				// instead of a hidden slot.
				if (al.get(i).iconResourceName != null) {
					StringBuffer iconResourceStringBuffer = new StringBuffer(listIconPrefix);
					iconResourceStringBuffer.append(al.get(i).iconResourceName);
					String resStringName = iconResourceStringBuffer.toString();
					int resId = res.getIdentifier(resStringName, "drawable", mContext.getPackageName());
					remoteView.setImageViewResource(row_id, resId);
				} else if (al.get(i).icon != null) {
					remoteView.setImageViewBitmap(row_id,
							BitmapFactory.decodeByteArray(al.get(i).icon, 0, al.get(i).icon.length));
				} else {
					remoteView.setImageViewResource(row_id, inactiveRowResId);
				}
			} else {
				// Hide rows
				for (int k = 0; k < row_length; k++) {
					remoteView.setViewVisibility(
							res.getIdentifier("row_" + k, "id", mContext.getPackageName()),
							View.GONE
					);
				}
				// Hide delimiters
				for (int k = 0; k < row_length - 1; k++) {
					remoteView.setViewVisibility(
							res.getIdentifier("row_delim_" + k, "id", mContext.getPackageName()),
							View.GONE
					);
				}
				// show message about error
				String text_arg = al.get(i).res_str;
				// Code -1 uses the generic unknown error string; any other error code shows the
				// record's own text.
				if (al.get(i).error_code == -1) {
					text_arg = res.getString(R.string.unknown_error);
				}
				remoteView.setViewVisibility(R.id.error_text_relative, View.VISIBLE);
				remoteView.setTextViewText(R.id.error_text, text_arg);
			}
		}
	}

	/**
	 * Shows an error message in a widget
	 * @param remoteView
	 * @param text_arg
	 */
	@SuppressLint("NewApi")
	private void errorMes(RemoteViews remoteView, String text_arg, int appWidgetId, int textColor,
						  OfficeWidgetProvider.TextAlign align) {
		// On newer releases the collection view is hidden and refreshed so the error row below
		// isn't covered by old list items.
		if (Utils.sdkVersionAbove16()) {
			remoteView.setViewVisibility(R.id.text_square, View.GONE);
			AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
			manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.text_square);
		}
		//  error row
		int errorLayout;
		// The error layout matches alignment and text size; NORMAL_LEFT falls to the default case.
		switch (align) {
			case LARGE_LEFT:
				errorLayout = R.layout.error_message_4x3_large_left;
				break;
			case NORMAL_RIGHT:
				errorLayout = R.layout.error_message_4x3_normal_right;
				break;
			case LARGE_RIGHT:
				errorLayout = R.layout.error_message_4x3_large_right;
				break;
			default:
				errorLayout = R.layout.error_message_4x3_normal_left;
				break;
		}
		RemoteViews rv = new RemoteViews(mContext.getPackageName(), errorLayout);
		rv.setViewVisibility(R.id.error_text_relative, View.VISIBLE);
		rv.setTextViewText(R.id.error_text, text_arg);
		rv.setTextColor(R.id.error_text, textColor);
		// The error row goes into the same container as hand-built rows, which the caller has
		// already emptied.
		remoteView.addView(R.id.list_view_text_square, rv);
	}

	/**
	 * @param pluginPrefix - The standard name of plugin.
	 * @return true if the prefix contains one of the free plugin prefixes
	 */
	private boolean isFreePlugin(String pluginPrefix) {
		// Matching is by substring, so a free entry "abc" also marks "abc_1" or any longer string
		// containing it as free.
		String[] freePlugins = mContext.getResources().getStringArray(R.array.plugins_free_prefixes);
		for(String freePlugin: freePlugins) {
			if(pluginPrefix.contains(freePlugin)) return true;
		}
		return false;
	}
}
