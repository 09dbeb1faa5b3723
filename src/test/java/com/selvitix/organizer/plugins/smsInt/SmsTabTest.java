/*
 * Tests run the SMS tab in a widget placed on the Launcher test host, reading messages from
 * content providers set up by Device. setUp makes AsyncTask run inline and clears the plugin
 * singleton. It also adds one contact whose phone number is 5551, so messages from that address
 * show the contact's name. sms() inserts inbox rows, and tapping button 2 of tab_for_button opens
 * the SMS tab. Launcher.rows gives each row as a theme-mark prefix followed by its text. Unread
 * rows carry the "_active" mark, and the badge shows the unread count.
 */
package com.selvitix.organizer.plugins.smsInt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import host.device.Device;
import host.device.Launcher;

/** SMS tab: inbox rows with sender names, unread counter, refresh on a new SMS, settings, row tap. */
@RunWith(RobolectricTestRunner.class)
public class SmsTabTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Background loads then finish inside each tap, so rows can be read right away.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ReflectionHelpers.setStaticField(SOWSmsPlugin.class, "instance", null); // a fresh process
        Device.install(app);
        // The last path segment of the new contact's URI is its id, which links the phone data row
        // to it.
        String anna = Device.insert(app, "content://com.android.contacts/contacts", "display_name", "Anna").getLastPathSegment();
        // The number 5551 matches the address used by sms(7, ...), so that row shows the contact
        // name.
        Device.insert(app, "content://com.android.contacts/data", "contact_id", anna,
                "mimetype", "vnd.android.cursor.item/phone_v2", "data1", "5551");
    }

    private void sms(int thread, String address, int minutesAgo, String body, int read) {
        // read is 0 for unread and 1 for read. The date is minutesAgo before now, in milliseconds.
        Device.insert(app, "content://sms/inbox", "thread_id", thread, "address", address,
                "date", System.currentTimeMillis() - minutesAgo * 60000L, "body", body, "read", read);
    }

    /**
     * Reads the first btn_warn view found in the widget's views.
     */
    private static String badge(int id) {
        return ((TextView) Launcher.find(Launcher.view(id), R.id.btn_warn).get(0)).getText().toString();
    }

    @Test
    public void smsTabShowsTheInboxWithNamesAndUnreadCounterRefreshesOnANewSmsAndARowOpensItsConversation() throws Exception {
        sms(7, "5551", 1, "See you", 0);
        sms(8, "5559", 120, "Old one", 1);
        int id = Launcher.place(OfficeWidgetProvider.class, R.layout.loading_square);
        Launcher.tap(id, R.id.tab_for_button, 2);
        List<String> rows = Launcher.rows(id);
        // Row 1 is the newest message: unread, from the known contact, shown as "name: body". The
        // last row is read and from an unknown number, shown as "number body".
        assertTrue(rows.toString(), rows.get(1).startsWith("<theme_default_small_mark_listdata_active>")
                && rows.get(1).endsWith("Anna: See you"));
        assertTrue(rows.toString(), rows.get(rows.size() - 1).startsWith("<theme_default_small_mark_listdata>")
                && rows.get(rows.size() - 1).endsWith("5559 Old one"));
        // Only one message is unread, so the badge is 1.
        assertEquals("1", badge(id));

        sms(9, "5553", 0, "New!", 0); // the observer rereads the inbox
        Launcher.tap(id, R.id.tab_for_button, 2);
        rows = Launcher.rows(id);
        // The new message is newest, so it takes row 1, and thread 7 moves down to row 2.
        assertTrue(rows.toString(), rows.get(1).endsWith("5553 New!"));
        // Two unread messages now.
        assertEquals("2", badge(id));

        // Row 2 is now thread 7, so the tap opens conversation 7.
        Launcher.tapRow(id, 2, R.id.row_layout);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("content://mms-sms/conversations/7", started.getDataString());
    }

    @Test
    public void theSmsAppChosenInTheSettingsOpensOnARowTap() throws Exception {
        int id = Launcher.place(OfficeWidgetProvider.class, R.layout.loading_square);
        // Builds the tab's settings screen from the plugin's own intent for this widget id and tab
        // position 0.
        Activity config = Robolectric.buildActivity(ConfigActivitySms.class,
                SOWSmsPlugin.getInstance().getConfigActivity(app, id, 0)).setup().get();
        Spinner apps = (Spinner) config.findViewById(R.id.sms_app_spinner);
        assertEquals(2, apps.getCount()); // "auto" and the messaging app
        apps.setSelection(1);
        ((Spinner) config.findViewById(R.id.interval_spinner)).setSelection(3);
        // Lets the spinner selections be delivered before the save click.
        Launcher.idle();
        config.findViewById(R.id.save_button).performClick();
        assertEquals("update 5 min", SOWSmsPlugin.getInstance().getStateString(app, id));

        sms(7, "5551", 1, "See you", 0);
        Launcher.tap(id, R.id.tab_for_button, 2);
        // With an app chosen, a row tap opens that app's conversation list instead of the thread.
        Launcher.tapRow(id, 1, R.id.row_layout);
        assertEquals(new ComponentName("com.android.messaging", "com.android.messaging.ConversationListActivity"),
                shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void anEmptyInboxShowsNoMessages() throws Exception {
        int id = Launcher.place(OfficeWidgetProvider.class, R.layout.loading_square);
        Launcher.tap(id, R.id.tab_for_button, 2);
        // With no SMS inserted, the tab shows a "No messages" row.
        assertTrue(Launcher.rows(id).toString(), Launcher.rows(id).contains("No messages"));
    }
}
