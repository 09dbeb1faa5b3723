/*
 * Drives the widget's calendar tab under Robolectric over one visible and one hidden calendar. The
 * events are placed around the current time: one running now, several tomorrow, and one on the
 * hidden calendar. The tests check the day separators and the marks on running and call-back
 * events. They also check the counter badge, the intent sent when a row is tapped, and that the
 * configure activity refuses an empty choice and applies a new one.
 */
package com.selvitix.organizer.plugins.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selvitix.organizer.OfficeWidgetProvider;
import com.selvitix.organizer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import host.device.Device;
import host.device.Launcher;

/** Calendar tab: upcoming events of the selected calendars, Today/Tomorrow separators, running events, settings. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTabTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Device.install(app);
        // The visible flags decide the default selection: Work (id 1) is shown and Holidays (id 2)
        // is hidden.
        Device.insert(app, "content://com.android.calendar/calendars", "calendar_displayName", "Work", "visible", 1);
        Device.insert(app, "content://com.android.calendar/calendars", "calendar_displayName", "Holidays", "visible", 0);
        long now = System.currentTimeMillis();
        // The event runs from ten minutes ago to ten minutes ahead, so it is running now and
        // marked active.
        event(1, "Standup", now - 600000, now + 600000);
        event(1, "Review", tomorrowAt(10), tomorrowAt(11));
        // The marker after the blank lines is expected to give the row the call-back icon and to
        // be left out of the shown title.
        event(1, "Call Anna\n\n***callbackassistant***", tomorrowAt(12), tomorrowAt(12) + 600000);
        // The event sits on the hidden calendar, so it stays out of the default list.
        event(2, "Feast", tomorrowAt(14), tomorrowAt(15));
    }

    private static long tomorrowAt(int hour) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, 1);
        // Only the hour and minute are set, so the time keeps the current seconds. The expected
        // "10:00 AM" label shows minutes only.
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, 0);
        return day.getTimeInMillis();
    }

    private void event(int calendar, String title, long begin, long end) {
        Device.insert(app, "content://com.android.calendar/events", "calendar_id", calendar, "title", title,
                "dtstart", begin, "dtend", end);
    }

    private static String icon(String name) {
        return "<theme_default_small_" + name + ">";
    }

    @Test
    public void calendarTabShowsTheVisibleCalendarsEventsByDayWithTheRunningOneMarkedAndCounted() throws Exception {
        int id = Launcher.place(OfficeWidgetProvider.class, R.layout.loading_square);
        // The calendar tab sits at tab position 3.
        Launcher.tap(id, R.id.tab_for_button, 3);
        List<String> rows = Launcher.rows(id);
        // The five rows are the Today separator, Standup, the Tomorrow separator, Review and Call
        // Anna. Feast is excluded.
        assertEquals(rows.toString(), 5, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("Today"));
        assertTrue(rows.get(1), rows.get(1).startsWith(icon("active_color")) && rows.get(1).endsWith("Standup"));
        assertTrue(rows.get(2), rows.get(2).startsWith("Tomorrow"));
        assertTrue(rows.get(3), rows.get(3).endsWith("10:00 AM  Review"));
        assertTrue(rows.get(4), rows.get(4).startsWith(icon("call_back_color_active")) && rows.get(4).endsWith("Call Anna"));

        // the reader's counter reaches the tab at the next redraw (the user taps the tab again)
        Launcher.tap(id, R.id.tab_for_button, 3);
        // Only the running Standup is counted.
        assertEquals("1", ((TextView) Launcher.find(Launcher.view(id), R.id.btn_warn).get(0)).getText());

        // Row 3 is Review. A tap opens the calendar app with a begin time.
        Launcher.tapRow(id, 3, R.id.row_layout);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.calendar", started.getComponent().getPackageName());
        assertTrue(started.hasExtra("beginTime"));
    }

    @Test
    public void anEventRunningAcrossTheTurnOfTheYearIsListedUnderToday() throws Exception {
        // The event began before the current day and ends after it, whichever year boundary falls
        // in between. It must therefore count as running today.
        Calendar begin = Calendar.getInstance(); // from just under a year ago to just under a year ahead
        begin.add(Calendar.YEAR, -1);
        begin.add(Calendar.DAY_OF_YEAR, 1);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 1);
        end.add(Calendar.DAY_OF_YEAR, -1);
        event(1, "Sabbatical", begin.getTimeInMillis(), end.getTimeInMillis());
        int id = Launcher.place(OfficeWidgetProvider.class, R.layout.loading_square);
        Launcher.tap(id, R.id.tab_for_button, 3);
        List<String> rows = Launcher.rows(id);
        // The event is expected to come right after Today, ahead of the Standup event, which began
        // later.
        assertTrue(rows.toString(), rows.get(0).startsWith("Today") && rows.get(1).endsWith("Sabbatical"));
    }

    @Test
    public void settingsRefuseNoCalendarAndTheChosenCalendarsShowAfterARefresh() throws Exception {
        int id = Launcher.place(OfficeWidgetProvider.class, R.layout.loading_square);
        Activity config = Robolectric.buildActivity(ConfigActivityCalendar.class,
                SOWCalendarPlugin.getInstance().getConfigActivity(app, id, 0)).setup().get();
        View list = config.getWindow().getDecorView();
        List<View> boxes = Launcher.find(list, R.id.item_checkbox);
        assertEquals("Work", ((TextView) Launcher.find(list, R.id.item_text).get(0)).getText());
        // The boxes start out mirroring the calendars' visible flags.
        assertEquals(Arrays.asList(true, false), Arrays.asList(((CheckBox) boxes.get(0)).isChecked(),
                ((CheckBox) boxes.get(1)).isChecked()));

        // Unchecking Work leaves no calendar selected, so save is refused with a toast.
        boxes.get(0).performClick();
        config.findViewById(R.id.save_button).performClick();
        assertFalse(config.isFinishing());
        assertEquals(app.getString(R.string.no_calendars_selected), ShadowToast.getTextOfLatestToast());

        // Only Holidays is checked now, so save closes the activity.
        boxes.get(1).performClick();
        config.findViewById(R.id.save_button).performClick();
        assertTrue(config.isFinishing());
        Launcher.tap(id, R.id.tab_for_button, 3);
        Launcher.tap(id, R.id.tab_for_button, 3); // tapping the shown tab refreshes it
        List<String> rows = Launcher.rows(id);
        // Only the separator and Holidays' Feast remain, because Work's events drop out once Work
        // is deselected.
        assertEquals(rows.toString(), 2, rows.size());
        assertTrue(rows.get(1), rows.get(1).endsWith("Feast"));
    }
}
