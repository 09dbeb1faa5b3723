/*
 * Supplies the clock part of a widget: a tap action, a data Intent with the current time, date,
 * next alarm and per-widget display settings, the configuration intent, a refresh interval, a
 * state summary and cleanup. Per-widget settings live in the "ClockPlugin" preferences under keys
 * formatted with the widget id, the same keys the weather plugin reads and writes. getData writes
 * the text size back on every call, and that stored key is what getMinimalInterval later looks
 * for. The class is a lazily created singleton.
 */
package com.selvitix.organizer.plugins.weatherandclock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.provider.Settings;

import com.selvitix.organizer.AlarmActivity;
import com.selvitix.organizer.OfficeWidgetConfiguration;
import com.selvitix.organizer.OfficeWidgetProvider;
import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.LocaleContainer;
import com.selvitix.organizer.local.utils.Trial;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SOWClockPlugin {
	
	public static final String PREFS_UPDATE_LNG_PATTERN = "UpdateLNG-%d";
	
	public static Context context;
	
	/**
	 * 
	 * SingletonHolder is loaded on the first execution of getInstance() 
	 * or the first access to SingletonHolder.instance, not before.
	 */
	private static class SingletonHolder {
		private static final SOWClockPlugin instance = new SOWClockPlugin();
	}
	
	public static SOWClockPlugin getInstance() {
		return SingletonHolder.instance;
	}
	
	public PendingIntent getOnClickActionIntent(Context context) {
		// The MAIN/LAUNCHER intent is pointed at the component from startAlarmActivity only when
		// that call returns one.
		Intent alarm_intent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER");
        if (AlarmActivity.startAlarmActivity(context) != null)
        	alarm_intent.setComponent(AlarmActivity.startAlarmActivity(context));
        alarm_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls with an equal intent reuse
        // one PendingIntent and refresh its extras.
        PendingIntent a_pending_intent = PendingIntent.getActivity(context, 0, alarm_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return a_pending_intent;
	}
	
    /**
     * Returns an Intent whose "DataOfPlugin" extra is the string array from getTmpData, plus the
     * "StrSizes" and "ClkTheme" integers read from this widget's preferences.
     */
    public Intent getData(Context context, int appWidgetId) {
    	Intent intentBack = new Intent();
    	intentBack.putExtra("DataOfPlugin", getTmpData(context));
    	AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId);
    	SharedPreferences config = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE);
    	// The default text size is 2 when the widget info is missing or its provider is the first
    	// entry of ComponentsNames, otherwise 0; a stored value always wins.
    	int defSize = ((info != null) && !info.provider.equals(OfficeWidgetProvider.ComponentsNames[0])) ? 0 : 2;
    	int strSizes = config.getInt(String.format("OWP-Clock-strSize-%d", appWidgetId), defSize);
    	// Outside advanced mode and after the trial has expired the theme is forced to 0 whatever
    	// is stored; otherwise the stored theme is used, defaulting to 1.
    	int clkTheme = (OfficeWidgetConfiguration.advancedMode || !Trial.isTrialPeriodExpired(context)) ? config.getInt(String.format("OWP-Clock-theme-%d", appWidgetId), 1) : 0;
    	intentBack.putExtra("StrSizes", strSizes);
    	intentBack.putExtra("ClkTheme", clkTheme);
    	// Persisting the size, even an unchanged default, makes getMinimalInterval return 60 for
    	// this widget from then on.
    	SharedPreferences.Editor confEditor = config.edit();
    	confEditor.putInt(String.format("OWP-Clock-strSize-%d", appWidgetId), strSizes);
    	confEditor.commit();
		return intentBack;
    }
    
    /**
     * Builds every display string from one Calendar snapshot, so all fields describe the same
     * instant.
     */
    private String[] getTmpData(Context context) {
    	Calendar c = Calendar.getInstance();
        Date current_time = c.getTime();
        
        String ampm = "";
        String time_global;
        DateFormat time_format_local;
        DateFormat time_format_global;
        DateFormat date_format_local;
        DateFormat date_format_global;
        
        // In 24-hour mode ampm stays empty; in 12-hour mode it comes from HOUR_OF_DAY, e.g. 13
        // gives "PM" and 0 gives "AM".
        if (android.text.format.DateFormat.is24HourFormat(context)) {
            time_format_global = new SimpleDateFormat("HH:mm", Locale.US);
            time_global = time_format_global.format(current_time);
        }
        else {
            time_format_global = new SimpleDateFormat("hh:mm", Locale.US);
            time_global = time_format_global.format(current_time);
            
            if (c.get(Calendar.HOUR_OF_DAY) >= 12)
                ampm = "PM";
            else
                ampm = "AM";
        }
        
        // Only the ar_EG and ar_IS app locales use the system's time format; all other locales
        // reuse the fixed US pattern chosen above.
        if(LocaleContainer.getAppLocale(context).toString().equals("ar_EG") || LocaleContainer.getAppLocale(context).toString().equals("ar_IS"))
        	time_format_local = android.text.format.DateFormat.getTimeFormat(context);
        else
        	time_format_local = time_format_global;
        date_format_local = new SimpleDateFormat("E dd/MM", LocaleContainer.getAppLocale(context));
        date_format_global = new SimpleDateFormat("E dd/MM", Locale.US);

        // With the pattern "E dd/MM" a Friday on 7 March gives "FRI 07/03" in the US copy after
        // upper-casing.
        String date_local = date_format_local.format(current_time).toUpperCase(LocaleContainer.getAppLocale(context));
        String time = time_format_local.format(current_time);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday and is passed on as its decimal
        // string.
        String day_of_week_int = c.get(Calendar.DAY_OF_WEEK) + "";
        String date_global = date_format_global.format(current_time).toUpperCase(Locale.US);
        
        // A single-digit hour gets U+0660 prepended so the fixed offsets below still see two hour
        // characters, e.g. "9:05" yields U+0660 and "9" as the hour and "05" as the minutes.
        if (time.matches("\\d:.*"))
            time = '\u0660' + time;

        // When the formatted time ends in a letter, that last character replaces the AM/PM value
        // set earlier.
        if (time.matches(".*\\p{javaLetter}"))
            ampm = time.substring(time.length() - 1, time.length());
        
        // The offsets assume two hour characters, one separator and two minute digits, e.g.
        // "14:30" gives "14" and "30".
        String hour_local = time.substring(0, 2);
        String minute_local = time.substring(3, 5);
        
        String alarm = Settings.System.getString(context.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
        // Consumers read this array by position: hour, minute, local date, AM/PM, next alarm or
        // "", day of week, US time, US date.
        return new String[] { hour_local, minute_local, date_local, ampm, (alarm == null ? "" : alarm), day_of_week_int, time_global, date_global };
    }
    
    public Intent getConfigActivity(Context context, int appWidgetId, int pluginAdd) {
    	Intent intentActivity = new Intent(context, ConfigActivityWeatherClock.class);
    	intentActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intentActivity.putExtra("PluginAdd", pluginAdd);
    	return intentActivity;
    }
    
    /**
     * Returns 60 as soon as any listed widget has a stored text size, and 0 when none has,
     * including for an empty list.
     */
    public int getMinimalInterval(Context context, int[] appWidgetIdList) {
    	//TODO правильное ли возвращается значение по умолчанию
    	SharedPreferences config = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE);
    	for(int item : appWidgetIdList) {
    		int strSize = config.getInt(String.format("OWP-Clock-strSize-%d", item), -1);
    		if(strSize != -1)
    			return 60;
    	}
    	return 0;
    }
    
    /**
     * Removes only this widget's size and theme keys; commit writes them synchronously.
     */
    public void deleteData(Context context, int appWidgetId) {
    	SharedPreferences config = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE);
		SharedPreferences.Editor configEditor = config.edit();
		configEditor.remove(String.format("OWP-Clock-strSize-%d", appWidgetId));
    	configEditor.remove(String.format("OWP-Clock-theme-%d", appWidgetId));
		configEditor.commit();
    }
    
    /**
     * The summary is the theme name, a comma and the size name taken from
     * ConfigActivityWeatherClock.sizes by the stored size index, with the theme forced to 0 under
     * the same trial rule as getData.
     */
    public String getStateString(Context context, int appWidgetId) {
    	SharedPreferences config = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE);
    	Resources res = context.getResources();
    	int clkTheme = (OfficeWidgetConfiguration.advancedMode || !Trial.isTrialPeriodExpired(context)) ? config.getInt(String.format("OWP-Clock-theme-%d", appWidgetId), 1) : 0;
    	String state = "";
    	if(clkTheme == 0) 
    		state = res.getString(R.string.theme_clock_regular);
    	else 
    		state = res.getString(R.string.theme_clock_electronic);
    	int strSize = config.getInt(String.format("OWP-Clock-strSize-%d", appWidgetId), 0X0);
    	return state + ", " + res.getString(ConfigActivityWeatherClock.sizes[strSize]);
    }
    
}
