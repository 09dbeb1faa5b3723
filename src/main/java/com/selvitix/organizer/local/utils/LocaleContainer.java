/*
 * Maps the widget's numeric language setting to a Locale and applies it to the application's
 * resources. setPluginLocale reads the id from the "LANGUAGE" preference and passes it to
 * setAppLocale. setAppLocale looks it up in get_widget_language and updates the resource
 * configuration, so later string lookups use that language.
 */
package com.selvitix.organizer.local.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocaleContainer {

	public static final Locale get_widget_language(int lang_id) {
		Locale ret = Locale.getDefault();
		// An id of 0, a negative id or any id outside 1 to 19 keeps the device default locale; for
		// example, 8 gives "ru".
		if (lang_id > 0) {
			switch (lang_id) {
			case 1:
				ret = Locale.ENGLISH;
				break;
			case 2:
				ret = Locale.GERMAN;
				break;
			case 3:
				ret = Locale.FRENCH;
				break;
			case 4:
				ret = Locale.ITALIAN;
				break;
			case 5:
				ret = Locale.JAPANESE;
				break;
			case 6:
				ret = Locale.KOREAN;
				break;
			case 7:
				ret = new Locale("pl");
				break;
			case 8:
				ret = new Locale("ru");
				break;
			case 9:
				ret = new Locale("uk");
				break;
			case 10:
				ret = new Locale("he");
				break;
			case 11:
				ret = new Locale("cs");
				break;
			case 12:
				ret = new Locale("ar");
				break;
			case 13:
				ret = new Locale("sl");
				break;
			case 14:
				ret = new Locale("sr");
				break;
			case 15:
				ret = new Locale("hr");
				break;
			case 16:
				ret = Locale.CHINESE;
				break;
			case 17:
				ret = new Locale("pt");
				break;
			case 18:
				ret = new Locale("es");
				break;
				
			case 19:
				ret = new Locale("tr");
				break;
			}
		}
		return ret;
	}

	public static final void setAppLocale(Context context, int lang_id) {
		Locale locale = LocaleContainer.get_widget_language(lang_id);
		Resources res = context.getApplicationContext()
				.getResources();
		Configuration conf = res.getConfiguration();
		// Changes the configuration of the application-wide resources, so it affects every later
		// lookup through them, not only the caller's context.
		conf.locale = locale;
		res.updateConfiguration(conf, res.getDisplayMetrics());
	}

	public static Locale getAppLocale(Context context) {
		Resources res = context.getApplicationContext()
				.getResources();
		Configuration conf = res.getConfiguration();
		return conf.locale;
	}
	public static void setPluginLocale(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("OfficeWidgetPrefsTest", Context.MODE_PRIVATE);
		// When nothing is stored, 0 applies the device default locale.
		int lang_id = prefs.getInt("LANGUAGE", 0);
		setAppLocale(context, lang_id);
	}
}
