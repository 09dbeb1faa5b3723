/*
 * Sends usage analytics through the Google Analytics EasyTracker, gated by one static switch that
 * the logging and session methods check first. Each log method builds a parameter map. When it is
 * given a nonzero widget id, it adds widget details through addWidgetParams, and then it sends the
 * map. The switch is process-wide static state, so a change through setEnabled or setEnabledManual
 * affects every later call from any component.
 */
package com.selvitix.organizer.local.utils;

import android.content.Context;

import com.selvitix.organizer.OfficeWidgetConfiguration;
import com.selvitix.organizer.OfficeWidgetProvider;
import com.selvitix.organizer.R;
import com.selvitix.organizer.State;
import com.selvitix.organizer.theme.Theme;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsUtils {

    private static final String LOG_TAG = AnalyticsUtils.class.getSimpleName();

    /**
     * Defaults to true, so analytics run until a caller turns them off. The value is not
     * persisted, so it returns to true on each new process.
     */
    private static boolean mEnabled = true;

    /**
     * Calls the session method before storing the flag, so when disabling, stopSession still sees
     * the previous value and passes its check.
     */
    public static void setEnabledManual(boolean enabled, Context context) {

        if (!enabled) {
            stopSession(context);
        } else {
            startSession(context);
        }
        mEnabled = enabled;
    }

    /**
     * Changes the flag without starting or stopping a session.
     */
    public static void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public static void stopSession(Context context) {

        if (!mEnabled) {
            return;
        }
    }

    public static void startSession(Context context) {

        if (!mEnabled) {
            return;
        }
    }

    /**
     * Fills custom dimensions 1 to 4 with widget type, locale, theme name and advanced mode. It
     * then puts one dimension per shown tab, starting at PARAM_PLUGIN, and drops tabs past
     * PARAM_PLUGIN_MAX_COUNT. Example: with eight tabs, indexes 0 to 5 go to dimensions 5 to 10
     * and the last two are skipped.
     */
    private static void addWidgetParams(
            Map<String, String> params, Context context, int widgetId) {

        if (!mEnabled) {
            return;
        }

        String widgetType = Constants.Analytics.PARAM_WIDGET_TYPE_NORMAL;

        // Widgets the provider recognises as x1 report PARAM_WIDGET_TYPE_X1, and all others report
        // normal.
        if (OfficeWidgetProvider.isAppWidgetId_x1Widget(widgetId, context)) {
            widgetType = Constants.Analytics.PARAM_WIDGET_TYPE_X1;
        }

        State state = State.getState(context, widgetId);

        params.put(Fields.customDimension(Constants.Analytics.PARAM_WIDGET_TYPE), widgetType);
        params.put(Fields.customDimension(Constants.Analytics.PARAM_LANGUAGE), context.getResources().getConfiguration().locale.toString());
        params.put(Fields.customDimension(Constants.Analytics.PARAM_THEME), Theme.getInstance(state.theme).name());
        params.put(Fields.customDimension(Constants.Analytics.PARAM_ADVANCED_MODE), String.valueOf(OfficeWidgetConfiguration.advancedMode));

        for (int i = 0; i < state.getShowTabs().length; i++) {
            if (i < Constants.Analytics.PARAM_PLUGIN_MAX_COUNT) {
                params.put(Fields.customDimension(Constants.Analytics.PARAM_PLUGIN + i), state.getShowTabs()[i]);
            }
        }
    }

    public static void logPurchaseFinished(
            boolean success, String result, Context context, int widgetId) {

        if (!mEnabled) {
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put(Constants.Analytics.PARAM_PURCHASE_SUCCESS, String.valueOf(success));

        if (result != null) {
            params.put(Constants.Analytics.PARAM_PURCHASE_SUCCESS, result);
        }

        // A widgetId of 0 sends the hit without any widget dimensions.
        if (widgetId != 0) {

            addWidgetParams(params, context, widgetId);
        }

        // The hit type is set on the EasyTracker instance rather than placed in the map, and only
        // then is the map sent.
        EasyTracker.getInstance(context).set("&t", "purchase");
        EasyTracker.getInstance(context).send(params);
    }

    public static void logDefaultEvent(String eventName, Context context, int appWidgetId) {

        if (!mEnabled) {
            return;
        }

        // Builds an event with the fixed category, eventName as the action, an empty label and no
        // value.
        Map<String, String> params = MapBuilder.createEvent(Constants.Analytics.CATEGORY_NAME, eventName, "", null).build();

        // As in logPurchaseFinished, an id of 0 skips the widget dimensions.
        if (appWidgetId != 0) {
            addWidgetParams(params, context, appWidgetId);
        }

        EasyTracker.getInstance(context).send(params);
    }

    /**
     * Resolves the tracker by the tracking id held in string resources.
     */
    private static Tracker getGaTracker(Context context) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        Tracker tracker = analytics.getTracker(context.getString(R.string.ga_trackingId));
        return tracker;
    }
}
