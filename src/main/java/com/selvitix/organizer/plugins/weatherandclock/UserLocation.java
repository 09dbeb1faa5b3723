/*
 * Returns the device's last known location, first from the provider getBestProvider picks for an
 * empty Criteria, then from the first provider in getAllProviders that has a fix. When none has
 * one it asks the network provider for a single update, delivered as a broadcast with the
 * UPDATE_LOCATION_POSITION action, and returns null for now. Each call also stores its result in
 * the static location field.
 */
package com.selvitix.organizer.plugins.weatherandclock;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

public class UserLocation {
	
	public static Location location;
	
	private static LocationManager locationManager;
	
	public static Location getLocation(Context context) {
		
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		String bestProvider = locationManager.getBestProvider(criteria, false);
		location = locationManager.getLastKnownLocation(bestProvider);
		
		if(location == null) {
			List<String> matchingProviders = locationManager.getAllProviders();
			for (String provider : matchingProviders) {
				location = locationManager.getLastKnownLocation(provider);
				if (location != null) {
					return location;
				}
			}
		}
		
		if (location == null) {
			final String PROVIDER = LocationManager.NETWORK_PROVIDER;
			// Fire off a request to the network location provider
			PendingIntent singleUpatePI = PendingIntent.getBroadcast(context, 0,
					new Intent("com.selvitix.organizer.plugins.weatherandclock.UPDATE_LOCATION_POSITION"), PendingIntent.FLAG_UPDATE_CURRENT);
			locationManager.requestSingleUpdate(PROVIDER, singleUpatePI);
		}
			
		return location;
	}
	
}
