package com.selvitix.organizer.plugins.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.selvitix.organizer.ListPlugins;
import com.selvitix.organizer.OfficeWidgetConfiguration;
import com.selvitix.organizer.OfficeWidgetProvider;
import com.selvitix.organizer.R;
import com.selvitix.organizer.State;
import com.selvitix.organizer.local.utils.CachedDataMulti;
import com.selvitix.organizer.local.utils.WidgetDataMulti;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import host.device.Device;
import host.twitter.TwitterServer;

@RunWith(RobolectricTestRunner.class)
public class TwitterTabTest {
	private Application app;
	private ShadowAppWidgetManager widgets;
	private int id;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Device.install(app);
		// installed yesterday: the trial runs
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime =
				System.currentTimeMillis() - 24 * 3600 * 1000L;
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		TwitterServer.start();
		id = widgets.createWidget(OfficeWidgetProvider.class, R.layout.loading_square);
	}

	@After
	public void tearDown() {
		TwitterServer.stop();
	}

	@Test
	public void signInTimelineCounterTapAndSignOut() throws Exception {
		long now = System.currentTimeMillis();
		TwitterServer.tweet("bob", "Old news", new Date(now - 2 * 3600 * 1000L));
		TwitterServer.tweet("carol", "Fresh tweet", new Date(now - 5 * 60 * 1000L));

		ActivityController<OfficeWidgetConfiguration> settings = openSettings();
		ActivityController<ConfigActivityTwitter> twitter = addTab(settings, "twitter");
		signIn(twitter, "ann", null);
		assertEquals("Logged in as ann", text(twitter.get(), R.id.twitter_logged_status));
		assertEquals("Sign out of Twitter", text(twitter.get(), R.id.button_auth));
		save(twitter, settings);
		settings.get().findViewById(R.id.save_button).performClick();
		idle();

		update();
		tapTab(5);
		assertEquals(Arrays.asList("Today", "5 min ago @carol / Fresh tweet"), rows().subList(0, 2));
		assertTrue(rows().get(2).endsWith("@bob / Old news"));
		assertEquals("1", badge(5));

		// the tab's tap (a row without its own action) marks all read and opens the site
		tapRow(1);
		assertEquals(Uri.parse("https://twitter.com/"), shadowOf(app).getNextStartedActivity().getData());
		ActivityController<ConfigActivityTwitter> again = Robolectric.buildActivity(ConfigActivityTwitter.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
		again.get().findViewById(R.id.save_button).performClick();
		idle();
		update();
		assertEquals("", badge(5));

		again = Robolectric.buildActivity(ConfigActivityTwitter.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
		again.get().findViewById(R.id.button_auth).performClick();
		assertEquals("Sign in to Twitter", text(again.get(), R.id.button_auth));
		update();
		assertEquals(Arrays.asList("No tweets"), rows());
	}

	@Test
	public void refusedVerifierLeavesSignedOutAndRevokedAccessShowsTheError() throws Exception {
		TwitterServer.tweet("bob", "Hello", new Date());
		ActivityController<OfficeWidgetConfiguration> settings = openSettings();
		ActivityController<ConfigActivityTwitter> twitter = addTab(settings, "twitter");
		signIn(twitter, "ann", "0");
		assertEquals("Sign in to Twitter", text(twitter.get(), R.id.button_auth));
		signIn(twitter, "ann", null);
		save(twitter, settings);
		settings.get().findViewById(R.id.save_button).performClick();
		idle();
		update();
		tapTab(5);
		assertTrue(rows().get(1).endsWith("@bob / Hello"));

		TwitterServer.revoke("ann");
		twitter = Robolectric.buildActivity(ConfigActivityTwitter.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
		twitter.get().findViewById(R.id.save_button).performClick();
		idle();
		update();
		List<String> rows = rows();
		assertEquals(1, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("401:Authentication credentials"));
	}

	@Test
	public void removingTheTabDeletesItsIntervalAndRows() throws Exception {
		TwitterServer.tweet("bob", "Hello", new Date());
		ActivityController<OfficeWidgetConfiguration> settings = openSettings();
		ActivityController<ConfigActivityTwitter> twitter = addTab(settings, "twitter");
		signIn(twitter, "ann", null);
		save(twitter, settings);
		assertEquals(300, app.getSharedPreferences("TwitterPlugin", 0).getInt("OWP-Twitter-Interval-" + id, 0));

		settings = openSettings();
		ViewGroup plugins = settings.get().findViewById(R.id.configuration_plugins);
		plugins.getChildAt(5).findViewById(R.id.tab_button).performClick();
		settings.get().findViewById(R.id.save_button).performClick();
		idle();
		assertFalse(Arrays.asList(State.getState(app, id).getShowTabs()).contains("twitter#0"));
		assertFalse(app.getSharedPreferences("TwitterPlugin", 0).contains("OWP-Twitter-Interval-" + id));
		List<WidgetDataMulti> cached = CachedDataMulti.getData(SOWTwitterPlugin.PLUG_PREFIX, app, 0).getData();
		assertEquals(1, cached.size());
		assertEquals("No tweets", cached.get(0).res_str);
	}

	/** "Sign in": the browser shows the authorize page, the user approves, Twitter redirects to the callback. */
	private void signIn(ActivityController<ConfigActivityTwitter> twitter, String user, String wrongVerifier) {
		twitter.get().findViewById(R.id.button_auth).performClick();
		idle();
		String requestToken = shadowOf(app).getNextStartedActivity().getData().getQueryParameter("oauth_token");
		String verifier = TwitterServer.authorize(requestToken, user);
		twitter.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(OAuthRequestTokenTask.CALLBACK_URL
				+ "?oauth_token=" + requestToken + "&oauth_verifier=" + (wrongVerifier != null ? wrongVerifier : verifier))));
		idle();
	}

	// ---- the user's hands

	private ActivityController<OfficeWidgetConfiguration> openSettings() {
		ActivityController<OfficeWidgetConfiguration> c = Robolectric.buildActivity(OfficeWidgetConfiguration.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
		idle();
		return c;
	}

	/** "Add tab", pick the plugin in the list; returns its configure screen. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> ActivityController<T> addTab(ActivityController<OfficeWidgetConfiguration> settings,
			String prefix) throws Exception {
		settings.get().findViewById(R.id.tab_add_spinner).performClick();
		ActivityController<ListPlugins> list = Robolectric.buildActivity(ListPlugins.class,
				shadowOf(settings.get()).getNextStartedActivity()).setup();
		int index = Arrays.asList(app.getResources().getStringArray(R.array.plugins_prefixes)).indexOf(prefix);
		((ViewGroup) list.get().findViewById(R.id.viewWidgetConfig)).getChildAt(index).findViewById(R.id.spinner)
				.performClick();
		save(list, settings);
		Intent config = shadowOf(settings.get()).getNextStartedActivity();
		return Robolectric.buildActivity((Class<T>) Class.forName(config.getComponent().getClassName()), config).setup();
	}

	/** Saves the screen; its result reaches the screen that started it, which comes back to the front. */
	private void save(ActivityController<? extends Activity> screen, ActivityController<? extends Activity> caller) {
		View save = screen.get().findViewById(R.id.save_button);
		if (save != null) {
			save.performClick();
			idle();
		}
		shadowOf(caller.get()).receiveResult(screen.get().getIntent(), shadowOf(screen.get()).getResultCode(),
				shadowOf(screen.get()).getResultIntent());
		caller.pause().resume();
		idle();
	}

	private void update() {
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(new ComponentName(app, OfficeWidgetProvider.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		idle();
	}

	private View tab(int index) {
		List<View> tabs = new ArrayList<View>();
		find(widgets.getViewFor(id), R.id.tab_for_button, tabs);
		return tabs.get(index);
	}

	private void tapTab(int index) {
		tab(index).performClick();
		idle();
	}

	/** The new-items counter on the tab, "" when hidden. */
	private String badge(int index) {
		View badge = tab(index).findViewById(R.id.btn_warn);
		return badge.getVisibility() == View.VISIBLE ? ((TextView) badge).getText().toString() : "";
	}

	private static void find(View view, int id, List<View> found) {
		if (view.getId() == id) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				find(((ViewGroup) view).getChildAt(i), id, found);
			}
		}
	}

	private View view(int viewId) {
		List<View> found = new ArrayList<View>();
		find(widgets.getViewFor(id), viewId, found);
		return found.get(0);
	}

	/** The launcher binds the list's RemoteViewsService and inflates a row; null past the end. */
	private FrameLayout row(int i) throws Exception {
		Intent intent = ReflectionHelpers.getField(ReflectionHelpers.getField(view(R.id.text_square), "mRemoteAdapter"),
				"mIntent");
		@SuppressWarnings("unchecked")
		RemoteViewsService service = Robolectric.buildService(
				(Class<RemoteViewsService>) Class.forName(intent.getComponent().getClassName()), intent).create().get();
		RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
		factory.onCreate();
		factory.onDataSetChanged();
		if (i >= factory.getCount()) {
			return null;
		}
		RemoteViews views = factory.getViewAt(i);
		// as the launcher's RemoteViewsAdapter marks collection rows (FLAG_WIDGET_IS_COLLECTION_CHILD)
		ReflectionHelpers.callInstanceMethod(views, "addFlags", ReflectionHelpers.ClassParameter.from(int.class, 2));
		FrameLayout frame = new FrameLayout(app);
		frame.addView(views.apply(app, frame));
		return frame;
	}

	/** The rows of the tab's list, or the one message the widget shows instead of a list. */
	private List<String> rows() throws Exception {
		List<String> rows = new ArrayList<String>();
		if (ReflectionHelpers.getField(view(R.id.text_square), "mRemoteAdapter") == null) {
			rows.add(texts(view(R.id.list_view_text_square)));
		} else {
			for (FrameLayout row; (row = row(rows.size())) != null;) {
				rows.add(texts(row));
			}
		}
		for (int i = 0; i < rows.size(); i++) {
			rows.set(i, rows.get(i).substring(0, Math.max(0, rows.get(i).length() - 3)));
		}
		return rows;
	}

	private void tapRow(int i) throws Exception {
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		AbsListView list = (AbsListView) view(R.id.text_square);
		FrameLayout row = row(i);
		ReflectionHelpers.setField(row, "mParent", list); // the row sits in the list, as on the home screen
		list.performItemClick(row, i, i);
		idle();
	}

	private static String text(Object root, int viewId) {
		View view = root instanceof Activity ? ((Activity) root).findViewById(viewId) : ((View) root).findViewById(viewId);
		return ((TextView) view).getText().toString();
	}

	private static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString().trim() + " / ";
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}

	private static void idle() {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
