/*
 * Turns OpenWeather JSON replies into model objects. getWeatherForecast builds a list whose first
 * element holds only the city from the top-level city object, followed by one Weather per list
 * entry with its time, temperatures and conditions. getCities turns a search reply into Location
 * rows. Both read fields through helpers that throw JSONException on a missing or mistyped field,
 * so one bad entry fails the whole call. The static responceCode is shared by every call.
 */
package com.selvitix.organizer.plugins.weatherandclock.parsers;

import com.selvitix.organizer.plugins.weatherandclock.CurrentCondition;
import com.selvitix.organizer.plugins.weatherandclock.Location;
import com.selvitix.organizer.plugins.weatherandclock.Weather;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONOpenWeatherParser {
    /**
     * Holds the reply's cod during a parse and is reset to 0 only after a full parse. After a
     * later JSONException it still holds the failed reply's cod, and if cod itself is missing it
     * keeps its previous value.
     */
    public static int responceCode;
    public static ArrayList<Weather> getWeatherForecast(String data, boolean createDaily) throws JSONException{
        ArrayList<Weather> forecast = new ArrayList<>();
        JSONObject jObj = new JSONObject(data);

        responceCode = getInt("cod", jObj);

        // Index 0 is the location-only entry, so forecast entries start at index 1.
        Weather w = getLocation(jObj);
        forecast.add(w);

        JSONArray ja = jObj.getJSONArray("list");

        for(int i = 0; i < ja.length(); i++){
            Weather temp_weather = new Weather();
            JSONObject jo = ja.getJSONObject(i);
            temp_weather.time = getInt("dt", jo);
            // createDaily selects the daily reply shape, whose temp object supplies day, min, max,
            // night, eve and morn. Otherwise the main object supplies temp, temp_min and temp_max,
            // and night, eve and morn are not set here.
            if(!createDaily){
                JSONObject mainObj = getObject("main", jo);
                temp_weather.temperature.setTemp(getFloat("temp", mainObj));
                temp_weather.temperature.setMinTemp(getFloat("temp_min", mainObj));
                temp_weather.temperature.setMaxTemp(getFloat("temp_max", mainObj));
            }else{
                JSONObject tempObj = getObject("temp", jo);
                temp_weather.temperature.setTemp(getFloat("day", tempObj));
                temp_weather.temperature.setMinTemp(getFloat("min", tempObj));
                temp_weather.temperature.setMaxTemp(getFloat("max", tempObj));
                temp_weather.temperature.setNight(getFloat("night", tempObj));
                temp_weather.temperature.setEve(getFloat("eve", tempObj));
                temp_weather.temperature.setMorn(getFloat("morn", tempObj));
            }
            JSONArray jArr = jo.getJSONArray("weather");
            // Each element of the weather array becomes its own condition, so one entry can carry
            // several conditions.
            for(int j = 0; j < jArr.length(); j++){
                JSONObject JSONWeather = jArr.getJSONObject(j);
                CurrentCondition cc = new CurrentCondition();
                cc.setWeatherId(getInt("id", JSONWeather));
                cc.setCondition(getString("main", JSONWeather));
                cc.setDescr(getString("description", JSONWeather));
                cc.setIcon(getString("icon", JSONWeather));
                temp_weather.addCurrentCondition(cc);
            }
            forecast.add(temp_weather);
        }
        responceCode = 0;
        return forecast;
    }
	
	public static Location[] getCities(String data) throws JSONException, NullPointerException {
		JSONObject jObj = new JSONObject(data);

		JSONArray ja = jObj.getJSONArray("list");
		// The array is sized from the list, so each entry fills its own slot and an empty list
		// gives an empty array.
		Location[] cityList = new Location[ja.length()];

		for(int i = 0; i < ja.length(); i++){
			Location location = new Location();
			int city_id = getInt("id", ja.getJSONObject(i));

			String city_name = getString("name", ja.getJSONObject(i));
			JSONObject sysObj = getObject("sys", ja.getJSONObject(i));
			String country = getString("country" , sysObj);
			JSONObject coordObj = getObject("coord", ja.getJSONObject(i));

			float longitude = getFloat("lon", coordObj);
			float latitude = getFloat("lat", coordObj);

			location.setCityId(city_id);
			location.setCity(city_name);
			// The country field gets a display label that joins the name and country, for example
			// London and GB give London, GB.
			location.setCountry(String.format("%s, %s", city_name, country));
			location.setLongitude(longitude);
			location.setLatitude(latitude);
			cityList[i] = location;
		}
		return cityList;
	}
	
	private static Weather getLocation(JSONObject jObj) throws JSONException {
		Weather weather = new Weather();
		Location location = new Location();
		
		JSONObject coordObj = getObject("city", jObj);
		location.setCityId(getInt("id", coordObj));
		location.setCountry(getString("country", coordObj));
		location.setCity(getString("name", coordObj));
		// coordObj is reused: after the city fields are read, it is pointed at the city's nested
		// coord object.
		coordObj = getObject("coord", coordObj);
		location.setLatitude(getFloat("lat", coordObj));
		location.setLongitude(getFloat("lon", coordObj));
		weather.location = location;
		return weather;
	}

	private static JSONObject getObject(String tagName, JSONObject jObj) throws JSONException{
		JSONObject subObj = jObj.getJSONObject(tagName);
		return subObj;
	}
	
	private static String getString(String tagName, JSONObject jObj) throws JSONException {
		return jObj.getString(tagName);
	}

	private static float getFloat(String tagName, JSONObject jObj) throws JSONException {
		// The double is narrowed to float, so very precise coordinates lose digits.
		return (float) jObj.getDouble(tagName);
	}
	
	private static int getInt(String tagName, JSONObject jObj) throws JSONException {
		return jObj.getInt(tagName);
	}
}
