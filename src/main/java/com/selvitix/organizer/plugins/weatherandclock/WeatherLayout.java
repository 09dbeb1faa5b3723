/*
 * Chooses how the weather widget is laid out from its cell size and button position. Each constant
 * names a main layout resource, a forecast bitmask (daily 1, weekend 2, both 3, disabled 0) and
 * the layout for the current-weather text. getWeatherLayout tests its rules in order, returns the
 * first match and falls back to FULL.
 */
package com.selvitix.organizer.plugins.weatherandclock;

import com.selvitix.organizer.R;
import com.selvitix.organizer.State;

public enum WeatherLayout {
	
	FULL(R.layout.weather_square_main, WeatherLayout.FORECAST_BOTH, R.layout.weather_temp_text_letter),
	SMALL_TODAY(R.layout.weather_square_small_today, WeatherLayout.FORECAST_BOTH, R.layout.weather_temp_text_letter),
	NO_FORECAST(R.layout.weather_square_no_forecast_bottom, WeatherLayout.MODULE_DISABLED, R.layout.weather_temp_text_letter_small),
	NO_FORECAST_SIDE(R.layout.weather_square_no_forecast_side, WeatherLayout.MODULE_DISABLED, R.layout.weather_temp_text_letter),
	NO_WEEKEND(R.layout.weather_square_main, WeatherLayout.FORECAST_DAILY, R.layout.weather_temp_text_letter);
	
	private int mMainLayoutId;
	private int mForecastMode;
	private int mCurrentWeatherTextViewLayoutId;
	
	public static final int MODULE_DISABLED = 0x0;
	public static final int FORECAST_DAILY = 0x1;
	public static final int FORECAST_WEEKEND = 0x2;
	public static final int FORECAST_BOTH = FORECAST_DAILY | FORECAST_WEEKEND;
	
	/**
	 * This constructor leaves the text layout id at 0; every constant here uses the three-argument
	 * form.
	 */
	private WeatherLayout(int mainLayoutId, int forecastMode) {
		this.mMainLayoutId = mainLayoutId;
		this.mForecastMode = forecastMode;
	}
	
	private WeatherLayout(int mainLayoutId, int forecastMode, int currentWeatherTextViewLayoutId) {
		this(mainLayoutId, forecastMode);
		this.mCurrentWeatherTextViewLayoutId = currentWeatherTextViewLayoutId;
	}

	public int getMainLayoutId() {
		return mMainLayoutId;
	}

	public int getForecastMode() {
		return mForecastMode;
	}
	
	public int getCurrentWeatherTextViewLayoutId() {
		return mCurrentWeatherTextViewLayoutId;
	}

	/**
	 * E.g. 4 by 2 with bottom buttons gives NO_FORECAST; 4 wide by 3 high with bottom buttons
	 * gives SMALL_TODAY; 3 wide by 4 high with any other position gives NO_WEEKEND, as does 2 wide
	 * with bottom buttons; 5 by 4 with bottom buttons gives FULL.
	 */
	public static WeatherLayout getWeatherLayout(State state) {
		int sizeHorizontal = state.getCellsHorizontal();
		int sizeVertical = state.getCellsVerticval();
		State.ButtonsPosition buttonsPosition = state.getButttonsPosition();
		if(sizeVertical <= 2 && buttonsPosition == State.ButtonsPosition.BOTTOM)
			return WeatherLayout.NO_FORECAST;
		if(sizeVertical <= 2 && buttonsPosition != State.ButtonsPosition.BOTTOM)
			return WeatherLayout.NO_FORECAST_SIDE;
		if(buttonsPosition == State.ButtonsPosition.BOTTOM && sizeVertical == 3)
			return WeatherLayout.SMALL_TODAY;
		if(sizeHorizontal <= 3 && buttonsPosition != State.ButtonsPosition.BOTTOM || sizeHorizontal <= 2)
			return WeatherLayout.NO_WEEKEND;
		return WeatherLayout.FULL;
	}
	
}
