/*
 * Decides whether the widget's paid features are locked, based on time since the package was last
 * installed or updated. getRemainTrialPeriod measures a seven-day window from
 * PackageInfo.lastUpdateTime, and isTrialPeriodExpired, getRemainTrialPeriodInDays and isNeedBuy
 * build on it; isNeedBuy also reloads the advanced-mode flag into the shared static
 * OfficeWidgetConfiguration.advancedMode. enableTrial and disableTrialIfExpired edit per-widget
 * "THEME-%d" keys in one preferences file, using a per-widget marker that records a user-forced
 * theme or a trial already closed out. getTrialExpiredMessage turns the purchase check into a
 * widget data item.
 */
package com.selvitix.organizer.local.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.selvitix.organizer.OfficeWidgetConfiguration;
import com.selvitix.organizer.R;
import com.selvitix.organizer.theme.Theme;

public class Trial {

	/**
	 * Marker stored under the per-widget trial key; when enableTrial finds it, it leaves that
	 * widget's theme as the user chose it.
	 */
	public static final int FORCE_CHANGED_BY_USER = -2;
	public static final String PREFS_TRIAL_LAST_UPDATE = "trial-last-update-millis";
	public static String PREFS_TRIAL_THEME_NUMBER_PATTERN = "trial-theme-number-%d";
	private static final int NEW_INSTALL = -1;
	/**
	 * One day in milliseconds, 86,400,000, which still fits in an int.
	 */
	private static final int DAY = 1000 * 60 * 60 * 24;
	private static final int ALLOWED_TRIAL_DAY = 7;
	private static final int TRIAL_EXPIRED = -3;

	/**
	 * Refreshes the static advancedMode from "OrganizerAdvPrefs" before testing it, so enableTrial
	 * and Utils.getDefaultTheme, which read the static without reloading it, see the current value
	 * after this call.
	 */
	public static boolean isNeedBuy(Context context) {
		OfficeWidgetConfiguration.advancedMode = context.getSharedPreferences(
				"OrganizerAdvPrefs", Context.MODE_PRIVATE).getBoolean(
				"advancedOption", false);
		return !OfficeWidgetConfiguration.advancedMode
				&& isTrialPeriodExpired(context);
	}

	public static boolean isTrialPeriodExpired(Context context) {
		return getRemainTrialPeriod(context) < 0;
	}

	public static long getRemainTrialPeriodInDays(Context context) {
		return getRemainTrialPeriod(context) / DAY;
	}

	/**
	 * Returns milliseconds left in the window, negative once it has passed. The window is
	 * 86,400,000 × 7 = 604,800,000 ms, still within int range. For example, updated 8 days ago:
	 * 604,800,000 − 691,200,000 = −86,400,000, which is expired; updated 2.5 days ago leaves 4.5
	 * days, which getRemainTrialPeriodInDays truncates to 4.
	 */
	public static long getRemainTrialPeriod(Context context) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			long currentTime = System.currentTimeMillis();
			long limitPeriod = DAY * ALLOWED_TRIAL_DAY;
			long lastUpdate = packageInfo.lastUpdateTime;
			// A last-update time in the future, such as after the device clock moves back, yields
			// NEW_INSTALL rather than a remainder larger than the whole window.
			return lastUpdate > currentTime ? NEW_INSTALL : limitPeriod
					- (currentTime - lastUpdate);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return NEW_INSTALL;
	}

	private static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences("OfficeWidgetPrefsTest", Context.MODE_PRIVATE);
	}

	/**
	 * Only outside advanced mode: drops the stored last-update key and resets the widget's theme
	 * to the trial default, unless its marker says the user picked the theme.
	 */
	public static void enableTrial(Context context, int appWidgetId) {
		if (!OfficeWidgetConfiguration.advancedMode) {
			SharedPreferences prefs = getSharedPreferences(context);
			SharedPreferences.Editor e = prefs.edit();
			e.remove(PREFS_TRIAL_LAST_UPDATE);
			if (prefs.getInt(String.format(PREFS_TRIAL_THEME_NUMBER_PATTERN,
					appWidgetId), NEW_INSTALL) != FORCE_CHANGED_BY_USER) {
				e.putInt(String.format("THEME-%d", appWidgetId),
						Utils.getDefaultThemeForTrial(context));
			}
			e.commit();
		}
	}

	/**
	 * Runs its body once per widget, because it writes TRIAL_EXPIRED as the marker. It keeps the
	 * current theme if that theme is free and otherwise falls back to the default; it never
	 * consults the trial clock itself.
	 */
	public static void disableTrialIfExpired(Context context, int appWidgetId) {
		SharedPreferences prefs = getSharedPreferences(context);
		int value = prefs.getInt(String.format(PREFS_TRIAL_THEME_NUMBER_PATTERN,
				appWidgetId), NEW_INSTALL);
		if (value != TRIAL_EXPIRED) {
			SharedPreferences.Editor e = prefs.edit();
			int defaultTheme = Utils.getDefaultThemeForTrial(context);
			Theme currentTheme = Theme.getInstance(prefs.getInt(String
					.format("THEME-%d", appWidgetId),
					defaultTheme));
			if (!currentTheme.isFree()) {
				currentTheme = Theme.getInstance(defaultTheme);
			}
			e.putInt(String.format("THEME-%d", appWidgetId),
					currentTheme.getId());
			e.putInt(String.format(PREFS_TRIAL_THEME_NUMBER_PATTERN,
					appWidgetId), TRIAL_EXPIRED);
			e.commit();
		}
	}

	/**
	 * Returns null when no purchase is needed; otherwise only res_str is set, and data keeps the
	 * constructor's −1.
	 */
	public static WidgetDataMulti getTrialExpiredMessage(Context context) {
		if (!isNeedBuy(context)) {
			return null;
		}
		WidgetDataMulti data = new WidgetDataMulti();
		data.res_str = context.getString(R.string.buy_extra_pack_to_unlock_this_plugin);
		return data;
	}
}
