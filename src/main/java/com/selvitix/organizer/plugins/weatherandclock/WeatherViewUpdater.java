/*
 * Builds the weather-and-clock panel of an app widget as RemoteViews and puts it into the host
 * view's weather_square container. The constructor fixes the widget id, the theme and the database
 * helper. updateTodayWeather then reads the unit, source and city settings from SharedPreferences,
 * sets cityId and a fresh mWeatherView, and calls the process methods, each of which draws into
 * that panel. Weather values come from cached SQLite rows: the forecast and daily tables for the
 * OpenWeather source and yahoo_weather for any other source. Temperatures are treated as Kelvin,
 * and row times are matched against ranges that hourToSeconds builds from today's local date.
 * Temperatures and clock digits are drawn as images whose drawable names are built from theme
 * prefixes and suffixes, and the clock text comes from a string array in the supplied Intent.
 */
package com.selvitix.organizer.plugins.weatherandclock;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.LocaleContainer;
import com.selvitix.organizer.theme.Theme;
import com.selvitix.organizer.theme.ThemeEngine;
import com.selvitix.organizer.theme.WeatherIcons;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * An instance is bound to one widget id and one theme at construction, and each updateTodayWeather
 * call on it builds a new panel from scratch.
 */
public class WeatherViewUpdater {
	
	/**
	 * Static, so every instance shares it, and each constructor reassigns it from
	 * WeatherSQLiteHelper.getInstance. The process methods get its database as a parameter from
	 * updateTodayWeather rather than reading this field.
	 */
	private static WeatherSQLiteHelper dbHelper;
	private static final String TAG = WeatherViewUpdater.class.getSimpleName();
	/**
	 * Drawable names are built as prefix + theme style prefix + glyph + theme color suffix and
	 * resolved with getIdentifier. For example, the digit 7 is looked up as DIGIT_PREFIX + style +
	 * "7" + suffix.
	 */
	public static final String DIGIT_PREFIX = "weather_digit_";
	public static final String CLOCK_PREFIX = "weather_clock_";
	// Nearest server time is following every 3 hours, so I have round time (current and previous) for nearest multiple 3 hours.  
	private static final int NEAREST_SERVER_TIME = 60 * 60 * 3;
	/**
	 * Set by updateTodayWeather from the key of the selected source before any query runs. It is 0
	 * when nothing is stored, and then the queries match only rows saved with city_id 0.
	 */
	private int cityId;


	/**
	 * Intent whose DataOfPlugin string array supplies the clock text that processClock reads.
	 */
	private Intent mClockData;
	private int appWidgetId;
	private Theme mTheme;
	private WeatherIcons mWeatherIcons;
	private Resources res;
	private Context context;
	private RemoteViews remoteView;
	/**
	 * The panel under construction. Each updateTodayWeather call recreates it and every process
	 * method writes into it, so those methods only work after that call has set it.
	 */
	private RemoteViews mWeatherView;
	private WeatherLayout mWeatherLayout;
	
	
	/**
	 * Reads the widget's theme number from the OfficeWidgetPrefsTest preferences under
	 * THEME-<widget id>, using theme 0 when the key is absent. The theme and its icon set are
	 * resolved once here, so every later update of this instance draws with them.
	 */
	public WeatherViewUpdater(Context context, RemoteViews remoteView, int appWidgetId, Intent clockData) {
		this.mClockData = clockData;
		this.context=context;
		this.remoteView=remoteView;
		this.appWidgetId = appWidgetId;
		
		SharedPreferences appConfig = context.getSharedPreferences("OfficeWidgetPrefsTest", 0);
		
		int theme_id = appConfig.getInt (String.format ("THEME-%d", appWidgetId), 0);
		mTheme = Theme.getInstance (theme_id);
		this.mWeatherIcons = mTheme.getWeatherIcons();
		
		WeatherViewUpdater.dbHelper = WeatherSQLiteHelper.getInstance(context);
		this.res = context.getResources();
	}
	
	/**
	 * Rebuilds the whole panel. It reads the unit and source settings, fills the forecast rows
	 * that the layout's forecast mode selects, then draws the current reading and the clock, and
	 * finally replaces whatever weather_square held with the new panel.
	 */
	public void updateTodayWeather (WeatherLayout mWeatherLayout) {
		this.mWeatherLayout = mWeatherLayout;
		mWeatherView = new RemoteViews(context.getPackageName(), mWeatherLayout.getMainLayoutId());
		
		// The format string has no placeholder, so the preference file is always ClockPlugin and
		// the widget id is ignored here; the keys inside the file carry the id instead.
		SharedPreferences config = context.getSharedPreferences(String.format("ClockPlugin", appWidgetId), 0);
		// 1 selects Fahrenheit in getTemperature; 0 and any other value give Celsius.
		int unitTemperature = config.getInt (String.format("OWP-WeatherClock-Unit-Temperature-%d", appWidgetId), 0);
		
		//set separators
		ThemeEngine.getInstance().setWeatherSeparators(context, mWeatherView, mWeatherLayout, mTheme);
        
		long currentTime = System.currentTimeMillis();
		int currentHour = getHour(currentTime);
		
		// The source defaults to OpenWeather. Any other stored id takes the Yahoo branch
		// everywhere below, which reads yahoo_weather instead of forecast and daily.
		int weatherResourceId = config.getInt (String.format("OWP-WeatherClock-Resource-Id-%d", appWidgetId), WeatherResource.OpenWeather.getID());
		if (weatherResourceId == WeatherResource.OpenWeather.getID()) {
			cityId = config.getInt (String.format("OWP-WeatherClock-City-Id-%d", appWidgetId), 0);
		} else {
			cityId = config.getInt (String.format("OWP-WeatherClock-City-Yahoo-Id-%d", appWidgetId), 0);
		
		}
		
		// This one handle is passed to every process method. None of them closes it; they close
		// only their cursors.
		final SQLiteDatabase db = WeatherViewUpdater.dbHelper.getDB();
		
			// Forecast mode: 1 - daily, 2 - weekend, 3 - both
			if (mWeatherLayout.getForecastMode() == 1 || mWeatherLayout.getForecastMode() == 3) {
				if (weatherResourceId == WeatherResource.OpenWeather.getID()) {
					processForecastDailyOpenWeather(currentHour, currentTime, unitTemperature, db);
					processTommorowOpenWeather (currentHour, currentTime, unitTemperature, db);
				} else {
					processTodayAndTomorrowYahooWeather (currentHour, currentTime, unitTemperature, db);
					processDayAfterTomorrowYahooWeather (currentHour, currentTime, unitTemperature, db);
				}
			}
			
			// With mode 3 both this block and the one above run, so the workday, tomorrow and
			// weekend containers are all filled.
			if (mWeatherLayout.getForecastMode() == 2 || mWeatherLayout.getForecastMode() == 3) {
				if (weatherResourceId == WeatherResource.OpenWeather.getID()) {
					processForecastWeekendOpenWeather (unitTemperature, db, currentTime);
				} else {
					processForecastTwoLastDaysYahooWeather (unitTemperature, db, currentTime);
				}
			}
			
			// The current reading is drawn in every forecast mode, after the forecast rows.
			if (weatherResourceId == WeatherResource.OpenWeather.getID()) {
				processCurrentOpenWeather(currentHour, unitTemperature, db);
			} else {
				processCurrentYahooWeather (currentHour, unitTemperature, db);
			}
			
			// mClockData must carry a DataOfPlugin array with at least eight entries, because
			// processClock reads entries up to str[7].
			processClock ();
			
			// Clearing first keeps repeated updates from stacking several panels inside
			// weather_square.
			remoteView.removeAllViews(R.id.weather_square);
			remoteView.addView(R.id.weather_square, mWeatherView);
	}
	
	/**
	 * Draws the date and time as one image per digit, taken from fixed positions near the end of
	 * two strings in the DataOfPlugin array. It also sets the separators, the AM/PM mark, the
	 * weekday and the alarm mark, and makes the clock area fire the plugin's click action.
	 */
	private void processClock() {
		PendingIntent onClick = SOWClockPlugin.getInstance().getOnClickActionIntent(context);
		mWeatherView.setOnClickPendingIntent (R.id.weather_clock_container, onClick);
        String[] str = mClockData.getStringArrayExtra("DataOfPlugin");
        String packageName = context.getPackageName();
        
        String suffix = mTheme.getClockTextColorSuffix();
        String prefix = mTheme.getWeatherClockDigitStylePrefix();
        
        // The last five characters of str[7] are read as two day digits, one skipped separator and
        // two month digits. A value ending in "25.12" gives day images 2 and 5 and month images 1
        // and 2.
        mWeatherView.setImageViewResource(R.id.wc_day_1, res.getIdentifier(
                DIGIT_PREFIX + prefix + str[7].charAt(str[7].length() - 5) + suffix, "drawable", packageName));
        mWeatherView.setImageViewResource(R.id.wc_day_2, res.getIdentifier(
                DIGIT_PREFIX + prefix + str[7].charAt(str[7].length() - 4) + suffix, "drawable", packageName));
        mWeatherView.setImageViewResource(R.id.wc_month_1, res.getIdentifier(
                DIGIT_PREFIX + prefix + str[7].charAt(str[7].length() - 2) + suffix, "drawable", packageName));
        mWeatherView.setImageViewResource(R.id.wc_month_2, res.getIdentifier(
                DIGIT_PREFIX + prefix + str[7].charAt(str[7].length() - 1) + suffix, "drawable", packageName));

        // str[6] is read the same way for hours and minutes, so an ending of "09:41" gives 0, 9, 4
        // and 1. The character at length-3 is never drawn; the double_point image takes its place.
        mWeatherView.setImageViewResource(R.id.wc_hour_1, res.getIdentifier(
                DIGIT_PREFIX + prefix + str[6].charAt(str[6].length() - 5) + suffix, "drawable", packageName));
        mWeatherView.setImageViewResource(R.id.wc_hour_2, res.getIdentifier(
                DIGIT_PREFIX + prefix + str[6].charAt(str[6].length() - 4) + suffix, "drawable", packageName));
        mWeatherView.setImageViewResource(R.id.wc_minute_1, res.getIdentifier(
                DIGIT_PREFIX + prefix + str[6].charAt(str[6].length() - 2) + suffix, "drawable", packageName));
        mWeatherView.setImageViewResource(R.id.wc_minute_2, res.getIdentifier(
                DIGIT_PREFIX + prefix + str[6].charAt(str[6].length() - 1) + suffix, "drawable", packageName));

        mWeatherView.setImageViewResource(R.id.wc_day_separator, res.getIdentifier(CLOCK_PREFIX + prefix + "day_separator" + suffix,
                "drawable", packageName));
        mWeatherView.setImageViewResource(R.id.wc_hour_separator, res.getIdentifier(DIGIT_PREFIX + prefix + "double_point" + suffix,
                "drawable", packageName));
        

		final int ampmId = R.id.wc_ampm;

		// In 24-hour mode the AM/PM image is made INVISIBLE rather than GONE, so it still takes up
		// its space. Otherwise str[3], lower-cased with Locale.US so that drawable names do not
		// depend on the device locale, picks the AM/PM drawable.
		if (DateFormat.is24HourFormat(context)) {
			mWeatherView.setViewVisibility(ampmId, View.INVISIBLE);
		} else {
			mWeatherView.setImageViewResource(ampmId,
					res.getIdentifier(
							CLOCK_PREFIX + prefix
									+ str[3].toLowerCase(Locale.US) + suffix,
							"drawable", packageName));
			mWeatherView.setViewVisibility(ampmId, View.VISIBLE);
		} 
		//set week day
		mWeatherView.setImageViewResource (R.id.wc_week_day, res.getIdentifier(
				CLOCK_PREFIX + prefix + "day_" + str [5] + suffix,
                "drawable", packageName));
		
		// An empty str[4] removes the alarm image with GONE. Any other value shows the same alarm
		// drawable, whatever the text is.
		final int alarm_id = R.id.wc_alarm;
		if (str[4].equals("")) {
			mWeatherView.setViewVisibility(alarm_id, View.GONE);
		} else {
			mWeatherView.setImageViewResource(alarm_id, res.getIdentifier(
					CLOCK_PREFIX + prefix + "alarm"
							+ suffix,
					"drawable", packageName));
			mWeatherView.setViewVisibility(alarm_id, View.VISIBLE);
		}
	}
	
	/**
	 * Fills the workday slots for the two hours that getDateInfoNextTime returns. Today's daily
	 * row is read first as a fallback for both slots, using the part-of-day column that matches
	 * each slot's hour. Matching forecast rows then overwrite those values.
	 */
	private void processForecastDailyOpenWeather(int currentHour, long currentTime, int unitTemperature, SQLiteDatabase db) {
		int currentDayOfWeek = getDayOfWeek (currentTime);
		DateInfo todayTimes = getDateInfoNextTime (currentHour);
		DateInfo tomorrowTimes = getDateInfoTomorrow (currentDayOfWeek, currentHour);
		
		String[] weatherId = new String[2];
		float[] temp = new float[2];
		
		String clause = "city_id = ? AND dt >= ? AND dt <= ?";
		// The range runs from today's local midnight through tomorrow's local midnight in epoch
		// seconds, with both ends inclusive.
		String dtFrom = String.valueOf (hourToSeconds(0, 0));
		String dtTo = String.valueOf (hourToSeconds(1, 0));
		String[] values = new String[] {cityId + "", dtFrom, dtTo};
		
		Cursor c = db.query ("daily", null, clause, values, null, null, null, "1");
    	// Without a daily row for today the method returns before the workday container is made
    	// visible, so no workday slot appears even if forecast rows exist.
    	if (c == null || c.getCount() == 0) {
    		return;
    	} else {
			c.moveToFirst();
			// At 10:00 the slots are 15 and 18, so both read the day column. At 16:00 they are 21
			// and 6, so they read eve and night.
			temp[0] = c.getFloat (c.getColumnIndex (getTempColumnName(todayTimes.todayFirstTime)));
			temp[1] = c.getFloat (c.getColumnIndex (getTempColumnName(todayTimes.todaySecondTime)));
			// Both slots start with the same weather id, because only the single daily row is
			// available at this point.
			weatherId[0] = weatherId[1] = c.getString (c.getColumnIndex ("weather_id"));
			c.close();
		}
		
		
		// Each slot time is rounded to the nearest multiple of 10800 seconds from the epoch, so
		// the equality match below finds only rows whose dt lies on those same marks.
		long dtTodayFirst = round (hourToSeconds(todayTimes.firstTimeisTomorrow, todayTimes.todayFirstTime), NEAREST_SERVER_TIME);
		long dtTodaySecond = round (hourToSeconds(todayTimes.secondTimeisTomorrow, todayTimes.todaySecondTime), NEAREST_SERVER_TIME);
		long dtTomorrowFirst = round (hourToSeconds(tomorrowTimes.firstTimeisTomorrow, tomorrowTimes.todayFirstTime), NEAREST_SERVER_TIME);
		
		clause = "city_id = ? AND (dt = ? OR dt = ? OR dt = ? OR dt = ?)";
    	values = new String[] { cityId + "", dtTodayFirst + "", dtTodaySecond + "", dtTomorrowFirst + ""};
    	c = db.query ("forecast", null, clause, values, null, null, null, "4");
    	
    	// Rows overwrite the fallback values in the order the query returns them, since there is
    	// no ORDER BY. The loop stops once i reaches two, so at most two rows are read.
    	if (c != null && c.getCount() > 0 && c.moveToFirst ()) {
    		int i = 0;

    		do {
    			weatherId[i] = c.getString (c.getColumnIndex ("weather_id"));
    			temp [i] = c.getFloat (c.getColumnIndex ("temp"));
    			++i;
    		} while (c.moveToNext() && i < weatherId.length);
    	}
    	
    	if (c != null && !c.isClosed()) {
    		c.close();
    	}
    	
    	mWeatherView.setViewVisibility (R.id.weather_workday_elements, View.VISIBLE);
		
		// A slot is drawn only when its weather id is non-null. Its label is the hour followed by
		// ":00", so 21 gives "21:00".
		if (weatherId [0] != null) {
			RemoteViews forecastViewTodayFirst = new RemoteViews (context.getPackageName(), R.layout.weather_forecast_element);
			forecastViewTodayFirst.setTextViewText (R.id.weather_forecast_time, todayTimes.todayFirstTime + ":00");
			forecastViewTodayFirst.setTextColor (R.id.weather_forecast_time, mTheme.getWeatherTextColor());
			forecastViewTodayFirst.setTextViewText (R.id.weather_forecast_temperature, getTemperature (temp [0], unitTemperature, false));
			forecastViewTodayFirst.setTextColor(R.id.weather_forecast_temperature, mTheme.getWeatherTextColor());
			int iconId = mWeatherIcons.getSmallIconId(weatherId[0]);
			forecastViewTodayFirst.setImageViewResource (R.id.weather_forecast_image, iconId);
			mWeatherView.addView (R.id.weather_workday_elements, forecastViewTodayFirst);
		}
		
		if (weatherId [1] != null) {
			RemoteViews forecastViewTodaySecond = new RemoteViews (context.getPackageName(), R.layout.weather_forecast_element);
			forecastViewTodaySecond.setTextViewText (R.id.weather_forecast_time, todayTimes.todaySecondTime + ":00");
			forecastViewTodaySecond.setTextColor (R.id.weather_forecast_time, mTheme.getWeatherTextColor());
			forecastViewTodaySecond.setTextViewText (R.id.weather_forecast_temperature, getTemperature (temp [1], unitTemperature, false));
			forecastViewTodaySecond.setTextColor(R.id.weather_forecast_temperature, mTheme.getWeatherTextColor());
			int iconId = mWeatherIcons.getSmallIconId(weatherId[1]);
			forecastViewTodaySecond.setImageViewResource (R.id.weather_forecast_image, iconId);
			mWeatherView.addView (R.id.weather_workday_elements, forecastViewTodaySecond);
		}
	}

	/**
	 * Maps an hour to the daily column for that part of the day: up to 6 is night, 7–12 morn,
	 * 13–18 day and 19–23 eve. A boundary hour belongs to the earlier band, so 12 reads morn and
	 * 18 reads day.
	 */
	private String getTempColumnName(int hour) {
		if (hour <=6) {
			return "night";
		}
		if (hour <=12) {
			return "morn";
		}
		if (hour <=18) {
			return "day";
		}
		return "eve";
	}

	/**
	 * Adds one tomorrow slot from the daily table for the day that getDateInfoTomorrow selects. It
	 * is labelled with that day's weekday name and shows the day temperature. With no matching
	 * row, the tomorrow container's visibility is left unchanged.
	 */
	private void processTommorowOpenWeather(int currentHour, long currentTime, int unitTemperature, SQLiteDatabase db) {
		
			String clause;
			
			clause = "city_id = ? AND dt >= ? AND dt <= ?";
			  
			int currentDayOfWeek = getDayOfWeek (currentTime);
			DateInfo tomorrowTimes = getDateInfoTomorrow (currentDayOfWeek, currentHour);
			
			// The range runs from that day's midnight to the next midnight, both inclusive, and
			// the limit of 1 keeps a single row.
			String dtFrom = String.valueOf (hourToSeconds(tomorrowTimes.firstTimeisTomorrow, 0));
			String dtTo = String.valueOf (hourToSeconds(tomorrowTimes.firstTimeisTomorrow + 1, 0));
			String[] values = new String[] {cityId + "", dtFrom, dtTo};
			Cursor c = db.query ("daily", null, clause, values, null, null, null, "1");
			
			if (c == null) {
				return;
			} else if (!c.moveToFirst()) {
				c.close();
				return;
			}
			
			mWeatherView.setViewVisibility (R.id.weather_tommorow_elements, View.VISIBLE);
			
			RemoteViews forecastViewTommorowEve = new RemoteViews (context.getPackageName(), R.layout.weather_forecast_element);
			// The label and the data row are both getDateInfoTomorrow's date, which is day+2 after
			// 15:00.
			forecastViewTommorowEve.setTextViewText (R.id.weather_forecast_time, getWeekName (hourToSeconds (tomorrowTimes.firstTimeisTomorrow, tomorrowTimes.todayFirstTime) * 1000L));
			forecastViewTommorowEve.setTextColor (R.id.weather_forecast_time, mTheme.getWeatherTextColor());
			forecastViewTommorowEve.setTextViewText (R.id.weather_forecast_temperature, getTemperature (c.getFloat (c.getColumnIndex ("day")), unitTemperature, false));
			forecastViewTommorowEve.setTextColor (R.id.weather_forecast_temperature, mTheme.getWeatherTextColor());
			int iconId = mWeatherIcons.getSmallIconId(c.getString (c.getColumnIndex ("weather_id")));
			forecastViewTommorowEve.setImageViewResource (R.id.weather_forecast_image, iconId);
			mWeatherView.addView (R.id.weather_tommorow_elements, forecastViewTommorowEve);
			c.close();	
	}
	
	/**
	 * Yahoo counterpart of the tomorrow slot, always for the day after tomorrow. The container is
	 * made visible before the query runs, and a missing row is replaced by a placeholder showing a
	 * minus image and the weekday name.
	 */
	private void processDayAfterTomorrowYahooWeather (int currentHour, long currentTime, int unitTemperature, SQLiteDatabase db) {
		String clause;
		clause = "city_id = ? AND date >= ? AND date < ?";
		int countWeatherElements = 0;
		
		// Yahoo dates are compared in milliseconds, so the seconds from hourToSeconds are
		// multiplied by 1000. The range is from midnight of day +2 up to, but not including,
		// midnight of day +3.
		String dtFrom = String.valueOf (hourToSeconds(2, 0) * 1000L);
		String dtTo = String.valueOf (hourToSeconds(3, 0) * 1000L);
		String[] values = new String[] {cityId + "", dtFrom, dtTo};
		
		mWeatherView.setViewVisibility (R.id.weather_tommorow_elements, View.VISIBLE);
		
		Cursor c = db.query ("yahoo_weather", null, clause, values, null, null, null, "1");
		if (c!= null) {
			if (c.moveToFirst()) {
				RemoteViews forecastViewTommorowEve = new RemoteViews (context.getPackageName(), R.layout.weather_forecast_element);
				// The stored date string is parsed as milliseconds and formatted as a short
				// weekday name; a value that is not numeric makes Long.parseLong throw.
				forecastViewTommorowEve.setTextViewText (R.id.weather_forecast_time, getWeekName (Long.parseLong(c.getString (c.getColumnIndex("date")))));
				forecastViewTommorowEve.setTextColor (R.id.weather_forecast_time, mTheme.getWeatherTextColor());
				forecastViewTommorowEve.setTextViewText (R.id.weather_forecast_temperature, getTemperature (c.getFloat (c.getColumnIndex("high")), unitTemperature, false));
				forecastViewTommorowEve.setTextColor (R.id.weather_forecast_temperature, mTheme.getWeatherTextColor());
				int iconId = mWeatherIcons.getSmallIconId(c.getString (c.getColumnIndex ("icon")));
				forecastViewTommorowEve.setImageViewResource (R.id.weather_forecast_image, iconId);
				mWeatherView.addView (R.id.weather_tommorow_elements, forecastViewTommorowEve);
				countWeatherElements++;
			}
			c.close();
		}
		
		// countLoop is the number of missing slots. With no row found, countLoop is 1 and the
		// placeholder day is 3 - 1 + 0 = 2, the queried day.
		int requiredNumberWeatherElem = 1;
		int countLoop = requiredNumberWeatherElem - countWeatherElements;
		for (int i = 0 ; i < countLoop ; i++) {
			final RemoteViews weekendViews = new RemoteViews (context.getPackageName(), R.layout.weather_forecast_element);
		
			int letterId = res.getIdentifier(DIGIT_PREFIX + mTheme.getWeatherDigitStylePrefix() + "minus" + mTheme.getWeatherNegativeTextColorSuffix(), "drawable", context.getPackageName());
			String dayWeekName = getWeekName (hourToSeconds (3 - countLoop + i, 0) * 1000L);
			weekendViews.setImageViewResource (R.id.weather_forecast_image, letterId);
			weekendViews.setTextViewText (R.id.weather_forecast_time, dayWeekName);
			weekendViews.setTextColor (R.id.weather_forecast_time, mTheme.getWeatherTextColor());
			mWeatherView.addView (R.id.weather_tommorow_elements, weekendViews);
		}
	}
	
	/**
	 * Fills the weekend container with up to two Yahoo rows dated from midnight of day +3 to
	 * midnight of day +5, then pads it to two entries with placeholders.
	 */
	private void processForecastTwoLastDaysYahooWeather (int unitTemperature, SQLiteDatabase db, long currentTime) {
		String dayThreeFrom = String.valueOf (hourToSeconds(3, 0) * 1000L);
		String dayLastTo = String.valueOf (hourToSeconds(5, 0) * 1000L);
		
		String clause = "city_id = ? AND (date >= ? AND date <= ?)";
		String[] values = new String[] {cityId + "", dayThreeFrom + "", dayLastTo + ""};
		
		mWeatherView.setViewVisibility (R.id.weather_weekend_elements, View.VISIBLE);
		int countWeatherElements = 0;
		// No ORDER BY is given, so the rows arrive in whatever order the database returns them.
		Cursor c = db.query ("yahoo_weather", null, clause, values, null, null, null, "2"); 
		if (c != null) {
			
			if (c.moveToFirst()) {
				do {
					final RemoteViews weekendViews = new RemoteViews (context.getPackageName(), R.layout.weather_forecast_element);
					String dayWeekName = getWeekName (Long.parseLong(c.getString (c.getColumnIndex("date"))));
					weekendViews.setTextViewText (R.id.weather_forecast_time, dayWeekName);
					weekendViews.setTextColor(R.id.weather_forecast_time, mTheme.getWeatherTextColor());
					weekendViews.setTextViewText (R.id.weather_forecast_temperature, getTemperature (c.getFloat (c.getColumnIndex("high")), unitTemperature, false));
					weekendViews.setTextColor(R.id.weather_forecast_temperature, mTheme.getWeatherTextColor());
					int weatherImageId = mWeatherIcons.getSmallIconId(c.getString (c.getColumnIndex ("icon")));
					weekendViews.setImageViewResource (R.id.weather_forecast_image, weatherImageId);
					mWeatherView.addView (R.id.weather_weekend_elements, weekendViews);
					Log.d ("Yahoo", c.getFloat (c.getColumnIndex("date")) + "");
					
					countWeatherElements++;
				} while (c.moveToNext());
			}
			c.close();
		}
		
		// Placeholders take the last days of the range. With no rows they are days 3 and 4 (5 - 2
		// + 0 and 5 - 2 + 1); with one row, the single placeholder is day 4.
		int requiredNumberWeatherElem = 2;
		int countLoop = requiredNumberWeatherElem - countWeatherElements;
		for (int i = 0 ; i < countLoop ; i++) {
			final RemoteViews weekendViews = new RemoteViews (context.getPackageName(), R.layout.weather_forecast_element);
		
			int letterId = res.getIdentifier(DIGIT_PREFIX + mTheme.getWeatherDigitStylePrefix() + "minus" + mTheme.getWeatherNegativeTextColorSuffix(), "drawable", context.getPackageName());
			String dayWeekName = getWeekName (hourToSeconds (5 - countLoop + i, 0) * 1000L);
			weekendViews.setImageViewResource (R.id.weather_forecast_image, letterId);
			weekendViews.setTextViewText (R.id.weather_forecast_time, dayWeekName);
			weekendViews.setTextColor (R.id.weather_forecast_time, mTheme.getWeatherTextColor());
			mWeatherView.addView (R.id.weather_weekend_elements, weekendViews);
		}
	}

	/**
	 * Fills the workday container with Yahoo entries for today and tomorrow, one per weekday name,
	 * then pads it to two entries with placeholders.
	 */
	private void processTodayAndTomorrowYahooWeather (int currentHour, long currentTime, int unitTemperature, SQLiteDatabase db) {
		Cursor c;
		String[] values;
		String clause = "city_id = ? AND date >= ? AND date < ?";
				
		String dtFrom = String.valueOf (hourToSeconds(0, 0) * 1000L);
		String dtTo = String.valueOf (hourToSeconds(2, 0) * 1000L);
		values = new String[] {cityId + "", dtFrom, dtTo};
		
		// The query keeps the three rows with the highest _id. The loop walks them from the last
		// cursor position back to the first, which is ascending _id order.
		c = db.query ("yahoo_weather", null, clause, values, null, null, "_id DESC", "3");
		String oldDay = "";
		String dayWeekName;
		int countWeatherElements = 0;
		
		mWeatherView.setViewVisibility (R.id.weather_workday_elements, View.VISIBLE);
		
		if (c != null) {
			if (c.moveToLast()) {
				do {
					final RemoteViews weekendViews = new RemoteViews (context.getPackageName(), R.layout.weather_forecast_element);
					dayWeekName = getWeekName (Long.parseLong(c.getString (c.getColumnIndex("date"))));
					
					// A row is skipped when its weekday name equals the one drawn just before it,
					// so consecutive rows for the same day produce a single entry.
					if (!dayWeekName.equals(oldDay)) {
						oldDay = dayWeekName;
						weekendViews.setTextViewText (R.id.weather_forecast_time, dayWeekName);
						weekendViews.setTextColor(R.id.weather_forecast_time, mTheme.getWeatherTextColor());
						weekendViews.setTextViewText (R.id.weather_forecast_temperature, getTemperature (c.getFloat (c.getColumnIndex("high")), unitTemperature, false));
						weekendViews.setTextColor(R.id.weather_forecast_temperature, mTheme.getWeatherTextColor());
						int weatherImageId = mWeatherIcons.getSmallIconId(c.getString (c.getColumnIndex ("icon")));
						weekendViews.setImageViewResource (R.id.weather_forecast_image, weatherImageId);
						mWeatherView.addView (R.id.weather_workday_elements, weekendViews);
						
						countWeatherElements++;
					}
				} while (c.moveToPrevious());
			}
			c.close();
		}
		
		// With no entries drawn, the placeholders are days 0 and 1; with one entry, the
		// placeholder is day 1 (2 - 1 + 0). If more than two entries were drawn, countLoop is
		// negative and the loop adds nothing.
		int requiredNumberWeatherElem = 2;
		int countLoop = requiredNumberWeatherElem - countWeatherElements;
		for (int i = 0 ; i < countLoop ; i++) {
			final RemoteViews weekendViews = new RemoteViews (context.getPackageName(), R.layout.weather_forecast_element);
		
			int letterId = res.getIdentifier(DIGIT_PREFIX + mTheme.getWeatherDigitStylePrefix() + "minus" + mTheme.getWeatherNegativeTextColorSuffix(), "drawable", context.getPackageName());
			dayWeekName = getWeekName (hourToSeconds (2 - countLoop + i, 0) * 1000L);
			weekendViews.setImageViewResource (R.id.weather_forecast_image, letterId);
			weekendViews.setTextViewText (R.id.weather_forecast_time, dayWeekName);
			weekendViews.setTextColor (R.id.weather_forecast_time, mTheme.getWeatherTextColor());
			mWeatherView.addView (R.id.weather_workday_elements, weekendViews);
		}
	}
	
	
	
	/**
	 * Draws the current temperature, city name and large icon from today's Yahoo row with the
	 * latest date, which is first under the date DESC order.
	 */
	private void processCurrentYahooWeather (int currentHour, int unitTemperature, SQLiteDatabase db) {
		Cursor c;
		String td = mTheme.getWeatherDigitStylePrefix();
		float temp;
		
		String clause;
		String[] values;
		
		String dtFrom = String.valueOf (hourToSeconds(0, 0) * 1000L);
		String dtTo = String.valueOf (hourToSeconds(1, 0) * 1000L);
		clause = "city_id = ? AND date >= ? AND date < ?";
		values = new String[] {cityId + "", dtFrom, dtTo};
		
		c = db.query ("yahoo_weather", 
					  null, 
					  clause, 
					  values, 
					  null,
					  null, 
					  "date DESC", 
					  "2");
		
		// With no row for today the method returns and leaves the current-weather area untouched.
		if (c == null || c.getCount() == 0) {
			return;
		}
		
		if (c != null) {
			if (c.moveToFirst()) {
				
				 // icon here
				int iconId = mWeatherIcons.getLargeIconId(c.getString(c.getColumnIndex("icon")));
				
				// The city name is read from ClockPlugin under the Yahoo name key; an empty string
				// is shown when none is stored.
				SharedPreferences preferences = context.getSharedPreferences ("ClockPlugin", 0);
				String name = preferences.getString (String.format ("OWP-WeatherClock-City-Yahoo-Name-%d", appWidgetId), "");
				mWeatherView.setTextViewText (R.id.current_weather_city_name, name);
				mWeatherView.setTextColor(R.id.current_weather_city_name, mTheme.getWeatherTextColor());
				
				// The high value is treated as Kelvin. At 273.15 (0 °C) or below the negative
				// color suffix is used, and above it the positive one, whatever display unit is
				// chosen.
				temp = c.getFloat (c.getColumnIndex("high"));
				String colorPrefix;
				if (temp <= 273.15F) {
					colorPrefix = mTheme.getWeatherNegativeTextColorSuffix();
				}
				else {
					colorPrefix = mTheme.getWeatherPositiveTextColorSuffix();
				}
				final String text = getTemperature (temp, unitTemperature, true);
				RemoteViews letter = new RemoteViews (context.getPackageName(), R.layout.weather_temp_text_letter);
				
				String sign = null;
				// With addPrefix set, getTemperature starts a non-zero value with "+" or "-". That
				// first character picks a separate plus or minus glyph, which is drawn before the
				// digits. Zero gets no sign glyph.
				if (text.charAt(0) == '+') {
					sign = "plus";
				} else if (text.charAt(0) == '-') {
					sign = "minus";
				}
				if (!TextUtils.isEmpty(sign)) {
					letter = new RemoteViews (context.getPackageName(), mWeatherLayout.getCurrentWeatherTextViewLayoutId());
					int letterId = res.getIdentifier(DIGIT_PREFIX + td + sign + colorPrefix, "drawable", context.getPackageName());	
					letter.setImageViewResource (R.id.weather_temp_letter, letterId);
					mWeatherView.addView (R.id.weather_current_temperature, letter);
				}
				
				// Each character becomes one image named DIGIT_PREFIX + style + character + color
				// suffix. A character with no such drawable resolves to id 0 and is skipped, which
				// keeps the sign characters out of the digit run, since "+" and "-" cannot appear
				// in resource names.
				for (char character : text.toCharArray()) {
					letter = new RemoteViews (context.getPackageName(), mWeatherLayout.getCurrentWeatherTextViewLayoutId());
					final int letterId = res.getIdentifier(DIGIT_PREFIX + td + character + colorPrefix, "drawable", context.getPackageName());
					if (letterId > 0) {
						letter.setImageViewResource (R.id.weather_temp_letter, letterId);
						mWeatherView.addView (R.id.weather_current_temperature, letter);
					}
				}
				
				// Add degree symbol
				letter = new RemoteViews (context.getPackageName(), mWeatherLayout.getCurrentWeatherTextViewLayoutId());
				int letterId = res.getIdentifier(DIGIT_PREFIX + td + "degree" + colorPrefix, "drawable", context.getPackageName());
				letter.setImageViewResource (R.id.weather_temp_letter, letterId);
				mWeatherView.addView (R.id.weather_current_temperature, letter);
				
				
				mWeatherView.setImageViewResource (R.id.weather_current_icon, iconId); 
			}
			
			c.close();
		}	
	}
	
	/**
	 * Shows up to two weekend entries from the daily table for the days that
	 * getDateInfoNextWeekend chooses. Labels follow position: the first row returned gets the
	 * first day's name and the second row the second day's name.
	 */
	private void processForecastWeekendOpenWeather (int unitTemperature, SQLiteDatabase db, long currentTime) {
		int currentDayOfWeek = getDayOfWeek (currentTime);
		int currentHour = getHour (currentTime);
		// getDateInfoNextWeekend has a branch for every DAY_OF_WEEK value from 1 to 7, so its null
		// result is never produced for a day taken from Calendar.
		DateInfo dateInfo = getDateInfoNextWeekend (currentDayOfWeek, currentHour);
		
		String clause = "city_id = ? AND (dt >= ? AND dt <= ?)";
		// The bounds are noon of each chosen day in epoch seconds, rounded to the nearest
		// 10800-second mark and both inclusive, so a daily row stamped at any time between them
		// can match.
		String[] values = new String[] {cityId + "", 
										round (hourToSeconds (dateInfo.firstTimeisTomorrow, dateInfo.todayFirstTime), NEAREST_SERVER_TIME) + "",
										round (hourToSeconds (dateInfo.secondTimeisTomorrow, dateInfo.todaySecondTime), NEAREST_SERVER_TIME) + ""};
		
		Cursor c = db.query ("daily", null, clause, values, null, null, null, "2");
		if (c != null) {
			if (c.moveToFirst()) {
				mWeatherView.setViewVisibility (R.id.weather_weekend_elements, View.VISIBLE);
				int i = 1;
				do {
					final RemoteViews weekendViews = new RemoteViews (context.getPackageName(), R.layout.weather_forecast_element);
					String dayWeekName;
					if (i == 1) {
						dayWeekName = getWeekName (hourToSeconds (dateInfo.firstTimeisTomorrow, dateInfo.todayFirstTime) * 1000L);	
					} else {
						dayWeekName = getWeekName (hourToSeconds (dateInfo.secondTimeisTomorrow, dateInfo.todaySecondTime) * 1000L);
					}
					weekendViews.setTextViewText (R.id.weather_forecast_time, dayWeekName);
					weekendViews.setTextColor(R.id.weather_forecast_time, mTheme.getWeatherTextColor());
					weekendViews.setTextViewText (R.id.weather_forecast_temperature, getTemperature (c.getFloat (c.getColumnIndex("day")), unitTemperature, false));
					weekendViews.setTextColor(R.id.weather_forecast_temperature, mTheme.getWeatherTextColor());
					int weatherImageId = mWeatherIcons.getSmallIconId(c.getString (c.getColumnIndex ("weather_id")));
					weekendViews.setImageViewResource (R.id.weather_forecast_image, weatherImageId);
					mWeatherView.addView (R.id.weather_weekend_elements, weekendViews);
					++i;
				} while (c.moveToNext());
			}
			c.close();
		}
	}

/**
 * Picks two day offsets from today, each at 12:00, that move forward as the week advances. The
 * parameter holds an hour, and from 16:00 on counts as the second part of the day.
 */
private DateInfo getDateInfoNextWeekend (int currentDayOfWeek, int currentTime) {
	DateInfo dateInfo = new DateInfo();
	boolean isFirstPartOfDay = true;
	if (currentTime > 15) {
		isFirstPartOfDay = false;
	}
	// Sunday to Wednesday point at Saturday and Sunday. For example, Monday (2) gives offsets 5
	// and 6.
	if ((currentDayOfWeek >= 1 && currentDayOfWeek <= 4) || (currentDayOfWeek == Calendar.THURSDAY && isFirstPartOfDay)) {
		// Thursday before 16:00 gives 7 - 5 = 2 and 3, which are Saturday and Sunday. Sunday (1)
		// gives 6 and 7, the coming Saturday and the next Sunday.
		dateInfo.firstTimeisTomorrow = Calendar.SATURDAY - currentDayOfWeek;
		dateInfo.todayFirstTime = 12;
		dateInfo.secondTimeisTomorrow = Calendar.SATURDAY + 1 - currentDayOfWeek;
		dateInfo.todaySecondTime = 12;
	}
	else if ((currentDayOfWeek == Calendar.THURSDAY && !isFirstPartOfDay) || (currentDayOfWeek == Calendar.FRIDAY && isFirstPartOfDay)) {
		// Thursday from 16:00 gives offsets 3 and 4, and Friday before 16:00 gives 2 and 3. Both
		// pairs land on Sunday and Monday.
		dateInfo.firstTimeisTomorrow = Calendar.SATURDAY + 1 - currentDayOfWeek;
		dateInfo.todayFirstTime = 12;
		dateInfo.secondTimeisTomorrow = Calendar.SATURDAY + 2 - currentDayOfWeek;
		dateInfo.todaySecondTime = 12;
	}
	else if ((currentDayOfWeek == Calendar.FRIDAY && !isFirstPartOfDay) || (currentDayOfWeek == Calendar.SATURDAY && isFirstPartOfDay)) {
		// Friday from 16:00 gives offsets 3 and 4, and Saturday before 16:00 gives 2 and 3. Both
		// pairs land on Monday and Tuesday.
		dateInfo.firstTimeisTomorrow = Calendar.SATURDAY + 2 - currentDayOfWeek;
		dateInfo.todayFirstTime = 12;
		dateInfo.secondTimeisTomorrow = Calendar.SATURDAY + 3 - currentDayOfWeek;
		dateInfo.todaySecondTime = 12;
	}
	else if (currentDayOfWeek == Calendar.SATURDAY && !isFirstPartOfDay) {
		// Saturday from 16:00 moves ahead a week, to offsets 7 and 8: the following Saturday and
		// Sunday.
		dateInfo.firstTimeisTomorrow = Calendar.SATURDAY + 7 - currentDayOfWeek;
		dateInfo.todayFirstTime = 12;
		dateInfo.secondTimeisTomorrow = Calendar.SATURDAY + 8 - currentDayOfWeek;
		dateInfo.todaySecondTime = 12;
	} else {
		// Reached only for a day value outside 1 to 7.
		dateInfo = null;
	}
	return dateInfo;
}

/**
 * Returns tomorrow at 12:00 for hours up to 15, and the day after tomorrow at 12:00 from 16:00 on.
 * Both pairs of fields hold the same day and hour.
 */
private DateInfo getDateInfoTomorrow(int currentDayOfWeek, int currentHour) {
	boolean isFirstPartOfDay = true;
	if (currentHour > 15) {
		isFirstPartOfDay = false;
	}
	if (isFirstPartOfDay) {
		DateInfo dateInfo = new DateInfo();
		dateInfo.firstTimeisTomorrow = 1;
		dateInfo.todayFirstTime = 12;
		dateInfo.secondTimeisTomorrow = 1;
		dateInfo.todaySecondTime = 12;
		return dateInfo;
	} else {
		DateInfo dateInfo = new DateInfo();
		dateInfo.firstTimeisTomorrow = 2;
		dateInfo.todayFirstTime = 12;
		dateInfo.secondTimeisTomorrow = 2;
		dateInfo.todaySecondTime = 12;
		return dateInfo;
	}
}

/**
 * Maps the current hour to two later three-hour marks. Hours 0–2 give 6 and 12; 3–5 give 9 and 12;
 * 6–8 give 12 and 15; 9–11 give 15 and 18; 12–14 give 18 and 21; 15–17 give 21 today and 6
 * tomorrow; 18–23 give 6 and 12 tomorrow. The null result needs a negative hour, which HOUR_OF_DAY
 * never gives.
 */
private DateInfo getDateInfoNextTime (int currentTime) {
	DateInfo dateInfo = new DateInfo();
	DateInfo dateInfo2;
	if (currentTime >= 0 && currentTime < 3) {
		dateInfo2 = new DateInfo();
		dateInfo2.todayFirstTime = 6;
		dateInfo2.todaySecondTime = 12;
		dateInfo2.firstTimeisTomorrow = 0;
		dateInfo2.secondTimeisTomorrow = 0;
	}
	else if (currentTime >= 3 && currentTime < 6) {
		dateInfo2 = new DateInfo();
		dateInfo2.todayFirstTime = 9;
		dateInfo2.todaySecondTime = 12;
		dateInfo2.firstTimeisTomorrow = 0;
		dateInfo2.secondTimeisTomorrow = 0;
	}
	else if (currentTime >= 6 && currentTime < 9) {
		dateInfo2 = new DateInfo();
		dateInfo2.todayFirstTime = 12;
		dateInfo2.todaySecondTime = 15;
		dateInfo2.firstTimeisTomorrow = 0;
		dateInfo2.secondTimeisTomorrow = 0;
	}
	else if (currentTime >= 9 && currentTime < 12) {
		dateInfo2 = new DateInfo();
		dateInfo2.todayFirstTime = 15;
		dateInfo2.todaySecondTime = 18;
		dateInfo2.firstTimeisTomorrow = 0;
		dateInfo2.secondTimeisTomorrow = 0;
	}
	else if (currentTime >= 12 && currentTime < 15) {
		dateInfo2 = new DateInfo();
		dateInfo2.todayFirstTime = 18;
		dateInfo2.todaySecondTime = 21;
		dateInfo2.firstTimeisTomorrow = 0;
		dateInfo2.secondTimeisTomorrow = 0;
	}
	else if (currentTime >= 15 && currentTime < 18) {
		dateInfo2 = new DateInfo();
		dateInfo2.todayFirstTime = 21;
		dateInfo2.todaySecondTime = 6;
		dateInfo2.firstTimeisTomorrow = 0;
		dateInfo2.secondTimeisTomorrow = 1;
	}
	else if (currentTime >= 18) {
		dateInfo2 = new DateInfo();
		dateInfo2.todayFirstTime = 6;
		dateInfo2.todaySecondTime = 12;
		dateInfo2.firstTimeisTomorrow = 1;
		dateInfo2.secondTimeisTomorrow = 1;
	} else {
		dateInfo2 = null;
	}
	
	return dateInfo2;
}

/**
 * Holds two points in time, each a day offset from today plus an hour. firstTimeisTomorrow and
 * secondTimeisTomorrow take day offsets from 0 to 8, and callers pass each offset with its hour to
 * hourToSeconds.
 */
private class DateInfo
{
	private int todayFirstTime;
	private int todaySecondTime;
	
	private int firstTimeisTomorrow;
	private int secondTimeisTomorrow;
	
	public DateInfo (int firstTimeisTomorrow, int todayFirstTime, int secondTimeisTomorrow, int todaySecondTime) {
		this.firstTimeisTomorrow = firstTimeisTomorrow;
		this.todayFirstTime = todayFirstTime;
		this.secondTimeisTomorrow = secondTimeisTomorrow;
		this.todaySecondTime = todaySecondTime;
	}
	
	public DateInfo() {
		
	}
}

/**
 * Shows the current reading for the OpenWeather source. It uses a forecast row from a three-hour
 * window next to the current hour, or else today's daily row, and then draws the city name, signed
 * temperature digits and large icon the same way processCurrentYahooWeather does.
 */
private void processCurrentOpenWeather (int currentHour, int unitTemperature, SQLiteDatabase db) {
	Long currentTime = hourToSeconds (0, currentHour);
	Cursor c;
	String td = mTheme.getWeatherDigitStylePrefix();
	float temp;
	String tempColumnName = "temp";
	String clause;
	String[] values;
	String dtFrom;
	String dtTo;
	// On an exact multiple of 3 the window ends at the current hour; otherwise it starts there. At
	// 15:00 it is 12:00–15:00, and at 14:00 it is 14:00–17:00, with both ends inclusive. Without
	// ORDER BY, either boundary row may be the one returned.
	if (currentHour % 3 == 0) {
		dtFrom = String.valueOf (currentTime - NEAREST_SERVER_TIME);
		dtTo = String.valueOf (currentTime);
	} else {
		dtFrom = String.valueOf (currentTime);
		dtTo = String.valueOf (currentTime + NEAREST_SERVER_TIME);
	}
	
	clause = "city_id = ? AND dt >= ? AND dt <= ?";
	values = new String[] {cityId + "", dtFrom, dtTo};
	
	c = db.query ("forecast", 
				  null, 
				  clause, 
				  values, 
				  null,
				  null, 
				  null, 
				  "1");
	
	if (c == null || c.getCount() == 0) {
		if (c != null) {
			c.close();
		}
		// The fallback reuses the same clause with today's midnight bounds and switches the
		// temperature column to day.
		dtFrom = String.valueOf (hourToSeconds(0, 0));
		dtTo = String.valueOf (hourToSeconds(1, 0));
		tempColumnName = "day";
		values = new String[] {cityId + "", dtFrom, dtTo};
		c = db.query ("daily", 
				  null, 
				  clause, 
				  values, 
				  null,
				  null, 
				  null, 
				  "1");
	}
	
	if (c != null && c.getCount() != 0) {
		if (c.moveToFirst()) {
			int iconId = mWeatherIcons.getLargeIconId(c.getString(c.getColumnIndex("weather_id")));
			
			SharedPreferences preferences = context.getSharedPreferences ("ClockPlugin", 0);
			String name = preferences.getString (String.format ("OWP-WeatherClock-City-Name-%d", appWidgetId), "");
			mWeatherView.setTextViewText (R.id.current_weather_city_name, name);
			mWeatherView.setTextColor(R.id.current_weather_city_name, mTheme.getWeatherTextColor());
			
			// tempColumnName is temp for a forecast row and day for the daily fallback. The value
			// is read as Kelvin, just as in the Yahoo version.
			temp = c.getFloat (c.getColumnIndex(tempColumnName));
			String colorPrefix;
			if (temp <= 273.15F) {
				colorPrefix = mTheme.getWeatherNegativeTextColorSuffix();
			}
			else {
				colorPrefix = mTheme.getWeatherPositiveTextColorSuffix();
			}
			final String text = getTemperature (temp, unitTemperature, true);
			RemoteViews letter = new RemoteViews (context.getPackageName(), R.layout.weather_temp_text_letter);
			
			String sign = null;
			if (text.charAt(0) == '+') {
				sign = "plus";
			} else if (text.charAt(0) == '-') {
				sign = "minus";
			}
			if (!TextUtils.isEmpty(sign)) {
				letter = new RemoteViews (context.getPackageName(), mWeatherLayout.getCurrentWeatherTextViewLayoutId());
				int letterId = res.getIdentifier(DIGIT_PREFIX + td + sign + colorPrefix, "drawable", context.getPackageName());	
				letter.setImageViewResource (R.id.weather_temp_letter, letterId);
				mWeatherView.addView (R.id.weather_current_temperature, letter);
			}
			
			for (char character : text.toCharArray()) {
				letter = new RemoteViews (context.getPackageName(), mWeatherLayout.getCurrentWeatherTextViewLayoutId());
				final int letterId = res.getIdentifier(DIGIT_PREFIX + td + character + colorPrefix, "drawable", context.getPackageName());
				if (letterId > 0) {
					letter.setImageViewResource (R.id.weather_temp_letter, letterId);
					mWeatherView.addView (R.id.weather_current_temperature, letter);
				}
			}
			
			// Add degree symbol
			letter = new RemoteViews (context.getPackageName(), mWeatherLayout.getCurrentWeatherTextViewLayoutId());
			int letterId = res.getIdentifier(DIGIT_PREFIX + td + "degree" + colorPrefix, "drawable", context.getPackageName());
			letter.setImageViewResource (R.id.weather_temp_letter, letterId);
			mWeatherView.addView (R.id.weather_current_temperature, letter);
			
			mWeatherView.setImageViewResource (R.id.weather_current_icon, iconId); 
		}
		
		c.close();
	}
}

// Converts Kelvin to Celsius, or to Fahrenheit when unitTemperature is 1
private String getTemperature (float temp, int unitTemperature, boolean addPrefix) {
	// The cast to int truncates toward zero. 300 K gives 26 (from 26.85) in Celsius or 80 (from
	// 80.33) in Fahrenheit. 273.5 K gives 0, which gets no prefix.
	int t = (int) (unitTemperature == 1 ? (temp - 273.15F) * 1.8F + 32.0F : (float) (temp - 273.15));
	String prefix = "";
	if (addPrefix && t != 0) {
		if (t < 0) {
			prefix = "-";
		}
		else {
			prefix = "+";
		}
	}
	return prefix + t;
}
	
	/**
	 * Returns an hour from 0 to 23 in the device's default time zone.
	 */
	private int getHour (long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return calendar.get (Calendar.HOUR_OF_DAY);
	}

	/**
	 * Sunday is 1 and Saturday 7, the numbering that the offsets in getDateInfoNextWeekend rely
	 * on.
	 */
	private int getDayOfWeek (long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return calendar.get(Calendar.DAY_OF_WEEK);
	}
	
	/**
	 * Takes today's local date, moves it by the given number of days (rolling over months and
	 * years), sets the time to hour:00:00.000 and returns epoch seconds. hourToSeconds(1, 0) is
	 * tomorrow's local midnight, and the Yahoo callers multiply the result by 1000 to get
	 * milliseconds.
	 */
	private long hourToSeconds (int day, int hour) {
		Date now = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime (now);
		cal.add (Calendar.DATE, day);
		cal.set (Calendar.HOUR_OF_DAY, hour);
		cal.set (Calendar.MINUTE, 0);
		cal.set (Calendar.SECOND, 0);
		cal.set (Calendar.MILLISECOND, 0);
		
		return cal.getTimeInMillis()/1000L;
	}
	
	/**
	 * Expects milliseconds and returns the abbreviated weekday name (pattern "E") in the app's
	 * locale, such as Mon for an English locale.
	 */
	private String getWeekName (long millisecondsOfWeek) {
		Date now = new Date (millisecondsOfWeek);
		SimpleDateFormat sdf = new SimpleDateFormat ("E", LocaleContainer.getAppLocale(context));
		return sdf.format (now);
	}
	
	/**
	 * Rounds to the nearest multiple of v, counted from zero. With v = 10800, a value 1000 seconds
	 * past a mark drops back to that mark, and 6000 seconds past moves up to the next one. Epoch
	 * seconds count from UTC midnight, so local noon lands on a UTC three-hour mark that differs
	 * from it whenever the zone offset is not a multiple of three hours.
	 */
	private int round (double i, int v) {
		return (int) (Math.round (i/v) * v);
	}
	  
	/**
	 * Formats epoch seconds as day-month-year and 24-hour time in the default locale and time
	 * zone.
	 */
	private String getHumanTime (long seconds) {
		SimpleDateFormat dateFormat = new SimpleDateFormat ("dd-MM-yyyy HH:mm");
		return dateFormat.format (seconds*1000L);
	}
	
	
	
}
