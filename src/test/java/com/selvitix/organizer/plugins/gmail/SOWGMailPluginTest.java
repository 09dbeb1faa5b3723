/*
 * Tests run the Gmail tab against a real GreenMail IMAPS server that is started before each test
 * and stopped after it. The server holds one account with three messages, one, two and three hours
 * old. The account() consumer fills in and saves whatever settings screen widget.settings opens.
 * Passing "gmail" adds a new tab, while "gmail#0" reopens an existing one. Rows list the inbox
 * newest first, "*" marks unread messages, the badge counts them, and tapItem returns the intent
 * of the mail app chosen for that tab.
 */
package com.selvitix.organizer.plugins.gmail;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.Spinner;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.selvitix.organizer.R;
import com.selvitix.organizer.plugins.WidgetUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.function.Consumer;

import host.mail.MailServer;
import host.device.Launcher;

/** The Gmail tab against GreenMail serving IMAPS as imap.gmail.com:993 (127.0.0.2 by stubs/hosts). */
@RunWith(RobolectricTestRunner.class)
public class SOWGMailPluginTest {
    /**
     * Kept long, so expressions like now - 3 * HOUR stay in long arithmetic.
     */
    private static final long HOUR = 3600 * 1000L;
    private final long now = System.currentTimeMillis();
    private GreenMail gmail;
    private GreenMailUser ann;

    @Before
    public void startGmail() throws Exception {
        // A new server per test means no mailbox state passes from one test to the next.
        gmail = MailServer.start(new ServerSetup(993, "127.0.0.2", ServerSetup.PROTOCOL_IMAPS));
        // Login and address are the same string. The password must match what account() types; the
        // wrong-password test depends on that.
        ann = gmail.setUser("ann.lee@gmail.com", "ann.lee@gmail.com", "ann-pass");
        // The only message delivered with true is the one row shown without "*" below.
        MailServer.deliver(gmail, ann, "Bob Stone <bob@example.org>", "Lunch on Friday?", new Date(now - 3 * HOUR), true);
        MailServer.deliver(gmail, ann, "carol@example.org", "Invoice 42", new Date(now - 2 * HOUR), false);
        MailServer.deliver(gmail, ann, "Dan Ray <dan@example.org>", "Photos", new Date(now - HOUR), false);
    }

    @After
    public void stopGmail() {
        // Runs even when a test has already stopped the server itself.
        gmail.stop();
    }

    /** The Gmail settings screen filled in and saved; mailApp is the position in the mail app list (0: automatic). */
    static Consumer<Activity> account(final String email, final String password, final int mailApp) {
        return settings -> {
            ((EditText) settings.findViewById(R.id.account_email)).setText(email);
            ((EditText) settings.findViewById(R.id.account_password)).setText(password);
            ((Spinner) settings.findViewById(R.id.mail_app_spinner)).setSelection(mailApp);
            // Lets the spinner's selection be delivered before the save click reads it.
            Launcher.idle();
            settings.findViewById(R.id.save_button).performClick();
        };
    }

    @Test
    public void gmailTabShowsTheInboxNewestFirstWithUnreadMarksAndCountAndOpensTheMailApp() {
        // Starts with the clock as the only tab, so the first Gmail tab becomes "gmail#0".
        WidgetUser widget = WidgetUser.clockOnly();
        widget.settings("gmail", account("ann.lee@gmail.com", "ann-pass", 0));
        widget.tapTab("gmail#0");

        assertEquals(asList("clock#0", "gmail#0"), widget.tabs());
        // Newest first: Photos (1 h, unread), Invoice 42 (2 h, unread), Lunch (3 h, read). A
        // sender with a display name shows the name; a bare address shows the address.
        assertEquals(asList("Dan Ray: Photos *", "carol@example.org: Invoice 42 *", "Bob Stone: Lunch on Friday?"),
                widget.messages());
        // One badge per tab: the clock has none, and Gmail shows 2 for its two unread messages.
        assertEquals(asList("", "2"), widget.badges());
        Intent mailApp = widget.tapItem(0);
        // Mail app position 0, automatic, yields a generic MAIN intent in the email category
        // instead of a named component.
        assertEquals(Intent.ACTION_MAIN, mailApp.getAction());
        assertTrue(mailApp.hasCategory(Intent.CATEGORY_APP_EMAIL));
    }

    @Test
    public void wrongPasswordShowsTheAuthenticationErrorAndNoServerTheConnectError() {
        WidgetUser widget = WidgetUser.clockOnly();
        widget.settings("gmail", account("ann.lee@gmail.com", "wrong", 0));
        // A failed login leaves a single row holding the error message, and no count appears on
        // either badge.
        assertEquals(asList(widget.app.getString(R.string.error_gmail_authentication_failed_message)), widget.tapTab("gmail#0"));
        assertEquals(asList("", ""), widget.badges());

        // With the server down, re-saving the same tab produces the connect-failure row instead of
        // the authentication one.
        gmail.stop();
        widget.settings("gmail#0", account("ann.lee@gmail.com", "ann-pass", 0));
        // Read with rows() alone, because gmail#0 was tapped above.
        assertEquals(asList(widget.app.getString(R.string.gmail_server_connect_failed_message)), widget.rows());
    }

    @Test
    public void twoGmailTabsKeepTheirOwnAccountsRowsCountsAndMailApps() throws Exception {
        // A second account on the same server, with one unread message four hours old.
        GreenMailUser eve = gmail.setUser("eve.park@gmail.com", "eve.park@gmail.com", "eve-pass");
        MailServer.deliver(gmail, eve, "Gus <gus@example.org>", "Tickets", new Date(now - 4 * HOUR), false);
        WidgetUser widget = WidgetUser.clockOnly();
        // One package with two activities: compose answers SENDTO for mailto, and inbox is the
        // launcher entry. This makes the package appear in the mail app list.
        ComponentName compose = new ComponentName("org.example.mail", "org.example.mail.Compose");
        ComponentName inbox = new ComponentName("org.example.mail", "org.example.mail.Inbox");
        shadowOf(widget.app.getPackageManager()).addActivityIfNotPresent(compose);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        shadowOf(widget.app.getPackageManager()).addIntentFilterForActivity(compose, mailto);
        shadowOf(widget.app.getPackageManager()).addActivityIfNotPresent(inbox);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(widget.app.getPackageManager()).addIntentFilterForActivity(inbox, launcher);

        // Each "gmail" call adds a tab, so this account becomes gmail#0 and the next becomes
        // gmail#1.
        widget.settings("gmail", account("ann.lee@gmail.com", "ann-pass", 1)); // the mail app "org.example.mail"
        widget.settings("gmail", account("eve.park@gmail.com", "eve-pass", 0));

        assertEquals(asList("clock#0", "gmail#0", "gmail#1"), widget.tabs());
        widget.tapTab("gmail#1");
        assertEquals(asList("Gus: Tickets *"), widget.messages());
        // Counts stay per tab: 2 unread for gmail#0 and 1 for gmail#1.
        assertEquals(asList("", "2", "1"), widget.badges());
        assertTrue(widget.tapItem(0).hasCategory(Intent.CATEGORY_APP_EMAIL));
        widget.tapTab("gmail#0");
        assertEquals(3, widget.messages().size());
        // The tab set to the example package opens its launcher activity, not the mailto compose
        // activity.
        assertEquals(inbox, widget.tapItem(0).getComponent());
    }

    @Test
    public void gmailSettingsOfAnOlderVersionAreTakenOver() {
        WidgetUser widget = WidgetUser.clockOnly();
        // an older version kept one account in an undivided file, the mail app and interval under the widget id
        widget.app.getSharedPreferences("GMailPlugin", 0).edit().putString("OWP-GMail-aEmail", "ann.lee@gmail.com")
                .putString("OWP-GMail-aPassword", "ann-pass").putInt("OWP-GMail-Interval-" + widget.id, 900).commit();

        // Nothing is typed: the screen must show the taken-over values on its own before saving.
        Activity settings = widget.settings("gmail", screen -> screen.findViewById(R.id.save_button).performClick());

        assertEquals("ann.lee@gmail.com", ((EditText) settings.findViewById(R.id.account_email)).getText().toString());
        // The old interval of 900 comes out as "15 min", which is 900 / 60.
        assertEquals("15 min", ((Spinner) settings.findViewById(R.id.interval_spinner)).getSelectedItem());
        widget.tapTab("gmail#0");
        assertEquals(3, widget.messages().size());
        // After the takeover, the old preference file is left empty.
        assertTrue(widget.app.getSharedPreferences("GMailPlugin", 0).getAll().isEmpty());
    }
}
