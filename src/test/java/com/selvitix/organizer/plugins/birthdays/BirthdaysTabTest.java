/*
 * Drives the widget's birthdays tab end to end under Robolectric, with birthdays from contacts and
 * events from two calendars placed relative to the current day. The setup puts a widget whose only
 * tab is the birthdays one, so every tab tap uses index 0. Each test first decides whether the
 * trial is running and then saves the settings through the configure activity. The rows, the
 * warning badge and the started intents are then read back through the helper classes.
 */
package com.selvitix.organizer.plugins.birthdays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvitix.organizer.OfficeWidgetProvider;
import com.selvitix.organizer.R;
import com.selvitix.organizer.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import host.device.Device;
import host.device.Launcher;

/** Birthdays tab: birthdays from contacts and chosen calendars with days-left labels, settings, the locked trial row. */
@RunWith(RobolectricTestRunner.class)
public class BirthdaysTabTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private int id;

    @Before
    public void setUp() {
        // AsyncTask work runs at once on the calling thread, so the rows are ready when the next
        // line reads them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Device.install(app);
        // Each contact stores its date in a different format, including one without a year. All of
        // them are expected to end up on the same list.
        birthday("Anna", 0, "--MM-dd");
        birthday("Zoe", 1, "yyyyMMdd");
        birthday("Boris", 3, "yyyy-MM-dd");
        birthday("Far", 40, "yyyy-MM-dd");
        // The calendars get the ids 1 and 2 in insertion order, which the events below refer to.
        Device.insert(app, "content://com.android.calendar/calendars", "calendar_displayName", "Work");
        Device.insert(app, "content://com.android.calendar/calendars", "calendar_displayName", "Birthdays");
        Calendar inFiveDays = Calendar.getInstance();
        inFiveDays.add(Calendar.DAY_OF_YEAR, 5);
        long begin = inFiveDays.getTimeInMillis();
        // An all-day event on the Birthdays calendar, five days ahead. The timed Meeting on Work
        // must never appear, because only the Birthdays calendar is chosen.
        Device.insert(app, "content://com.android.calendar/events", "calendar_id", 2, "title", "Mum",
                "dtstart", begin, "dtend", begin + 86400000, "allDay", 1);
        Device.insert(app, "content://com.android.calendar/events", "calendar_id", 1, "title", "Meeting",
                "dtstart", begin, "dtend", begin + 3600000);
        id = Launcher.place(OfficeWidgetProvider.class, R.layout.loading_square);
        // the user adds the birthdays tab in the widget's configure screen
        State state = State.getState(app, id);
        // With a single entry the birthdays tab sits at tab position 0.
        state.showTabs = new String[] {"birthdays#0"};
        State.storeState(app, id, state);
    }

    private void birthday(String name, int inDays, String format) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, inDays);
        // Moving the date back 30 years gives a birth year in the past, while the day and month
        // stay inDays ahead.
        day.add(Calendar.YEAR, -30);
        String contact = Device.insert(app, "content://com.android.contacts/contacts", "display_name", name).getLastPathSegment();
        Device.insert(app, "content://com.android.contacts/data", "contact_id", contact, "mimetype",
                "vnd.android.cursor.item/contact_event", "data2", 3,
                "data1", new SimpleDateFormat(format, Locale.US).format(day.getTime()));
    }

    /**
     * Sets the package's last update time to now, which the tests treat as a running trial. The
     * locked-tab test skips this call.
     */
    private void inTrial() {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime =
                System.currentTimeMillis();
    }

    /** The birthday settings with the sources' checkboxes clicked (0 = contacts, then the calendars). */
    private Activity settings(int notifyDays, int... clicked) {
        Activity config = Robolectric.buildActivity(ConfigActivityBirthday.class,
                SOWBDaysPlugin.getInstance().getConfigActivity(app, id, 1)).setup().get();
        List<View> boxes = Launcher.find(config.getWindow().getDecorView(), R.id.item_checkbox);
        for (int box : clicked) {
            // Clicking toggles a box. Contacts start checked, so clicking 0 removes them as a
            // source.
            boxes.get(box).performClick();
        }
        ((Spinner) config.findViewById(R.id.interval_spinner)).setSelection(notifyDays);
        // Lets pending work finish before save reads the selections.
        Launcher.idle();
        config.findViewById(R.id.save_button).performClick();
        return config;
    }

    private static String badge(int id) {
        List<View> badges = Launcher.find(Launcher.view(id), R.id.btn_warn);
        // Gives "" when no btn_warn view is drawn, so a missing badge compares as empty.
        return badges.isEmpty() ? "" : ((TextView) badges.get(0)).getText().toString();
    }

    private static String row(String icon, String text) {
        // Builds a row in the string form that Launcher.rows reports for rows with an icon, for
        // example "<theme_default_small_mark_listdata> Mum".
        return "<theme_default_small_" + icon + "> " + text;
    }

    @Test
    public void birthdaysTabShowsContactsAndTheChosenCalendarWithDaysLeftAndCountsTheComingOnes() throws Exception {
        inTrial();
        // Window position 2 and box 2, the Birthdays calendar, are chosen, and contacts stay
        // checked.
        settings(2, 2);
        Launcher.tap(id, R.id.tab_for_button, 0);
        List<String> rows = Launcher.rows(id);
        // The rows alternate between a day separator and an entry, giving five of each.
        assertEquals(rows.toString(), 10, rows.size());
        assertEquals(Arrays.asList(row("active_color", "Anna"), row("mark_listdata_active", "Zoe (1 day)"),
                row("mark_listdata", "Boris (3 days)"), row("mark_listdata", "Mum"), row("mark_listdata", "Far (40 days)")),
                Arrays.asList(rows.get(1), rows.get(3), rows.get(5), rows.get(7), rows.get(9)));
        assertTrue(rows.get(0), rows.get(0).startsWith("Today"));
        assertTrue(rows.get(2), rows.get(2).startsWith("Tomorrow"));
        // Only Anna (today) and Zoe (1 day) fall inside the 2-day window. Boris at 3 days is
        // outside it, hence "2".
        assertEquals("2", badge(id));

        // Row 1 is Anna. A tap opens the calendar app at her date.
        Launcher.tapRow(id, 1, R.id.row_layout);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.calendar", started.getComponent().getPackageName());
        assertTrue(started.hasExtra("beginTime"));
    }

    @Test
    public void settingsRefuseNoSourceAndTheNotifyWindowCountsTheCalendarOnly() throws Exception {
        inTrial();
        // Unchecking contacts leaves no source, so save shows a toast and keeps the activity open.
        Activity refused = settings(7, 0);
        assertFalse(refused.isFinishing());
        assertEquals(app.getString(R.string.no_calendars_selected), ShadowToast.getTextOfLatestToast());

        // A fresh activity is opened, because each call builds a new one.
        assertTrue(settings(7, 0, 2).isFinishing());
        assertEquals("Notify 7 days before", SOWBDaysPlugin.getInstance().getStateString(app, id));
        Launcher.tap(id, R.id.tab_for_button, 0);
        List<String> rows = Launcher.rows(id);
        assertEquals(rows.toString(), row("mark_listdata_active", "Mum"), rows.get(1));
        assertEquals(2, rows.size());
        // Mum, 5 days ahead, is inside the 7-day window. Contacts are no longer a source, so only
        // she is counted.
        assertEquals("1", badge(id));
    }

    @Test
    public void afterTheTrialTheTabOnlyOffersTheExtraPackAndATapOpensTheSettings() throws Exception {
        // Without inTrial the tab is expected to show only the locked row and no badge.
        Launcher.tap(id, R.id.tab_for_button, 0);
        assertTrue(Launcher.rows(id).toString(), Launcher.rows(id).contains("Buy the extra pack to unlock this plugin"));
        assertEquals("", badge(id));
        Launcher.tap(id, R.id.list_view_text_square, 0);
        assertEquals("com.selvitix.organizer.OPEN_CONFIG_ACTIVITY", shadowOf(app).getNextStartedActivity().getAction());
    }
}
