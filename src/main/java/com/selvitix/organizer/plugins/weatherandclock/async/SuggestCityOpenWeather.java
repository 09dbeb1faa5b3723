/*
 * Background city search for a suggestion list. The query string is sent as q with the client's
 * find request, and the reply is parsed into locations. Results that have a city name are then
 * added to the adapter on the UI thread.
 */
package com.selvitix.organizer.plugins.weatherandclock.async;

import android.os.AsyncTask;

import com.selvitix.organizer.plugins.weatherandclock.ConfigActivityWeatherClock;
import com.selvitix.organizer.plugins.weatherandclock.Location;
import com.selvitix.organizer.plugins.weatherandclock.WeatherHttpClient;
import com.selvitix.organizer.plugins.weatherandclock.parsers.JSONOpenWeatherParser;

import java.util.HashMap;

public class SuggestCityOpenWeather extends AsyncTask<String, Location[], Location[]> {

	private ConfigActivityWeatherClock.SuggestCityAdapter<Location> adapter;

	public SuggestCityOpenWeather(ConfigActivityWeatherClock.SuggestCityAdapter<Location> adapter){
		this.adapter = adapter;
	}

	@Override
	protected Location[] doInBackground(String... params) {
		WeatherHttpClient client = new WeatherHttpClient("find");
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("q", params[0]);
		client.setUrlParams(data);

		String result = client.getWeatherData();
		Location[] cityArray = null;
		// Any parse failure, including on a null or empty reply, leaves cityArray null.
		try{
			cityArray = JSONOpenWeatherParser.getCities(result);
		}catch (Exception e){
			// unparsable response: no suggestions
		}

		return cityArray;
	}

	@Override
	protected void onPostExecute(Location[] result) {
		if(result == null || result.length == 0)
			return;
		// Only entries with a non-empty city name reach the adapter, and a null or empty result
		// adds nothing.
		for(int i = 0; i < result.length; i++)
			if(!result[i].getCity().isEmpty())
				adapter.add(result[i]);
	}
	
}
