package com.selvitix.organizer.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvitix.organizer.OfficeWidgetConfigurationGoogle;
import com.selvitix.organizer.OfficeWidgetProvider;
import com.selvitix.organizer.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.device.Device;
import host.device.Launcher;

/**
 * A user with a 4x3 widget on the home screen, and the launcher showing it: adds a plugin tab through the widget's
 * configure screen and the plugin list, taps tabs and rows, reads the rows the launcher shows.
 */
public class WidgetUser {
    public final Application app = RuntimeEnvironment.getApplication();
    public final int id;
    /** The time the launcher shows before a row's text ("5 min ago", "6:35 AM"), left out of the rows read. */
    private static final String TIME = "^\\p{Z}*(\\d+ \\w+ ago|\\d+:\\d\\d(\\p{Z}*[AP]M)?)\\p{Z}+";
    private ActivityController<OfficeWidgetConfigurationGoogle> configure;
    private final List<View> rows = new ArrayList<>();
    private static final Map<Activity, ActivityController<Activity>> screens = new HashMap<>();

    public WidgetUser() {
        screens.clear();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Device.install(app);
        id = Launcher.place(OfficeWidgetProvider.class, R.layout.loading_square);
    }

    /** The app was installed (or updated) at this time; the 7-day trial runs from it. */
    public void installedAt(long time) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.firstInstallTime = info.lastUpdateTime = time;
    }

    /** Opens the widget's configure screen, taps "add tab", picks the plugin in the list: returns its config screen. */
    public Activity addTab(String pluginName) {
        openConfigure();
        configure.get().findViewById(R.id.tab_add_spinner).performClick();
        Intent listIntent = shadowOf(configure.get()).getNextStartedActivityForResult().intent;
        configure.pause().stop();
        Activity list = start(listIntent);
        ((View) find(list.getWindow().getDecorView(), pluginName).getParent()).performClick();
        configure.restart();
        shadowOf(configure.get()).receiveResult(listIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        configure.resume().pause().stop(); // the plugin's screen comes up in front
        return start(shadowOf(configure.get()).getNextStartedActivityForResult().intent);
    }

    /** Opens the widget's configure screen and taps the tab's row there: returns the plugin's config screen. */
    public Activity openTab(int tab) {
        ListView plugins = openConfigure();
        plugins.performItemClick(plugins.getAdapter().getView(tab, null, plugins), tab, tab);
        configure.pause().stop();
        return start(shadowOf(configure.get()).getNextStartedActivityForResult().intent);
    }

    /** Opens the widget's configure screen, deletes the tab there and saves. */
    public void removeTab(int tab) {
        ListView plugins = openConfigure();
        plugins.getAdapter().getView(tab, null, plugins).findViewById(R.id.tab_button).performClick();
        configure.get().findViewById(R.id.save_button).performClick();
        update();
    }

    private ListView openConfigure() {
        configure = Robolectric.buildActivity(OfficeWidgetConfigurationGoogle.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        return (ListView) configure.get().findViewById(R.id.configuration_plugins);
    }

    /** Builds and shows the activity an intent starts. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            ActivityController<Activity> controller = Robolectric.buildActivity(
                    (Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            screens.put(controller.get(), controller);
            Launcher.idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen an activity started for a result comes up in front of it. */
    public static Activity next(Activity below) {
        Intent intent = shadowOf(below).getNextStartedActivityForResult().intent;
        screens.get(below).pause();
        return start(intent);
    }

    /** The screen in front has finished: it goes, and its result reaches the screen below, which comes back. */
    public static void back(Activity front, Activity below) {
        screens.remove(front).pause().stop().destroy();
        shadowOf(below).receiveResult(front.getIntent(), shadowOf(front).getResultCode(), shadowOf(front).getResultIntent());
        screens.get(below).resume();
        Launcher.idle();
    }

    /** The plugin's config screen is saved: back on the widget's configure screen the user saves; the widget updates. */
    public void save(Activity pluginConfig) {
        screens.remove(pluginConfig).pause().stop().destroy();
        configure.restart();
        shadowOf(configure.get()).receiveResult(pluginConfig.getIntent(), shadowOf(pluginConfig).getResultCode(),
                shadowOf(pluginConfig).getResultIntent());
        Intent restarted = shadowOf(configure.get()).getNextStartedActivity();
        configure = Robolectric.buildActivity(OfficeWidgetConfigurationGoogle.class, restarted).setup();
        configure.get().findViewById(R.id.save_button).performClick();
        update();
    }

    public void update() {
        Launcher.update(OfficeWidgetProvider.class, id);
    }

    /** Taps the tab at this position; returns the rows then shown. */
    public List<String> tapTab(int tab) {
        Launcher.tabs(id, R.id.tab_for_button).get(tab).performClick();
        Launcher.idle();
        return rows();
    }

    /** The counter on the tab at this position, "" when none is shown. */
    public String badge(int tab) {
        return Launcher.badge(Launcher.tabs(id, R.id.tab_for_button).get(tab), R.id.btn_warn);
    }

    /** The rows the launcher shows in the widget's list (day separators left out), or the message shown instead. */
    public List<String> rows() {
        rows.clear();
        List<String> texts = new ArrayList<>();
        for (View row : Launcher.rowViews(id, R.id.list_view_text_square)) {
            if (row.getId() != R.id.separator) {
                rows.add(row);
                texts.add(texts(row).replaceAll(" \\| $", "").trim());
            }
        }
        return texts;
    }

    /** Taps the row at this position (of the rows last read) as the launcher's list does; returns the activity started. */
    public Intent tapRow(int row) {
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        Launcher.tapItem(id, rows.get(row), row);
        return shadowOf(app).getNextStartedActivity();
    }

    private static View find(View view, String text) {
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

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().replaceFirst(TIME, "") + " | ";
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            return res > 0 && view.getResources().getResourceEntryName(res).endsWith("_active") ? "new | " : "";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
