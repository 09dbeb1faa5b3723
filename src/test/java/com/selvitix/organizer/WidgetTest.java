/*
 * Drives the widget as a user on a simulated phone through WidgetUser and Launcher. Calls and SMS
 * are inserted into the content providers first; widgets are then placed and their configure
 * screens saved. After that the tests fire tab taps, row taps, resize and delete broadcasts and
 * alarm sends. They read back backgrounds, rows, started intents, State fields, shared preferences
 * and cache files. JUnit builds a new instance for each test, so each test gets its own
 * WidgetUser, whose constructor resets the shared screen map and installs the device again.
 */
package com.selvitix.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvitix.organizer.local.utils.fullpluginslist.FullPluginsListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import com.selvitix.organizer.plugins.WidgetUser;

import host.device.Launcher;

/** The widget jobs, run from the launcher, the widget host and the user's taps, on calls and messages given to the phone. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Built with null, so no widget is placed and phone.id is 0; the tests place their own widgets
     * and pass their ids.
     */
    private final WidgetUser phone = new WidgetUser(null);

    @Test
    public void launcherIconOpensTheFirstRunWindow() {
        Intent launch = phone.app.getPackageManager().getLaunchIntentForPackage(phone.app.getPackageName());
        // The launcher intent resolves to the first-run window.
        assertEquals(AfterInstallWindow.class.getName(), launch.getComponent().getClassName());
        Activity window = Robolectric.buildActivity(AfterInstallWindow.class, launch).setup().get();
        assertEquals(phone.app.getString(R.string.first_run_text_after_sdk_11),
                ((TextView) window.findViewById(R.id.tv_first_run_text)).getText().toString());

        // The first button starts a view intent and finishes the window. A second window is built
        // for the close button because the first is already finishing.
        window.findViewById(R.id.fb_button).performClick();
        Intent page = phone.nextActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://widget-page.example/", page.getDataString());
        assertTrue(window.isFinishing());

        Activity again = Robolectric.buildActivity(AfterInstallWindow.class, launch).setup().get();
        again.findViewById(R.id.closeButton).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void placingEachSizeConfiguresAndDrawsIt() throws Exception {
        // The call is inserted before placing, so the first draw already lists it. Type 1 is an
        // incoming call, and its 65-second duration is shown as "1 min".
        phone.call("Alice", "555-0101", 1, 10);
        // Each provider is paired with the configure activity its widget info names; the 4x1 has
        // its own.
        Object[][] sizes = {
                {OfficeWidgetProvider.class, OfficeWidgetConfigurationGoogle.class},
                {OfficeWidgetProvider_4x2.class, OfficeWidgetConfigurationGoogle.class},
                {OfficeWidgetProviderLockScreen.class, OfficeWidgetConfigurationGoogle.class},
                {OfficeWidgetProvider_4x1.class, OfficeWidgetConfiguration_x1.class}};
        for (Object[] size : sizes) {
            @SuppressWarnings("unchecked")
            ActivityController<? extends Activity> config = phone.place((Class<? extends AppWidgetProvider>) size[0]);
            assertEquals(size[1], config.get().getClass());
            // The widget id is read from the configure intent's extra that place set.
            int id = config.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            phone.save(config);
            View widget = Launcher.view(id);
            // The black theme is the default background.
            assertEquals("square_main_black", WidgetUser.background(Launcher.find(widget, R.id.iv_square_all).get(0)));
            assertTrue(Launcher.find(widget, R.id.openFullPluginsList).isEmpty());
            // The 4x1 has three tab buttons spread over tab_0 to tab_2 and lists calls with no day
            // separator; the larger sizes have five tab buttons and a settings button.
            if (size[0] == OfficeWidgetProvider_4x1.class) {
                assertEquals(3, Launcher.find(widget, R.id.tab_0).size() + Launcher.find(widget, R.id.tab_1).size()
                        + Launcher.find(widget, R.id.tab_2).size());
                assertEquals(Arrays.asList("10 min ago Alice 1 min"), phone.rows(id)); // calls, the first tab
            } else {
                assertEquals(5, Launcher.find(widget, R.id.tab_for_button).size());
                assertEquals(1, Launcher.find(widget, R.id.tab_settings).size());
            }
            // In the 4x3 and 4x2 only the first tab's button is on, and the clock view is present.
            if (size[0] == OfficeWidgetProvider.class || size[0] == OfficeWidgetProvider_4x2.class) {
                List<View> tabs = Launcher.find(widget, R.id.tab_for_button);
                assertEquals("tabb_on_black", WidgetUser.background(tabs.get(0)));
                assertEquals("tabb_off_black", WidgetUser.background(tabs.get(1)));
                assertEquals(1, Launcher.find(widget, R.id.weather_square).size()); // the clock, the first tab
            }
        }
    }

    @Test
    public void tappingATabSwitchesItAndTappingTheActiveOneReloadsIt() throws Exception {
        phone.call("Alice", "555-0101", 1, 10);
        int id = phone.placeAndSave(OfficeWidgetProvider.class);

        // Tapping button 1 (calls) sets widgetViewMode to 1, swaps the on and off backgrounds and
        // replaces the clock with a list that starts with a "Today" separator.
        Launcher.tap(id, R.id.tab_for_button, 1);
        assertEquals(1, phone.state(id).widgetViewMode);
        assertEquals("tabb_on_black", WidgetUser.background(Launcher.find(Launcher.view(id), R.id.tab_for_button).get(1)));
        assertTrue(Launcher.find(Launcher.view(id), R.id.weather_square).isEmpty());
        assertEquals(Arrays.asList("Today", "10 min ago Alice 1 min"), phone.rows(id));

        phone.call("Bob", "555-0103", 2, 1);
        // Tapping the tab that is already active reloads its list, and Bob, the newer call, comes
        // first.
        Launcher.tap(id, R.id.tab_for_button, 1);
        assertEquals(Arrays.asList("Today", "1 min ago Bob 1 min", "10 min ago Alice 1 min"), phone.rows(id));
    }

    @Test
    public void tappingARowOpensItsItemOrThePluginsDefault() throws Exception {
        phone.call("Alice", "555-0101", 1, 10);
        phone.sms("555-0102", "Lunch at noon?", 5);
        int id = phone.placeAndSave(OfficeWidgetProvider.class);

        // Tab 2 lists the SMS; the thread_id 7 that WidgetUser.sms writes ends the conversation
        // URI.
        Launcher.tap(id, R.id.tab_for_button, 2);
        assertEquals(Arrays.asList("Today", "5 min ago 555-0102 Lunch at noon?"), phone.rows(id));
        phone.tapRow(id, 0); // a date separator does nothing
        assertEquals(null, phone.nextActivity());
        // Row 1 is the message; its intent resolves to the messaging activity WidgetUser
        // registered.
        phone.tapRow(id, 1);
        Intent conversation = phone.nextActivity();
        assertEquals(Intent.ACTION_VIEW, conversation.getAction());
        assertEquals("content://mms-sms/conversations/7", conversation.getDataString());

        Launcher.tap(id, R.id.tab_for_button, 1);
        phone.tapRow(id, 1); // a call has no intent of its own: the calls tab's action, the call log
        Intent log = phone.nextActivity();
        assertEquals(Intent.ACTION_VIEW, log.getAction());
        assertEquals("vnd.android.cursor.dir/calls", log.getType());
    }

    @Test
    public void theSettingsButtonOpensThatWidgetsConfigureScreen() throws Exception {
        // Another widget is placed first, so the settings intent must carry the right id and not
        // just the only one.
        int other = phone.placeAndSave(OfficeWidgetProvider_4x2.class);
        int id = phone.placeAndSave(OfficeWidgetProvider.class);
        Launcher.find(Launcher.view(id), R.id.tab_settings).get(0).performClick();
        Intent settings = phone.nextActivity();
        // The id is part of the data, so the intents of different widgets differ. Intents that
        // differ only in extras count as equal when PendingIntents are matched.
        assertEquals(OfficeWidgetProvider.ACTION_OPEN_CONFIG_ACTIVITY, settings.getAction());
        assertEquals("small_office_widget://small_office/id/" + id + "#com.selvitix.organizer.OPEN_CONFIG_ACTIVITY",
                settings.getDataString());
        assertEquals(OfficeWidgetConfigurationGoogle.class.getName(),
                phone.app.getPackageManager().resolveActivity(settings, 0).activityInfo.name);
        Activity config = Robolectric.buildActivity(OfficeWidgetConfigurationGoogle.class, settings).setup().get();
        // Built from that intent, the configure screen holds the same id in its appWidgetId field.
        assertEquals(id, (int) ReflectionHelpers.getField(config, "appWidgetId"));
        assertTrue(other != id);
    }

    @Test
    @Config(qualifiers = "land")
    public void theMoreButtonOpensAllTabsWhichSwitchTabsOrOpenSettings() throws Exception {
        phone.call(null, "555-0199", 3, 30); // missed
        ActivityController<? extends Activity> config = phone.place(OfficeWidgetProvider.class);
        int id = config.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        ((android.widget.Spinner) config.get().findViewById(R.id.buttons_spinner)).setSelection(1); // tabs on the right
        Launcher.idle();
        phone.save(config);
        assertTrue(Launcher.find(Launcher.view(id), R.id.tab_settings).isEmpty()); // 5 tabs, 4 fit
        Launcher.find(Launcher.view(id), R.id.openFullPluginsList).get(0).performClick();
        Intent more = phone.nextActivity();
        assertEquals(FullPluginsListActivity.class.getName(), more.getComponent().getClassName());
        more.setSourceBounds(new Rect(200, 300, 1000, 900)); // the launcher adds the widget's bounds
        // The list activity is built from the more intent with the bounds the launcher would add.
        ActivityController<FullPluginsListActivity> list = Robolectric.buildActivity(FullPluginsListActivity.class, more).setup();
        Launcher.idle();
        ViewGroup tiles = list.get().findViewById(R.id.containerVertical);
        assertEquals(6, tiles.getChildCount()); // 5 tabs and settings
        assertTrue(image(tiles.getChildAt(0)) instanceof BitmapDrawable); // the clock, drawn now
        // The badge on the calls tile counts the one missed call.
        assertEquals("1", ((TextView) tiles.getChildAt(1).findViewById(R.id.btn_warn)).getText().toString());
        assertTrue(image(tiles.getChildAt(3)) instanceof BitmapDrawable); // the calendar, today's day

        // Tapping tile 2 switches the widget to tab 2 and closes the list.
        tiles.getChildAt(2).performClick();
        Launcher.idle();
        assertTrue(list.get().isFinishing());
        assertEquals(2, phone.state(id).widgetViewMode);

        // A second list is built from the same intent; its last tile, after the five tabs, opens
        // the configure action.
        ActivityController<FullPluginsListActivity> again = Robolectric.buildActivity(FullPluginsListActivity.class, more).setup();
        Launcher.idle();
        ViewGroup cached = again.get().findViewById(R.id.containerVertical);
        cached.getChildAt(5).performClick();
        assertEquals(OfficeWidgetProvider.ACTION_OPEN_CONFIG_ACTIVITY, phone.nextActivity().getAction());
    }

    private static Object image(View tile) {
        // The tile's background ImageView holds its drawn icon.
        return ((ImageView) tile.findViewById(R.id.btn_background)).getDrawable();
    }

    @Test
    public void servicesArmTheirAlarmsWhichRedrawEveryWidgetAndResizeAndRemoveWork() throws Exception {
        int big = phone.placeAndSave(OfficeWidgetProvider.class);
        int small = phone.placeAndSave(OfficeWidgetProvider_4x1.class);
        // Tapping a tab that shows a list starts MonitorService.
        Launcher.tap(big, R.id.tab_for_button, 1);
        Intent monitor = shadowOf((Application) phone.app).getNextStartedService();
        assertEquals(MonitorService.class.getName(), monitor.getComponent().getClassName());
        // home makes the monitor restart the update service, which arms the alarms read below.
        phone.home();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE));
        boolean monitorLoop = false;
        // Looks for an RTC alarm whose operation targets MonitorService.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            monitorLoop |= alarm.getType() == AlarmManager.RTC
                    && shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(MonitorService.class.getName());
        }
        assertTrue(monitorLoop); // its own 1-s loop
        PendingIntent counters = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The counters alarm repeats every 15000 ms (15 s); its PendingIntent is kept so the
            // test can fire it by hand.
            if (OfficeWidgetProvider.ACTION_WIDGET_GET_COUNTERS.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                assertEquals(15000, alarm.getIntervalMs());
                counters = alarm.operation;
            }
        }
        // The new call is inserted after the alarms are armed. Sending the counters alarm
        // refreshes both lists: the 4x3 with its separator, the 4x1 without one.
        phone.call("Carol", "555-0104", 1, 2);
        counters.send();
        Launcher.idle();
        assertEquals(Arrays.asList("Today", "2 min ago Carol 1 min"), phone.rows(big));
        assertEquals(Arrays.asList("2 min ago Carol 1 min"), phone.rows(small));

        View before = Launcher.view(big);
        // The new size is 250 to 320 dp wide and 180 to 299 dp tall. The provider stores 3 cells
        // each way and 320 as the horizontal pixel size, and the widget's view is replaced.
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 320);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 299);
        phone.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setClass(phone.app, OfficeWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, big).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        Launcher.idle();
        SharedPreferences prefs = phone.app.getSharedPreferences("OfficeWidgetPrefsTest", Context.MODE_PRIVATE);
        assertEquals(3, prefs.getInt("SizeHorizontal-" + big, 0));
        assertEquals(3, prefs.getInt("SizeVertical-" + big, 0));
        assertEquals(320, prefs.getInt("PixelSizeHorizontal-" + big, 0));
        assertTrue(before != Launcher.view(big));

        // The calendar tab's cache file is named from the tab prefix and the widget id.
        File calendar = new File(phone.app.getCacheDir(), "calendar#0-" + big + "_multiline.cdata");
        assertTrue(calendar.exists());
        phone.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(phone.app, OfficeWidgetProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, big));
        Launcher.idle();
        // Each per-widget key is the key prefix followed by the widget id. Deleting big removes
        // its keys and its cache file, while small keeps its own.
        for (String key : new String[] {"THEME-", "TABCOUNT-", "0SHOWTABPOSITION-", "UpdateWMode-", "SizeVertical-"}) {
            assertFalse(key, prefs.contains(key + big));
        }
        assertFalse(calendar.exists());
        assertEquals("callsInt#0", prefs.getString("0SHOWTABPOSITION-" + small, null)); // the other widget keeps its own
    }
}
