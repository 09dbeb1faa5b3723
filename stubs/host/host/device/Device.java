package host.device;

import static org.robolectric.Shadows.shadowOf;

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
import android.provider.AlarmClock;

import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTelephony;

/**
 * Host stand-in: gives Robolectric what a phone has: the device providers, the stock messaging (default SMS), clock and
 * calendar apps, and manifest receivers that also match intents carrying data (Robolectric registers manifest receivers
 * with their actions only).
 */
public final class Device {
    private Device() {
    }

    public static void install(Context context) {
        register(context, "call_log", CallLogProvider.class);
        register(context, "sms", SmsProvider.class);
        register(context, "com.android.contacts", ContactsProvider.class);
        register(context, "com.android.calendar", CalendarProvider.class);
        registerDataFilters(context);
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

    private static void registerDataFilters(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            for (ActivityInfo receiver : pm.getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS).receivers) {
                ComponentName name = new ComponentName(context, receiver.name);
                for (IntentFilter filter : shadowOf(pm).getIntentFiltersForReceiver(name)) {
                    if (filter.countDataSchemes() > 0) {
                        context.registerReceiver(new ManifestReceiver(receiver.name), filter);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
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
     * also get the explicit broadcasts meant for that receiver; it finishes its own broadcast, as Robolectric may run a
     * broadcast nested inside another (a RemoteViews adapter's service is created on the main looper).
     */
    private static final class ManifestReceiver extends BroadcastReceiver {
        private final String name;

        ManifestReceiver(String name) {
            this.name = name;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            PendingResult result = goAsync();
            try {
                ((BroadcastReceiver) Class.forName(name).newInstance()).onReceive(context, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            } finally {
                result.finish();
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
