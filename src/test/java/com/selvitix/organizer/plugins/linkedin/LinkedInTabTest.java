/*
 * Tests drive the LinkedIn tab through WidgetUser and the LinkedIn fake client. The plugin is a
 * singleton that keeps an agent with a worker thread, so setUp clears its agent and request time,
 * resets the fake, and adds two network updates plus one share by the member. logIn walks through
 * the web login page and the code dialog. awaitFetch waits for the worker to go idle before it
 * rebuilds the widget. Rows list updates newest first, show people as last name then first name,
 * and mark network updates "new"; the badge counts those marks.
 */
package com.selvitix.organizer.plugins.linkedin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.code.linkedinapi.client.LinkedIn;
import com.google.code.linkedinapi.schema.Company;
import com.google.code.linkedinapi.schema.CompanyProfileUpdate;
import com.google.code.linkedinapi.schema.Content;
import com.google.code.linkedinapi.schema.CurrentShare;
import com.google.code.linkedinapi.schema.NetworkUpdateReturnType;
import com.google.code.linkedinapi.schema.Person;
import com.google.code.linkedinapi.schema.UpdateContent;
import com.selvitix.organizer.R;
import com.selvitix.organizer.plugins.WidgetUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import host.device.Launcher;

/** The LinkedIn tab: web login and typed code, update types, rows and taps, log out; removal. */
@RunWith(RobolectricTestRunner.class)
public class LinkedInTabTest {
    private static final int TAB = 5; // after the five default tabs
    private final long now = System.currentTimeMillis();
    private WidgetUser user;

    @Before
    public void setUp() {
        ReflectionHelpers.setField(SOWLinkedInPlugin.getInstance(), "pAgent", null); // a new process
        // Both fields live on the shared singleton, so without these resets one test's agent and
        // request time would carry into the next.
        ReflectionHelpers.setField(SOWLinkedInPlugin.getInstance(), "lastRequest", 0L);
        LinkedIn.reset();
        LinkedIn.setMember("Ann", "Lee");
        // Updates are 10 minutes, 20 minutes and two hours old, which is the row order expected
        // below.
        LinkedIn.addNetworkUpdate(NetworkUpdateReturnType.NEW_CONNECTIONS, now - 600000,
                new UpdateContent().setPerson(new Person("Bob", "Stone")));
        LinkedIn.addNetworkUpdate(NetworkUpdateReturnType.COMPANY_UPDATED, now - 1200000, new UpdateContent()
                .setCompany(new Company("Acme")).setCompanyProfileUpdate(new CompanyProfileUpdate("updated")));
        // Added as the member's own update; its row is the only one without "new".
        LinkedIn.addUserUpdate(NetworkUpdateReturnType.SHARED_ITEM, now - 2 * 3600000, new UpdateContent()
                .setPerson(new Person("Ann", "Lee").setCurrentShare(new CurrentShare(new Content("Q3 report"), null))));
        user = new WidgetUser();
        user.installedAt(now);
    }

    /** Logs in: LinkedIn's page in the web view, then the code it shows typed into the app. */
    private Activity logIn(Activity config) {
        return logIn(config, null);
    }

    /**
     * typed null means the valid code from the fake. Any other string is typed in as given, as in
     * the wrong-code test.
     */
    private Activity logIn(Activity config, String typed) {
        config.findViewById(R.id.bn_login_linkedin).performClick();
        Activity login = WidgetUser.next(config);
        WebView page = (WebView) login.findViewById(R.id.web_view);
        // The page must load the authorization URL of the same static request token that the code
        // is later derived from.
        assertEquals(ConfigActivityLinkedIn.requestTocken.getAuthorizationUrl(), shadowOf(page).getLastLoadedUrl());
        // the user signs in and allows the app; LinkedIn's page then shows the code
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://127.0.0.1/uas/oauth/authorize/submit");
        login.finish(); // the user goes back with the code
        // Returning to the config screen is what brings up the code dialog that is read next.
        WidgetUser.back(login, config);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input_code)).setText(typed != null ? typed
                : LinkedIn.getAccessCode(ConfigActivityLinkedIn.requestTocken));
        dialog.findViewById(R.id.bn_ok).performClick();
        // Lets the code check finish before the caller reads the label or a toast.
        Launcher.idle();
        return config;
    }

    /**
     * Reads the agent's private worker thread and polls every 10 ms until it is WAITING, then
     * calls update() so the widget is rebuilt after the fetch.
     */
    private void awaitFetch() throws InterruptedException {
        Thread worker = ReflectionHelpers.getField(SOWLinkedInPlugin.getInstance().getAgent(user.app), "thread");
        while (worker.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        user.update();
    }

    @Test
    public void linkedInTab() throws Exception {
        Activity config = logIn(user.addTab("LinkedIn"));
        // The label puts the last name first.
        assertEquals("Logged in as Lee Ann", ((TextView) config.findViewById(R.id.tv_linkedin_logged_user)).getText());
        config.findViewById(R.id.bn_save).performClick();
        user.save(config);
        awaitFetch();

        assertEquals(Arrays.asList("new | Stone Bob | New connection", "new | Acme | Profile was updated",
                "Lee Ann | Shared an update 'Q3 report'"), user.tapTab(TAB));
        // The two network updates carry "new"; the member's own share does not.
        assertEquals("2", user.badge(TAB));
        assertEquals("http://www.linkedin.com", user.tapItem(0).getDataString());

        config = user.openTab(TAB);
        // On a logged-in screen the button logs out, and its label returns to "Log in".
        config.findViewById(R.id.bn_login_linkedin).performClick(); // log out
        assertEquals("Log in", ((TextView) config.findViewById(R.id.bn_login_linkedin)).getText());
        config.findViewById(R.id.bn_save).performClick();
        user.save(config);
        assertEquals(Arrays.asList("Session expired, please log in again"), user.tapTab(TAB));
    }

    @Test
    public void aWrongCodeLeavesTheUserLoggedOut() {
        // A code that doesn't match the fake's gives a toast and leaves the screen logged out.
        Activity config = logIn(user.addTab("LinkedIn"), "00000");
        assertEquals("Unable to connect to the server", ShadowToast.getTextOfLatestToast());
        assertEquals("Log in", ((TextView) config.findViewById(R.id.bn_login_linkedin)).getText());
    }

    @Test
    public void onlyTheCheckedUpdateTypesAreShown() throws Exception {
        Activity config = logIn(user.addTab("LinkedIn"));
        ((CheckBox) config.findViewById(R.id.cb_linkedin_connection_update)).setChecked(false);
        ((CheckBox) config.findViewById(R.id.cb_linkedin_company_follow)).setChecked(false);
        config.findViewById(R.id.bn_save).performClick();
        user.save(config);
        awaitFetch();
        assertEquals(Arrays.asList("Lee Ann | Shared an update 'Q3 report'"), user.tapTab(TAB));
        // With only the unmarked share left there are zero new rows, and the badge is empty, not
        // "0".
        assertEquals("", user.badge(TAB));
    }

    @Test
    public void removingTheTabLogsOutAndEmptiesTheCache() throws Exception {
        Activity config = logIn(user.addTab("LinkedIn"));
        ((CheckBox) config.findViewById(R.id.cb_linkedin_company_follow)).setChecked(false);
        config.findViewById(R.id.bn_save).performClick();
        user.save(config);
        awaitFetch();
        user.tapTab(TAB);

        user.removeTab(TAB);
        LinkedInState state = LinkedInState.get(user.app, user.id);
        assertFalse(state.isLoggedIn());
        assertNull(state.getUserName());
        assertTrue(state.isCompanyFollowEnable()); // the switch is gone: back to its default
        // Every update type's cache in the shared agent must be empty after removal.
        for (NetworkUpdateReturnType type : LinkedInState.UPDATE_RETURN_TYPES) {
            assertTrue(SOWLinkedInPlugin.getInstance().getAgent(user.app).getTypeCacheEntries(type).isEmpty());
        }
    }
}
