package com.selvitix.organizer.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.selvitix.organizer.ListPlugins;
import com.selvitix.organizer.MyRemoteViewsService;
import com.selvitix.organizer.OfficeWidgetConfigurationGoogle;
import com.selvitix.organizer.OfficeWidgetProvider;
import com.selvitix.organizer.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.device.Device;

/**
 * A user with a 4x3 widget on the home screen, and the launcher showing it: adds a plugin tab through the widget's
 * configure screen and the plugin list, taps tabs and rows, reads the rows the launcher shows.
 */
public class WidgetUser {
    public final Context app = RuntimeEnvironment.getApplication();
    public final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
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
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        id = widgets.createWidget(OfficeWidgetProvider.class, R.layout.loading_square);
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
            idle();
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
        idle();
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
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, OfficeWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        idle();
    }

    /** Taps the tab at this position; returns the rows then shown. */
    public List<String> tapTab(int tab) {
        List<View> buttons = new ArrayList<>();
        findClickable(widgets.getViewFor(id), R.id.tab_for_button, buttons);
        buttons.get(tab).performClick();
        idle();
        return rows();
    }

    /** The counter on the tab at this position, "" when none is shown. */
    public String badge(int tab) {
        List<View> buttons = new ArrayList<>();
        findClickable(widgets.getViewFor(id), R.id.tab_for_button, buttons);
        View warn = buttons.get(tab).findViewById(R.id.btn_warn_bg);
        return warn.getVisibility() == View.VISIBLE ? texts(buttons.get(tab)).replace(" | ", "") : "";
    }

    /** The rows the launcher shows in the widget's list, as binding its RemoteViewsService gives them. */
    public List<String> rows() {
        rows.clear();
        List<String> texts = new ArrayList<>();
        ListView list = (ListView) widgets.getViewFor(id).findViewById(R.id.text_square);
        Object adapter = ReflectionHelpers.getField(list, "mRemoteAdapter");
        if (list.getVisibility() != View.VISIBLE || adapter == null) { // a message instead of the list
            ViewGroup lines = (ViewGroup) widgets.getViewFor(id).findViewById(R.id.list_view_text_square);
            for (int i = 0; i < lines.getChildCount(); i++) {
                texts.add(texts(lines.getChildAt(i)).replaceAll(" \\| $", "").trim());
            }
            return texts;
        }
        Intent intent = ReflectionHelpers.getField(adapter, "mIntent");
        RemoteViewsService service = Robolectric.buildService(MyRemoteViewsService.class, intent).create().get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            ReflectionHelpers.callInstanceMethod(row, "addFlags",
                    ReflectionHelpers.ClassParameter.from(int.class, 2)); // a collection's child
            View view = row.apply(app, list);
            if (view.getId() != R.id.separator) { // day separators left out
                rows.add(view);
                texts.add(texts(view).replaceAll(" \\| $", "").trim());
            }
        }
        return texts;
    }

    /** Taps the row at this position (of the rows last read) as the launcher's list does; returns the activity started. */
    public Intent tapRow(int row) {
        ListView list = (ListView) widgets.getViewFor(id).findViewById(R.id.text_square);
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return rows.size(); }
            public Object getItem(int i) { return rows.get(i); }
            public long getItemId(int i) { return i; }
            public View getView(int i, View convertView, ViewGroup parent) { return rows.get(i); }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        list.performItemClick(list.getChildAt(row), row, row);
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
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

    private static void findClickable(View view, int id, List<View> found) {
        if (view.getId() == id && view.isClickable()) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findClickable(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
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
