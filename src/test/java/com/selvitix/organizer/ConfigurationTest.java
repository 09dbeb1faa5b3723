/*
 * Robolectric end-to-end tests of the configure screen, driven through a WidgetUser fake phone and
 * the Launcher helper. Each step changes the tabs, theme, spinners or statistics box, then reads
 * the widget's drawn views or its stored state to confirm the change arrived. The second test
 * builds ListPlugins with different tab_plugin_prefix extras to reach each refusal dialog and the
 * instance the picker hands back. Helpers read the picker rows, the latest dialog message and the
 * tab prefixes. installedNow moves the package's lastUpdateTime to now, which the test comments
 * link to the trial that opens paid plugins.
 */
package com.selvitix.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.selvitix.organizer.local.utils.data.PluginData;
import com.selvitix.organizer.theme.Theme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.selvitix.organizer.plugins.WidgetUser;

import host.device.Launcher;

/** The configure screen: tabs, plugin picker, theme, spinners and statistics, each reaching the widget. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    /**
     * JUnit builds a new test instance for each test, so the seeded calls, messages and widgets
     * don't carry from one test to the next.
     */
    private final WidgetUser phone = new WidgetUser(null);

    @Test
    public void eachChangeOnTheConfigureScreenReachesTheWidget() throws Exception {
        // Seeds a call and an SMS so the calls and SMS tabs have rows; the SMS's last argument, 5,
        // shows later as "5 min ago".
        phone.call("Alice", "555-0101", 1, 10);
        phone.sms("555-0102", "Lunch at noon?", 5);
        installedNow(); // in the 7-day trial: paid plugins and themes open
        ActivityController<? extends Activity> controller = phone.place(OfficeWidgetProvider.class);
        Activity config = controller.get();
        // The widget id comes from the intent place() used to open the configure screen.
        int id = controller.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        Launcher.tap(id, R.id.tab_for_button, 1); // the calls list is shown while the tabs change

        // delete the contacts tab
        ListView tabs = config.findViewById(R.id.configuration_plugins);
        // Index 4 is contacts#0 in the default list of clock, calls, SMS, calendar and contacts;
        // its tab button removes that row.
        tabs.getAdapter().getView(4, null, tabs).findViewById(R.id.tab_button).performClick();
        assertEquals(Arrays.asList("clock#0", "callsInt#0", "smsInt#0", "calendar#0"), prefixes(tabs));

        // add a birthdays tab through the picker and its settings screen
        config.findViewById(R.id.tab_add_spinner).performClick();
        // The intent the add button started is kept so it can both build ListPlugins and be
        // answered through receiveResult.
        Intent pick = phone.nextActivity();
        controller.pause();
        Activity picker = Robolectric.buildActivity(ListPlugins.class, pick).setup().get();
        // Row 5 of the picker is birthdays. A plugin that is free and unlocked finishes the
        // picker, and its result intent is passed back to the configure screen.
        row(picker, 5).performClick(); // birthdays
        assertTrue(picker.isFinishing());
        shadowOf(config).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Intent birthdaySettings = phone.nextActivity();
        assertTrue(birthdaySettings.getComponent().getClassName().endsWith(".ConfigActivityBirthday"));
        // An OK result with an empty intent from the plugin's own settings screen completes the
        // add.
        shadowOf(config).receiveResult(birthdaySettings, Activity.RESULT_OK, new Intent());
        controller.resume().pause(); // restarted: the new tab is stored
        // The screen started itself again, so the next started intent builds a fresh configure
        // screen that reads the tabs back from storage.
        controller = Robolectric.buildActivity(OfficeWidgetConfigurationGoogle.class, phone.nextActivity()).setup();
        config = controller.get();
        tabs = config.findViewById(R.id.configuration_plugins);
        assertEquals(Arrays.asList("clock#0", "callsInt#0", "smsInt#0", "calendar#0", "birthdays#0"), prefixes(tabs));
        assertTrue(Launcher.texts(Launcher.view(id), true).contains("<theme_default_ic_birthday>")); // redrawn with it
        // Later steps expect the clock tab to be active again.
        Launcher.tap(id, R.id.tab_for_button, 0); // back to the clock tab

        // a tab row opens that plugin's settings
        tabs.performItemClick(null, 1, tabs.getAdapter().getItemId(1));
        assertTrue(phone.nextActivity().getComponent().getClassName().endsWith(".ConfigActivityCalls"));

        // drag the SMS tab above the calls tab
        View root = config.getWindow().getDecorView();
        // Measuring and laying out the decor view at 1080x1920 gives the list rows real bounds,
        // which the drag below uses to aim its touches.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // A long click on row 2 (smsInt#0) starts the drag. The move and up events land 10 px in
        // from the left and halfway down row 1 (calls), so SMS drops into position 1 and calls
        // moves to 2.
        tabs.getOnItemLongClickListener().onItemLongClick(tabs, tabs.getChildAt(2), 2, tabs.getAdapter().getItemId(2));
        View calls = tabs.getChildAt(1);
        tabs.onTouchEvent(touch(MotionEvent.ACTION_MOVE, calls.getLeft() + 10, (calls.getTop() + calls.getBottom()) / 2));
        tabs.onTouchEvent(touch(MotionEvent.ACTION_UP, calls.getLeft() + 10, (calls.getTop() + calls.getBottom()) / 2));
        assertEquals(Arrays.asList("clock#0", "smsInt#0", "callsInt#0", "calendar#0", "birthdays#0"), prefixes(tabs));

        // the white theme, tabs on the right, large text, single lines
        AdapterView<?> themes = config.findViewById(R.id.gv_themes);
        // The same value is passed as position and id, so this relies on grid positions matching
        // theme ids.
        themes.performItemClick(null, Theme.WHITE.getId(), Theme.WHITE.getId());
        ((Spinner) config.findViewById(R.id.buttons_spinner)).setSelection(1);
        ((Spinner) config.findViewById(R.id.text_size_spinner)).setSelection(1);
        ((Spinner) config.findViewById(R.id.multiline_spinner)).setSelection(0);
        // Lets the spinner listeners and the widget redraw run. The background name tabr_on_white
        // is the one the test expects for right-hand tabs on the white theme.
        Launcher.idle();
        assertEquals("tabr_on_white", WidgetUser.background(Launcher.find(Launcher.view(id), R.id.tab_for_button).get(0)));

        // statistics off: saving sends no hit
        ((CheckBox) config.findViewById(R.id.cb_enable_statistics)).setChecked(false);
        // Hit count taken before saving; equality after save and home shows that the unticked box
        // stopped the save event.
        int hits = EasyTracker.getInstance(phone.app).getSentHits().size();
        phone.save(controller);
        phone.home();
        assertEquals(hits, EasyTracker.getInstance(phone.app).getSentHits().size());
        // The stored state keeps the dragged order, so the reorder was saved, not just drawn.
        assertEquals(Arrays.asList("clock#0", "smsInt#0", "callsInt#0", "calendar#0", "birthdays#0"),
                Arrays.asList(phone.state(id).getShowTabs()));
        Launcher.tap(id, R.id.tab_for_button, 1);
        // After the reorder SMS is the second tab. Row 1 is the seeded message, with its time,
        // number and body joined on one line.
        View row = Launcher.rowViews(id, R.id.list_view_text_square).get(1);
        assertEquals("5 min ago 555-0102 Lunch at noon?", String.join(" ", Launcher.texts(row, false)).trim());
        assertTrue(Launcher.find(row, R.id.row_multiline).isEmpty()); // single lines
        // Compared with a freshly inflated list_element_row, so any size above the layout default
        // counts as large.
        assertTrue(((TextView) Launcher.find(row, R.id.row_text).get(0)).getTextSize() > normalTextSize());
        Launcher.tap(id, R.id.tab_for_button, 0);

        // the language, which restarts the screen; Arabic reads from the right
        controller = Launcher.configure(OfficeWidgetProvider.class, id);
        ((Spinner) controller.get().findViewById(R.id.lang_spinner)).setSelection(12);
        Launcher.idle();
        assertTrue(controller.get().isFinishing());
        assertEquals(OfficeWidgetConfigurationGoogle.class.getName(), phone.nextActivity().getComponent().getClassName());
        Launcher.tap(id, R.id.tab_for_button, 1);
        // text_align is read from the calls list's adapter intent, which is where the widget
        // passes the direction to its rows.
        assertEquals("right", adapterIntent(id).getStringExtra("text_align"));
    }

    @Test
    public void thePickerAnswersSelectedFullAndLockedPluginsAndTheLastTabStays() throws Exception {
        // Without installedNow, the test relies on the default package update time lying outside
        // the trial.
        ActivityController<? extends Activity> controller = phone.place(OfficeWidgetProvider.class);
        Activity config = controller.get();
        config.findViewById(R.id.tab_add_spinner).performClick();
        Intent pick = phone.nextActivity();
        Activity picker = Robolectric.buildActivity(ListPlugins.class, pick).setup().get();
        // Row 1 is calls, already on a default tab, so the picker shows a dialog instead of
        // returning.
        row(picker, 1).performClick(); // calls: on a tab already
        assertEquals(phone.app.getString(R.string.plugin_is_already_selected), alert());
        assertEquals(phone.app.getString(R.string.buy_extra_pack_to_unlock_this_plugin), // trial over: gmail locked
                label(picker, 6));
        row(picker, 6).performClick();
        assertEquals(phone.app.getString(R.string.buy_extra_pack_to_unlock_this_plugin), alert());
        // A locked plugin keeps the picker open and returns no result.
        assertFalse(picker.isFinishing());

        installedNow();
        // The tab_plugin_prefix extra sets which instances count as taken; all three gmail
        // instances taken counts as the maximum.
        ArrayList<String> gmails = new ArrayList<>(Arrays.asList("gmail#0", "gmail#1", "gmail#2"));
        pick.putExtra("tab_plugin_prefix", gmails);
        picker = Robolectric.buildActivity(ListPlugins.class, pick).setup().get();
        row(picker, 6).performClick(); // gmail: its instances all on tabs
        assertEquals(phone.app.getString(R.string.max_plugin_instances_is_selected), alert());
        gmails.remove("gmail#1");
        picker = Robolectric.buildActivity(ListPlugins.class, pick.putExtra("tab_plugin_prefix", gmails)).setup().get();
        row(picker, 6).performClick();
        // With gmail#1 freed, the picker answers with that instance name in
        // tab_plugin_prefix_available.
        assertEquals("gmail#1", shadowOf(picker).getResultIntent().getStringExtra("tab_plugin_prefix_available"));

        ListView tabs = config.findViewById(R.id.configuration_plugins);
        // Removing from the end, index 4 down to 1, keeps each index valid as the list shrinks,
        // leaving only clock#0.
        for (int i = 4; i > 0; i--) {
            tabs.getAdapter().getView(i, null, tabs).findViewById(R.id.tab_button).performClick();
        }
        // Removing the single remaining tab is refused, and the tab stays.
        tabs.getAdapter().getView(0, null, tabs).findViewById(R.id.tab_button).performClick();
        assertEquals(phone.app.getString(R.string.you_cannot_disable_last_tab), alert());
        assertEquals(Arrays.asList("clock#0"), prefixes(tabs));
    }

    /**
     * A row inflated without any widget settings gives the default text size used as the baseline.
     */
    private float normalTextSize() {
        View row = View.inflate(phone.app, R.layout.list_element_row, null);
        return ((TextView) row.findViewById(R.id.row_text)).getTextSize();
    }

    /**
     * Sets the package's lastUpdateTime to now; the test comments treat that as being inside the
     * trial.
     */
    private void installedNow() throws Exception {
        shadowOf(phone.app.getPackageManager()).getInternalMutablePackageInfo(phone.app.getPackageName()).lastUpdateTime =
                System.currentTimeMillis();
    }

    /**
     * Picker rows are children of viewWidgetConfig by plugin position, and the spinner view inside
     * each row takes the click.
     */
    private static View row(Activity picker, int plugin) {
        return ((ViewGroup) picker.findViewById(R.id.viewWidgetConfig)).getChildAt(plugin).findViewById(R.id.spinner);
    }

    private static String label(Activity picker, int plugin) {
        return ((TextView) ((ViewGroup) picker.findViewById(R.id.viewWidgetConfig)).getChildAt(plugin)
                .findViewById(R.id.spinner_value)).getText().toString();
    }

    /**
     * Reads only the most recent dialog, so each call checks the refusal the step just before it
     * triggered.
     */
    private static String alert() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Collects the PluginData prefix of each adapter item in display order, which is the tab
     * identity the assertions compare.
     */
    private static List<String> prefixes(ListView tabs) {
        List<String> prefixes = new ArrayList<>();
        for (int i = 0; i < tabs.getAdapter().getCount(); i++) {
            prefixes.add(((PluginData) tabs.getAdapter().getItem(i)).prefix);
        }
        return prefixes;
    }

    /**
     * Builds a single-pointer event with the same down and event time and meta state 0; x and y
     * come from child bounds, so they are in the list's own coordinates.
     */
    private static MotionEvent touch(int action, int x, int y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /**
     * Reaches the RemoteViews adapter intent by reflection through the list's mRemoteAdapter and
     * that adapter's mIntent fields.
     */
    private Intent adapterIntent(int id) {
        View list = Launcher.find(Launcher.view(id), R.id.text_square).get(0);
        return org.robolectric.util.ReflectionHelpers.getField(
                org.robolectric.util.ReflectionHelpers.getField(list, "mRemoteAdapter"), "mIntent");
    }
}
