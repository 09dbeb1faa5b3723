package host.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ProviderInfo;

/** Host stand-in: registers the device providers with Robolectric, as a phone has them. */
public final class Device {
    private Device() {
    }

    public static void install(Context context) {
        register(context, "call_log", CallLogProvider.class);
        register(context, "sms", SmsProvider.class);
        register(context, "com.android.contacts", ContactsProvider.class);
        register(context, "com.android.calendar", CalendarProvider.class);
    }

    private static void register(Context context, String authority, Class<?> provider) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.name = provider.getName();
        info.packageName = context.getPackageName();
        shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
    }
}
