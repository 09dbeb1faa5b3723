/*
 * Fetches a forecast for one widget in the background and caches it in SQLite and shared
 * preferences. Callers set the location mode or city id and then start the task. doInBackground
 * builds query parameters from the device location or the city id, requests the hourly forecast
 * and then a 14-entry daily forecast, and writes city, forecast and daily rows. A failed request
 * keeps earlier cached rows and reports an error only when the widget has none. onPostExecute runs
 * on the UI thread, stamps the last update time and shows any error as a toast.
 */
package com.selvitix.organizer.plugins.weatherandclock.readers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.widget.Toast;

import com.selvitix.organizer.R;
import com.selvitix.organizer.plugins.weatherandclock.CurrentCondition;
import com.selvitix.organizer.plugins.weatherandclock.UserLocation;
import com.selvitix.organizer.plugins.weatherandclock.Weather;
import com.selvitix.organizer.plugins.weatherandclock.WeatherException;
import com.selvitix.organizer.plugins.weatherandclock.WeatherHttpClient;
import com.selvitix.organizer.plugins.weatherandclock.WeatherSQLiteHelper;
import com.selvitix.organizer.plugins.weatherandclock.parsers.JSONOpenWeatherParser;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * The task's result is a WeatherException, or null for success; no progress values are published.
 */
public class WeatherReader extends AsyncTask<String, Void, WeatherException> implements IWeatherReader{

  private Context context;
  /**
   * Read in doInBackground, so it must be set before execute(); false means cityId is sent instead
   * of coordinates.
   */
  private boolean autoDetectedLocation = false;
  /**
   * Sent as the id parameter when auto-detection is off; it stays 0 if setCityId is never called.
   */
  private int cityId;
  private WeatherSQLiteHelper dbHelper;
  /**
   * Suffix of every per-widget preference key and the value of the appWidgetId column, which keeps
   * each widget's data apart.
   */
  private int appWidgetId;
  public static WeatherReader instance;

  public WeatherReader(Context context, int appWidgetID) {
    this.context = context;
    this.appWidgetId = appWidgetID;
  }

  protected WeatherException doInBackground(String... args) {

    ArrayList<Weather> weatherForecast = new ArrayList<Weather>();
    ArrayList<Weather> weatherForecastDaily = new ArrayList<Weather>();
    WeatherException exception = null;
    dbHelper = WeatherSQLiteHelper.getInstance(context);
    Map<String,String> urlParams = new HashMap<String, String>();
    WeatherHttpClient weatherHttpClient = new WeatherHttpClient("forecast");
    Location userLocation = null;

    // A location failure is only printed; it matters only in auto-detect mode, where a null
    // location ends the task below.
    try {
      userLocation = UserLocation.getLocation(context);
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (autoDetectedLocation) {
      if (userLocation == null) {
        return new WeatherException(R.string.weather_exception_cant_find_location);
      }
      urlParams.put("lat", userLocation.getLatitude() + "");
      urlParams.put("lon", userLocation.getLongitude() + "");
      // Coordinates are stored per widget as floats, narrowed from the doubles sent in the
      // request.
      SharedPreferences config = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = config.edit();
      editor.putFloat(String.format("OWP-WeatherClock-Latitude-%d", this.appWidgetId), (float) userLocation.getLatitude());
      editor.putFloat(String.format("OWP-WeatherClock-Longitude-%d", this.appWidgetId), (float)userLocation.getLongitude());
      editor.commit();
    }
    else {
      urlParams.put("id", cityId + "");
    }
    weatherHttpClient.setUrlParams(urlParams);
    String response = weatherHttpClient.getWeatherData();
    SQLiteDatabase db = dbHelper.getDB();
    // With no response, a widget that already has cached forecast rows keeps showing them and the
    // task ends with no error; only an empty cache yields the no-connection message.
    if (response == null) {
        if (DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM forecast WHERE appWidgetId = "+appWidgetId, null) == 0) {
          return   new WeatherException(R.string.weather_no_internet_connection);
        }
    }
    else {
      // If parsing throws, the list keeps its empty initial value, so none of the writes below
      // happen.
      try {
        weatherForecast = JSONOpenWeatherParser.getWeatherForecast(response, false);
        SharedPreferences config = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = config.edit();
        // The first parsed entry carries the location, so its city id is remembered for this
        // widget; a null or empty result leaves the stored id untouched.
        if (weatherForecast != null && weatherForecast.size() != 0) {
          editor.putInt(String.format("OWP-WeatherClock-City-Id-%d", this.appWidgetId),
                  weatherForecast.get(0).location.getCityId());
        }
        editor.commit();
    }
      catch (JSONException e) {

      }
      // The parser keeps the HTTP status in a static field, so this check sees the code from the
      // most recent parse call.
      if (JSONOpenWeatherParser.responceCode == 404) {
        exception = new WeatherException(R.string.weather_no_city_found);
      } else if (weatherForecast != null && weatherForecast.size() != 0) {
        // The daily request reuses the same parameter map, so it sends the same location
        // parameters plus a count of 14.
        weatherHttpClient = new WeatherHttpClient("forecast/daily");
        urlParams.put("cnt", "14");
        weatherHttpClient.setUrlParams(urlParams);
        response = weatherHttpClient.getWeatherData();
        if (response == null) {
        } else {
          try {
            weatherForecastDaily = JSONOpenWeatherParser.getWeatherForecast(response, true);
          } catch (JSONException e) {

          }
          if (weatherForecastDaily == null || weatherForecast.size()== 0) {
          } else {
            updateCity(db, weatherForecast.get(0).location);
            try {
              updateDBForeacst(weatherForecast, db);
            } catch (FileNotFoundException e) {

            }
            try {
              updateDBForeacstDaily(weatherForecastDaily, db, weatherForecast.get(0).location);
            } catch (FileNotFoundException e) {

            }
            // Pruning runs after the new rows are inserted and uses the second hourly entry's time
            // as its reference.
            clearOldForecastData(db, weatherForecast.get(0).location, weatherForecast.get(1).time); //drop old records
          }
        }
      } else {
      }
    }
    return exception;
  }

  @Override
  protected void onPostExecute(WeatherException ex) {
    // The format string has no placeholders, so the widget id is ignored and this opens the same
    // ClockPlugin preferences used elsewhere.
    SharedPreferences config = context.getSharedPreferences(String.format("ClockPlugin", this.appWidgetId), Context.MODE_PRIVATE);
    // The update time is stamped whether or not the task failed.
    config.edit().putLong(String.format("OWP-WeatherClock-LastUpdateTime-%d", this.appWidgetId), System.currentTimeMillis()).commit();
    if (ex != null) {
      String errorDetails;
      // An explicit message takes precedence over a resource id, and -1 means no id was given.
      if (ex.getMessage() != null) {
        errorDetails = ex.getMessage();
      }
      else if (ex.getMessageID() != -1) {
        errorDetails = context.getString(ex.getMessageID());
      }
      else {
        errorDetails = context.getString(R.string.weather_unknow_exception);
      }
      Toast.makeText(context, errorDetails, Toast.LENGTH_LONG).show();
    }
    super.onPostExecute(ex);
  }

  /**
   * Writes the city row with INSERT OR REPLACE, then records the name and id for this widget, so
   * WeatherReaderFactory.getCityId returns the city of the latest fetch.
   */
  private void updateCity(SQLiteDatabase db, com.selvitix.organizer.plugins.weatherandclock.Location location) {
    String sql = "INSERT OR REPLACE INTO cities (city_id, name, lon, lat, country) VALUES (?, ?, ?, ?, ?)";
    String[] selectionArgs = {location.getCityId() + "", location.getCity(), location.getLongitude() + "",
        location.getLatitude() + "", location.getCountry()};
    db.execSQL(sql, selectionArgs);
    SharedPreferences config = context.getSharedPreferences(String.format("ClockPlugin", this.appWidgetId), Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = config.edit();
    editor.putString(String.format("OWP-WeatherClock-City-Name-%d", this.appWidgetId), location.getCity());
    editor.putInt(String.format("OWP-WeatherClock-City-Id-%d", this.appWidgetId), location.getCityId());
    editor.commit();
  }

  /**
   * Deletes rows from both tables, for all widgets and cities, whose dt is more than 48 hours
   * (172800) before the given time; for a time of 1,000,000 the cutoff is 827,200.
   */
  private void clearOldForecastData(SQLiteDatabase db, com.selvitix.organizer.plugins.weatherandclock.Location location, long time) {
    db.delete("daily", "dt < ?", new String[]{(time - 60*60*48) + ""});
    db.delete("forecast", "dt < ?", new String[]{(time - 60*60*48) + ""});
  }

  /**
   * Inserts one forecast row per entry from index 1 on; entry 0 supplies only the city id. Each
   * row uses the first condition's icon as weather_id, so every entry needs at least one
   * condition. The shared ContentValues is cleared after each insert so that no column carries
   * over to the next row.
   */
  private void updateDBForeacst(ArrayList<Weather> weatherForecast, SQLiteDatabase db) throws FileNotFoundException {
    ContentValues cv = new ContentValues();
    
    if (weatherForecast.get(0) != null) {
      String weather_id;
      String city_id = weatherForecast.get(0).location.getCityId() + "";
      for (int i = 1; i < weatherForecast.size(); i++) {
        Weather wr = weatherForecast.get(i);
        cv.put("city_id", city_id);
        cv.put("dt", wr.time);
        cv.put("temp", wr.temperature.getTemp());
        cv.put("temp_min", wr.temperature.getMinTemp());
        cv.put("temp_max", wr.temperature.getMaxTemp());
        weather_id = wr.getCurrentConditionList().get(0).getIcon();
        cv.put("weather_id", weather_id);
        cv.put("appWidgetId", this.appWidgetId);
        db.insert("forecast", null, cv);
        cv.clear();
      }
    }
  }

  /**
   * Follows the same pattern for daily rows, taking the city id from the hourly forecast's
   * location and storing the day, min, max, night, eve and morn temperatures; entry 0 is skipped
   * and an empty list writes nothing.
   */
  private void updateDBForeacstDaily(ArrayList<Weather> weatherForecast, SQLiteDatabase db, com.selvitix.organizer.plugins.weatherandclock.Location location) throws FileNotFoundException {
    ContentValues cv = new ContentValues();

    if (weatherForecast.size()!=0) {
      if (weatherForecast.get(0) != null) {
        String weather_id;
        String city_id = location.getCityId() + "";
        for (int i = 1; i < weatherForecast.size(); i++) {
          Weather wr = weatherForecast.get(i);
          cv.put("city_id", city_id);
          cv.put("dt", wr.time);
          cv.put("day", wr.temperature.getTemp());
          cv.put("min", wr.temperature.getMinTemp());
          cv.put("max", wr.temperature.getMaxTemp());
          cv.put("night", wr.temperature.getNight());
          cv.put("eve", wr.temperature.getEve());
          cv.put("morn", wr.temperature.getMorn());

          cv.put("weather_id", wr.getCurrentConditionList().get(0).getIcon());
          cv.put("appWidgetId", this.appWidgetId);
          db.insert("daily", null, cv);
          cv.clear();
        }
      }
    }
  }

  @Override
  public void setAutoDetectLocation(boolean autoDetect) {
    this.autoDetectedLocation = autoDetect;
  }

  @Override
  public void setCityId(int cityId) {
    this.cityId = cityId;
  }
}
