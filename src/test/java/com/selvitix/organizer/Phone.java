package com.selvitix.organizer;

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
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.device.Device;
import host.device.Launcher;

/** The phone the widget tests run on: device data, a launcher placing widgets, taps on them and on their rows. */
final class Phone {
    final Context app = RuntimeEnvironment.getApplication();

    Phone() {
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
    }

    void call(String name, String number, int type, long minutesAgo) {
        ContentValues row = new ContentValues();
        row.put("name", name);
        row.put("number", number);
        row.put("type", type);
        row.put("duration", 65);
        row.put("date", System.currentTimeMillis() - minutesAgo * 60000);
        app.getContentResolver().insert(Uri.parse("content://call_log/calls"), row);
    }

    void sms(String address, String body, long minutesAgo) {
        ContentValues row = new ContentValues();
        row.put("address", address);
        row.put("body", body);
        row.put("thread_id", 7);
        row.put("date", System.currentTimeMillis() - minutesAgo * 60000);
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), row);
    }

    /** Places a widget of the provider and opens the configure activity its widget info names. */
    ActivityController<? extends Activity> place(Class<? extends AppWidgetProvider> provider) throws Exception {
        return Launcher.configure(provider, Launcher.place(provider, R.layout.loading_square));
    }

    /** Places, configures and saves a widget; returns its id. */
    int placeAndSave(Class<? extends AppWidgetProvider> provider) throws Exception {
        ActivityController<? extends Activity> c = place(provider);
        int id = c.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        save(c);
        return id;
    }

    void save(ActivityController<? extends Activity> c) {
        c.get().findViewById(R.id.save_button).performClick();
        c.pause().stop().destroy();
        Launcher.idle();
    }

    State state(int id) {
        return State.getState(app, id);
    }

    /** The rows of the widget's list as a launcher binds them: one string per row, separators included. */
    List<String> rows(int id) throws Exception {
        List<String> rows = new ArrayList<>();
        for (View row : Launcher.rowViews(id, R.id.list_view_text_square)) {
            if (!texts(row).trim().isEmpty()) {
                rows.add(texts(row).trim());
            }
        }
        return rows;
    }

    /** Taps a row of the list: the list's click template filled in with the row's intent, as a launcher sends it. */
    void tapRow(int id, int row) throws Exception {
        Launcher.tapItem(id, Launcher.rowViews(id, R.id.list_view_text_square).get(row), row);
    }

    /** The resource name of the view's background, or null. */
    static String background(View view) {
        int id = view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
        return id <= 0 ? null : view.getResources().getResourceEntryName(id);
    }

    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    private ServiceController<UpdateService> update;

    /**
     * The home screen shows again (a configure screen closed): the monitor, on its next tick, sees it and restarts
     * the update service, which redraws the widgets at once and arms its alarms.
     */
    void home() {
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
        Robolectric.buildService(MonitorService.class).create();
        Intent started;
        do { // after the provider's own starts of the monitor
            started = shadowOf((Application) app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(UpdateService.class.getName()));
        if (update != null) {
            update.destroy(); // stopped by the monitor before it starts it again
        }
        update = Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1);
        Launcher.idle();
    }

    Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
