/*
 * Drives an app running under Robolectric the way a phone user would, for tests in other packages.
 * Activities are built with ActivityController and their lifecycle is stepped by hand. A screen
 * below is paused or stopped while another is on top, then receives the top screen's result
 * through receiveResult and is resumed. Three pieces of state tie the calls together: the
 * configure field, set by openConfigure; the static screens map, filled by start; and shown,
 * filled by items() or messages(). Saving a configure screen does not redraw the widget here, so
 * the methods that save call update() afterwards.
 */
package com.selvitix.organizer.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selvitix.organizer.ListPlugins;
import com.selvitix.organizer.MonitorService;
import com.selvitix.organizer.OfficeWidgetConfiguration;
import com.selvitix.organizer.OfficeWidgetConfigurationGoogle;
import com.selvitix.organizer.OfficeWidgetProvider;
import com.selvitix.organizer.R;
import com.selvitix.organizer.State;
import com.selvitix.organizer.UpdateService;
import com.selvitix.organizer.local.utils.data.PluginData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import host.device.Device;
import host.device.Launcher;

/**
 * The user of a phone in Robolectric (background tasks inline, device data, a default SMS app) and of a widget on its
 * home screen (host.device.Launcher): places and configures widgets, adds, opens and removes tabs through the configure
 * screen and the plugin picker, taps tabs and rows, reads rows, items, messages and badges.
 */
public class WidgetUser {
    /**
     * The Robolectric application, shared by every screen and service built here.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /** The widget the user works on. */
    public final int id;
    /** The time the launcher shows before a row's text ("5 min ago", "6:35 AM"), left out of the items read. */
    private static final String TIME = "^\\p{Z}*(\\d+ \\w+ ago|\\d+:\\d\\d(\\p{Z}*[AP]M)?)\\p{Z}+";
    /**
     * Set by openConfigure and used by addTab(String), openTab, removeTab and save(Activity); null
     * until openConfigure has run.
     */
    private ActivityController<OfficeWidgetConfigurationGoogle> configure;
    /** The rows last read by items() or messages(). */
    private final List<View> shown = new ArrayList<>();
    /**
     * Static, so it is shared by every WidgetUser, and each constructor clears it. Keys are
     * activities and values their controllers, so a lifecycle can be stepped from an Activity
     * alone. next, back and save(Activity) read it.
     */
    private static final Map<Activity, ActivityController<Activity>> screens = new HashMap<>();
    /**
     * The last UpdateService built by home(); it is destroyed before the next one is built.
     */
    private ServiceController<UpdateService> update;

    /** A user with a 4x3 widget on the home screen. */
    public WidgetUser() {
        this(OfficeWidgetProvider.class);
    }

    /** A user with a widget of the provider on the home screen, or with none yet (null). */
    public WidgetUser(Class<? extends AppWidgetProvider> provider) {
        screens.clear();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Device.install(app);
        // the phone's default SMS app, which opens conversations
        IntentFilter conversation = new IntentFilter(Intent.ACTION_VIEW);
        conversation.addCategory(Intent.CATEGORY_DEFAULT);
        conversation.addDataScheme("content");
        conversation.addDataAuthority("mms-sms", null);
        ComponentName messaging = new ComponentName("com.android.messaging", "com.android.messaging.ConversationActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(messaging);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(messaging, conversation);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(messaging.getPackageName());
        // With a null provider nothing is placed and id is 0.
        id = provider == null ? 0 : Launcher.place(provider, R.layout.loading_square);
    }

    /** Installed a day ago (the trial runs), with a 4x3 widget whose configure screen is saved with the clock tab only. */
    public static WidgetUser clockOnly() {
        WidgetUser user = new WidgetUser();
        // One day back is 86,400,000 ms, leaving 6 days of the 7-day trial.
        user.installedAt(System.currentTimeMillis() - 24 * 3600 * 1000L);
        user.removeTabs("callsInt#0", "smsInt#0", "calendar#0", "contacts#0");
        return user;
    }

    /** The app was installed (or updated) at this time; the 7-day trial runs from it. */
    public void installedAt(long time) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Both times are set, so the trial reads the same whichever time it is measured from.
        info.firstInstallTime = info.lastUpdateTime = time;
    }

    /**
     * Inserts one call-log row that always lasts 65 s, dated minutesAgo × 60000 ms before now.
     */
    public void call(String name, String number, int type, long minutesAgo) {
        ContentValues row = new ContentValues();
        row.put("name", name);
        row.put("number", number);
        row.put("type", type);
        row.put("duration", 65);
        row.put("date", System.currentTimeMillis() - minutesAgo * 60000);
        app.getContentResolver().insert(Uri.parse("content://call_log/calls"), row);
    }

    /**
     * Every message gets thread 7, so conversation intents end in /7.
     */
    public void sms(String address, String body, long minutesAgo) {
        ContentValues row = new ContentValues();
        row.put("address", address);
        row.put("body", body);
        row.put("thread_id", 7);
        row.put("date", System.currentTimeMillis() - minutesAgo * 60000);
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), row);
    }

    /** Places a widget of the provider and opens the configure activity its widget info names. */
    public ActivityController<? extends Activity> place(Class<? extends AppWidgetProvider> provider) throws Exception {
        // The widget is placed first, and its id is carried in the returned controller's intent.
        return Launcher.configure(provider, Launcher.place(provider, R.layout.loading_square));
    }

    /** Places, configures and saves a widget; returns its id. */
    public int placeAndSave(Class<? extends AppWidgetProvider> provider) throws Exception {
        ActivityController<? extends Activity> c = place(provider);
        // The id is read back from the configure intent, 0 if the extra is absent.
        int id = c.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        save(c);
        return id;
    }

    /** Saves the configure screen and closes it (the widget is not redrawn by this in Robolectric). */
    public void save(ActivityController<? extends Activity> c) {
        c.get().findViewById(R.id.save_button).performClick();
        // After saving, the screen is paused, stopped and destroyed so it does not stay resumed
        // under later screens.
        c.pause().stop().destroy();
        Launcher.idle();
    }

    public State state(int id) {
        return State.getState(app, id);
    }

    /** The widget's own configure screen for a plugin, as its row in the settings opens it. */
    public <T extends Activity> ActivityController<T> configure(Class<T> screen) {
        // The intent carries only the widget id extra, with no action or component beyond the
        // given class.
        ActivityController<T> c = Robolectric.buildActivity(screen,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        Launcher.idle();
        return c;
    }

    public ActivityController<OfficeWidgetConfiguration> openSettings() {
        return configure(OfficeWidgetConfiguration.class);
    }

    /** "Add tab", pick the plugin in the list; returns its configure screen. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> ActivityController<T> addTab(ActivityController<OfficeWidgetConfiguration> settings,
            String prefix) throws Exception {
        settings.get().findViewById(R.id.tab_add_spinner).performClick();
        ActivityController<ListPlugins> list = Robolectric.buildActivity(ListPlugins.class,
                shadowOf(settings.get()).getNextStartedActivity()).setup();
        pick(list.get(), prefix);
        save(list, settings);
        // Once the picker's result reaches the settings screen, that screen starts the plugin's
        // screen, whose class is loaded by name from the intent.
        Intent config = shadowOf(settings.get()).getNextStartedActivity();
        return Robolectric.buildActivity((Class<T>) Class.forName(config.getComponent().getClassName()), config).setup();
    }

    /** Taps the plugin with the prefix in the plugin picker. */
    private void pick(Activity picker, String prefix) {
        // The row index is the prefix's position in plugins_prefixes, so picker rows must follow
        // that array. An unknown prefix gives -1, and getChildAt then returns null.
        int row = Arrays.asList(app.getResources().getStringArray(R.array.plugins_prefixes)).indexOf(prefix);
        ((ViewGroup) picker.findViewById(R.id.viewWidgetConfig)).getChildAt(row).findViewById(R.id.spinner).performClick();
    }

    /** Saves the screen; its result reaches the screen that started it (if any), which comes back to the front. */
    public void save(ActivityController<? extends Activity> screen, ActivityController<? extends Activity> caller) {
        View save = screen.get().findViewById(R.id.save_button);
        // A screen without a save button is only passed its result.
        if (save != null) {
            save.performClick();
            Launcher.idle();
        }
        if (caller == null) {
            return;
        }
        // The result is delivered as the answer to the screen's own intent, and pause then resume
        // brings the caller back to the front.
        shadowOf(caller.get()).receiveResult(screen.get().getIntent(), shadowOf(screen.get()).getResultCode(),
                shadowOf(screen.get()).getResultIntent());
        caller.pause().resume();
        Launcher.idle();
    }

    /** Opens the widget's configure screen, taps "add tab", picks the plugin in the list: returns its config screen. */
    public Activity addTab(String pluginName) {
        openConfigure();
        configure.get().findViewById(R.id.tab_add_spinner).performClick();
        Intent listIntent = shadowOf(configure.get()).getNextStartedActivityForResult().intent;
        // The configure screen is stopped while the list is on top, as under a full-screen
        // activity.
        configure.pause().stop();
        Activity list = start(listIntent);
        ((View) find(list.getWindow().getDecorView(), pluginName).getParent()).performClick();
        // Restarting before the result arrives mirrors a return to a stopped activity.
        configure.restart();
        shadowOf(configure.get()).receiveResult(listIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        configure.resume().pause().stop(); // the plugin's screen comes up in front
        // start registers the plugin screen in screens, so save(Activity) can close it later.
        return start(shadowOf(configure.get()).getNextStartedActivityForResult().intent);
    }

    /** Opens the widget's configure screen and taps the tab's row there: returns the plugin's config screen. */
    public Activity openTab(int tab) {
        ListView plugins = openConfigure();
        // The position and the item id both equal the tab index.
        plugins.performItemClick(plugins.getAdapter().getView(tab, null, plugins), tab, tab);
        configure.pause().stop();
        return start(shadowOf(configure.get()).getNextStartedActivityForResult().intent);
    }

    /** Opens the widget's configure screen, deletes the tab there and saves. */
    public void removeTab(int tab) {
        ListView plugins = openConfigure();
        // The row is built fresh from the adapter and its delete button clicked; save follows and
        // then a redraw.
        plugins.getAdapter().getView(tab, null, plugins).findViewById(R.id.tab_button).performClick();
        configure.get().findViewById(R.id.save_button).performClick();
        update();
    }

    private ListView openConfigure() {
        // Every call builds a new configure screen and replaces the field; earlier controllers are
        // not closed.
        configure = Robolectric.buildActivity(OfficeWidgetConfigurationGoogle.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        return (ListView) configure.get().findViewById(R.id.configuration_plugins);
    }

    /** Builds and shows the activity an intent starts. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            // The intent must name an explicit component, whose class is loaded by name.
            ActivityController<Activity> controller = Robolectric.buildActivity(
                    (Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            // Registration is what lets next, back and save(Activity) step this screen's
            // lifecycle.
            screens.put(controller.get(), controller);
            Launcher.idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen an activity started for a result comes up in front of it. */
    public static Activity next(Activity below) {
        // below must have been opened with start, or the screens lookup returns null.
        Intent intent = shadowOf(below).getNextStartedActivityForResult().intent;
        screens.get(below).pause();
        return start(intent);
    }

    /** The screen in front has finished: it goes, and its result reaches the screen below, which comes back. */
    public static void back(Activity front, Activity below) {
        // The front screen is closed first, then its result is delivered, then the screen below is
        // resumed.
        screens.remove(front).pause().stop().destroy();
        shadowOf(below).receiveResult(front.getIntent(), shadowOf(front).getResultCode(), shadowOf(front).getResultIntent());
        screens.get(below).resume();
        Launcher.idle();
    }

    /** The plugin's config screen is saved: back on the widget's configure screen the user saves; the widget updates. */
    public void save(Activity pluginConfig) {
        // pluginConfig must have been opened with start, and configure set by openConfigure, as
        // addTab(String) and openTab do.
        screens.remove(pluginConfig).pause().stop().destroy();
        configure.restart();
        shadowOf(configure.get()).receiveResult(pluginConfig.getIntent(), shadowOf(pluginConfig).getResultCode(),
                shadowOf(pluginConfig).getResultIntent());
        // On that result the configure screen starts a new copy of itself; the copy is built from
        // that intent and it is the one saved.
        Intent restarted = shadowOf(configure.get()).getNextStartedActivity();
        configure = Robolectric.buildActivity(OfficeWidgetConfigurationGoogle.class, restarted).setup();
        configure.get().findViewById(R.id.save_button).performClick();
        update();
    }

    /**
     * Opens a tab's settings screen from the configure screen: for a plugin prefix ("gmail") a new tab through "add tab"
     * and the plugin picker, for a tab ("gmail#0") by tapping it in the tab list. `user` fills in the screen and taps
     * save; its result goes back to the configure screen, which the user saves. Returns the settings screen.
     */
    public Activity settings(String tab, Consumer<Activity> user) {
        // This local shadows the configure field, which settings leaves untouched.
        ActivityController<? extends Activity> configure = Launcher.configure(OfficeWidgetProvider.class, id);
        ShadowActivity screen = shadowOf(configure.get());
        // A "#" marks an existing tab's prefix with its index; without one, the name is a plugin
        // prefix for a new tab.
        if (tab.contains("#")) {
            AbsListView tabs = configure.get().findViewById(R.id.configuration_plugins);
            // A click is performed, with no view, for every item whose prefix equals tab.
            for (int i = 0; i < tabs.getCount(); i++) {
                if (tab.equals(((PluginData) tabs.getItemAtPosition(i)).prefix)) {
                    tabs.performItemClick(null, i, i);
                }
            }
            configure.pause();
        } else {
            configure.get().findViewById(R.id.tab_add_spinner).performClick();
            Intent pick = screen.getNextStartedActivityForResult().intent;
            Activity picker = Robolectric.buildActivity(activity(pick), pick).setup().get();
            pick(picker, tab);
            configure.pause();
            // The picker's result goes to the configure screen, which then starts the plugin's
            // settings screen.
            screen.receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            configure.resume().pause(); // the settings screen comes on top
        }
        Intent open = screen.getNextStartedActivityForResult().intent;
        Activity settings = Robolectric.buildActivity(activity(open), open).setup().get();
        Launcher.idle();
        user.accept(settings);
        Launcher.idle();
        // Only a screen the user finished, as tapping save does, passes its result back; otherwise
        // the configure screen receives none.
        if (settings.isFinishing()) {
            screen.receiveResult(open, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        }
        // This configure screen is closed unsaved. A new one for the same widget is opened and
        // saved, and the widget is then redrawn.
        configure.resume().pause().stop().destroy();
        save(Launcher.configure(OfficeWidgetProvider.class, id));
        update();
        return settings;
    }

    /** Configure screen → the delete button of each tab → save; the widget is redrawn. */
    public void removeTabs(String... remove) {
        ActivityController<? extends Activity> configure = Launcher.configure(OfficeWidgetProvider.class, id);
        AbsListView tabs = configure.get().findViewById(R.id.configuration_plugins);
        ListAdapter adapter = tabs.getAdapter();
        for (String tab : remove) {
            // For each name only the first tab with that prefix is deleted.
            for (int i = 0; i < adapter.getCount(); i++) {
                if (tab.equals(((PluginData) adapter.getItem(i)).prefix)) {
                    adapter.getView(i, null, tabs).findViewById(R.id.tab_button).performClick();
                    break;
                }
            }
        }
        save(configure);
        update();
    }

    /** Redraws the widget, as saving a configure screen does not in Robolectric. */
    public void update() {
        // Redraws this widget through OfficeWidgetProvider, whatever provider placed it.
        Launcher.update(OfficeWidgetProvider.class, id);
    }

    /**
     * The home screen shows again (a configure screen closed): the monitor, on its next tick, sees it and restarts
     * the update service, which redraws the widgets at once and arms its alarms.
     */
    public void home() {
        // A home activity is registered and set as the base of the only running task, so the
        // monitor finds the home screen in front.
        ComponentName home = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = home;
        task.numRunning = 1;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
        // The monitor is only created; the UpdateService start it makes is read from the queue of
        // started services.
        Robolectric.buildService(MonitorService.class).create();
        Intent started;
        do { // after the provider's own starts of the monitor
            // Earlier service starts are popped and skipped until the UpdateService start comes
            // up.
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(UpdateService.class.getName()));
        if (update != null) {
            update.destroy(); // stopped by the monitor before it starts it again
        }
        // startCommand, with flags 0 and start id 1, runs the service on the monitor's intent.
        update = Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1);
        Launcher.idle();
    }

    public Intent nextActivity() {
        // Pops the oldest started activity not yet read, or null.
        return shadowOf(app).getNextStartedActivity();
    }

    public List<String> tabs() {
        // Tab prefixes in the order the widget's State holds them.
        return Arrays.asList(State.getState(app, id).getShowTabs());
    }

    /** Taps the tab at this position; returns the items then shown. */
    public List<String> tapTab(int tab) {
        // The position indexes the tab_for_button buttons, which only the larger sizes have.
        Launcher.tabs(id, R.id.tab_for_button).get(tab).performClick();
        Launcher.idle();
        return items();
    }

    /** Taps the tab's button in the widget's tab strip and returns the rows then shown. */
    public List<String> tapTab(String tab) {
        // The button at the tab's index in tabs() is tapped.
        Launcher.tabs(id, R.id.tab_for_button).get(tabs().indexOf(tab)).performClick();
        Launcher.idle();
        return rows();
    }

    /** The counter on the tab at this position, "" when none is shown. */
    public String badge(int tab) {
        // Yields "" when the tab shows no counter.
        return Launcher.badge(Launcher.tabs(id, R.id.tab_for_button).get(tab), R.id.btn_warn);
    }

    /** The badge on each tab button, "" for none. */
    public List<String> badges() {
        List<String> badges = new ArrayList<>();
        for (View button : Launcher.tabs(id, R.id.tab_for_button)) {
            badges.add(Launcher.badge(button, R.id.btn_warn));
        }
        return badges;
    }

    /** The rows of the widget's list as a launcher binds them, each row's texts joined by " ", empty rows left out. */
    public List<String> rows(int id) {
        // Rows with no text are dropped and the rest joined by spaces, so the texts "10 min ago",
        // "Alice" and "1 min" give "10 min ago Alice 1 min".
        List<String> rows = new ArrayList<>();
        for (View row : Launcher.rowViews(id, R.id.list_view_text_square)) {
            if (!Launcher.texts(row, false).isEmpty()) {
                rows.add(String.join(" ", Launcher.texts(row, false)).trim());
            }
        }
        return rows;
    }

    /** The rows of the tab's list, each row's texts joined by " / ", or the message the widget shows instead of a list. */
    public List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (View row : Launcher.rowViews(id, R.id.list_view_text_square)) {
            // Each text is trimmed and joined with " / "; a row with no text is kept as "".
            List<String> texts = Launcher.texts(row, false);
            for (int i = 0; i < texts.size(); i++) {
                texts.set(i, texts.get(i).trim());
            }
            rows.add(String.join(" / ", texts));
        }
        return rows;
    }

    /** The items of the list (day separators left out) as "new | texts without the time", or the message shown instead. */
    public List<String> items() {
        shown.clear();
        List<String> items = new ArrayList<>();
        for (View row : Launcher.rowViews(id, R.id.list_view_text_square)) {
            // Separators are skipped, so item n is not row n when the list has separators.
            if (row.getId() != R.id.separator) {
                List<String> texts = new ArrayList<>();
                // With true the texts also include image entries starting with "<", and only those
                // ending in "_active>" count, as "new". So an active image, "5 min ago 555-0102"
                // and "Lunch" give "new | 555-0102 | Lunch".
                for (String text : Launcher.texts(row, true)) {
                    if (text.startsWith("<")) {
                        if (text.endsWith("_active>")) {
                            texts.add("new");
                        }
                    } else if (!text.replaceFirst(TIME, "").isEmpty()) {
                        texts.add(text.replaceFirst(TIME, ""));
                    }
                }
                shown.add(row);
                items.add(String.join(" | ", texts).trim());
            }
        }
        return items;
    }

    /** The active tab's message rows as "Sender: Subject", with " *" when marked unread (date separators and times left out). */
    public List<String> messages() {
        List<String> messages = new ArrayList<>();
        shown.clear();
        for (View row : Launcher.rowViews(id, R.id.list_view_text_square)) {
            // Only rows whose multiline part is visible count as messages.
            if (row.findViewById(R.id.row_multiline) != null && row.findViewById(R.id.row_multiline).getVisibility() == View.VISIBLE) {
                String mark = Launcher.image(row.findViewById(R.id.row_type_1));
                String sender = ((TextView) row.findViewById(R.id.row_text_1)).getText().toString()
                        .replaceFirst("^\\s*(\\d+ min ago|\\d{1,2}:\\d\\d( [AP]M)?)\\s*", ""); // the time goes first
                shown.add(row);
                // The sender text and row_text_2 are joined directly. " *" is added when the
                // row_type_1 image name ends with mark_listdata_active.
                messages.add(sender + ((TextView) row.findViewById(R.id.row_text_2)).getText()
                        + (mark != null && mark.endsWith("mark_listdata_active") ? " *" : ""));
            }
        }
        return messages;
    }

    /** Taps the n-th of the rows last read by items() or messages(); returns the activity this started. */
    public Intent tapItem(int n) {
        // Started activities are drained first, so the returned intent is the one the tap started,
        // or null.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        // n counts entries of the last items() or messages() and is also passed as the position.
        Launcher.tapItem(id, shown.get(n), n);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Taps row i of this widget's list; clears the activities started before. */
    public void tapRow(int i) {
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        tapRow(id, i);
    }

    /** Taps a row of the widget's list: the list's click template filled in with the row's intent, as a launcher sends it. */
    public void tapRow(int id, int row) {
        // row is both the index into the list's row views and the position passed with the tap.
        Launcher.tapItem(id, Launcher.rowViews(id, R.id.list_view_text_square).get(row), row);
    }

    /** The resource name of the view's background, or null. */
    public static String background(View view) {
        // getCreatedFromResId gives the resource the drawable was loaded from. No background, or a
        // drawable not loaded from a resource, yields null.
        int id = view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
        return id <= 0 ? null : view.getResources().getResourceEntryName(id);
    }

    public static String text(Object root, int viewId) {
        // The root may be an Activity or a View; the view found must be a TextView.
        View view = root instanceof Activity ? ((Activity) root).findViewById(viewId) : ((View) root).findViewById(viewId);
        return ((TextView) view).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activity(Intent intent) {
        // The class is loaded by name through this class's own loader.
        return (Class<? extends Activity>) ReflectionHelpers.loadClass(WidgetUser.class.getClassLoader(),
                intent.getComponent().getClassName());
    }

    private static View find(View view, String text) {
        // Searches depth first and returns the first TextView whose text equals the given text
        // exactly, or null.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
