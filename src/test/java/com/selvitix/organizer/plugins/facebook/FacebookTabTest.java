/*
 * Robolectric tests drive the Facebook tab the way a user would, through WidgetUser, against the
 * InMemoryFacebook fake. Adding the tab opens its config screen, and the login button signs in to
 * the fake. Saving that screen builds the tab, and tapTab returns its rows as "new | sender |
 * text" strings. setUp clears the fake before each test, so every test sees the same person, two
 * messages, friend request and post. The badge counts the rows marked "new", and tapItem(i)
 * returns the intent for row i in the same order.
 */
package com.selvitix.organizer.plugins.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.InMemoryFacebook;
import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.CachedDataMulti;
import com.selvitix.organizer.plugins.WidgetUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import host.device.Launcher;

/** The Facebook tab: log in, items to show, rows and their taps, log out; paid after the trial; removal. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTabTest {
    /**
     * Tabs are counted from 0, so index 5 is the first tab added by a test.
     */
    private static final int TAB = 5; // after the five default tabs
    /**
     * Read once per test, so every fixture time in setUp is an offset from the same instant. For
     * example, 3600000 ms is one hour.
     */
    private final long now = System.currentTimeMillis();
    private WidgetUser user;

    @Before
    public void setUp() throws Exception {
        InMemoryFacebook.clear();
        InMemoryFacebook.registerUser(1, "Ann", "Lee", "token-ann");
        InMemoryFacebook.addPerson(2, "Bob Stone");
        InMemoryFacebook.addPerson(3, "Cid Moss");
        // Message 11, dated two hours back, is older than this one-hour mark, and its row is the
        // only one without "new".
        InMemoryFacebook.setInboxUpdatedTime(now - 3600000);
        InMemoryFacebook.addMessage(10, "m1", 2, "Lunch today?", now - 60000);
        InMemoryFacebook.addMessage(11, "m2", 3, "Old news", now - 2 * 3600000);
        InMemoryFacebook.addFriendRequest(3, now - 120000, true);
        // At 30 seconds old, the post is the newest item, so it becomes row 0. Its tap link is
        // built from the id "1_77".
        InMemoryFacebook.addPost("1_77", 2, now - 30000, true, new JSONObject().put("message", "Hello world"));
        user = new WidgetUser();
        user.installedAt(now); // within the trial
    }

    /**
     * Leaves the config screen logged in but unsaved, so each test can change choices before it
     * saves.
     */
    private Activity addFacebookTab() {
        Activity config = user.addTab("Facebook");
        config.findViewById(R.id.facebook_login_button).performClick();
        // Lets the queued login work finish before the caller reads the logged-in label.
        Launcher.idle();
        return config;
    }

    @Test
    public void facebookTab() {
        Activity config = addFacebookTab();
        assertEquals("Logged in as  Ann Lee", ((TextView) config.findViewById(R.id.tv_facebook_logged_user)).getText());
        // Every test follows the same order: the screen's save click first, then user.save(config)
        // to hand the finished screen back to the widget user.
        config.findViewById(R.id.save_button).performClick();
        user.save(config);

        // Rows are newest first: post (30 s), message 10 (1 min), friend request (2 min), message
        // 11 (2 h).
        assertEquals(Arrays.asList("new | Bob Stone | Hello world", "new | Bob Stone | Lunch today?",
                "new | Cid Moss | Friend requests", "Cid Moss | Old news" /* read before */), user.tapTab(TAB));
        // Three of the four rows carry "new", so the badge reads 3.
        assertEquals("3", user.badge(TAB));
        assertEquals("https://www.facebook.com/1_77", user.tapItem(0).getDataString());
        assertEquals("https://facebook.com/messages/conversation-id.10", user.tapItem(1).getDataString());
        assertEquals("https://www.facebook.com/friends/requests/", user.tapItem(2).getDataString());

        config = user.openTab(TAB);
        // On a logged-in screen, the same button logs out.
        config.findViewById(R.id.facebook_login_button).performClick(); // log out
        Launcher.idle();
        config.findViewById(R.id.save_button).performClick();
        user.save(config);
        // Read with items() and no tab tap. The only row left is the expired-session notice.
        assertEquals(Arrays.asList("Facebook session expired, please log in again"), user.items());
    }

    @Test
    public void onlyCheckedItemsAreShownAndTheAppOpensThem() {
        PackageInfo app = new PackageInfo();
        app.packageName = "com.facebook.katana";
        // Registers the Facebook app package, so row taps switch from web links to the app's own
        // scheme.
        shadowOf(user.app.getPackageManager()).installPackage(app);
        Activity config = addFacebookTab();
        LinearLayout items = (LinearLayout) config.findViewById(R.id.checkbox_list);
        // Unchecks all three item types; checkbox_list holds one row per type.
        for (int i = 0; i < 3; i++) {
            ((CheckBox) items.getChildAt(i).findViewById(R.id.item_checkbox)).setChecked(false);
        }
        config.findViewById(R.id.save_button).performClick();
        assertFalse(config.isFinishing()); // nothing chosen: an alert, the screen stays
        ((CheckBox) items.getChildAt(0).findViewById(R.id.item_checkbox)).setChecked(true); // inbox only
        config.findViewById(R.id.save_button).performClick();
        user.save(config);

        // Only the inbox type is checked, so the post and friend request rows disappear. One new
        // row makes the badge 1.
        assertEquals(Arrays.asList("new | Bob Stone | Lunch today?", "Cid Moss | Old news"), user.tapTab(TAB));
        assertEquals("1", user.badge(TAB));
        // With the app present, the link carries the sender's person id 2, not the message id.
        assertEquals("fb://messaging/2", user.tapItem(0).getDataString());
    }

    @Test
    public void afterTheTrialRowTapsOpenTheConfigScreen() {
        Activity config = addFacebookTab();
        config.findViewById(R.id.save_button).performClick();
        user.save(config);
        // Moving the install eight days back puts it past the trial. update() rebuilds the rows,
        // whose taps then open the config screen instead of a link.
        user.installedAt(now - 8 * 24 * 3600000L);
        user.update();
        user.tapTab(TAB);
        assertEquals("com.selvitix.organizer.OPEN_CONFIG_ACTIVITY", user.tapItem(0).getAction());
    }

    @Test
    public void removingTheTabDeletesItsIntervalAndCachedRows() {
        Activity config = addFacebookTab();
        config.findViewById(R.id.save_button).performClick();
        user.save(config);
        // Tapping the tab first ensures the interval preference and cached rows exist before
        // removal.
        user.tapTab(TAB);
        // The interval key is per widget, built from the widget id.
        String interval = "OWP-Facebook-Interval-" + user.id;
        assertTrue(user.app.getSharedPreferences("FacebookPlugin", 0).contains(interval));

        user.removeTab(TAB);
        assertFalse(user.app.getSharedPreferences("FacebookPlugin", 0).contains(interval));
        // Cache slots "facebook0" to "facebook2" must all be gone after removal.
        for (int i = 0; i < 3; i++) {
            assertNull(CachedDataMulti.getData("facebook" + i, user.app, 0));
        }
    }
}
