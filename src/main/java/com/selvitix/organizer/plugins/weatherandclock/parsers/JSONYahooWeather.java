/*
 * Parses two reply formats into the same models the OpenWeather parser fills. getCities unwraps a
 * callback-wrapped place search into Locations. getWeatherForecast walks query, results, channel
 * and item, and returns the current condition first, followed by one Weather per forecast day
 * dated in the zone of the publish time. getMappingIcon turns condition codes into icon ids such
 * as 11d. String fields are read with optString, so missing ones come back empty instead of
 * throwing.
 */
package com.selvitix.organizer.plugins.weatherandclock.parsers;

import android.text.TextUtils;
import android.util.Log;

import com.selvitix.organizer.plugins.weatherandclock.CurrentCondition;
import com.selvitix.organizer.plugins.weatherandclock.Location;
import com.selvitix.organizer.plugins.weatherandclock.Weather;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONYahooWeather {
    private static final String TAG = JSONYahooWeather.class.getSimpleName();

    public static Location[] getCities(String data) throws JSONException {

        // Null or empty input returns null rather than throwing, so callers see either null or an
        // array.
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        // Keeps only the text between the first ( and the last ). For example, cb({"places":{}})
        // gives the inner object. With no ( the start is 0, and with no ) substring throws
        // StringIndexOutOfBoundsException.
        String s = data.substring(data.indexOf("(")+1, data.lastIndexOf(")"));

        JSONObject placesObject = new JSONObject(s).getJSONObject("places");


        ArrayList<Location> cityList = new ArrayList<>();

        // placesObject is parsed again from its own text before the place array is read, and a
        // missing place array throws JSONException.
        JSONArray ja = new JSONObject(placesObject.toString()).getJSONArray("place");
        for (int i = 0; i < ja.length(); i++) {
            Location location = new Location();
            // woeid is read strictly, so a place without it fails the whole call.
            int city_id = getInt("woeid", ja.getJSONObject(i));
            String city_name = getString("woe_name", ja.getJSONObject(i));
            String countryName = getString("name", ja.getJSONObject(i));
            // A missing name comes back as an empty string, so the place falls back to its
            // _content text.
            if(TextUtils.isEmpty(countryName))
                countryName = getString("_content", ja.getJSONObject(i));
            location.setCityId(city_id);
            location.setCity(city_name);
            location.setCountry(countryName);
            cityList.add(location);
        }
        return cityList.toArray(new Location[cityList.size()]);
    }

    public static ArrayList<Weather> getWeatherForecast(String data) throws JSONException, ParseException {

        SimpleDateFormat weatherDateFormatUTC = new SimpleDateFormat("dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        SimpleDateFormat pubDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm a zzz", Locale.ENGLISH);
        ArrayList<Weather> forecast = new ArrayList<>();

        JSONObject jObj = new JSONObject(data);
        JSONObject jsonQuery = jObj.getJSONObject("query");
        JSONObject jsonResults = jsonQuery.getJSONObject("results");
        JSONObject jsonChannel = jsonResults.getJSONObject("channel");
        JSONObject jsonItem = jsonChannel.getJSONObject("item");

        String pubTime = getString("pubDate", jsonItem);
        // The explicit offset in each parsed string overrides this zone. With a +0100 offset, the
        // stored instant is 23:00:01 UTC on the previous day.
        weatherDateFormatUTC.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The pubDate is parsed to find its zone, and that zone's offset at the publish time is
        // written in RFC 822 form, e.g. "+0100".
        Date pubDate = pubDateFormat.parse(pubTime);
        SimpleDateFormat zoneFormat = new SimpleDateFormat("Z", Locale.ENGLISH);
        zoneFormat.setTimeZone(pubDateFormat.getTimeZone());
        String displayName = zoneFormat.format(pubDate);

        JSONObject currentWeatherObject = jsonItem.getJSONObject("condition");
        Weather currentWeather = new Weather();
        CurrentCondition cc = new CurrentCondition();

        cc.setDescr(getString("text", currentWeatherObject));
        cc.setIcon(getMappingIcon(getInt("code", currentWeatherObject)));
        currentWeather.addCurrentCondition(cc);
        // The current temperature goes into both the night and morning slots, and its time is the
        // moment of parsing rather than any time in the reply.
        currentWeather.temperature.setNight(Float.parseFloat(getString("temp", currentWeatherObject)));
        currentWeather.temperature.setMorn(Float.parseFloat(getString("temp", currentWeatherObject)));
        currentWeather.time = System.currentTimeMillis();
        forecast.add(currentWeather);

        JSONArray jsonForecastArray = jsonItem.getJSONArray("forecast");
        for (int i = 0; i < jsonForecastArray.length(); i++) {
            Weather weatherItem = new Weather();
            JSONObject jo = jsonForecastArray.getJSONObject(i);

            // For forecast days the high is stored in the night slot and the low in the morning
            // slot. An empty or missing value makes parseFloat throw NumberFormatException.
            weatherItem.temperature.setNight(Float.parseFloat(getString("high", jo)));
            weatherItem.temperature.setMorn(Float.parseFloat(getString("low", jo)));
            String getDate = getString("date", jo);
            // Each forecast is dated one second past midnight on its date in the zone above, e.g.
            // "12 Mar 2020" plus " 00:00:01 " plus the zone offset.
            weatherItem.time = weatherDateFormatUTC.parse(getDate + " 00:00:01 " + displayName).getTime();
            Log.d("Yahoo", weatherItem.time + " date " + getDate);
            CurrentCondition cc1 = new CurrentCondition();
            int code = getInt("code", jo);
            cc1.setIcon(getMappingIcon(code));
            cc1.setDescr(getString("text", jo));
            weatherItem.addCurrentCondition(cc1);
            forecast.add(weatherItem);
        }
        return forecast;
    }

    private static JSONObject getObject(String tagName, JSONObject jObj) throws JSONException {
        JSONObject subObj = jObj.getJSONObject(tagName);
        return subObj;
    }

    private static String getString(String tagName, JSONObject jObj) throws JSONException {
        return jObj.optString(tagName);
    }

    private static float getFloat(String tagName, JSONObject jObj) throws JSONException {
        return (float) jObj.getDouble(tagName);
    }

    private static int getInt(String tagName, JSONObject jObj) throws JSONException {
        return jObj.getInt(tagName);
    }

    /**
     * Branches are tested in order, so codes that fall in two ranges take the first match: 45 and
     * 47 map to thunder-storm rather than snow, and 44 to partly-cloudy.
     */
    private static String getMappingIcon(int code) {

        if (code >= 0 && code <= 4 || code >= 37 && code <= 39 || code == 45 || code == 47) { // thunder-storm
            return "11d";
        } else if (code >= 5 && code <= 11 || code == 40) { // rain
            return "09d";
        } else if (code == 28 || code == 30 || code == 44) { // partly-cloudy
            return "02d";
        } else if (code >= 19 && code <= 26 || code == 3200) { // overcast
            return "03d";
        } else if (code == 27 || code == 29) { // cloudy-night
            return "02n";
        } else if (code == 31 || code == 33) { // night
            return "01n";
        } else if (code == 32 || code == 34 || code == 36) { // sunny
            return "01d";
        } else if (code >= 13 && code <= 18 || code == 35 || code >= 41 && code <= 46) { // snow
            return "13d";
        } else {
            // Codes that match no branch, for example 12, get the same overcast icon as 3200.
            return "03d";
        }
    }
}
