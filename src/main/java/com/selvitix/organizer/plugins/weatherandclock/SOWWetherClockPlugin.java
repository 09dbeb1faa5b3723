/*
 * Adds weather to the clock widget: it decides when a widget's weather must be fetched, starts one
 * background reader per widget, and returns the clock data Intent, so fetched weather is not part
 * of that return value. Settings come from the shared "ClockPlugin" preferences keyed by widget
 * id, and stored weather rows live in the "daily" and "forecast" tables. The tap action opens a
 * weather page or app for the configured resource. adjustClockSize writes the text size key that
 * SOWClockPlugin reads.
 */
package com.selvitix.organizer.plugins.weatherandclock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.util.SparseArrayCompat;

import com.selvitix.organizer.R;
import com.selvitix.organizer.plugins.weatherandclock.readers.IWeatherReader;
import com.selvitix.organizer.plugins.weatherandclock.readers.WeatherReaderFactory;

import java.util.ArrayList;

public class SOWWetherClockPlugin {
	
	public static final String PREFS_UPDATE_LNG_PATTERN = "UpdateLNG-%d";
	
	public static Context context;
	
	private static final String TAG = SOWWetherClockPlugin.class.getSimpleName();
	
	/**
	 * Holds the last reader started for each widget id so getData can tell whether a fetch for
	 * that widget is still running; a new fetch replaces the entry.
	 */
	private static SparseArrayCompat<IWeatherReader> mWeatherReaderMap = new SparseArrayCompat<IWeatherReader>();
	
	/**
	 * 
	 * SingletonHolder is loaded on the first execution of getInstance() 
	 * or the first access to SingletonHolder.instance, not before.
	 */
	private static class SingletonHolder {
		private static final SOWWetherClockPlugin instance = new SOWWetherClockPlugin();
	}
	
	public static SOWWetherClockPlugin getInstance() {
		return SingletonHolder.instance;
	}
	
	public PendingIntent getOnClickActionIntent(Context context, int appWidgetId) {
		int id = WeatherReaderFactory.getCityId(context, appWidgetId);
		
		SharedPreferences config = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE);
		int weatherResourceId = config.getInt(String.format("OWP-WeatherClock-Resource-Id-%d", appWidgetId), WeatherResource.OpenWeather.getID());
		
		String URL = "";
		
		if(weatherResourceId == WeatherResource.OpenWeather.getID()) {
			URL = "http://openweathermap.org/city/";
		} else {
			PackageManager packageManager = context.getPackageManager();
			URL = "http://weather.yahoo.com/country/state/city-";
			
			// For any other resource the installed weather app is preferred; a missing app throws,
			// the empty catch absorbs it, and control falls through to the browser URL built from
			// the Yahoo prefix and the city id.
			try {
				Intent i = packageManager.getLaunchIntentForPackage("com.yahoo.mobile.client.android.weather");
				if (i == null)
					throw new PackageManager.NameNotFoundException();
				i.addCategory(Intent.CATEGORY_LAUNCHER);
				return PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
				
			} catch (Exception e) { /* ignore */ }
		}
		
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL + id));
		browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent a_pending_intent = PendingIntent.getActivity(context, 0, browserIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return a_pending_intent;
	}
	
    /**
     * Synchronized so two calls for the same widget cannot both see no running reader and start
     * two fetches.
     */
    public synchronized Intent getData(Context context, int appWidgetId, boolean forceUpdate) {
    	SharedPreferences config = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE);
    	int update_interval = config.getInt(String.format("OWP-WeatherClock-Interval-%d", appWidgetId), 30);
    	long lastUpdateTime = config.getLong(String.format("OWP-WeatherClock-LastUpdateTime-%d", appWidgetId), 0X0);
    	
		// The interval is in minutes (the config stores 60..240), so the default 30 gives 1,800,000 ms
		// between fetches.
		if (isForceUpdate(context, appWidgetId, forceUpdate) || System.currentTimeMillis() - lastUpdateTime > (update_interval * 1000 * 60)) {
			IWeatherReader weatherReader = mWeatherReaderMap.get(appWidgetId);
			
			// К нам уже был посланый запрос на обновление виджета с идентификатором appWidgetId, но этот запрос еще не выполнился, поэтому запрос на обновление еще раз мы не посылаем
			if(weatherReader == null || weatherReader.getStatus() != AsyncTask.Status.RUNNING) {
				// Location autodetection defaults to true when the widget has no stored choice.
				boolean autoDetectLocation = config.getBoolean(String.format("OWP-WeatherClock-Autodetect-location-%d", appWidgetId), true);
				weatherReader = WeatherReaderFactory.getResource(context, appWidgetId);
				weatherReader.setAutoDetectLocation(autoDetectLocation);
				weatherReader.setCityId(WeatherReaderFactory.getCityId(context, appWidgetId));
				((AsyncTask) weatherReader).execute(new String[0]);
				mWeatherReaderMap.put(appWidgetId, weatherReader);
			}
		}
		
		// The weather fetch started above finishes asynchronously, so the Intent returned carries
		// only the clock data.
		return SOWClockPlugin.getInstance().getData(context, appWidgetId);
    }
    
    public Intent getConfigActivity(Context context, int appWidgetId, int pluginAdd) {
    	Intent intentActivity = new Intent(context, ConfigActivityWeatherClock.class);
    	intentActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intentActivity.putExtra("PluginAdd", pluginAdd);
    	return intentActivity;
    }
    
    /**
     * Returns the smallest nonzero stored interval times 60, e.g. intervals 120 and 60 give 3600;
     * widgets without an interval are skipped, and 0 means none had one.
     */
    public int getMinimalInterval(Context context, int[] appWidgetIdList) {
    	//TODO правильное ли возвращается значение по умолчанию
    	SharedPreferences config = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE);
    	
    	ArrayList<Integer> updateIntervals = new ArrayList<Integer>();
    	for(int item : appWidgetIdList) {
    		int interval = config.getInt(String.format("OWP-WeatherClock-Interval-%d", item), 0X0);
    		if(interval != 0)
    			updateIntervals.add(interval);
    	}
    	
    	if(updateIntervals.size() == 0)
    		return 0;
    	
    	int minimumInterval = updateIntervals.get(0);
    	for(int interval : updateIntervals) {
    		if(interval < minimumInterval)
    			minimumInterval = interval;
    	}
    	
    	return minimumInterval * 60;
    }
    
    public void deleteData(Context context, int appWidgetId) {
    	SharedPreferences config = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE);
		SharedPreferences.Editor configEditor = config.edit();
		configEditor.commit();
		// Deletes this widget's rows from both weather tables, matching on the appWidgetId column.
		SQLiteDatabase db = WeatherSQLiteHelper.getInstance(context).getDB();
		db.delete("daily",
				"appWidgetId = ?",
				new String[] { appWidgetId + "" });
		db.delete("forecast",
				"appWidgetId = ?",
				new String[] { appWidgetId + "" });
    }
    
    /**
     * With weather disabled (enabled by default) the clock summary is used; otherwise the summary
     * lists city prefix and city, unit prefix and unit, then the resource name, with the city read
     * from the key that matches the resource.
     */
    public String getStateString(Context context, int appWidgetId) {
    	String stateString = "";
    	SharedPreferences config = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE);
    	boolean weatherEnabled = config.getBoolean(String.format("OWP-WeatherEnabled-%d", appWidgetId), true);
    	if(!weatherEnabled) {
    		stateString = SOWClockPlugin.getInstance().getStateString(context, appWidgetId);
    	} else {
    		int weatherResourceId = config.getInt(String.format("OWP-WeatherClock-Resource-Id-%d", appWidgetId), WeatherResource.OpenWeather.getID());
        	String city = "";
        	if(weatherResourceId == WeatherResource.OpenWeather.getID()) {
        		city = config.getString(String.format("OWP-WeatherClock-City-Name-%d", appWidgetId), context.getString(R.string.unknown));
        	} else {
        		city = config.getString(String.format("OWP-WeatherClock-City-Yahoo-Name-%d", appWidgetId), context.getString(R.string.unknown));
        	}
        	String[] unitsName = context.getResources().getStringArray(R.array.units_temperature);
        	// The stored unit is an index into the units_temperature array, defaulting to its
        	// first entry.
        	String temperatureUnit = unitsName[config.getInt(String.format("OWP-WeatherClock-Unit-Temperature-%d", appWidgetId), 0X0)];
        	stateString = context.getString(R.string.weather_state_string_city_prefix) + " " + city + ", " +
        			context.getString(R.string.weather_state_string_unit_prefix) + " " + temperatureUnit + "; " +
        					WeatherResource.getWeatherResourceById(weatherResourceId).toString();
    	}
    	return stateString;
    }
    
    /**
     * Picks text size 2 when the cells reach at least 4 by 3 in either orientation, 1 for at least
     * 3 by 2, else 0; e.g. 4 wide and 3 high gives 2, 3 wide and 2 high gives 1, 2 by 2 gives 0.
     */
    public static void adjustClockSize(Context context, int widthCells, int heightCells, int appWidgetId) {
		SharedPreferences config = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE);
		SharedPreferences.Editor confEditor = config.edit();
    	if(heightCells >= 4 && widthCells >= 3 || widthCells >= 4 && heightCells >= 3)
    		confEditor.putInt(String.format("OWP-Clock-strSize-%d", appWidgetId), 2);
    	else if(heightCells >= 3 && widthCells >= 2 || widthCells >= 3 && heightCells >= 2) 
    		confEditor.putInt(String.format("OWP-Clock-strSize-%d", appWidgetId), 1);
    	else
    		confEditor.putInt(String.format("OWP-Clock-strSize-%d", appWidgetId), 0x0);
    	confEditor.commit();
    }
    
    /**
     * Returns true on a user request, or when both stored coordinates are nonzero and the current
     * location lies at least 10,000 metres from them; distanceTo measures metres, so a 12 km move
     * forces a fetch and a 9 km move does not.
     */
    private boolean isForceUpdate(Context context, int appWidgetId, boolean forceUpdate) {
    	if (forceUpdate) // the user asked for it
    		return true;
    	SharedPreferences config = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE);
    	float oldLat = config.getFloat(String.format("OWP-WeatherClock-Latitude-%d", appWidgetId), 0X0);
    	float oldLong = config.getFloat(String.format("OWP-WeatherClock-Longitude-%d", appWidgetId), 0X0);
    	float minimumLocationChange = 10000.f;
    	boolean update = false;
    	if(oldLat != 0X0 && oldLong != 0X0) {
    		Location oldLocation = new Location("Old location");
    		oldLocation.setLatitude(oldLat);
    		oldLocation.setLongitude(oldLong);
    		// Without a current fix no update is forced; the interval check in getData still
    		// applies.
    		Location currentLocation = UserLocation.getLocation(context);
    		if(currentLocation == null)
    			update = false;
    		else {
    			float distance = oldLocation.distanceTo(currentLocation);
    			update = distance >= minimumLocationChange;
    		}
    	}
    	return update;
    }
}
