/*
 * Plain holder for one city's data, filled field by field through setters.
 */
package com.selvitix.organizer.plugins.weatherandclock;

/**
 * A city as returned by the weather services: id, name, display label and coordinates.
 */
public class Location {
	private int cityId;
	/**
	 * The city and country start as empty strings, so an unfilled Location shows blank text
	 * instead of null.
	 */
	private String city = "";
	private String country = "";
	/**
	 * The cityId and the coordinates stay 0 until set.
	 */
	private float longitude;
	private float latitude;

	public int getCityId() {
		return cityId;
	}

	public void setCityId(int cityId) {
		this.cityId = cityId;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	/** The label shown in the city suggestions, e.g. "Paris, FR". */
	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public float getLongitude() {
		return longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}
}
