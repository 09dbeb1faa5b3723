/*
 * Holds what one weather entry reports (id, main condition, description and icon code), filled
 * through setters.
 */
package com.selvitix.organizer.plugins.weatherandclock;

/**
 * One weather condition of a forecast slot; the icon is the OpenWeatherMap icon code (e.g. "01d").
 */
public class CurrentCondition {
	private int weatherId;
	private String condition;
	private String descr;
	private String icon;

	public void setWeatherId(int weatherId) {
		this.weatherId = weatherId;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	/**
	 * Returns null until setIcon has been called.
	 */
	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
}
