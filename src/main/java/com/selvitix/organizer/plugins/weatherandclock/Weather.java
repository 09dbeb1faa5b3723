/*
 * Holds one forecast slot. Conditions are appended one at a time, and temperatures are set on the
 * nested Temperature object, which is created with the slot so it is never null.
 */
package com.selvitix.organizer.plugins.weatherandclock;

import java.util.ArrayList;
import java.util.List;

/**
 * One forecast slot: its time (ms), temperatures and weather conditions. The first element of a
 * parsed forecast carries the city in location.
 */
public class Weather {
	/**
	 * Null unless set; this class itself never fills it.
	 */
	public Location location;
	public long time;
	public Temperature temperature = new Temperature();
	/**
	 * getCurrentConditionList returns this list itself, not a copy, so callers that change it
	 * change the slot.
	 */
	private List<CurrentCondition> currentConditionList = new ArrayList<CurrentCondition>();

	public void addCurrentCondition(CurrentCondition condition) {
		currentConditionList.add(condition);
	}

	public List<CurrentCondition> getCurrentConditionList() {
		return currentConditionList;
	}

	/**
	 * Temperatures of a slot: temp/min/max, and the day parts night/eve/morn of a daily forecast
	 * (the Yahoo reader keeps the day's high in night and the low in morn).
	 */
	public static class Temperature {
		/**
		 * All six values are 0 until set, so an unset day part reads as 0 degrees.
		 */
		private float temp;
		private float minTemp;
		private float maxTemp;
		private float night;
		private float eve;
		private float morn;

		public float getTemp() {
			return temp;
		}

		public void setTemp(float temp) {
			this.temp = temp;
		}

		public float getMinTemp() {
			return minTemp;
		}

		public void setMinTemp(float minTemp) {
			this.minTemp = minTemp;
		}

		public float getMaxTemp() {
			return maxTemp;
		}

		public void setMaxTemp(float maxTemp) {
			this.maxTemp = maxTemp;
		}

		public float getNight() {
			return night;
		}

		public void setNight(float night) {
			this.night = night;
		}

		public float getEve() {
			return eve;
		}

		public void setEve(float eve) {
			this.eve = eve;
		}

		public float getMorn() {
			return morn;
		}

		public void setMorn(float morn) {
			this.morn = morn;
		}
	}
}
