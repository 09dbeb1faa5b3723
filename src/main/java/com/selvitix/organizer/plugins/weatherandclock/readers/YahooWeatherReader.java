/*
 * Fetches a forecast for one widget from a second weather service and caches it in the
 * yahoo_weather table. In auto-detect mode it first resolves the device coordinates to the nearest
 * city id with a separate lookup request, then stores that id, name and the coordinates for the
 * widget. Otherwise it reads the stored id. It then requests the forecast for that id and replaces
 * the city's cached rows. Like WeatherReader, it reports no error on a failed request while cached
 * rows exist. onPostExecute stamps the update time and shows any error as a toast.
 */
package com.selvitix.organizer.plugins.weatherandclock.readers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.selvitix.organizer.R;
import com.selvitix.organizer.plugins.weatherandclock.CurrentCondition;
import com.selvitix.organizer.plugins.weatherandclock.UserLocation;
import com.selvitix.organizer.plugins.weatherandclock.Weather;
import com.selvitix.organizer.plugins.weatherandclock.WeatherException;
import com.selvitix.organizer.plugins.weatherandclock.WeatherHttpClient;
import com.selvitix.organizer.plugins.weatherandclock.WeatherSQLiteHelper;
import com.selvitix.organizer.plugins.weatherandclock.async.SuggestCityYahooWeather;
import com.selvitix.organizer.plugins.weatherandclock.parsers.JSONYahooWeather;

import java.io.FileNotFoundException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class YahooWeatherReader extends AsyncTask<String, Void, WeatherException> implements IWeatherReader {

  private static final String  TAG = YahooWeatherReader.class.getSimpleName();
  private Context context;
  private boolean autoDetectedLocation = false;
  private WeatherSQLiteHelper dbHelper;
  private int cityId;
  private int appWidgetId;
  //service base urls
  private String FIND_BY_COORD_URL = "https://api.flickr.com/services/rest/?method=flickr.places.findByLatLon";
  /**
   * The city id is appended directly to this query URL, and the format parameter is added later as
   * a URL parameter.
   */
  private  String FIND_BY_ID_URL = "https://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20weather.forecast%20where%20woeid=";

  public static YahooWeatherReader instance;

  public YahooWeatherReader(Context context, int appWidgetID) {
    this.context = context;
    this.appWidgetId = appWidgetID;
  }

  protected WeatherException doInBackground(String... args) {

    ArrayList<Weather> weatherForecast = new ArrayList<Weather>();
    WeatherException exception = null;
    dbHelper = WeatherSQLiteHelper.getInstance(context);
    Map<String,String> urlParams = new HashMap<String, String>();
    Location userLocation = null;

    // A failure is logged and leaves the location null, which matters only in auto-detect mode.
    try {
      userLocation = UserLocation.getLocation(context);
    } catch (Exception e) {
      Log.e(TAG, e.getLocalizedMessage());
    }

    String response;
    WeatherHttpClient weatherHttpClient;
    //if auto detect
    if (autoDetectedLocation) {
      if (userLocation == null) {
        return new WeatherException(R.string.weather_exception_cant_find_location);
      }
      //get nearest Yahoo Weather city_id
      weatherHttpClient = new WeatherHttpClient();
      weatherHttpClient.setBaseUrl(FIND_BY_COORD_URL);
      HashMap<String, String> params = new HashMap<String, String>();
      params.put("lat", String.valueOf(userLocation.getLatitude()));
      params.put("lon", String.valueOf(userLocation.getLongitude()));
      params.put("format", "json");
      // The lookup key is shared with SuggestCityYahooWeather.
      params.put("api_key", SuggestCityYahooWeather.APP_ID);
      weatherHttpClient.setUrlParams(params);
      String cityInfo = weatherHttpClient.getWeatherData();
      com.selvitix.organizer.plugins.weatherandclock.Location loc;
      loc = null;
      try {
        com.selvitix.organizer.plugins.weatherandclock.Location[] locations =  JSONYahooWeather.getCities(cityInfo);
        // A null result becomes a NullPointerException that is caught below. The task then ends
        // with the still-null exception, so no message is shown and no forecast is fetched.
        if (locations == null) {
          throw new NullPointerException("No cities found");
        }
        // The first city returned is taken as the nearest.
        loc = locations[0];
      }
      catch (JSONException e) {
        return new WeatherException(R.string.weather_exception_cant_find_location);
      }
      catch (NullPointerException e) {
        return exception;
      }
      // The resolved id replaces any value set through setCityId and is stored, so later runs
      // without auto-detection read it from preferences.
      cityId = loc.getCityId();
      SharedPreferences config = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = config.edit();
      editor.putFloat(String.format("OWP-WeatherClock-Latitude-%d", appWidgetId),(float)userLocation.getLatitude());
      editor.putFloat(String.format("OWP-WeatherClock-Longitude-%d", appWidgetId), (float)userLocation.getLongitude());
      editor.putInt(String.format("OWP-WeatherClock-City-Yahoo-Id-%d", appWidgetId), cityId);
      editor.putString(String.format("OWP-WeatherClock-City-Yahoo-Name-%d", appWidgetId), loc.getCity());
      editor.commit();
    }
    else {
      // Here too the stored id replaces any value passed to setCityId, and 0 is used if no id was
      // stored.
      cityId = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE)
          .getInt(String.format("OWP-WeatherClock-City-Yahoo-Id-%d", this.appWidgetId),0);
    }
    weatherHttpClient = new WeatherHttpClient();
    // For city id 12345 the request URL ends in woeid=12345.
    weatherHttpClient.setBaseUrl(FIND_BY_ID_URL + cityId);
    urlParams.put("format", "json");
    weatherHttpClient.setUrlParams(urlParams);
    response = weatherHttpClient.getWeatherData();
    SQLiteDatabase db = dbHelper.getDB();
    // With no response, cached rows for this widget suppress the error; only an empty cache yields
    // the no-connection message.
    if (response == null) {
      if (DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM yahoo_weather WHERE appWidgetId = "+appWidgetId, null) == 0) {
        return   new WeatherException(R.string.weather_no_internet_connection);
      }
    }
    else {
      // Parse errors are printed and leave the list empty, which skips the cache update and
      // returns no error.
      try {
        weatherForecast = JSONYahooWeather.getWeatherForecast(response);
      } catch (JSONException e) {
        e.printStackTrace();
      } catch (ParseException e) {
        e.printStackTrace();
      }
      if (weatherForecast == null || weatherForecast.size()== 0) {
      } else {
        // Every row for this city, across all widgets, is deleted before the insert, so the table
        // holds only the latest fetch per city.
        clearOldForecastData(db, cityId); //drop old records
        try {
          updateDBForeacst(weatherForecast, db, cityId);
        } catch (FileNotFoundException e) {

        }
      }
    }
    return exception;
  }

  @Override
  protected void onPostExecute(WeatherException ex) {
    // The format string has no placeholders, so this opens the same ClockPlugin preferences, and
    // the time is stamped even on failure.
    SharedPreferences config = context.getSharedPreferences(String.format("ClockPlugin", this.appWidgetId), Context.MODE_PRIVATE);
    config.edit().putLong(String.format("OWP-WeatherClock-LastUpdateTime-%d", this.appWidgetId), System.currentTimeMillis()).commit();
    if (ex != null) {
      String errorDetails;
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
   * Writes the city row with INSERT OR REPLACE and records its name and id under the per-widget
   * city name and id keys.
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

  private void clearOldForecastData(SQLiteDatabase db, int woeid) {
    db.delete("yahoo_weather", "city_id == ?", new String[] {String.valueOf(woeid)});
  }

  /**
   * Writes one row per entry, starting at index 0, with the city id, date and the first
   * condition's icon; each entry needs at least one condition.
   */
  private void updateDBForeacst(ArrayList<Weather> weatherForecast, SQLiteDatabase db, int woeid) throws FileNotFoundException {
    ContentValues cv = new ContentValues();

    if (weatherForecast.get(0) != null) {
      String weather_id;
      for (int i = 0; i < weatherForecast.size(); i++) {
        Weather wr = weatherForecast.get(i);
        cv.put("city_id", woeid);
        cv.put("date", wr.time);
        // High and low come from the parser's night and morn fields and are stored as 273 + 0.55 ×
        // (value − 32); a value of 50 becomes 282.9 and 32 becomes 273.
        cv.put("high", 273 + 0.55*(wr.temperature.getNight()-32));
        cv.put("low", 273 + 0.55*(wr.temperature.getMorn()-32));
        weather_id = wr.getCurrentConditionList().get(0).getIcon();
        cv.put("icon", weather_id);
        cv.put("appWidgetId", this.appWidgetId);
        db.insert("yahoo_weather", null, cv);
        cv.clear();
      }
    }
  }


  @Override
  public void setAutoDetectLocation(boolean autoDetect) {
    // Read in doInBackground, so this must be set before execute().
    this.autoDetectedLocation = autoDetect;
  }

  @Override
  public void setCityId(int cityId) {
    this.cityId = cityId;
  }
}
