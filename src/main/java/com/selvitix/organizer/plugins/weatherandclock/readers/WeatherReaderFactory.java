/*
 * Chooses the reader class for a widget from the resource id stored in the ClockPlugin
 * preferences, and returns that widget's stored city id for the same resource. A missing resource
 * key falls back to the OpenWeather id, and each resource keeps its city id under its own key.
 */
package com.selvitix.organizer.plugins.weatherandclock.readers;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvitix.organizer.plugins.weatherandclock.WeatherResource;

public class WeatherReaderFactory {

  public static IWeatherReader getResource(Context context, int appWidgetId) {
    SharedPreferences config;
    IWeatherReader weatherReader;
    config = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE);
    int id = config.getInt(String.format("OWP-WeatherClock-Resource-Id-%d", appWidgetId), WeatherResource.OpenWeather.getID());
    // An id that matches neither resource also produces a WeatherReader.
    weatherReader = id == WeatherResource.OpenWeather.getID() ? new WeatherReader(context, appWidgetId) :
        id == WeatherResource.Yahoo.getID() ? new YahooWeatherReader(context, appWidgetId) : new WeatherReader(context, appWidgetId);

    return weatherReader;
  }

  public static int getCityId(Context context, int appWidgetId) {
    SharedPreferences config;
    config = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE);
    int id = config.getInt(String.format("OWP-WeatherClock-Resource-Id-%d", appWidgetId), WeatherResource.OpenWeather.getID());
    // Stays 0 when no city id was stored or when the resource id is unknown.
    int cityId=0;
    if (id == WeatherResource.OpenWeather.getID()) {
      cityId = config.getInt(String.format("OWP-WeatherClock-City-Id-%d", appWidgetId), 0);
    }
    else if (id == WeatherResource.Yahoo.getID()) {
      cityId = config.getInt(String.format("OWP-WeatherClock-City-Yahoo-Id-%d", appWidgetId), 0);
    }

    return cityId;
  }
}
