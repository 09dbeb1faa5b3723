/*
 * Drives the calls tab of a placed widget through Robolectric. Each test seeds the call log
 * content provider with the call helper, places the widget, taps tab button 1, and then reads the
 * rendered rows and the btn_warn badge. AsyncTasks are forced to run inline in setUp, so list
 * loading has finished before anything is read. The tests cover row formatting, the missed-call
 * counter, a row tap with counter reset on and with it off (saved first through the plugin's
 * settings activity), and the empty log.
 */
package com.selvitix.organizer.plugins.callsInt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;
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

import java.util.Arrays;
import java.util.List;

import host.device.Device;
import host.device.Launcher;

/** Calls tab: recent calls with type icons, durations and times, missed-call counter, settings, row tap. */
@RunWith(RobolectricTestRunner.class)
public class CallsTabTest {
    /**
     * Milliseconds per minute, used to turn minutesAgo into a call-log timestamp.
     */
    private static final int MIN = 60000;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Makes every AsyncTask run synchronously on the calling thread, so data loaded in the
        // background is in place before the next line reads the widget.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Device.install(app);
    }

    /**
     * The types follow the Android call log (1 incoming, 2 outgoing, 3 missed), which matches the
     * in_call, out_call and miss_call icons asserted below; seconds fills the duration column.
     */
    private void call(String name, String number, int type, int minutesAgo, int seconds) {
        Device.insert(app, "content://call_log/calls", "name", name, "number", number, "type", type,
                "date", System.currentTimeMillis() - minutesAgo * MIN, "duration", seconds);
    }

    /**
     * Returns the badge text, or an empty string when the widget has no btn_warn view at all, so a
     * missing badge compares like an empty one.
     */
    private static String badge(int id) {
        List<android.view.View> badges = Launcher.find(Launcher.view(id), R.id.btn_warn);
        return badges.isEmpty() ? "" : ((TextView) badges.get(0)).getText().toString();
    }

    /**
     * A row string must start with the icon tag and end with the caller and duration text; the row
     * itself is the failure message.
     */
    private static void assertRow(String row, String icon, String text) {
        assertTrue(row, row.startsWith("<theme_default_small_" + icon + ">") && row.endsWith(text));
    }

    @Test
    public void callsTabShowsRecentCallsWithIconsAndTheMissedCounterAndARowTapResetsItAndOpensTheCallLog() throws Exception {
        // Of the four missed calls only Boris and the unknown number should count, which gives the
        // badge of 2 asserted below.
        call("Boris", "5553", 3, 10, 0);
        // A number of "-1" is shown as "Unknown number".
        call(null, "-1", 3, 20, 0);
        call("Eve", "5555", 2, 25, 40);
        // With no name the row falls back to the number; 5430 s is 90.5 min, shown as "1.30 hour",
        // that is hours and minutes.
        call(null, "5552", 2, 30, 5430);
        call("Anna", "5551", 1, 40, 95);
        // 20000 s is about 5.6 hours and is shown as "4+ hours"; the 95 s call above is shown as
        // "1 min".
        call("Dan", "5554", 1, 50, 20000);
        call("Carl", "5556", 2, 90, 10); // called back after the missed call below
        call("Carl", "5556", 3, 120, 0);
        call("Old", "5557", 3, 9 * 60, 0); // missed more than 8 hours ago
        int id = Launcher.place(OfficeWidgetProvider.class, R.layout.loading_square);
        Launcher.tap(id, R.id.tab_for_button, 1);

        List<String> rows = Launcher.rows(id);
        // Row 0 is the day header, and the calls follow newest first; only the six newest rows are
        // checked.
        assertTrue(rows.toString(), rows.get(0).startsWith("Today"));
        assertRow(rows.get(1), "miss_call", "Boris");
        assertRow(rows.get(2), "miss_call", "Unknown number");
        assertRow(rows.get(3), "out_call", "Eve 40 sec");
        assertRow(rows.get(4), "out_call", "5552 1.30 hour");
        assertRow(rows.get(5), "in_call", "Anna 1 min");
        assertRow(rows.get(6), "in_call", "Dan 4+ hours");
        assertTrue(rows.get(1), rows.get(1).contains("10 min ago"));
        assertEquals("2", badge(id));

        // With reset on by default, tapping row 1 opens the system call list and clears the missed
        // counter.
        Launcher.tapRow(id, 1, R.id.row_layout);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("vnd.android.cursor.dir/calls", started.getType());
        assertEquals("", badge(id));
    }

    @Test
    public void withResetOffInTheSettingsATapOpensTheDialerAndKeepsTheCounter() throws Exception {
        call("Boris", "5553", 3, 10, 0);
        int id = Launcher.place(OfficeWidgetProvider.class, R.layout.loading_square);
        // Builds the settings activity from the very intent the plugin returns for this widget.
        Activity config = Robolectric.buildActivity(ConfigActivityCalls.class,
                SOWCallsPlugin.getInstance().getConfigActivity(app, id, 0)).setup().get();
        // Counter reset starts ticked; the click below unticks it.
        assertTrue(((CheckBox) config.findViewById(R.id.reset_phone_informer)).isChecked());
        config.findViewById(R.id.reset_phone_informer).performClick();
        ((Spinner) config.findViewById(R.id.interval_spinner)).setSelection(2);
        // Lets queued main-thread work run, so the spinner selection is handled before save is
        // clicked.
        Launcher.idle();
        config.findViewById(R.id.save_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        // Spinner position 2 is saved as a one-minute update interval, which getStateString
        // reports.
        assertEquals("update 1 min", SOWCallsPlugin.getInstance().getStateString(app, id));

        Launcher.tap(id, R.id.tab_for_button, 1);
        Launcher.tapRow(id, 1, R.id.row_layout);
        // With reset off the tap opens the dialer instead, and the missed call keeps the badge at
        // 1.
        assertEquals(Intent.ACTION_CALL_BUTTON, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals("1", badge(id));
    }

    @Test
    public void anEmptyLogShowsNoCalls() throws Exception {
        int id = Launcher.place(OfficeWidgetProvider.class, R.layout.loading_square);
        Launcher.tap(id, R.id.tab_for_button, 1);
        // An empty log yields a "No calls" row and no badge view whatsoever.
        assertTrue(Launcher.rows(id).toString(), Launcher.rows(id).contains("No calls"));
        assertEquals(Arrays.asList(), Launcher.find(Launcher.view(id), R.id.btn_warn));
    }
}
