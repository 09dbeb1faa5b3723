/*
 * Two weather data sources, each with a fixed numeric id, and a lookup from a stored id back to
 * its source.
 */
package com.selvitix.organizer.plugins.weatherandclock;

public enum WeatherResource {
    Yahoo {
        public int getID(){
            return 0;
        }
    },
    OpenWeather {
        public int getID(){
            return 1;
        }
    };
    public abstract int getID();

    public static WeatherResource getWeatherResourceById(int id){
        for(WeatherResource resource: WeatherResource.values()){
            if(resource.getID() == id)
                return resource;
        }
        // Any id that matches no source, for example 5, yields OpenWeather.
        return OpenWeather;
    }
}
