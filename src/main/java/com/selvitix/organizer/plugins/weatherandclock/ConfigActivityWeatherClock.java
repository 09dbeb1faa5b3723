/*
 * Hosts the settings screen for one organizer widget's clock-and-weather plugin and stores every
 * choice in the "ClockPlugin" preferences under keys suffixed with the widget id. onCreate reads
 * the widget id from the launch extras, picks a layout by text direction and builds either the
 * weather panel or the clock panel, depending on the weather checkbox. Most choices live in static
 * fields until the save button writes them. The weather-enabled flag, auto-detect flag, chosen
 * city and widget size are committed as soon as they change. Typing a city name starts a
 * background suggestion task whose results fill the drop-down adapter.
 */
package com.selvitix.organizer.plugins.weatherandclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvitix.organizer.OfficeWidgetConfiguration;
import com.selvitix.organizer.OfficeWidgetProvider;
import com.selvitix.organizer.R;
import com.selvitix.organizer.State;
import com.selvitix.organizer.local.utils.DialogUtils;
import com.selvitix.organizer.local.utils.Trial;
import com.selvitix.organizer.local.utils.Utils;
import com.selvitix.organizer.local.utils.WidgetSize;
import com.selvitix.organizer.plugins.weatherandclock.async.SuggestCityOpenWeather;
import com.selvitix.organizer.plugins.weatherandclock.async.SuggestCityYahooWeather;
import com.selvitix.organizer.theme.Theme;

import java.io.File;
import java.util.Arrays;

public class ConfigActivityWeatherClock extends Activity{

	/**
	 * Id of the widget being configured; every preference key is formatted with it, so each widget
	 * instance keeps its own settings.
	 */
	private int appWidgetId;
	public static final String PREFS_NAME = "ClockPlugin";
	/**
	 * Each key is a format pattern whose %d is replaced by the widget id, e.g.
	 * "OWP-WeatherEnabled-%d" becomes "OWP-WeatherEnabled-7" for widget 7.
	 */
	public static final String PREFS_WEATHER_ENABLED = "OWP-WeatherEnabled-%d";
	public static final String PREFS_CLOCK_THEME = "OWP-Clock-theme-%d";
	public static final String PREFS_CLOCK_STR_SIZE = "OWP-Clock-strSize-%d";
	public static final String PREFS_CLOCK_INTERVAL = "OWP-Clock-Interval-%d";

	public static final String PREFS_WEATHER_INTERVAL = "OWP-WeatherClock-Interval-%d";	
	public static final String PREFS_WEATHER_AUTO_DETECT_LOCATION = "OWP-WeatherClock-Autodetect-location-%d";	
	public static final String PREFS_WEATHER_CITY_NAME_OPEN_WEATHER = "OWP-WeatherClock-City-Name-%d";	
	public static final String PREFS_WEATHER_CITY_NAME_YAHOO_WEATHER = "OWP-WeatherClock-City-Yahoo-Name-%d";	
	public static final String PREFS_WEATHER_CITY_ID_OPEN_WEATHER = "OWP-WeatherClock-City-Id-%d";	
	public static final String PREFS_WEATHER_CITY_ID_YAHOO_WEATHER = "OWP-WeatherClock-City-Yahoo-Id-%d";
	public static final String PREFS_WEATHER_UNIT_TEMPERATURE = "OWP-WeatherClock-Unit-Temperature-%d";
	public static final String PREFS_WEATHER_LAST_UPDATE_TIME = "OWP-WeatherClock-LastUpdateTime-%d";
	public static final String PREFS_WEATHER_LATITUDE = "OWP-WeatherClock-Latitude-%d";
	public static final String PREFS_WEATHER_LONGITUDE = "OWP-WeatherClock-Longitude-%d";
	public static final String PREFS_WEATHER_RESOURCE = "OWP-WeatherClock-Resource-Id-%d";
	public static final String IMAGE_FOLDER = File.separator + "weather_icons" + File.separator;
		
	private Resources res;
	private Context context=this;

	/**
	 * Index into intervals of the selected weather update interval; static, so it outlives this
	 * activity instance and is shared by every screen opened in the same process.
	 */
	public static int intervalNowNumber = 0;
	public static int unitTemperatureNumber = 0;
	/**
	 * Update intervals offered in the spinner; each value divided by 60 gives the number shown
	 * beside the hour label. They must stay in ascending order, since the stored value is looked
	 * up with a binary search.
	 */
	public static int[] intervals = {60, 120, 180, 240};
	
	/**
	 * Selected clock theme, 0 for regular and 1 for electronic, and the index of the chosen clock
	 * size; both are static and written on save.
	 */
	private static int clkTheme = 0;
	private static int strSize = 0;

	public static final int[] sizes = {R.string.size_2x2, R.string.size_3x3, R.string.size_4x4};
	/**
	 * Spinner labels, rebuilt from resources each time the matching panel is set up.
	 */
	String[] names = new String[intervals.length];
	String[] nameSizes = new String[sizes.length];

	/**
	 * 1 when the plugin is being added rather than edited; it only changes the save button's text.
	 */
	private int pluginAdd;

	public static int DEFAULT_INTERVAL = 60;
	private AlertDialog interval_dialog;
	private AlertDialog unitDialog;

	private AutoCompleteTextView locationEdit;
	private CheckBox mAutoDetect;
    /**
     * The running city suggestion task, kept so a newer query can cancel it.
     */
    AsyncTask<String, Location[], Location[]> read;
    private SuggestCityAdapter<Location> adapter;
	private CheckBox mWeatherEnabled;
	private CheckBox mWeatherResource;
	private static WeatherResource weatherResourceId = WeatherResource.OpenWeather;
	private WidgetSize widgetSize;

	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		res = getResources();
		// A launch without extras, or with an invalid widget id, ends the activity.
		Bundle parameters = getIntent().getExtras();
		if(parameters != null) {
			appWidgetId = parameters.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
            pluginAdd = parameters.getInt("PluginAdd");
 			if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
				finish();
		}
		else
			finish();
	
		setTitle(R.string.clock_label);

		if (res.getString(R.string.text_align).equals("right")) {
			setContentView(R.layout.config_activity_clock_right);
		} else {
			setContentView(R.layout.config_activity_clock);
		}
		
		// Initial size, used on save unless setWidgetSizeSpinner replaces it from stored values.
		widgetSize = OfficeWidgetProvider.getWidgetSize(appWidgetId, this);
		
		initViews();
	}

	private void initViews() {
		setWeatherEnabled();
		// Only one of the two panels is shown; the weather checkbox decides which one is built
		// now.
		if(mWeatherEnabled.isChecked()){
			findViewById(R.id.config_clock).setVisibility(View.GONE);
			findViewById(R.id.config_weather).setVisibility(View.VISIBLE);
			setWeatherViews();
		} else {
			findViewById(R.id.config_clock).setVisibility(View.VISIBLE);
			findViewById(R.id.config_weather).setVisibility(View.GONE);
			setClockViews();
		}
		setSaveButton();
	}

	private void setWeatherEnabled() {
		SharedPreferences config = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		mWeatherEnabled = (CheckBox) findViewById(R.id.cbWeatherEnabled);
		// Weather defaults to on for a widget with no stored flag; toggling it commits at once and
		// rebuilds the other panel, without waiting for save.
		mWeatherEnabled.setChecked(config.getBoolean(String.format(PREFS_WEATHER_ENABLED, appWidgetId), true));
		mWeatherEnabled.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences config = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
				config.edit().putBoolean(String.format(PREFS_WEATHER_ENABLED, appWidgetId), isChecked).commit();
				if(isChecked){
					findViewById(R.id.config_clock).setVisibility(View.GONE);
					findViewById(R.id.config_weather).setVisibility(View.VISIBLE);
					setWeatherViews();
				} else {
					findViewById(R.id.config_clock).setVisibility(View.VISIBLE);
					findViewById(R.id.config_weather).setVisibility(View.GONE);
					setClockViews();
				}
			}
		});
	}

	private void setClockViews() {
		Theme currentTheme = State.getState(context, appWidgetId).getTheme();
		// The clock options don't apply under the NOKIA theme, so both spinners are replaced by a
		// disabled "unavailable" entry.
		if(currentTheme==Theme.NOKIA){
			disableClockViews();
		} else{
			setClockSizeSpinner();
			setClockThemeViews();
		}
	}

	private void disableClockViews() {
		Spinner clockSize = DialogUtils.setSpinner(this, R.id.strsize_spinner, new String[]{getString(R.string.clock_size_unavailable)}, 0);
		clockSize.setEnabled(false);
		Spinner disSpinner = DialogUtils.setSpinner(this, R.id.spinnerThemeClockUnavailable, new String[]{getString(R.string.clock_size_unavailable)}, 0);

		disSpinner.setEnabled(false);
		findViewById(R.id.spinnerThemeClockUnavailable).setVisibility(View.VISIBLE);
		findViewById(R.id.rbClocktheme).setVisibility(View.GONE);
		findViewById(R.id.layout_theme_clock_electronic).setVisibility(View.GONE);
	}

	private void setWeatherViews() {
		// The manual widget size choice is offered only below API level 16.
		if(Build.VERSION.SDK_INT < 16){
			setWidgetSizeSpinner();
		}
		setWeatherUpdateIntervalViews();
		setWeatherTemperatureUnitSelector();
		// Auto-detect must be set up before the city field, because the field's enabled state is
		// read from mAutoDetect.
		setWeatherCityAutoDetect();
		setWeatherCityEditText();
		setWeatherResourceViews();
	}

	private void setWidgetSizeSpinner() {
		findViewById(R.id.widget_size_spinner_layout).setVisibility(View.VISIBLE);
		// Reads the stored pixel size from the separate "OfficeWidgetPrefsTest" file, falling back
		// to the cell size found in onCreate, and maps it to a WidgetSize.
		SharedPreferences config = getSharedPreferences("OfficeWidgetPrefsTest", Activity.MODE_PRIVATE);
		int width = config.getInt(String.format("PixelSizeHorizontal-%d", appWidgetId), widgetSize.getCellsWidth());
		int height = config.getInt(String.format("PixelSizeVertical-%d", appWidgetId), widgetSize.getCellsHeight());
		widgetSize = WidgetSize.getWidgetSize(width,  height);

		final WidgetSize[] widgetSizesAll = {WidgetSize.SIZE_4X3, WidgetSize.SIZE_3X3, WidgetSize.SIZE_4X2, WidgetSize.SIZE_3X2};
		String[] widgetSizeNames = new String[widgetSizesAll.length];
		for (int i = 0; i < widgetSizesAll.length; i++) {
			widgetSizeNames[i] = getString(widgetSizesAll[i].getDescriptionResId());
		}
		// Finds the position of the current size in widgetSizesAll so the spinner opens on it.
		int widgetSizeIndex = 0;
		for (WidgetSize size : widgetSizesAll) {
			if (widgetSize == size) {
				break;
			} else {
				++widgetSizeIndex;
			}
		}
		Spinner widgetSizeSpinner = DialogUtils.setSpinner(this, R.id.widget_size_spinner, widgetSizeNames, widgetSizeIndex);
		widgetSizeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This local widgetSize hides the field, so a selection changes only the
                // SizeHorizontal/SizeVertical keys committed here, not the size written on save.
                WidgetSize widgetSize = widgetSizesAll[position];
                getSharedPreferences("OfficeWidgetPrefsTest", Activity.MODE_PRIVATE).edit()
        		.putInt(String.format("SizeHorizontal-%d", appWidgetId), widgetSize.getCellsWidth())
        		.putInt(String.format("SizeVertical-%d", appWidgetId), widgetSize.getCellsHeight())
        		.commit();
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });
	}

	private void setSaveButton() {
		Button sb = (Button) findViewById(R.id.save_button);
		// Shows "add" when pluginAdd is 1 and "apply" otherwise; the save action is the same
		// either way.
		if (pluginAdd == 1) {
			sb.setText(R.string.plugin_add);
		}else{
			sb.setText(R.string.plugin_apply);
		}
		sb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

				if(prefs != null) {
					SharedPreferences.Editor editor = prefs.edit();
					// The clock values are written whichever panel is visible; the weather values
					// only when weather is on, as only then were they loaded for this widget.
					editor.putInt(String.format(PREFS_CLOCK_STR_SIZE, appWidgetId), strSize);
					editor.putInt(String.format(PREFS_CLOCK_STR_SIZE, appWidgetId), strSize);
					editor.putInt(String.format(PREFS_CLOCK_THEME, appWidgetId), clkTheme);
					if (mWeatherEnabled.isChecked()) {
						// The interval is saved as minutes from intervals, not as the spinner
						// index; e.g. index 1 stores 120.
						editor.putInt(String.format(PREFS_WEATHER_INTERVAL, appWidgetId), intervals[intervalNowNumber]);
						editor.putInt(String.format(PREFS_WEATHER_UNIT_TEMPERATURE, appWidgetId), unitTemperatureNumber);
						editor.putInt(String.format(PREFS_WEATHER_RESOURCE, appWidgetId), weatherResourceId.getID());
					}
					// The last update time is stored as 0 on every save, whichever panel is shown.
					editor.putLong(String.format(PREFS_WEATHER_LAST_UPDATE_TIME, appWidgetId), 0);
					editor.putInt(String.format("PixelSizeHorizontal-%d", appWidgetId), widgetSize.getCellsWidth());
					editor.putInt(String.format("PixelSizeVertical-%d", appWidgetId), widgetSize.getCellsHeight());
					editor.commit();
				}

				if (interval_dialog != null) {
					interval_dialog.dismiss();
				}
				if (unitDialog != null) {
					unitDialog.dismiss();
				}
				
				Intent retIntent = new Intent();				
				// Returns RESULT_OK to the caller with an empty intent and closes the screen.
				setResult(RESULT_OK, retIntent);
				finish();
			}
		});
	}

	private void setWeatherUpdateIntervalViews(){
		SharedPreferences config = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);

		// The stored interval defaults to intervals[2] (180), and binarySearch turns the stored
		// value back into a spinner index.
		intervalNowNumber = Arrays.binarySearch(intervals,config.getInt(String.format(PREFS_WEATHER_INTERVAL, appWidgetId), intervals[2]));
		int hourLabel = R.string.hour_label;
		for (int i=0; i<intervals.length; i++) {
			int c = intervals[i]/60;
			hourLabel = R.string.hour_label;
			int  n = c % 10;
			// Choose the plural form of the hour label by the last digits of the number
			if (n != 0 && n < 5 && (c/10)%10 != 1) {
				if (n > 1 && n < 5) {
					hourLabel = R.string.hour_label_2_4;	
				} else if (n == 1)  {
					hourLabel = R.string.hour_label;	
				}
			} else {
				hourLabel = R.string.hours_label;
			}
			// Builds labels such as "2 " + hour label + " " for each interval.
			names[i] = c + " " + res.getString(hourLabel) + " ";
		}

		Spinner clocksp =  DialogUtils.setSpinner(this, R.id.interval_spinner, names, intervalNowNumber);
		clocksp.setOnItemSelectedListener(new OnItemSelectedListener() {			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				intervalNowNumber = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

	private void setWeatherTemperatureUnitSelector() {
		String[] unitsName = getResources().getStringArray(R.array.units_temperature);
		SharedPreferences config = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);		
		// The unit is stored as its position in the units_temperature array, defaulting to the
		// first entry.
		unitTemperatureNumber = config.getInt(String.format(PREFS_WEATHER_UNIT_TEMPERATURE, appWidgetId), 0);
		Spinner unitsSpn =  DialogUtils.setSpinner(this, R.id.unit_temperature_spinner, unitsName, unitTemperatureNumber);
		unitsSpn.setOnItemSelectedListener(new OnItemSelectedListener() {			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				unitTemperatureNumber = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}
	
	private void setWeatherCityEditText(){
		SharedPreferences config = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		locationEdit = (AutoCompleteTextView) findViewById(R.id.location_city);
		// Manual entry is disabled while auto-detect is on.
		locationEdit.setEnabled(!mAutoDetect.isChecked());
		// Each weather source keeps its own city name and id, so the field shows the name stored
		// for the current source.
		if(weatherResourceId.equals(WeatherResource.OpenWeather)){
			locationEdit.setText(config.getString(String.format(PREFS_WEATHER_CITY_NAME_OPEN_WEATHER, appWidgetId), ""));
		} else {
			locationEdit.setText(config.getString(String.format(PREFS_WEATHER_CITY_NAME_YAHOO_WEATHER, appWidgetId), ""));
		}
		adapter = new SuggestCityAdapter<Location>(context, android.R.layout.simple_spinner_dropdown_item);
		locationEdit.setAdapter(adapter);
		locationEdit.addTextChangedListener(suggestCityTextChangeListener);
		locationEdit.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Picking a suggestion stores both the city name and its numeric id under the
				// current source's keys, committed immediately.
				Location selectedLocation = adapter.getItem(position);
				locationEdit.setText(selectedLocation.getCity());
				if(weatherResourceId.equals(WeatherResource.OpenWeather)){
					getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE).edit()
		    		.putString(String.format(PREFS_WEATHER_CITY_NAME_OPEN_WEATHER, appWidgetId), selectedLocation.getCity())
		        	.putInt(String.format(PREFS_WEATHER_CITY_ID_OPEN_WEATHER, appWidgetId), selectedLocation.getCityId())
		        	.commit();		        
				} else {
					getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE).edit()
		    		.putString(String.format(PREFS_WEATHER_CITY_NAME_YAHOO_WEATHER, appWidgetId), selectedLocation.getCity())
		        	.putInt(String.format(PREFS_WEATHER_CITY_ID_YAHOO_WEATHER, appWidgetId), selectedLocation.getCityId())
		        	.commit();
				}
			}
		});
	}

	private void setWeatherCityAutoDetect() {
		SharedPreferences config = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		mAutoDetect = (CheckBox) findViewById(R.id.isAutoLocationDetecting);
		// Auto-detect defaults to on; the change is committed at once, and the city field is
		// enabled only while it is off.
		mAutoDetect.setChecked(config.getBoolean(String.format(PREFS_WEATHER_AUTO_DETECT_LOCATION, appWidgetId), true));
		mAutoDetect.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE)
					.edit().putBoolean(String.format(PREFS_WEATHER_AUTO_DETECT_LOCATION, appWidgetId), isChecked)
					.commit();
				locationEdit.setEnabled(!isChecked);
			}
		});
	}

	private void setClockSizeSpinner(){
		findViewById(R.id.strsize_spinner).setEnabled(true);
		for(int i=0; i<sizes.length; i++){
			nameSizes[i] = res.getString(sizes[i]);
		}
		SharedPreferences config = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);		
		// The size is stored as its index in sizes, defaulting to the first entry.
		strSize = config.getInt(String.format(PREFS_CLOCK_STR_SIZE, appWidgetId), 0);

		Spinner clockSize = DialogUtils.setSpinner(this, R.id.strsize_spinner, nameSizes, strSize);
		clockSize.setOnItemSelectedListener(new OnItemSelectedListener() {			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				strSize = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}
	
	private void setClockThemeViews() {

		findViewById(R.id.rbClocktheme).setEnabled(true);
		RadioButton rb;

		SharedPreferences config = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		// Electronic (1) is the default theme when none is stored.
		clkTheme = config.getInt(String.format(PREFS_CLOCK_THEME, appWidgetId), 1);

		// Outside advanced mode, after the trial has expired, the theme is forced to regular and
		// the electronic option is replaced by a layout with an unlock prompt.
		if (!OfficeWidgetConfiguration.advancedMode && Trial.isTrialPeriodExpired(context)) {
			clkTheme = 0;
			rb = (RadioButton)findViewById(R.id.rbThemeClockRegular);
			rb.setChecked(true);
			rb = (RadioButton)findViewById(R.id.rbThemeClockElectronic);
			rb.setVisibility(View.GONE);

			LinearLayout ll = (LinearLayout)findViewById(R.id.layout_theme_clock_electronic);
			ll.setVisibility(View.VISIBLE);
		} else { 
			if (clkTheme == 1)
				rb = (RadioButton)findViewById(R.id.rbThemeClockElectronic);
			else
				rb = (RadioButton)findViewById(R.id.rbThemeClockRegular);
			rb.setChecked(true);
		}


		TextView textThemeElectronic = (TextView) findViewById(R.id.text_theme_electronic);
		textThemeElectronic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the prompt broadcasts a request to open the main configuration in buy
				// mode and closes this screen.
				Intent intent = new Intent("com.selvitix.organizer.OPEN_CONFIG_ACTIVITY");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("buy_mode", true);
				intent.putExtra("appWidgetId", 1);
				context.sendBroadcast(intent);
				finish();
			}
		});
	}

	public void onRadioButtonClicked(View view) {			
		// In the locked state, tapping regular needs no action, and any other choice snaps back to
		// regular with a dialog.
		if (!OfficeWidgetConfiguration.advancedMode && Trial.isTrialPeriodExpired(context)) {
			if(view.getId() == R.id.rbThemeClockRegular){
				return;
			}
			clkTheme = 0;
			RadioButton rb = (RadioButton)findViewById(R.id.rbThemeClockRegular);
			rb.setChecked(true);
			Utils.showAlertDialog(this, R.string.free_mode, R.string.buy_extra_pack_to_unlock);
		} else {
			// Otherwise the theme becomes 1 only for the electronic button and 0 for any other
			// view.
			clkTheme = 0;
			if (view.getId() == R.id.rbThemeClockElectronic) {
				clkTheme = 1;
			}
		}
	}
	private void setWeatherResourceViews(){
		RadioButton rb;
		SharedPreferences config = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);		
		// Reads the stored source id, defaulting to OpenWeather's id, and applies the same trial
		// lock as the clock theme, which hides the Yahoo option.
		weatherResourceId = WeatherResource.getWeatherResourceById(config.getInt(String.format(PREFS_WEATHER_RESOURCE, appWidgetId), WeatherResource.OpenWeather.getID()));
		if (!OfficeWidgetConfiguration.advancedMode && Trial.isTrialPeriodExpired(context)) {
			weatherResourceId =  WeatherResource.OpenWeather;
			rb = (RadioButton)findViewById(R.id.rbOpenWeather);
			rb.setChecked(true);
			rb = (RadioButton)findViewById(R.id.rbYahooWeather);
			rb.setVisibility(View.GONE);

			LinearLayout ll = (LinearLayout)findViewById(R.id.layoutWeatherYahooUnavailable);
			ll.setVisibility(View.VISIBLE);
		} else { 
			if (weatherResourceId.equals(WeatherResource.Yahoo)){
				rb = (RadioButton)findViewById(R.id.rbYahooWeather);
			}else {
				rb = (RadioButton)findViewById(R.id.rbOpenWeather);
			}
			rb.setChecked(true);
		}
	}

	public void onWeatherResourceRadioButtonClicked(View view) {
		// In the locked state, any choice other than OpenWeather is reverted with a dialog;
		// otherwise the source is Yahoo only for the Yahoo button.
		if (!OfficeWidgetConfiguration.advancedMode && Trial.isTrialPeriodExpired(context)) {
			if(view.getId() != R.id.rbOpenWeather){
				RadioButton rb = (RadioButton)findViewById(R.id.rbOpenWeather);
				rb.setChecked(true);
				weatherResourceId = WeatherResource.OpenWeather;
				Utils.showAlertDialog(this, R.string.free_mode, R.string.buy_extra_pack_to_unlock);
			}
		} else {
			weatherResourceId = WeatherResource.OpenWeather;
			if (view.getId() == R.id.rbYahooWeather) {
				weatherResourceId = WeatherResource.Yahoo;
			}
		}
		// Reloads the city name stored for the chosen source. Setting the text also fires the
		// suggestion listener, so a name of two or more characters starts a new lookup.
		SharedPreferences config = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		if(weatherResourceId.equals(WeatherResource.OpenWeather)){
			locationEdit.setText(config.getString(String.format(PREFS_WEATHER_CITY_NAME_OPEN_WEATHER, appWidgetId), ""));
		} else {
			locationEdit.setText(config.getString(String.format(PREFS_WEATHER_CITY_NAME_YAHOO_WEATHER, appWidgetId), ""));
		}
	}


	/**
	 * Drop-down adapter for city suggestions; its items are Location objects, and each row shows
	 * the location's country.
	 */
	public class SuggestCityAdapter<T> extends ArrayAdapter<T> implements Filterable {
		private Filter filter = new Filter() {

			// The filter matches nothing itself: it reports the current item count when there is a
			// constraint, or an empty result for null.
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				if (constraint != null) {
					filterResults.count = getCount();
				}
				return filterResults;
			}

			protected void publishResults(CharSequence contraint, FilterResults results) {
				// Publishing always clears the list; the change is announced only when the
				// reported count was above zero.
				clear();
				if ((results != null) && (results.count > 0)) {
					notifyDataSetChanged();
				}
			}
		};

		public SuggestCityAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		public Filter getFilter() {
			return filter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Inflates a standard one-line row only when no recycled view is passed in.
			if (v == null) {
				LayoutInflater vi;
				vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(android.R.layout.simple_list_item_1, null);
			}
			final Location loc = (Location) getItem(position);
			if (loc != null) {
				TextView tt = (TextView) v.findViewById(android.R.id.text1);
				// Rows get a dark grey background with white text.
				tt.setBackgroundColor(Color.parseColor("#282828"));
				tt.setTextColor(Color.WHITE);
				if (tt != null) {
					tt.setText(loc.getCountry());                            
				}
			}
			return v;
		}

	}
    private TextWatcher suggestCityTextChangeListener = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Skips queries shorter than 2 characters and text set by picking a suggestion, so
            // picking a city doesn't start a new lookup.
            if (locationEdit.isPerformingCompletion() || s.length() < 2) {
                return;
            }
            String query = s.toString();
            // Clears old suggestions and cancels the previous task so that only the latest query
            // fills the adapter.
            adapter.clear();
            if (read != null) {
            	read.cancel(true);
            }
            // The task class follows the current weather source; a new task is created each time,
            // as an AsyncTask can be executed only once.
            if(weatherResourceId.equals(WeatherResource.OpenWeather)){
            	read = new SuggestCityOpenWeather(adapter);
            } else {
            	read = new SuggestCityYahooWeather(adapter);
            }
            read.execute(query);
        }

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s) {}
    };
}
