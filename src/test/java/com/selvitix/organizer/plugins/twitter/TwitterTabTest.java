/*
 * Drives the Twitter tab end to end through a WidgetUser. The user opens the widget's settings,
 * adds the tab and signs in against a local TwitterServer that plays the authorize and callback
 * steps. After saving, the tests read the widget's rows and badge after each update. setUp starts
 * the server and tearDown stops it, so tweets and revocations made in one test never reach the
 * next. The signIn helpers click the auth button, read the request token from the browser intent
 * the app started, have the server approve it, and hand the callback URL to the config activity as
 * a new intent.
 */
package com.selvitix.organizer.plugins.twitter;

import static host.device.Launcher.idle;
import static com.selvitix.organizer.plugins.WidgetUser.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.selvitix.organizer.OfficeWidgetConfiguration;
import com.selvitix.organizer.R;
import com.selvitix.organizer.State;
import com.selvitix.organizer.local.utils.CachedDataMulti;
import com.selvitix.organizer.local.utils.WidgetDataMulti;
import com.selvitix.organizer.plugins.WidgetUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import host.twitter.TwitterServer;
import host.device.Launcher;

@RunWith(RobolectricTestRunner.class)
public class TwitterTabTest {
	private WidgetUser user;

	@Before
	public void setUp() throws Exception {
		user = new WidgetUser();
		user.installedAt(System.currentTimeMillis() - 24 * 3600 * 1000L); // installed yesterday: the trial runs
		TwitterServer.start();
	}

	@After
	public void tearDown() {
		TwitterServer.stop();
	}

	@Test
	public void signInTimelineCounterTapAndSignOut() throws Exception {
		long now = System.currentTimeMillis();
		// The two ages make order and labels checkable: the five-minute tweet must come first
		// under the "Today" header, labelled "5 min ago", and the two-hour one after it.
		TwitterServer.tweet("bob", "Old news", new Date(now - 2 * 3600 * 1000L));
		TwitterServer.tweet("carol", "Fresh tweet", new Date(now - 5 * 60 * 1000L));

		ActivityController<OfficeWidgetConfiguration> settings = user.openSettings();
		ActivityController<ConfigActivityTwitter> twitter = user.addTab(settings, "twitter");
		// A null wrong verifier means the verifier the server issued is sent back, so the sign-in
		// goes through.
		signIn(twitter, "ann", null);
		assertEquals("Logged in as ann", text(twitter.get(), R.id.twitter_logged_status));
		assertEquals("Sign out of Twitter", text(twitter.get(), R.id.button_auth));
		// The tab screen is saved back into the settings screen, and then the settings screen
		// itself; both happen before update so the widget knows the new tab.
		user.save(twitter, settings);
		user.save(settings, null);

		user.update();
		// Index 5 is the tab just added, the same position the removal test finds its button at.
		user.tapTab(5);
		assertEquals(Arrays.asList("Today", "5 min ago @carol / Fresh tweet"), user.rows().subList(0, 2));
		// Only the suffix of the older row is fixed; its leading time label is not asserted.
		assertTrue(user.rows().get(2).endsWith("@bob / Old news"));
		// Only one of the two tweets is counted in the badge.
		assertEquals("1", user.badge(5));

		// the tab's tap (on a row without its own action) marks all read and opens the site
		user.tapRow(1);
		assertEquals(Uri.parse("https://twitter.com/"), shadowOf(user.app).getNextStartedActivity().getData());
		user.save(user.configure(ConfigActivityTwitter.class), null); // "Apply" fetches again
		user.update();
		// After the refetch the badge is empty, because the tap marked everything read.
		assertEquals("", user.badge(5));

		twitter = user.configure(ConfigActivityTwitter.class);
		// While signed in, the same auth button signs out and flips back to its sign-in label.
		twitter.get().findViewById(R.id.button_auth).performClick();
		assertEquals("Sign in to Twitter", text(twitter.get(), R.id.button_auth));
		user.update();
		// With no account the timeline is a single "No tweets" row.
		assertEquals(Arrays.asList("No tweets"), user.rows());
	}

	@Test
	public void refusedVerifierLeavesSignedOutAndRevokedAccessShowsTheError() throws Exception {
		TwitterServer.tweet("bob", "Hello", new Date());
		ActivityController<OfficeWidgetConfiguration> settings = user.openSettings();
		ActivityController<ConfigActivityTwitter> twitter = user.addTab(settings, "twitter");
		// The callback carries the verifier "0" instead of the issued one, so the exchange fails
		// and the button stays on "Sign in".
		signIn(twitter, "ann", "0");
		assertEquals("Sign in to Twitter", text(twitter.get(), R.id.button_auth));
		signIn(twitter, "ann", null);
		user.save(twitter, settings);
		user.save(settings, null);
		user.update();
		user.tapTab(5);
		assertTrue(user.rows().get(1).endsWith("@bob / Hello"));

		// Revoking on the server makes the stored token fail; "Apply" forces a fetch, and the tab
		// then holds one row with the 401 error text.
		TwitterServer.revoke("ann");
		user.save(user.configure(ConfigActivityTwitter.class), null);
		user.update();
		List<String> rows = user.rows();
		assertEquals(1, rows.size());
		// The row is passed as the failure message so a mismatch shows what was actually drawn.
		assertTrue(rows.get(0), rows.get(0).startsWith("401:Authentication credentials"));
	}

	@Test
	public void removingTheTabDeletesItsIntervalAndRows() throws Exception {
		TwitterServer.tweet("bob", "Hello", new Date());
		ActivityController<OfficeWidgetConfiguration> settings = user.openSettings();
		ActivityController<ConfigActivityTwitter> twitter = user.addTab(settings, "twitter");
		signIn(twitter, "ann", null);
		user.save(twitter, settings);
		// Saving the tab stores 300 under this widget's interval key, whose suffix is the widget
		// id.
		assertEquals(300, user.app.getSharedPreferences("TwitterPlugin", 0).getInt("OWP-Twitter-Interval-" + user.id, 0));

		// The tab_button of the child at index 5 in the plugin list is the Twitter tab's, and
		// clicking it removes the tab before settings are saved.
		settings = user.openSettings();
		((ViewGroup) settings.get().findViewById(R.id.configuration_plugins)).getChildAt(5)
				.findViewById(R.id.tab_button).performClick();
		user.save(settings, null);
		// "twitter#0" is how the tab appears in the widget's list of shown tabs.
		assertFalse(Arrays.asList(State.getState(user.app, user.id).getShowTabs()).contains("twitter#0"));
		assertFalse(user.app.getSharedPreferences("TwitterPlugin", 0).contains("OWP-Twitter-Interval-" + user.id));
		// The cached rows for the plugin prefix at index 0 are reduced to the single "No tweets"
		// row.
		List<WidgetDataMulti> cached = CachedDataMulti.getData(SOWTwitterPlugin.PLUG_PREFIX, user.app, 0).getData();
		assertEquals(1, cached.size());
		assertEquals("No tweets", cached.get(0).res_str);
	}

	@Test
	public void signInCompletesWhenTheScreenIsRecreatedMeanwhile() throws Exception {
		ActivityController<ConfigActivityTwitter> twitter = user.addTab(user.openSettings(), "twitter");
		// Passing true recreates the activity between approval and callback; the sign-in must
		// still complete.
		signIn(twitter, "ann", null, true);
		assertEquals("Logged in as ann", text(twitter.get(), R.id.twitter_logged_status));
	}

	/** "Sign in": the browser shows the authorize page, the user approves, Twitter redirects to the callback. */
	private void signIn(ActivityController<ConfigActivityTwitter> twitter, String name, String wrongVerifier) {
		signIn(twitter, name, wrongVerifier, false);
	}

	/** The same, where the phone may be turned (the screen recreated) while the browser shows the page. */
	private void signIn(ActivityController<ConfigActivityTwitter> twitter, String name, String wrongVerifier, boolean turned) {
		// The click starts the request-token task; idle lets it finish and start the browser
		// activity.
		twitter.get().findViewById(R.id.button_auth).performClick();
		idle();
		// The request token comes from the oauth_token query parameter of the URI the browser
		// intent carries.
		String requestToken = shadowOf(user.app).getNextStartedActivity().getData().getQueryParameter("oauth_token");
		// The server marks the token approved for this name and returns the verifier it issued.
		String verifier = TwitterServer.authorize(requestToken, name);
		if (turned) {
			// Recreation happens after approval and before the callback, as if the phone were
			// turned while the browser page was shown.
			twitter.recreate();
		}
		// The callback arrives as a VIEW intent to the running activity, the way a browser
		// redirect to the callback URL would deliver it.
		twitter.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(OAuthRequestTokenTask.CALLBACK_URL
				+ "?oauth_token=" + requestToken + "&oauth_verifier=" + (wrongVerifier != null ? wrongVerifier : verifier))));
		// Idle lets the access-token exchange finish before the caller checks the status text.
		idle();
	}
}
