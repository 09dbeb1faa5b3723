/*
 * Background city search against a places lookup. The query, a json format request and the APP_ID
 * key are sent as URL parameters, and JSONYahooWeather.getCities parses the reply. Locations that
 * have a city name are added to the suggestion adapter on the UI thread.
 */
package com.selvitix.organizer.plugins.weatherandclock.async;

import android.os.AsyncTask;

import com.selvitix.organizer.plugins.weatherandclock.ConfigActivityWeatherClock;
import com.selvitix.organizer.plugins.weatherandclock.Location;
import com.selvitix.organizer.plugins.weatherandclock.WeatherHttpClient;
import com.selvitix.organizer.plugins.weatherandclock.parsers.JSONYahooWeather;

import java.util.HashMap;

public class SuggestCityYahooWeather extends AsyncTask<String, Location[], Location[]> {

	private ConfigActivityWeatherClock.SuggestCityAdapter<Location> adapter;

	public SuggestCityYahooWeather(ConfigActivityWeatherClock.SuggestCityAdapter<Location> adapter){
		this.adapter = adapter;
	}

	@Override
	protected Location[] doInBackground(String... params) {
		WeatherHttpClient client = new WeatherHttpClient("");
		client.setBaseUrl(BASE_URL);
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("query", params[0]);
		data.put("format", "json");
		data.put("api_key", String.format("%s", APP_ID));
		client.setUrlParams(data);

		Location[] cityArray = null;

		// Checked both before and after the blocking fetch, so a cancelled task skips the request
		// or the parse. A cancelled task's result is never passed to onPostExecute.
		if(isCancelled())
			return cityArray;
		String result = client.getWeatherData();

		if(isCancelled())
			return cityArray;
		// getCities returns null for an empty reply and throws on malformed text, and both cases
		// leave cityArray null.
		try{
			cityArray = JSONYahooWeather.getCities(result);
		}catch (Exception e){
			// unparsable response: no suggestions
		}

		return cityArray;
	}

	@Override
	protected void onPostExecute(Location[] result) {
		if(result == null || result.length == 0)
			return;
		for(int i = 0; i < result.length; i++)
			if(!result[i].getCity().isEmpty())
				adapter.add(result[i]);
	}

	public static String APP_ID = "YOUR_FLICKR_API_KEY";
	private String BASE_URL = "https://api.flickr.com/services/rest/?method=flickr.places.find";
}
