package host.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.AlarmClock;

import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Host stand-in: gives Robolectric what a phone has: the device providers, the stock messaging (default SMS), clock and
 * calendar apps, manifest receivers that also match intents carrying data (Robolectric registers manifest receivers
 * with their actions only) and that get their broadcasts one after another.
 */
public final class Device {
    private Device() {
    }

    public static void install(Context context) {
        register(context, "call_log", CallLogProvider.class);
        register(context, "sms", SmsProvider.class);
        register(context, "com.android.contacts", ContactsProvider.class);
        register(context, "com.android.calendar", CalendarProvider.class);
        registerManifestReceivers(context);
        installStockApps(context);
    }

    /** The phone's stock apps that the app looks for: messaging (the default SMS app), clock, calendar. */
    private static void installStockApps(Context context) {
        IntentFilter conversation = new IntentFilter(Intent.ACTION_VIEW);
        conversation.addDataScheme("content");
        conversation.addDataAuthority("mms-sms", null);
        IntentFilter compose = new IntentFilter(Intent.ACTION_SENDTO);
        compose.addDataScheme("sms");
        installApp(context, "com.android.messaging", "ConversationListActivity", conversation, compose);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        installApp(context, "com.android.deskclock", "DeskClock", new IntentFilter(AlarmClock.ACTION_SHOW_ALARMS));
        installApp(context, "com.android.calendar", "AllInOneActivity",
                IntentFilter.create(Intent.ACTION_EDIT, "vnd.android.cursor.item/event"));
    }

    /** Installs an app whose launcher activity also answers the filters. */
    public static void installApp(Context context, String packageName, String activity, IntentFilter... filters) {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        ComponentName component = new ComponentName(packageName, packageName + "." + activity);
        pm.addActivityIfNotPresent(component);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(component, launcher);
        for (IntentFilter filter : filters) {
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(component, filter);
        }
    }

    /** Inserts one row the way the phone's own apps do: insert(context, "content://sms/inbox", "address", "555", ...). */
    public static Uri insert(Context context, String uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            if (columnsAndValues[i + 1] != null) {
                values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
            }
        }
        return context.getContentResolver().insert(Uri.parse(uri), values);
    }

    /**
     * Robolectric's manifest receivers and the data-filter ones below get their broadcasts through one main-thread queue
     * (MainThread), so each receiver call ends before the next starts.
     */
    private static void registerManifestReceivers(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            MainThread mainThread = new MainThread();
            List<String> names = new ArrayList<>();
            for (ActivityInfo receiver : pm.getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS).receivers) {
                names.add(receiver.name);
            }
            for (ShadowApplication.Wrapper registered : shadowOf((Application) context.getApplicationContext())
                    .getRegisteredReceivers()) {
                if (names.contains(registered.broadcastReceiver.getClass().getName())) {
                    registered.context.unregisterReceiver(registered.broadcastReceiver);
                    // Re-registering the same instance keeps one receiver object for all of its
                    // broadcasts, while Android makes a new manifest receiver object for each
                    // broadcast; only the data-filter registrations below get a fresh instance
                    // every time.
                    registered.context.registerReceiver(registered.broadcastReceiver, registered.intentFilter,
                            registered.broadcastPermission, mainThread);
                }
            }
            for (String name : names) {
                for (IntentFilter filter : shadowOf(pm).getIntentFiltersForReceiver(new ComponentName(context, name))) {
                    if (filter.countDataSchemes() > 0) {
                        context.registerReceiver(new ManifestReceiver(name), filter, null, mainThread);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A phone's main thread for broadcasts: a receiver call that Robolectric would start inside another (it runs the main
     * looper while a RemoteViews adapter's service is created) waits until the running one has returned.
     */
    private static final class MainThread extends Handler {
        private final Deque<Runnable> waiting = new ArrayDeque<>();
        private boolean busy;

        MainThread() {
            super(Looper.getMainLooper());
        }

        @Override
        public void dispatchMessage(Message message) {
            if (busy) {
                // A queued call runs right after the outer one returns, on the same stack and in
                // arrival order, not as a later looper message as on a phone.
                waiting.add(message.getCallback());
                return;
            }
            busy = true;
            try {
                super.dispatchMessage(message);
                while (!waiting.isEmpty()) {
                    waiting.poll().run();
                }
            } finally {
                busy = false;
            }
        }
    }

    /** Uninstalls an app with its activities' filters. */
    public static void uninstallApp(Context context, String packageName) throws PackageManager.NameNotFoundException {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        for (ActivityInfo activity : context.getPackageManager()
                .getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).activities) {
            pm.clearIntentFilterForActivity(new ComponentName(packageName, activity.name));
        }
        pm.removePackage(packageName);
    }

    /**
     * Delivers a broadcast to a new instance of a manifest receiver, as Android does. Being another class, it does not
     * also get the explicit broadcasts meant for that receiver.
     */
    private static final class ManifestReceiver extends BroadcastReceiver {
        private final String name;

        ManifestReceiver(String name) {
            this.name = name;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                ((BroadcastReceiver) Class.forName(name).newInstance()).onReceive(context, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void register(Context context, String authority, Class<?> provider) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.name = provider.getName();
        info.packageName = context.getPackageName();
        shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
    }
}
