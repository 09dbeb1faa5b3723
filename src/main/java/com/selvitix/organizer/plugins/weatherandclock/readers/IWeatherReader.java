/*
 * Contract for forecast readers: choose location mode or a city id, then check the task's status.
 */
package com.selvitix.organizer.plugins.weatherandclock.readers;

import android.os.AsyncTask;

public interface IWeatherReader {
  public void setAutoDetectLocation(boolean autoDetect);
  public void setCityId(int cityId);
  public AsyncTask.Status getStatus();
}
