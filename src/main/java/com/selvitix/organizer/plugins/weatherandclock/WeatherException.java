/*
 * Carries a weather error either as a string resource id or as text; the no-argument form uses the
 * generic unknown-error resource, and getMessageID stays -1 for errors built from text.
 */
package com.selvitix.organizer.plugins.weatherandclock;

import com.selvitix.organizer.R;

public class WeatherException {
	
	private int msgID = -1;
	
	private String msg;
	
	public WeatherException(int msgID) {
		this.msgID = msgID;
	}
	
	public WeatherException(String msg) {
		this.msg = msg;
	}
	
	public WeatherException() {
		this(R.string.weather_unknow_exception);
	}
	
	public int getMessageID() {
		return msgID;
	}
	
	public String getMessage() {
		return msg;
	}
	
}
