/*
 * Runs version-upgrade steps on the widget's shared preferences. checkOldConfig compares the
 * version code stored in "OfficeWidgetPrefsTest" with the installed package's, calls Trial on a
 * first run or an upgrade, and runs migrations. It then stores the current code so these steps
 * repeat only after the next upgrade.
 */
package com.selvitix.organizer.local.utils;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.selvitix.organizer.OfficeWidgetProvider;

public class GlobalPreferenceUpdater {

	private GlobalPreferenceUpdater() {
	}

	public static void checkOldConfig(Context context, int appWidgetId) {
		SharedPreferences config = context.getSharedPreferences(
				"OfficeWidgetPrefsTest", Context.MODE_PRIVATE);
		int oldVersionCode = config.getInt("version_code-%d", 0);
		try {
			int currentVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionCode;
			// A stored 0 means no earlier run was recorded.
			if (oldVersionCode==0 || oldVersionCode < currentVersionCode) {
				Trial.enableTrial(context, appWidgetId);
			}
			if (oldVersionCode < currentVersionCode)
				updatePrefs(context, oldVersionCode, appWidgetId);
			config.edit().putInt("version_code-%d", currentVersionCode )
					.commit();
			if (Trial.isNeedBuy(context) ){
				Trial.disableTrialIfExpired(context, appWidgetId);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	private static void updatePrefs(Context context, int oldVersionCode,
			int appWidgetId) {
		// Only installs upgrading from a version code below 270 migrate the language setting.
		if (oldVersionCode < 270)
			updateGlobalLanguage(context);
	}

	private static void updateGlobalLanguage(Context context) {
		SharedPreferences config = context.getSharedPreferences(
				"OfficeWidgetPrefsTest", Context.MODE_PRIVATE);
		int firstId = 0;
		// Takes the first widget id found across the provider components; 0 means no widget
		// exists, and nothing is migrated.
		for (ComponentName cmp : OfficeWidgetProvider.ComponentsNames) {
			int[] widgetIds = AppWidgetManager.getInstance(context)
					.getAppWidgetIds(cmp);
			if (widgetIds != null && widgetIds.length > 0) {
				firstId = widgetIds[0];
				break;
			}
		}
		if (firstId != 0) {
			int widgetLang = config.getInt(
					String.format("UpdateLNG-%d", firstId), 0);
			// Moves that widget's value, for example from key "UpdateLNG-42", into the global
			// "LANGUAGE" key that LocaleContainer.setPluginLocale reads.
			config.edit()
					.remove(String.format("UpdateLNG-%d", firstId))
					.putInt("LANGUAGE", widgetLang).commit();
		}
	}
}
