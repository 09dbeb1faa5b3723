package com.selvitix.organizer.plugins.email;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Date;
import java.util.function.Consumer;

import host.mail.MailServer;
import microsoft.exchange.webservices.data.InMemoryExchange;

import host.device.Launcher;

/** The e-mail tab against GreenMail (POP3, IMAP, with and without SSL, on 127.0.0.1) and the in-memory Exchange. */
@RunWith(RobolectricTestRunner.class)
public class SOWEMailPluginTest {
    private static final int POP3 = 0, IMAP = 1, EXCHANGE = 2; // positions in the protocol list
    /**
     * Milliseconds in an hour, for message dates relative to now.
     */
    private static final long HOUR = 3600 * 1000L;
    /**
     * Captured once, so all message dates in a test share one reference time.
     */
    private final long now = System.currentTimeMillis();
    private GreenMail mail;

    @Before
    public void startMail() throws Exception {
        // Port 0 lets each setup take a free port; tests read the real ports back through getImap,
        // getPop3 and getImaps.
        mail = MailServer.start(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS));
        // eve reads over IMAP, ray over POP3 (which marks what it fetches as seen)
        for (GreenMailUser user : new GreenMailUser[] {mail.setUser("eve@example.net", "eve", "eve-pass"),
                mail.setUser("ray@example.net", "ray", "ray-pass")}) {
            // The last argument marks a message read: only Frank's five-hour-old report starts out
            // seen, which is why his is the one row without the unread star.
            MailServer.deliver(mail, user, "Frank Hill <frank@example.org>", "Report draft", new Date(now - 5 * HOUR), true);
            MailServer.deliver(mail, user, "Hugo <hugo@example.org>", "Train times", new Date(now - 2 * HOUR), false);
            MailServer.deliver(mail, user, "Gina <gina@example.org>", "Meeting moved", new Date(now - HOUR / 2), false);
        }
    }

    @After
    public void stopMail() {
        mail.stop();
        InMemoryExchange.clear();
    }

    /** The e-mail settings screen filled in and saved. */
    static Consumer<Activity> account(final String login, final String password, final int protocol, final String host,
            final boolean ssl, final Object port) {
        // Steps run in order: the protocol is chosen and the looper idled before host, SSL and
        // port are typed, and save is clicked last. The port goes through String.valueOf, so an
        // int port and an empty string both fit.
        return settings -> {
            ((EditText) settings.findViewById(R.id.account_email)).setText(login);
            ((EditText) settings.findViewById(R.id.account_password)).setText(password);
            ((Spinner) settings.findViewById(R.id.protocol_spinner)).setSelection(protocol);
            Launcher.idle();
            ((EditText) settings.findViewById(R.id.email_host)).setText(host);
            ((CheckBox) settings.findViewById(R.id.sslChecked)).setChecked(ssl);
            ((EditText) settings.findViewById(R.id.email_port)).setText(String.valueOf(port));
            settings.findViewById(R.id.save_button).performClick();
        };
    }

    @Test
    public void emailTabShowsTheImapInboxNewestFirstWithUnreadMarksAndCount() {
        // A widget holding only the clock tab, so the first e-mail tab is email#0 and its badge
        // follows the clock's empty one.
        WidgetUser widget = WidgetUser.clockOnly();
        widget.settings("email", account("eve", "eve-pass", IMAP, "127.0.0.1", false, mail.getImap().getPort()));
        widget.tapTab("email#0");

        assertEquals(asList("clock#0", "email#0"), widget.tabs());
        // Newest first, with a trailing star on unread mail; the badge of 2 counts the two starred
        // rows.
        assertEquals(asList("Gina: Meeting moved *", "Hugo: Train times *", "Frank Hill: Report draft"), widget.messages());
        assertEquals(asList("", "2"), widget.badges());
    }

    @Test
    public void popImapsAndExchangeTabsEachReadTheirServerAfterTheEmptyFieldCheck() {
        // The settings below give only the host mail.example.com, and the tab finds this mailbox
        // by it. Ivy's message is unread, and jon's, which has no display name, is read.
        InMemoryExchange.Mailbox hal = InMemoryExchange.addMailbox("https://mail.example.com/EWS/Exchange.asmx", "hal", "hal-pass");
        hal.addMessage("Ivy Moss", "ivy@example.org", "Budget", new Date(now - 2 * HOUR), false);
        hal.addMessage(null, "jon@example.org", "Re: Budget", new Date(now - HOUR), true);
        WidgetUser widget = WidgetUser.clockOnly();

        widget.settings("email", account("ray", "ray-pass", POP3, "127.0.0.1", false, mail.getPop3().getPort()));
        widget.settings("email", account("eve", "eve-pass", IMAP, "127.0.0.1", true, mail.getImaps().getPort()));
        // Exchange with an empty host is refused: the screen stays open, a toast asks for the
        // missing fields, and the port row is hidden because Exchange takes no port.
        Activity exchange = widget.settings("email", account("hal", "hal-pass", EXCHANGE, "", true, ""));
        assertFalse(exchange.isFinishing()); // no host: refused
        assertTrue(ShadowToast.showedToast(widget.app.getString(R.string.error_please_write_eamil_pass_host_port)));
        assertEquals(View.GONE, exchange.findViewById(R.id.port_selection_layout).getVisibility());
        // Instance 2 is then saved with the host filled in and still no port.
        widget.settings("email#2", account("hal", "hal-pass", EXCHANGE, "mail.example.com", true, "")); // no port needed

        assertEquals(asList("clock#0", "email#0", "email#1", "email#2"), widget.tabs());
        widget.tapTab("email#0"); // POP3 has no read flag: mail of the last hour counts as new
        // Only Gina's 30-minute-old mail falls within the last hour, so Hugo's two-hour-old mail
        // loses its star here.
        assertEquals(asList("Gina: Meeting moved *", "Hugo: Train times", "Frank Hill: Report draft"), widget.messages());
        widget.tapTab("email#1");
        assertEquals(asList("Gina: Meeting moved *", "Hugo: Train times *", "Frank Hill: Report draft"), widget.messages());
        widget.tapTab("email#2");
        // Without a sender name the row shows the address instead.
        assertEquals(asList("jon@example.org: Re: Budget", "Ivy Moss: Budget *"), widget.messages());
        // The badges follow the stars: none for the clock, then 1 for POP3, 2 for IMAPS and 1 for
        // Exchange.
        assertEquals(asList("", "1", "2", "1"), widget.badges());
    }

    @Test
    public void errorRowsForPasswordConnectionCertificateAndExchangeRefusal() throws Exception {
        // A TLS listener with a certificate the device does not trust, reaching the plain IMAP
        // server behind it, as the last-but-one test shows by reading mail through it.
        ServerSocket untrusted = MailServer.untrustedTls(mail.getImap().getPort());
        // Binding to port 0 and closing at once leaves a local port with nothing listening, which
        // gives the connection failure.
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        gone.close();
        // The Exchange mailbox exists but answers with HTTP 403.
        InMemoryExchange.addMailbox("https://mail.example.com/EWS/Exchange.asmx", "hal", "hal-pass").setHttpStatus(403);
        WidgetUser widget = WidgetUser.clockOnly();
        // The wrong password over plain IMAP gives the authentication-failed row.
        widget.settings("email", account("eve", "wrong", IMAP, "127.0.0.1", false, mail.getImap().getPort()));
        widget.settings("email", account("ray", "ray-pass", POP3, "127.0.0.1", false, gone.getLocalPort()));
        widget.settings("email", screen -> { // "ignore untrusted CA" unchecked
            ((CheckBox) screen.findViewById(R.id.ignoreUntrustedChecked)).setChecked(false);
            // The untick happens before the shared account steps, which leave that box alone, so
            // it is still off when save is clicked.
            account("eve", "eve-pass", IMAP, "127.0.0.1", true, untrusted.getLocalPort()).accept(screen);
        });

        // tapTab returns the tab's rows; each failure shows a single error row in place of
        // messages.
        assertEquals(asList(widget.app.getString(R.string.error_gmail_authentication_failed_message)), widget.tapTab("email#0"));
        assertEquals(asList(widget.app.getString(R.string.email_server_connect_failed_message)), widget.tapTab("email#1"));
        assertEquals(asList(widget.app.getString(R.string.email_error_invalid_certificate)), widget.tapTab("email#2"));
        // Instance 2 is reconfigured as the Exchange account that answers 403, and the tab still
        // shown is read.
        widget.settings("email#2", account("hal", "hal-pass", EXCHANGE, "mail.example.com", true, ""));
        assertEquals(asList(widget.app.getString(R.string.error_exchange_protocol_forbidden)), widget.rows());
        // A tab in error shows no badge.
        assertEquals(asList("", "", "", ""), widget.badges());
        untrusted.close();
    }

    @Test
    public void withIgnoreUntrustedCaCheckedTheTabReadsAServerWhoseCertificateThePhoneDoesNotTrust() throws Exception {
        ServerSocket untrusted = MailServer.untrustedTls(mail.getImap().getPort());
        WidgetUser widget = WidgetUser.clockOnly();
        widget.settings("email", account("eve", "eve-pass", IMAP, "127.0.0.1", true, untrusted.getLocalPort())); // checked by default

        widget.tapTab("email#0");
        assertEquals(asList("Gina: Meeting moved *", "Hugo: Train times *", "Frank Hill: Report draft"), widget.messages());
        untrusted.close();
    }

    @Test
    public void emailSettingsOfAnOlderVersionAreTakenOverOnce() {
        WidgetUser widget = WidgetUser.clockOnly();
        String id = "-" + widget.id; // an older version kept the settings under the widget id
        // The file name and keys, including the underscores of the SSL key, are written as the
        // older layout had them, each with the "-<widgetId>" suffix.
        widget.app.getSharedPreferences("EMailPlugin" + id, 0).edit().putString("OWP-EMail-aEmail" + id, "eve")
                .putString("OWP-EMail-aPassword" + id, "eve-pass").putString("OWP-EMail-aHost" + id, "127.0.0.1")
                .putBoolean("OWP_Email_aSSL" + id, false).putInt("OWP-EMail-aProtocol" + id, IMAP)
                .putString("OWP-EMail-aPort" + id, "" + mail.getImap().getPort()).commit();

        // Saving an untouched settings screen is enough to take the old values over, after which
        // the tab reads all three messages.
        widget.settings("email", screen -> screen.findViewById(R.id.save_button).performClick());
        widget.tapTab("email#0");
        assertEquals(3, widget.messages().size());
        // later looks at the settings find them kept, not taken over again from the old (now empty) keys
        Activity settings = widget.settings("email#0", screen -> screen.findViewById(R.id.save_button).performClick());
        // The reopened screen shows the carried-over login, host, SSL off and IMAP.
        assertEquals("eve", ((EditText) settings.findViewById(R.id.account_email)).getText().toString());
        assertEquals("127.0.0.1", ((EditText) settings.findViewById(R.id.email_host)).getText().toString());
        assertFalse(((CheckBox) settings.findViewById(R.id.sslChecked)).isChecked());
        assertEquals(IMAP, ((Spinner) settings.findViewById(R.id.protocol_spinner)).getSelectedItemPosition());
        assertEquals(3, widget.messages().size());
    }

    @Test
    public void removingMailTabsDeletesTheirSettingsAndCachedRowsOnly() throws Exception {
        GreenMail gmail = MailServer.start(new ServerSetup(993, "127.0.0.2", ServerSetup.PROTOCOL_IMAPS));
        try {
            gmail.setUser("ann.lee@gmail.com", "ann.lee@gmail.com", "ann-pass");
            WidgetUser widget = WidgetUser.clockOnly();
            widget.settings("gmail", screen -> {
                ((EditText) screen.findViewById(R.id.account_email)).setText("ann.lee@gmail.com");
                ((EditText) screen.findViewById(R.id.account_password)).setText("ann-pass");
                screen.findViewById(R.id.save_button).performClick();
            });
            widget.settings("email", account("eve", "eve-pass", IMAP, "127.0.0.1", false, mail.getImap().getPort()));
            widget.settings("email", account("ray", "ray-pass", POP3, "127.0.0.1", false, mail.getPop3().getPort()));
            File cache = widget.app.getCacheDir();
            // Each tab caches its rows as "<tab>-<widgetId>_multiline.cdata" in the cache dir;
            // both files exist once the tabs are saved.
            String rows = "-" + widget.id + "_multiline.cdata";
            assertTrue(new File(cache, "gmail#0" + rows).exists() && new File(cache, "email#0" + rows).exists());

            // Removes two tabs in one call.
            widget.removeTabs("gmail#0", "email#0");

            // email#1 keeps its name after email#0 is gone.
            assertEquals(asList("clock#0", "email#1"), widget.tabs());
            assertFalse(new File(cache, "gmail#0" + rows).exists() || new File(cache, "email#0" + rows).exists());
            // The gmail instance's preferences lose its account key.
            assertFalse(widget.app.getSharedPreferences("GMailPlugin-" + widget.id, 0).contains("OWP-GMail-aEmail-0"));
            // a new e-mail tab takes the free instance 0 and starts empty
            Activity fresh = widget.settings("email", screen -> { });
            assertEquals("", ((EditText) fresh.findViewById(R.id.account_email)).getText().toString());
            assertEquals("", ((EditText) fresh.findViewById(R.id.email_host)).getText().toString());
            // The remaining POP3 tab still reads its three messages.
            widget.tapTab("email#1");
            assertEquals(3, widget.messages().size());
        } finally {
            // Stopped in finally, so a failed assertion does not leave port 993 bound.
            gmail.stop();
        }
    }
}
