/*
 * Tests the weather-and-clock tab against a local WeatherServer. setUp clears the
 * WeatherSQLiteHelper singleton so each test gets a fresh weather.db, and grants location near
 * Bergen. It makes the widget manager recreate views on every update and seeds two cities whose
 * forecast temperatures encode the slot hour or day offset. Tests create a widget, change its
 * settings through ConfigActivityWeatherClock and broadcast updates or size changes. They then
 * read back the tab's texts and drawable names, the ClockPlugin preferences and the row counts of
 * the forecast and daily tables. Because each temperature comes from its own slot, every cell can
 * be checked against its own label.
 */
package com.selvitix.organizer.plugins.weatherandclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvitix.organizer.OfficeWidgetProvider;
import com.selvitix.organizer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import host.device.Device;
import host.weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherClockTest {
	/**
	 * City ids used as keys on the server, in the city_id column of weather.db and in the city
	 * page URL.
	 */
	private static final int BERGEN = 3161732;
	private static final int OSLO = 3143244;

	private Application app;
	/**
	 * The shadow manager creates widgets and returns their current views.
	 */
	private ShadowAppWidgetManager widgets;
	private WeatherServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ReflectionHelpers.setStaticField(WeatherSQLiteHelper.class, "instance", null); // a new process: a new weather.db
		Device.install(app);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// 60.40, 5.30 is close to Bergen's seeded 60.39, 5.32, so auto-detection picks Bergen.
		phoneAt(60.40, 5.30);
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		// Views are rebuilt on every update, so each read shows only what the last update drew.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		server = WeatherServer.start();
		// Different bases keep the two cities apart: Bergen's hourly slots read 30 plus the hour,
		// Oslo's just the hour.
		forecasts(server.addCity(BERGEN, "Bergen", "NO", 60.39, 5.32), 30, 10);
		forecasts(server.addCity(OSLO, "Oslo", "NO", 59.91, 10.75), 0, -20);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** 3-hourly entries from the current slot on at hourBase + hour °C, daily entries at noon at dayBase + day °C. */
	private static void forecasts(WeatherServer.City city, int hourBase, int dayBase) throws Exception {
		Calendar c = thisHour();
		// Rounds up to a multiple of three: 13 gives 15, 15 stays 15, and 22 gives 24, which the
		// lenient Calendar rolls to midnight.
		c.set(Calendar.HOUR_OF_DAY, (c.get(Calendar.HOUR_OF_DAY) + 2) / 3 * 3);
		for (int i = 0; i < 16; i++, c.add(Calendar.HOUR_OF_DAY, 3)) {
			// Sixteen 3-hourly slots cover 48 hours; a 15:00 slot in Bergen is 45 °C.
			city.addHour(c.getTimeInMillis() / 1000, kelvin(hourBase + c.get(Calendar.HOUR_OF_DAY)), "10d");
		}
		c = thisHour();
		c.set(Calendar.HOUR_OF_DAY, 12);
		// Sixteen daily entries at noon, from today on, where day k is dayBase + k.
		for (int k = 0; k < 16; k++, c.add(Calendar.DATE, 1)) {
			double t = kelvin(dayBase + k);
			city.addDay(c.getTimeInMillis() / 1000, t, t - 3, t + 3, t - 5, t - 1, t - 4, "13d");
		}
	}

	/** The start of this hour. */
	private static Calendar thisHour() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	private static double kelvin(int celsius) {
		// The extra half degree makes a truncated conversion back land on the intended whole
		// number: 30 gives 303.65 K and then 30.5, shown as 30.
		return 273.15 + celsius + 0.5;
	}

	@Test
	public void settingsFindTheCityAsYouTypeAndSavingReachesTheWidget() throws Exception {
		int id = widget();
		Activity settings = settings(id);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.config_weather).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.config_clock).getVisibility());
		AutoCompleteTextView city = settings.findViewById(R.id.location_city);
		// The city field stays disabled while auto-detect is on; the click turns auto-detect off.
		assertFalse(city.isEnabled());
		settings.findViewById(R.id.isAutoLocationDetecting).performClick();
		assertTrue(city.isEnabled());

		assertEquals("[Oslo, NO]", type(city, "os"));
		// Picks the first, and only, suggestion.
		city.getOnItemClickListener().onItemClick(null, null, 0, 0);
		((Spinner) settings.findViewById(R.id.unit_temperature_spinner)).setSelection(1);
		((Spinner) settings.findViewById(R.id.interval_spinner)).setSelection(1);
		// Idle lets the spinner callbacks run before saving.
		idle();
		settings.findViewById(R.id.save_button).performClick();
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

		update(id);
		SharedPreferences prefs = prefs();
		assertEquals(120, prefs.getInt("OWP-WeatherClock-Interval-" + id, 0));
		assertEquals(OSLO, prefs.getInt("OWP-WeatherClock-City-Id-" + id, 0));
		// Oslo (not the phone's Bergen) in °F
		int hour = firstSlotHour();
		// Oslo's slot is hour + 0.5 °C, converted to °F and truncated; at 15:00 this is 15.5 × 1.8
		// + 32 = 59.9, shown as 59.
		int fahrenheit = (int) ((hour + 0.5f) * 1.8f + 32);
		assertEquals("Oslo +" + fahrenheit + "°", current(id));
	}

	@Test
	public void weatherTabShowsTheLocationsForecastAndATapOpensItsPage() throws Exception {
		int id = widget();
		update(id);
		// Bergen's current value is the first slot's 30 + hour.
		assertEquals("Bergen +" + (30 + firstSlotHour()) + "°", current(id));
		assertEquals("weather_large_rain_white", image(view(id).findViewById(R.id.weather_current_icon)));

		List<String[]> hours = cells(id, R.id.weather_workday_elements);
		assertEquals(2, hours.size());
		// A cell labelled "15:00" must show 45, proving each cell reads its own slot.
		for (String[] cell : hours) { // "15:00" shows the 15:00 forecast
			assertEquals(30 + Integer.parseInt(cell[0].split(":")[0]) + "", cell[1]);
			assertEquals("weather_small_rain_white", cell[2]);
		}
		List<String[]> days = cells(id, R.id.weather_tommorow_elements);
		days.addAll(cells(id, R.id.weather_weekend_elements));
		// One tomorrow cell plus two weekend cells.
		assertEquals(3, days.size());
		List<String> week = weekdays();
		int last = 0;
		for (String[] cell : days) { // tomorrow, then two later days; each shows its own day's forecast
			// Daily temperatures are 10 + k, so subtracting 10 gives the day offset that indexes
			// weekdays(); a cell showing 11 must be labelled with tomorrow's name.
			int day = Integer.parseInt(cell[1]) - 10;
			assertEquals(week.get(day), cell[0]);
			assertEquals("weather_small_snow_blue", cell[2]);
			// Offsets must rise strictly, and since last starts at 0, today never appears.
			assertTrue(day > last);
			last = day;
		}

		view(id).findViewById(R.id.weather_square).performClick();
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The tap opens the city page on the web, keyed by the city id.
		assertEquals("http://openweathermap.org/city/" + BERGEN, page.getDataString());
	}

	@Test
	public void inTheTrialYahooFindsPlacesOnFlickrAndTheTabShowsItsForecast() throws Exception {
		// One day after install falls inside the 7-day trial that trial() describes.
		trial(1);
		int id = widget();
		Activity settings = settings(id);
		settings.findViewById(R.id.rbYahooWeather).performClick();
		assertEquals("[Oslo, NO]", type((AutoCompleteTextView) settings.findViewById(R.id.location_city), "os"));
		settings.findViewById(R.id.save_button).performClick(); // auto-detect stays on: the phone is in Bergen
		assertEquals(WeatherResource.Yahoo.getID(), prefs().getInt("OWP-WeatherClock-Resource-Id-" + id, -1));

		update(id);
		// The Yahoo path rounds the temperature to °F and converts it back with 0.55 and 273
		// before truncating. At 15:00, 45.5 °C gives 113.9, rounded to 114; then 273 + 0.55 × 82 =
		// 318.1, minus 273.15 is 44.95, shown as 44.
		int fahrenheit = Math.round((30 + firstSlotHour() + 0.5f) * 1.8f + 32);
		assertEquals("Bergen +" + (int) (float) ((float) (273 + 0.55 * (fahrenheit - 32)) - 273.15) + "°", current(id));
		view(id).findViewById(R.id.weather_square).performClick();
		// With no Yahoo app installed, the tap opens the web page keyed by city id.
		assertEquals("http://weather.yahoo.com/country/state/city-" + BERGEN, shadowOf(app).getNextStartedActivity().getDataString());

		ComponentName yahoo = new ComponentName("com.yahoo.mobile.client.android.weather", "Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(yahoo);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registering a launchable activity for the Yahoo package makes the tab's tap launch that
		// app instead of the page after the next update.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(yahoo, launcher);
		update(id);
		view(id).findViewById(R.id.weather_square).performClick();
		assertEquals(yahoo, shadowOf(app).getNextStartedActivity().getComponent());
	}

	@Test
	public void yahoosForecastReachesTheTabOnAGermanPhone() throws Exception {
		trial(1);
		int id = widget();
		Activity settings = settings(id);
		settings.findViewById(R.id.rbYahooWeather).performClick();
		settings.findViewById(R.id.save_button).performClick();
		// The locale changes after saving and before the download and drawing, which must still
		// yield Bergen with a sign.
		Locale.setDefault(Locale.GERMANY);
		update(id);
		assertTrue(current(id), current(id).startsWith("Bergen +"));
	}

	@Test
	public void backgroundDownloadStoresTheForecastsOfTheLocationInWeatherDb() throws Exception {
		int id = widget();
		update(id);
		// Sixteen hourly rows are stored, but only fourteen of the sixteen daily entries served.
		assertEquals(16, rows("forecast", id, BERGEN));
		assertEquals(14, rows("daily", id, BERGEN));
		assertEquals("Bergen", prefs().getString("OWP-WeatherClock-City-Name-" + id, ""));

		phoneAt(59.92, 10.74); // the phone moved to Oslo
		update(id);
		assertEquals(16, rows("forecast", id, OSLO));
		assertEquals("Oslo", prefs().getString("OWP-WeatherClock-City-Name-" + id, ""));
		// Moving the phone shows no toast.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void downloadRunsWhenTheIntervalPassedOrThePhoneMovedTenKm() throws Exception {
		int id = widget();
		Activity settings = settings(id);
		((Spinner) settings.findViewById(R.id.interval_spinner)).setSelection(0); // 1 hour
		idle();
		settings.findViewById(R.id.save_button).performClick();
		update(id); // saving forces a download: the widget's first and this one
		// Two downloads of 16 slots each, so rows accumulate per download; the later counts of 48
		// and 64 rely on this.
		assertEquals(32, rows("forecast", id, BERGEN));

		phoneAt(60.40, 5.45); // 8 km
		// Neither the 8 km move nor 59 minutes since the last download triggers one, so the count
		// stays at 32.
		update(id);
		lastUpdate(id, 59);
		update(id);
		assertEquals(32, rows("forecast", id, BERGEN));
		// At 61 minutes the one-hour interval has passed, and a third download brings the count to
		// 48.
		lastUpdate(id, 61);
		update(id);
		assertEquals(48, rows("forecast", id, BERGEN));
		phoneAt(60.40, 5.70); // 13 km from where the last download was
		update(id);
		// A 13 km move downloads again even though the last download was just made.
		assertEquals(64, rows("forecast", id, BERGEN));
	}

	@Test
	public void downloadErrorsShowTheCodesMessages() throws Exception {
		// A 500 status makes the update show the no-connection toast and store nothing.
		server.setStatus(500);
		int id = widget();
		update(id);
		assertEquals(app.getString(R.string.weather_no_internet_connection), ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows("forecast", id, BERGEN));

		server.setStatus(200);
		lastUpdate(id, 31);
		// This successful download fills the cache that the offline pass below must keep showing.
		update(id);
		ShadowToast.reset();
		server.stop(); // no network: the cached forecast stays, no message
		lastUpdate(id, 31);
		update(id);
		assertNull(ShadowToast.getLatestToast());
		assertEquals("Bergen +" + (30 + firstSlotHour()) + "°", current(id));

		server = WeatherServer.start(); // auto-detect off and no city picked: the service finds none
		int unknown = widget();
		Activity settings = settings(unknown);
		// The click turns auto-detect off, and no city is ever picked.
		settings.findViewById(R.id.isAutoLocationDetecting).performClick();
		settings.findViewById(R.id.save_button).performClick();
		update(unknown);
		assertEquals(app.getString(R.string.weather_no_city_found), ShadowToast.getTextOfLatestToast());

		// With no last known location, a new widget cannot locate the phone and says so.
		shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		int nowhere = widget();
		update(nowhere);
		assertEquals(app.getString(R.string.weather_exception_cant_find_location), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tabCellsFollowTheWidgetSize() throws Exception {
		int id = widget();
		// Min and max are set equal in resize, so the provider sees one fixed size.
		resize(id, 320, 299); // 4x3, buttons at the bottom: today, tomorrow and weekend
		assertEquals(2, cells(id, R.id.weather_workday_elements).size());
		assertEquals(1, cells(id, R.id.weather_tommorow_elements).size());
		assertEquals(2, cells(id, R.id.weather_weekend_elements).size());
		resize(id, 320, 199); // 4x2: no forecast
		assertNull(view(id).findViewById(R.id.weather_workday_elements));
		assertEquals("Bergen +" + (30 + firstSlotHour()) + "°", current(id));
		resize(id, 160, 399); // 2x4: no weekend
		assertEquals(1, cells(id, R.id.weather_tommorow_elements).size());
		assertEquals(0, cells(id, R.id.weather_weekend_elements).size());
	}

	@Test
	public void resizingTheWidgetAdjustsTheClockSize() throws Exception {
		int id = widget();
		Activity settings = settings(id);
		settings.findViewById(R.id.cbWeatherEnabled).performClick(); // plain clock
		assertEquals(View.VISIBLE, settings.findViewById(R.id.config_clock).getVisibility());
		update(id);
		// The default size shows frame 2; at 160×199 it drops to 0, and at 240×299 to 1.
		assertEquals(2, clockSize(id));
		resize(id, 160, 199);
		assertEquals(0, clockSize(id));
		resize(id, 240, 299);
		assertEquals(1, clockSize(id));
	}

	@Test
	public void theElectronicClockAndYahooAreLockedAfterTheTrial() throws Exception {
		trial(1);
		int id = widget();
		Activity settings = settings(id);
		settings.findViewById(R.id.cbWeatherEnabled).performClick();
		((Spinner) settings.findViewById(R.id.strsize_spinner)).setSelection(1);
		idle();
		settings.findViewById(R.id.rbThemeClockElectronic).performClick();
		settings.findViewById(R.id.save_button).performClick();
		update(id);
		assertEquals(1, clockSize(id));
		assertTrue(clockDigit(id).startsWith("clock_2_"));

		// Eight days exceed the 7-day trial; the same widget then redraws with regular clock_1_
		// digits without being saved again.
		trial(8);
		update(id);
		assertTrue(clockDigit(id).startsWith("clock_1_"));
		ConfigActivityWeatherClock locked = (ConfigActivityWeatherClock) settings(id);
		// The electronic option is hidden behind its locked layout, so its handler is called
		// directly; it shows the free-mode dialog and leaves the regular theme checked.
		assertEquals(View.GONE, locked.findViewById(R.id.rbThemeClockElectronic).getVisibility());
		assertEquals(View.VISIBLE, locked.findViewById(R.id.layout_theme_clock_electronic).getVisibility());
		locked.onRadioButtonClicked(locked.findViewById(R.id.rbThemeClockElectronic));
		assertEquals(app.getString(R.string.free_mode), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(((RadioButton) locked.findViewById(R.id.rbThemeClockRegular)).isChecked());

		// Clicking again turns the weather back on, exposing the source choices where Yahoo is
		// locked the same way.
		locked.findViewById(R.id.cbWeatherEnabled).performClick();
		assertEquals(View.GONE, locked.findViewById(R.id.rbYahooWeather).getVisibility());
		assertEquals(View.VISIBLE, locked.findViewById(R.id.layoutWeatherYahooUnavailable).getVisibility());
		// Clears the first dialog so the next lookup can only find the new one.
		ShadowAlertDialog.reset();
		locked.onWeatherResourceRadioButtonClicked(locked.findViewById(R.id.rbYahooWeather));
		assertEquals(app.getString(R.string.free_mode), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(((RadioButton) locked.findViewById(R.id.rbOpenWeather)).isChecked());
		locked.findViewById(R.id.save_button).performClick();
		// Saving after the refusals stores theme 0 and the OpenWeather source.
		assertEquals(0, prefs().getInt("OWP-Clock-theme-" + id, -1));
		assertEquals(WeatherResource.OpenWeather.getID(), prefs().getInt("OWP-WeatherClock-Resource-Id-" + id, -1));
	}

	// ---- helpers ----

	private int widget() {
		// Each call places a new widget with the loading layout and returns its id.
		return widgets.createWidget(OfficeWidgetProvider.class, R.layout.loading_square);
	}

	private void update(int id) {
		// An update broadcast for just this id goes to the provider; idle then runs the work it
		// posts.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(new ComponentName(app, OfficeWidgetProvider.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		idle();
	}

	private Activity settings(int id) {
		// Config intent for this widget id at tab index 0, built and started through setup.
		return Robolectric.buildActivity(ConfigActivityWeatherClock.class,
				SOWClockPlugin.getInstance().getConfigActivity(app, id, 0)).setup().get();
	}

	/** Types text into the city field and returns the suggestion rows shown. */
	private String type(AutoCompleteTextView city, String text) {
		// Setting the text starts the city lookup; idle lets the results reach the adapter.
		city.setText(text);
		idle();
		ListAdapter adapter = city.getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(((TextView) adapter.getView(i, null, null).findViewById(android.R.id.text1)).getText().toString());
		}
		return rows.toString();
	}

	/** The package was installed (or updated) this many days ago; the trial lasts 7 days. */
	private void trial(int days) {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime =
				System.currentTimeMillis() - days * 24 * 3600 * 1000L;
	}

	/** The last download happened this many minutes ago. */
	private void lastUpdate(int id, int minutes) {
		// Stored in milliseconds, so minutes are multiplied by 60000.
		prefs().edit().putLong("OWP-WeatherClock-LastUpdateTime-" + id, System.currentTimeMillis() - minutes * 60000L).commit();
	}

	private void resize(int id, int minWidth, int maxHeight) {
		// Equal min and max for both width and height leave the provider a single size to lay out
		// for.
		Bundle options = new Bundle();
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, minWidth);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, maxHeight);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
				.setComponent(new ComponentName(app, OfficeWidgetProvider.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
		idle();
	}

	private long rows(String table, int id, int city) {
		// Counts rows for this widget and city only, so cities and widgets never mix in a count.
		return DatabaseUtils.queryNumEntries(WeatherSQLiteHelper.getInstance(app).getDB(), table,
				"appWidgetId = ? AND city_id = ?", new String[] {id + "", city + ""});
	}

	/** Which of the three digital clock sizes the plain clock tab shows. */
	private int clockSize(int id) {
		int shown = -1;
		for (int size = 0; size < 3; size++) {
			View clock = widgets.getViewFor(id).findViewById(app.getResources().getIdentifier(
					"digital_clock_electron_" + size, "id", app.getPackageName()));
			if (clock.getVisibility() == View.VISIBLE) {
				// Fails if more than one frame is visible; -1 is returned if none is.
				assertEquals(-1, shown);
				shown = size;
			}
		}
		return shown;
	}

	private String clockDigit(int id) {
		// The tens digit of the hour in whichever size frame is visible; its prefix tells the
		// clock style.
		return image(widgets.getViewFor(id).findViewById(app.getResources().getIdentifier(
				"dc_electron_hour_1_" + clockSize(id), "id", app.getPackageName())));
	}

	private SharedPreferences prefs() {
		// Intervals, city, resource, theme and last-update time are all kept in this one file.
		return app.getSharedPreferences("ClockPlugin", 0);
	}

	private void phoneAt(double lat, double lon) {
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lon);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
	}

	private static void idle() {
		// Five passes also drain work posted by tasks that an earlier pass ran.
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static int firstSlotHour() {
		// Same rounding as forecasts, taken mod 24 so that 22 gives 24 and then 0, the hour of the
		// first slot.
		return (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) / 3 * 3 % 24;
	}

	private View view(int id) {
		return widgets.getViewFor(id).findViewById(R.id.weather_square);
	}

	/** City name and current temperature as the digit images spell it. */
	private String current(int id) {
		ViewGroup temperature = view(id).findViewById(R.id.weather_current_temperature);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < temperature.getChildCount(); i++) {
			String letter = image(temperature.getChildAt(i).findViewById(R.id.weather_temp_letter))
					.replaceAll("weather_digit_[a-z]+_|_[a-z]+$", "");
			// Sign and degree images map to their symbols.
			text.append(letter.equals("plus") ? "+" : letter.equals("minus") ? "-" : letter.equals("degree") ? "°" : letter);
		}
		return ((TextView) view(id).findViewById(R.id.current_weather_city_name)).getText() + " " + text;
	}

	/** The forecast cells of a container: time, temperature, icon. */
	private List<String[]> cells(int id, int container) {
		List<String[]> cells = new ArrayList<>();
		ViewGroup group = view(id).findViewById(container);
		// A missing or hidden container yields no cells, so hidden sections count as zero.
		for (int i = 0; group != null && group.getVisibility() == View.VISIBLE && i < group.getChildCount(); i++) {
			View cell = group.getChildAt(i);
			cells.add(new String[] {((TextView) cell.findViewById(R.id.weather_forecast_time)).getText().toString(),
					((TextView) cell.findViewById(R.id.weather_forecast_temperature)).getText().toString(),
					image(cell.findViewById(R.id.weather_forecast_image))});
		}
		return cells;
	}

	private String image(View imageView) {
		// Reads the ImageView's private mResource field, the id set by setImageResource; 0 means
		// no image and gives "".
		int res = ReflectionHelpers.getField(imageView, "mResource");
		return res == 0 ? "" : app.getResources().getResourceEntryName(res);
	}

	/** Short weekday names from today (index 0) on. */
	private static List<String> weekdays() {
		List<String> names = new ArrayList<>();
		Calendar c = Calendar.getInstance();
		// Fifteen short names for offsets 0 to 14, in the default locale, the same one the tab
		// labels are compared in.
		for (int i = 0; i < 15; i++, c.add(Calendar.DATE, 1)) {
			names.add(new java.text.SimpleDateFormat("E").format(c.getTime()));
		}
		return names;
	}
}
