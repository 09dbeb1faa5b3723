package com.selvitix.organizer.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.selvitix.organizer.OfficeWidgetConfigurationGoogle;
import com.selvitix.organizer.OfficeWidgetProvider;
import com.selvitix.organizer.R;
import com.selvitix.organizer.State;
import com.selvitix.organizer.local.utils.data.PluginData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import host.device.Device;
import host.device.Launcher;

/**
 * A 4x3 widget on the home screen, driven as the user and the launcher drive it: its configure screen (tabs added through
 * the plugin picker, opened, removed), its tab buttons and list rows, and what it shows.
 */
public final class MailWidget {
    public final Application app = RuntimeEnvironment.getApplication();
    public final int id;
    private final List<View> rows = new ArrayList<View>();

    /** Installed a day ago (the trial runs); places the widget and saves its configure screen with the clock tab only. */
    public MailWidget() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.firstInstallTime = info.lastUpdateTime = System.currentTimeMillis() - 24 * 3600 * 1000L;
        Device.install(app);
        id = Launcher.place(OfficeWidgetProvider.class, R.layout.loading_square);
        removeTabs("callsInt#0", "smsInt#0", "calendar#0", "contacts#0");
    }

    @SuppressWarnings("unchecked")
    private ActivityController<OfficeWidgetConfigurationGoogle> configure() {
        try {
            return (ActivityController<OfficeWidgetConfigurationGoogle>) Launcher.configure(OfficeWidgetProvider.class, id);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens a tab's settings screen from the configure screen: for a plugin prefix ("gmail") a new tab through "add tab"
     * and the plugin picker, for a tab ("gmail#0") by tapping it in the tab list. `user` fills in the screen and taps
     * save; its result goes back to the configure screen, which the user saves. Returns the settings screen. (Adding a
     * tab while a list is shown fails in Robolectric, which delivers queued broadcasts nested while it binds the list.)
     */
    public Activity settings(String tab, Consumer<Activity> user) {
        ActivityController<OfficeWidgetConfigurationGoogle> configure = configure();
        ShadowActivity screen = shadowOf(configure.get());
        if (tab.contains("#")) {
            AbsListView tabs = configure.get().findViewById(R.id.configuration_plugins);
            for (int i = 0; i < tabs.getCount(); i++) {
                if (tab.equals(((PluginData) tabs.getItemAtPosition(i)).prefix)) {
                    tabs.performItemClick(null, i, i);
                }
            }
            configure.pause();
        } else {
            configure.get().findViewById(R.id.tab_add_spinner).performClick();
            Intent pick = screen.getNextStartedActivityForResult().intent;
            Activity picker = Robolectric.buildActivity(activityClass(pick), pick).setup().get();
            int row = Arrays.asList(app.getResources().getStringArray(R.array.plugins_prefixes)).indexOf(tab);
            ((ViewGroup) picker.findViewById(R.id.viewWidgetConfig)).getChildAt(row).findViewById(R.id.spinner).performClick();
            configure.pause();
            screen.receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            configure.resume().pause(); // the settings screen comes on top
        }
        Intent open = screen.getNextStartedActivityForResult().intent;
        Activity settings = Robolectric.buildActivity(activityClass(open), open).setup().get();
        Launcher.idle();
        user.accept(settings);
        Launcher.idle();
        if (settings.isFinishing()) {
            screen.receiveResult(open, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        }
        configure.resume().pause().stop().destroy();
        save(configure());
        return settings;
    }

    /** Configure screen → the delete button of each tab → save. */
    public void removeTabs(String... remove) {
        ActivityController<OfficeWidgetConfigurationGoogle> configure = configure();
        AbsListView tabs = configure.get().findViewById(R.id.configuration_plugins);
        ListAdapter adapter = tabs.getAdapter();
        for (String tab : remove) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (tab.equals(((PluginData) adapter.getItem(i)).prefix)) {
                    adapter.getView(i, null, tabs).findViewById(R.id.tab_button).performClick();
                    break;
                }
            }
        }
        save(configure);
    }

    /** Saves the configure screen; the widget is then redrawn (APPWIDGET_UPDATE, as in Start). */
    private void save(ActivityController<OfficeWidgetConfigurationGoogle> configure) {
        configure.get().findViewById(R.id.save_button).performClick();
        configure.pause().stop().destroy();
        Launcher.update(OfficeWidgetProvider.class, id);
    }

    public List<String> tabs() {
        return Arrays.asList(State.getState(app, id).getShowTabs());
    }

    /** Taps the tab's button in the widget's tab strip and returns the rows then shown. */
    public List<String> tapTab(String tab) {
        Launcher.tabs(id, R.id.tab_for_button).get(tabs().indexOf(tab)).performClick();
        Launcher.idle();
        return rows();
    }

    /** The badge on each tab button, "" for none. */
    public List<String> badges() {
        List<String> badges = new ArrayList<String>();
        for (View button : Launcher.tabs(id, R.id.tab_for_button)) {
            badges.add(Launcher.badge(button, R.id.btn_warn));
        }
        return badges;
    }

    /**
     * The active tab's rows as the launcher shows them (its RemoteViewsService bound), each row's texts joined; a message
     * shown instead of the list (e.g. an error) is the only row.
     */
    public List<String> rows() {
        List<String> texts = new ArrayList<String>();
        rows.clear();
        rows.addAll(Launcher.rowViews(id, R.id.list_view_text_square));
        for (View row : rows) {
            texts.add(texts(row).trim());
        }
        return texts;
    }

    /** The active tab's message rows as "Sender: Subject", with " *" when marked unread (date separators and times left out). */
    public List<String> messages() {
        List<String> messages = new ArrayList<String>();
        rows();
        for (View row : rows) {
            if (isMessage(row)) {
                ImageView mark = row.findViewById(R.id.row_type_1);
                int markId = mark.getDrawable() == null ? 0 : shadowOf(mark.getDrawable()).getCreatedFromResId();
                String sender = ((TextView) row.findViewById(R.id.row_text_1)).getText().toString()
                        .replaceFirst("^\\s*(\\d+ min ago|\\d{1,2}:\\d\\d( [AP]M)?)\\s*", ""); // the time goes first
                messages.add(sender + ((TextView) row.findViewById(R.id.row_text_2)).getText()
                        + (markId > 0 && app.getResources().getResourceEntryName(markId).endsWith("mark_listdata_active") ? " *" : ""));
            }
        }
        return messages;
    }

    private static boolean isMessage(View row) {
        return row.findViewById(R.id.row_multiline) != null && row.findViewById(R.id.row_multiline).getVisibility() == View.VISIBLE;
    }

    /** Taps the n-th message row of the last messages(); returns the activity this started. */
    public Intent tapMessage(int n) {
        for (final View row : rows) {
            if (isMessage(row) && n-- == 0) {
                while (shadowOf(app).getNextStartedActivity() != null) {
                }
                Launcher.tapItem(id, row, rows.indexOf(row));
                return shadowOf(app).getNextStartedActivity();
            }
        }
        return null;
    }

    private static String texts(View view) {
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

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        return (Class<? extends Activity>) ReflectionHelpers.loadClass(MailWidget.class.getClassLoader(),
                intent.getComponent().getClassName());
    }
}
