/*
 * Renders the clock tab with native graphics and checks it by the drawable names on its image
 * views, against the current time formatted the same way. setUp runs AsyncTasks inline and
 * installs the host Device. inTrial moves the package's update time to now so that trial styles
 * are allowed. clockSettings opens the weather-and-clock config, turns the weather off, picks size
 * and style, saves and taps the tab. It repeats the tap until it falls inside one minute, so the
 * digits the test computes afterwards match those drawn. The icon test compares pixel colours of
 * the tab icon with those of the digit drawables.
 */
package com.selvitix.organizer.plugins.weatherandclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import com.selvitix.organizer.OfficeWidgetProvider;
import com.selvitix.organizer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import host.device.Device;
import host.device.Launcher;

/** Clock tab (weather off): digital clock, Nokia clock, tap to the alarm app, the clock icon on the tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockTabTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // AsyncTasks run on the calling thread, so configuration and drawing are done before the
        // asserts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Device.install(app);
    }

    private void inTrial() {
        // Tests that skip this call get the regular, post-trial look, as the expired-trial test
        // checks.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime =
                System.currentTimeMillis();
    }

    /** The user turns the weather off in the clock settings, picks size and style, saves and taps the clock tab. */
    private int clockSettings(int id, int size, boolean electronic) {
        // The config intent comes from the plugin for this widget id and tab index 0.
        Activity config = Robolectric.buildActivity(ConfigActivityWeatherClock.class,
                SOWClockPlugin.getInstance().getConfigActivity(app, id, 0)).setup().get();
        config.findViewById(R.id.cbWeatherEnabled).performClick();
        ((Spinner) config.findViewById(R.id.strsize_spinner)).setSelection(size);
        // Idle lets the spinner's selection callback run before the theme is picked and saved.
        Launcher.idle();
        if (electronic) {
            config.findViewById(R.id.rbThemeClockElectronic).performClick();
        }
        config.findViewById(R.id.save_button).performClick();
        String minute;
        // The ddHHmm stamp is read before and after the tap. If the minute rolls over while
        // drawing, say from 23:59 to 00:00, the stamps differ and the tap is repeated.
        do { // the digits checked are those of the minute the tab was drawn in
            minute = new SimpleDateFormat("ddHHmm", Locale.US).format(Calendar.getInstance().getTime());
            Launcher.tap(id, R.id.tab_for_button, 0);
        } while (!minute.equals(new SimpleDateFormat("ddHHmm", Locale.US).format(Calendar.getInstance().getTime())));
        return id;
    }

    private static String image(int appWidgetId, int viewId) {
        // Takes the first view with this id in the widget's tree and returns its drawable name.
        return Launcher.image(Launcher.find(Launcher.view(appWidgetId), viewId).get(0));
    }

    @Test
    public void digitalClockShowsTimeDateAmPmAndAlarmAndATapOpensTheAlarmApp() {
        inTrial();
        // A 12-hour format is what makes the AM/PM image appear.
        ShadowSettings.set24HourTimeFormat(false);
        // A non-empty next-alarm string is what makes the alarm image appear.
        Settings.System.putString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "Mon 7:00 AM");
        // Size 1 with the electronic theme selects the digital_clock_electron_1 frame, whose view
        // ids end in _1.
        int id = clockSettings(Launcher.place(OfficeWidgetProvider.class, R.layout.loading_square), 1, true);
        // Positions in this pattern: for "07:05 23/11 PM", chars 0-1 are the hour, 3-4 the minute,
        // 6 the tens of the day, 10 the units of the month, and substring(12) lower-cased is "pm".
        String time = new SimpleDateFormat("hh:mm dd/MM a", Locale.US).format(Calendar.getInstance().getTime());

        View widget = Launcher.view(id);
        assertEquals(1, Launcher.find(widget, R.id.digital_clock_electron_1).size());
        assertTrue(Launcher.find(widget, R.id.digital_clock_electron_0).isEmpty());
        assertEquals("clock_2_" + time.charAt(0) + "_white", image(id, R.id.dc_electron_hour_1_1));
        assertEquals("clock_2_" + time.charAt(1) + "_white", image(id, R.id.dc_electron_hour_2_1));
        assertEquals("clock_2_" + time.charAt(3) + "_white", image(id, R.id.dc_electron_minute_1_1));
        assertEquals("clock_2_" + time.charAt(4) + "_white", image(id, R.id.dc_electron_minute_2_1));
        assertEquals("clock_2_" + time.charAt(6) + "_white", image(id, R.id.dc_electron_day_1_1));
        assertEquals("clock_2_" + time.charAt(10) + "_white", image(id, R.id.dc_electron_month_2_1));
        assertEquals("clock_2_" + time.substring(12).toLowerCase(Locale.US) + "_white", image(id, R.id.dc_electron_ampm_1));
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 and names the weekday image.
        assertEquals("clock_2_day_" + Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + "_white",
                image(id, R.id.dc_electron_week_day_1));
        assertEquals("clock_2_alarm_white", image(id, R.id.dc_electron_alarm_1));

        // A tap on the clock starts the deskclock alarm activity.
        Launcher.tap(id, R.id.digital_clock_square, 0);
        assertEquals(new ComponentName("com.android.deskclock", "com.android.deskclock.DeskClock"),
                shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void expiredTrialGivesTheRegularStyle24HoursHideAmPmAndTheTapFallsBackToAClockApp() throws Exception {
        ShadowSettings.set24HourTimeFormat(true);
        // Without inTrial the electronic choice is not honoured: size 0 shows the regular clock_1_
        // digits in the _0 frame.
        int id = clockSettings(Launcher.place(OfficeWidgetProvider.class, R.layout.loading_square), 0, true);
        String hour = new SimpleDateFormat("HH", Locale.US).format(Calendar.getInstance().getTime());

        assertEquals("clock_1_" + hour.charAt(0) + "_white", image(id, R.id.dc_electron_hour_1_0));
        // In 24-hour mode there is no AM/PM image, and with no alarm set there is no alarm image.
        assertTrue(Launcher.find(Launcher.view(id), R.id.dc_electron_ampm_0).isEmpty());
        assertTrue(Launcher.find(Launcher.view(id), R.id.dc_electron_alarm_0).isEmpty());

        // No app shows alarms: a known clock package is launched, else a bare launcher intent.
        Device.uninstallApp(app, "com.android.deskclock");
        Device.installApp(app, "com.sec.android.app.clockpackage", "ClockPackage");
        // Each clock tap follows a tab tap that redraws the tab after the installed apps change.
        Launcher.tap(id, R.id.tab_for_button, 0);
        Launcher.tap(id, R.id.digital_clock_square, 0);
        assertEquals("com.sec.android.app.clockpackage", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        Device.uninstallApp(app, "com.sec.android.app.clockpackage");
        Launcher.tap(id, R.id.tab_for_button, 0);
        Launcher.tap(id, R.id.digital_clock_square, 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The last fallback is a bare MAIN intent with no component.
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertNull(intent.getComponent());
    }

    @Test
    public void nokiaThemeShowsTheElectronClockWithTheOperatorName() {
        inTrial();
        ShadowSettings.set24HourTimeFormat(true);
        OfficeWidgetProvider.manager = null; // a fresh process
        // The operator name is drawn letter by letter in the clock.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Tele2");
        int id = Launcher.place(OfficeWidgetProvider.class, R.layout.loading_square);
        // the theme as the configure screen saves a user's choice
        app.getSharedPreferences("OfficeWidgetPrefsTest", 0).edit().putInt("THEME-" + id, 3)
                .putInt("trial-theme-number-" + id, -2).commit();
        // false keeps the style as the stored theme gives it.
        int clock = clockSettings(id, 0, false);
        // Only the units digit of the minute is checked.
        String minute = new SimpleDateFormat("mm", Locale.US).format(Calendar.getInstance().getTime());

        assertEquals(1, Launcher.find(Launcher.view(clock), R.id.nokia_clock_square).size());
        assertEquals("weather_digit_electron_" + minute.charAt(1) + "_black", image(clock, R.id.clock_nokia_minute_2));
        StringBuilder operator = new StringBuilder();
        for (View letter : Launcher.find(Launcher.view(clock), R.id.clock_nokia_letter)) {
            // Each letter's drawable name without its prefix is the letter; a letter view with no
            // image adds "?". "tele?" therefore means the name is drawn lower-cased and its final
            // digit has no glyph.
            operator.append(Launcher.image(letter) == null ? "?" : Launcher.image(letter).replace("nokia_clock_font_", ""));
        }
        assertEquals("tele?", operator.toString());
    }

    @Test
    public void clockIconOnTheTabShowsTheTime() {
        inTrial();
        // Colours are taken before and after placing the widget, so a minute change during placing
        // still matches one of the two sets.
        Set<Integer> before = digitColours();
        int id = Launcher.place(OfficeWidgetProvider.class, R.layout.loading_square);
        Set<Integer> after = digitColours();
        // The btn_background image holds the tab's clock icon.
        Bitmap icon = ((BitmapDrawable) ((ImageView) Launcher.find(Launcher.view(id), R.id.btn_background).get(0))
                .getDrawable()).getBitmap();
        Set<Integer> shown = new HashSet<>();
        for (int x = 0; x < icon.getWidth(); x++) {
            for (int y = 0; y < icon.getHeight(); y++) {
                // Only pixels whose colour belongs to some digit drawable are collected;
                // everything else in the icon is ignored.
                if (allDigitColours().contains(icon.getPixel(x, y))) {
                    shown.add(icon.getPixel(x, y));
                }
            }
        }
        // The message shows the colours found and the expected set if neither set matches.
        assertTrue(shown + " " + before, shown.equals(before) || shown.equals(after));
    }

    /** The colours of the digit images of the current HH:mm and of the separator. */
    private Set<Integer> digitColours() {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        Set<Integer> colours = new HashSet<>();
        // Tens and units of hour and minute, plus the "01" separator; at 09:47 this is "0", "9",
        // "4", "7", "01".
        for (String digit : new String[] {"" + hour / 10, "" + hour % 10, "" + minute / 10, "" + minute % 10, "01"}) {
            // Each image is identified by the colour of its top-left pixel.
            colours.add(colour("untitled" + digit));
        }
        return colours;
    }

    private Set<Integer> allDigitColours() {
        Set<Integer> colours = new HashSet<>();
        for (String digit : new String[] {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "01"}) {
            colours.add(colour("untitled" + digit));
        }
        return colours;
    }

    private int colour(String drawable) {
        // The drawable is looked up by name, decoded, and sampled at (0, 0).
        return BitmapFactory.decodeResource(app.getResources(),
                app.getResources().getIdentifier(drawable, "drawable", app.getPackageName())).getPixel(0, 0);
    }
}
