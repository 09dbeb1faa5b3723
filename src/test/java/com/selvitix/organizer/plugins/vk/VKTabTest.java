/*
 * Tests the VK tab against the fake VK service. setUp clears the plugin singleton's agent and last
 * request time, then seeds an account, users, a group, a friend request, posts, a comment and a
 * message. Their times are set relative to now. logIn clicks the login button, drives the web
 * login activity by feeding its WebViewClient the redirect, waits until it finishes and returns to
 * the config screen. awaitFetch then waits for the plugin agent's worker thread before updating,
 * so the rows and badge reflect a finished fetch.
 */
package com.selvitix.organizer.plugins.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.perm.kate.api.Auth;
import com.perm.kate.api.NewsItem;
import com.perm.kate.api.VK;
import com.selvitix.organizer.R;
import com.selvitix.organizer.plugins.WidgetUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import host.device.Launcher;

/** The VK tab: web login, posts, friend requests, comments and inbox, rows and taps, log out; removal. */
@RunWith(RobolectricTestRunner.class)
public class VKTabTest {
    private static final int TAB = 5; // after the five default tabs
    /**
     * Kept in seconds because the VK fake takes timestamps in seconds; installedAt gets it back in
     * milliseconds.
     */
    private final long now = System.currentTimeMillis() / 1000;
    private WidgetUser user;

    @Before
    public void setUp() {
        ReflectionHelpers.setField(SOWVKPlugin.getInstance(), "pAgent", null); // a new process
        // Both fields live on a singleton shared by every test, so they are cleared before each
        // one.
        ReflectionHelpers.setField(SOWVKPlugin.getInstance(), "lastRequest", 0L);
        // Clears the fake's data so each test seeds from empty.
        VK.reset();
        VK.setAccount(1, "Ann", "Lee");
        VK.addUser(2, "Bob", "Stone");
        VK.addUser(3, "Cid", "Moss");
        VK.addGroup(5, "Cat lovers", "catlovers");
        VK.addFriendRequest(3);
        VK.addPost(2, now - 600, "Hello from Bob");
        // Owner -5 is the group with id 5; its posts are headed by the group's name, as the "Cat
        // lovers" row shows.
        NewsItem groupPost = VK.addPost(-5, now - 3 * 3600, "Cat of the day");
        VK.addComment(groupPost, 3, now - 300, "Nice cat");
        VK.addMessage(2, now - 1200, "Coffee?", false);
        user = new WidgetUser();
        user.installedAt(now * 1000);
    }

    private Activity logIn(Activity config) throws InterruptedException {
        config.findViewById(R.id.bn_login_vk).performClick();
        Activity login = WidgetUser.next(config);
        WebView page = (WebView) login.findViewById(R.id.web_view);
        // The login page must load exactly the auth URL Auth builds from its settings.
        assertEquals(Auth.getUrl("0000000", Auth.getSettings()), shadowOf(page).getLastLoadedUrl());
        // the user signs in on VK's page, which redirects with the token
        shadowOf(page).getWebViewClient().onPageStarted(page, VK.signInRedirect(), null);
        while (!login.isFinishing()) { // the name is looked up on a thread
            Thread.sleep(10);
            Launcher.idle();
        }
        // Returns from the finished login screen to the config screen, which then shows the
        // logged-in name.
        WidgetUser.back(login, config);
        return config;
    }

    private void awaitFetch() throws InterruptedException {
        // Reads the agent's private "thread" field and treats its WAITING state as the end of a
        // fetch pass; only then does update draw the rows.
        Thread worker = ReflectionHelpers.getField(SOWVKPlugin.getInstance().getAgent(user.app), "thread");
        while (worker.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        user.update();
    }

    @Test
    public void vkTab() throws Exception {
        Activity config = logIn(user.addTab("VK"));
        assertEquals("Logged in as Ann Lee", ((TextView) config.findViewById(R.id.tv_vk_logged_user)).getText());
        // The save button and user.save are both needed: the first finishes the screen, the second
        // hands the result to the widget.
        config.findViewById(R.id.bn_save).performClick();
        user.save(config);
        awaitFetch();

        // Rows run from newest to oldest — 5, 10, 20 minutes and 3 hours old — with the friend
        // requests row last. The comment row is headed by the commenter, not the group.
        assertEquals(Arrays.asList("new | Cid Moss | Nice cat", "new | Bob Stone | Hello from Bob",
                "new | Bob Stone | Coffee?", "Cat lovers | Cat of the day", "Cid Moss | \nFriend requests"),
                user.tapTab(TAB));
        assertEquals("4", user.badge(TAB)); // comment, post, unread message, friend request
        // Each tap goes to its item's page: the comment on the group post opens the group, Bob's
        // post his profile, the message the write page, and the friend request Cid's profile.
        String[] links = {"https://vk.com/catlovers", "https://vk.com/id2", "https://vk.com/write2",
                "https://vk.com/catlovers", "https://vk.com/id3"};
        for (int i = 0; i < links.length; i++) {
            assertEquals(links[i], user.tapItem(i).getDataString());
        }

        config = user.openTab(TAB);
        config.findViewById(R.id.bn_login_vk).performClick(); // log out
        assertEquals("Log in", ((TextView) config.findViewById(R.id.bn_login_vk)).getText());
        config.findViewById(R.id.bn_save).performClick();
        user.save(config);
        // Once logged out, the tab shows a single session-expired row instead of items.
        assertEquals(Arrays.asList("Session expired, please log in again"), user.tapTab(TAB));
    }

    @Test
    public void aRefusedSignInLeavesTheUserLoggedOut() {
        Activity config = user.addTab("VK");
        config.findViewById(R.id.bn_login_vk).performClick();
        Activity login = WidgetUser.next(config);
        WebView page = (WebView) login.findViewById(R.id.web_view);
        // A redirect carrying an access_denied error in its fragment stands for the user refusing
        // on VK's page.
        shadowOf(page).getWebViewClient().onPageStarted(page, Auth.redirect_url + "#error=access_denied", null);
        WidgetUser.back(login, config);
        assertEquals("Log in", ((TextView) config.findViewById(R.id.bn_login_vk)).getText());
    }

    @Test
    public void onlyTheCheckedItemsAreShownAndRemovalDropsTheSwitches() throws Exception {
        Activity config = logIn(user.addTab("VK"));
        ((CheckBox) config.findViewById(R.id.cb_vk_wall_posts)).setChecked(false);
        ((CheckBox) config.findViewById(R.id.cb_vk_comments)).setChecked(false);
        ((CheckBox) config.findViewById(R.id.cb_vk_friend_requests)).setChecked(false);
        config.findViewById(R.id.bn_save).performClick();
        user.save(config);
        awaitFetch();
        assertEquals(Arrays.asList("new | Bob Stone | Coffee?"), user.tapTab(TAB));
        assertEquals("1", user.badge(TAB));

        user.removeTab(TAB);
        VKState state = VKState.getInstance(user.app, user.id);
        assertEquals(Arrays.asList("post", "friend", "comment", "inbox"), state.getFilters()); // defaults again
        assertEquals(0, state.getLastUpdateTime()); // the next pass empties the caches first
        assertTrue(state.isLoggedIn()); // the sign-in is kept
    }
}
