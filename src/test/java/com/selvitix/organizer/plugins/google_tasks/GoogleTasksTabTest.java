/*
 * Robolectric tests that drive the Google Tasks tab end to end: TasksServer and GoogleAuthUtil act
 * as the Google side, keyed by the same token string, while WidgetUser opens settings, adds the
 * tab, saves, refreshes the widget and reads back rows, the tab badge and the intents it starts.
 * setUp gives every test an account, a trial still running and one launchable tasks app. tearDown
 * stops the server and clears the sign-in service so nothing carries over into the next test. Each
 * test signs in through signIn before saving, since the tab's lists come from the signed-in
 * account.
 */
package com.selvitix.organizer.plugins.google_tasks;

import static host.device.Launcher.idle;
import static com.selvitix.organizer.plugins.WidgetUser.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.selvitix.organizer.OfficeWidgetConfiguration;
import com.selvitix.organizer.R;
import com.selvitix.organizer.State;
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

import host.tasks.TasksServer;
import host.device.Launcher;

@RunWith(RobolectricTestRunner.class)
public class GoogleTasksTabTest {
	/**
	 * One day in milliseconds (24 × 3600 × 1000 = 86,400,000), used to place due dates and install
	 * times around now.
	 */
	private static final long DAY = 24 * 3600 * 1000L;
	private WidgetUser user;

	@Before
	public void setUp() throws Exception {
		user = new WidgetUser();
		user.installedAt(System.currentTimeMillis() - 24 * 3600 * 1000L); // installed yesterday: the trial runs
		TasksServer.start();
		// the phone's Google account, and Google's sign-in service that knows it
		shadowOf(AccountManager.get(user.app)).addAccount(new Account("ann@gmail.com", "com.google"));
		// The token given here is the one TasksServer.list uses below, so lists registered under
		// it are the ones this account sees once signed in.
		GoogleAuthUtil.addAccount("ann@gmail.com", "ya29.ann");
		// a tasks app on the phone
		ComponentName tasksApp = new ComponentName("org.example.tasks", "org.example.tasks.Main");
		// A launcher activity gives the app spinner a real entry; picking it at position 1 makes
		// tapping a row start this component instead of opening the web page.
		shadowOf(user.app.getPackageManager()).addActivityIfNotPresent(tasksApp);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(user.app.getPackageManager()).addIntentFilterForActivity(tasksApp, launcher);
	}

	@After
	public void tearDown() {
		TasksServer.stop();
		GoogleAuthUtil.clear();
	}

	@Test
	public void signInChooseListsRowsByDueCounterAndTasksApp() throws Exception {
		long now = System.currentTimeMillis();
		TasksServer.list("ya29.ann", "work", "Work");
		TasksServer.list("ya29.ann", "home", "Home");
		// Report is due yesterday, so it counts as overdue.
		TasksServer.task("work", "w1", "Report", null, new Date(now - DAY), false);
		// Its parent id is w1, which is why its row reads "Report / Slides".
		TasksServer.task("work", "w2", "Slides", "w1", new Date(now + 2 * DAY), false);
		// Completed, so no row may show it.
		TasksServer.task("work", "w3", "Sent", null, null, true);
		// Undated, so it sorts last.
		TasksServer.task("work", "w4", "Someday", null, null, false);
		// Only in Home, which is unchecked below, so Groceries must not show.
		TasksServer.task("home", "h1", "Groceries", null, new Date(now + DAY), false);

		ActivityController<OfficeWidgetConfiguration> settings = user.openSettings();
		ActivityController<ConfigActivityGoogleTasks> tasks = user.addTab(settings, "google_tasks");
		signIn(tasks, "ann@gmail.com");
		assertEquals("Logged in as ann@gmail.com", text(tasks.get(), R.id.tv_logged_user));
		ViewGroup lists = tasks.get().findViewById(R.id.checkbox_list);
		assertEquals("Work", text(lists.getChildAt(0), R.id.item_text));
		assertEquals("Home", text(lists.getChildAt(1), R.id.item_text));
		((CheckBox) lists.getChildAt(1).findViewById(R.id.item_checkbox)).setChecked(false);
		Spinner app = tasks.get().findViewById(R.id.gtasks_app_spinner);
		// The listener is called directly with position 1, picking the tasks app added in setUp.
		app.getOnItemSelectedListener().onItemSelected(app, null, 1, 1);
		// The tab is saved into the settings first, then the settings themselves; the tab only
		// reaches the widget after both saves.
		user.save(tasks, settings);
		user.save(settings, null);

		user.update();
		user.tapTab(5);
		// overdue first, then by due date, undated last; completed tasks and the unchecked list are left out
		List<String> rows = user.rows();
		// Row 0 is a header and row 1 is Report, the one overdue task.
		assertEquals(Arrays.asList("Today", "Report"), rows.subList(0, 2));
		// Slides follows under its own header (row 2). The empty string at row 4 is the header
		// over undated tasks.
		assertEquals(Arrays.asList("Report / Slides", "", "Someday"), rows.subList(3, 6));
		// Only Report is due, so the badge counts one.
		assertEquals("1", user.badge(5));
		user.tapRow(1);
		assertEquals(new ComponentName("org.example.tasks", "org.example.tasks.Main"),
				shadowOf(user.app).getNextStartedActivity().getComponent());
	}

	@Test
	public void automaticAppOpensTheTasksListOnTheWeb() throws Exception {
		TasksServer.list("ya29.ann", "work", "Work");
		TasksServer.task("work", "w1", "Report", null, null, false);
		addSignedInTab();
		user.update();
		user.tapTab(5);
		// With a single undated task there is just an empty header and the task, and the badge
		// stays blank.
		assertEquals(Arrays.asList("", "Report"), user.rows());
		assertEquals("", user.badge(5));
		user.tapRow(1);
		// With no app chosen, the row opens the web page for the list, its id being the listid
		// value.
		assertEquals(Uri.parse("https://mail.google.com/tasks/android?listid=work"),
				shadowOf(user.app).getNextStartedActivity().getData());
	}

	@Test
	public void afterTheTrialWithoutTheExtraPackTheTabShowsTheBuyRow() throws Exception {
		TasksServer.list("ya29.ann", "work", "Work");
		TasksServer.task("work", "w1", "Report", null, new Date(System.currentTimeMillis() - DAY), false);
		addSignedInTab();
		// Moving the install eight days back ends the trial that setUp started yesterday.
		shadowOf(user.app.getPackageManager()).getInternalMutablePackageInfo(user.app.getPackageName()).lastUpdateTime =
				System.currentTimeMillis() - 8 * DAY;
		user.update();
		user.tapTab(5);
		// The overdue task is hidden behind the single buy row, and no badge is shown.
		assertEquals(Arrays.asList("Buy the extra pack to unlock this plugin"), user.rows());
		assertEquals("", user.badge(5));
	}

	@Test
	public void removingTheTabDeletesItsInterval() throws Exception {
		TasksServer.list("ya29.ann", "work", "Work");
		addSignedInTab();
		// The interval is stored per widget id, so the key includes user.id.
		String interval = "OWP-GoogleTasks-Interval-" + user.id;
		// Saving the tab stores 300. The default 0 would make this fail if nothing had been
		// written.
		assertEquals(300, user.app.getSharedPreferences("GoogleTasksPlugin", 0).getInt(interval, 0));
		ActivityController<OfficeWidgetConfiguration> settings = user.openSettings();
		((ViewGroup) settings.get().findViewById(R.id.configuration_plugins)).getChildAt(5)
				.findViewById(R.id.tab_button).performClick();
		user.save(settings, null);
		assertFalse(Arrays.asList(State.getState(user.app, user.id).getShowTabs()).contains("google_tasks#0"));
		// Removing the tab must also delete its interval key, not just drop "google_tasks#0" from
		// the shown tabs.
		assertFalse(user.app.getSharedPreferences("GoogleTasksPlugin", 0).contains(interval));
	}

	@Test
	public void loggingOutInTheSettingsTakesTheTasksOffTheTab() throws Exception {
		TasksServer.list("ya29.ann", "work", "Work");
		TasksServer.task("work", "w1", "Report", null, null, false);
		addSignedInTab();
		user.update();
		assertEquals(Arrays.asList("Report"), user.tapTab(5));
		Activity tasks = user.openTab(5);
		// When already signed in, the same button logs out.
		tasks.findViewById(R.id.login_button).performClick();
		user.save(tasks);
		assertEquals(Arrays.asList("Session expired, please log in again"), user.tapTab(5));
	}

	private void addSignedInTab() throws Exception {
		ActivityController<OfficeWidgetConfiguration> settings = user.openSettings();
		ActivityController<ConfigActivityGoogleTasks> tasks = user.addTab(settings, "google_tasks");
		signIn(tasks, "ann@gmail.com");
		user.save(tasks, settings);
		user.save(settings, null);
	}

	/** "Log in", and the user picks the account in the phone's account chooser. */
	private void signIn(ActivityController<ConfigActivityGoogleTasks> tasks, String account) {
		tasks.get().findViewById(R.id.login_button).performClick();
		// Clicking log in starts the account chooser. Its result is returned with the chosen name,
		// then idle() runs so the work it triggers finishes before the caller checks the screen.
		Intent chooser = shadowOf(tasks.get()).getNextStartedActivity();
		shadowOf(tasks.get()).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
		idle();
	}
}
