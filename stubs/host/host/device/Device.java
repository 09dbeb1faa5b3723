package host.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

/**
 * Host stand-in: gives Robolectric what a phone has: the device providers, and manifest receivers that also match intents
 * carrying data (Robolectric registers manifest receivers with their actions only).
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
    }

    private static void registerDataFilters(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            for (ActivityInfo receiver : pm.getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS).receivers) {
                ComponentName name = new ComponentName(context, receiver.name);
                for (IntentFilter filter : shadowOf(pm).getIntentFiltersForReceiver(name)) {
                    if (filter.countDataSchemes() > 0) {
                        context.registerReceiver((BroadcastReceiver) Class.forName(receiver.name).newInstance(), filter);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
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
