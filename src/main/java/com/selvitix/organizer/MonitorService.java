/*
 * Keeps a home-screen widget's background work in step with screen and launcher state by
 * re-running itself through a one-second AlarmManager alarm. Each run (onStartCommand into
 * runService) restarts UpdateService when the screen turns on or the home screen appears, and
 * stops it otherwise. It then either re-arms the alarm or cancels it when the screen is off or no
 * widget is placed. While a placed widget uses the theme checked by isNokiaThemePresent, it also
 * turns battery and signal readings into the public static buckets. A screen-on broadcast restarts
 * the alarm chain after it has stopped.
 */
package com.selvitix.organizer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.selvitix.organizer.local.utils.PluginManager;
import com.selvitix.organizer.local.utils.Utils;
import com.selvitix.organizer.theme.Theme;

public class MonitorService extends Service
{
    /**
     * Seeded from PowerManager in onCreate and then kept current by ScreenReceiver; runService and
     * scheduleNextUpdate both branch on it.
     */
    public static boolean screenOn = true;
    /**
     * Battery bucket from 0 to 7 set by BatInfoReceiver; it stays 0 until the first battery
     * broadcast arrives.
     */
    public static volatile int BATTERY_LEVEL = 0;
    /**
     * Signal bucket from 0 to 7 set by StrengthsPhoneListener.
     */
    public static int NETWORK_STRENGTH = 0;
    private static final String LOG_TAG = MonitorService.class.getSimpleName();

    /**
     * State seen by the previous runService call, used to detect the change into
     * screen-on-and-home; both start false, so the first qualifying run counts as a change.
     */
    private boolean mLastHomeIsShowing;
    private boolean mLastScreenOn;

    private StrengthsPhoneListener networkListener;

    private BroadcastReceiver mReceiver = null;
    private static BatInfoReceiver mBatInfoReceiver;
    private static OrientationReceiver mOrientationReceiver;
    // interval, in milliseconds, between updates
    private final int UPDATE_INTERVAL = 1000;
    /**
     * Guard flags that let registerSecondaryReceivers and unregisterSecondaryReceivers be called
     * repeatedly, as checkSecondaryReceivers does on each transition.
     */
    private boolean mBatInfoReceiverRegistered = false;
    private boolean mSecondaryReceiversRegistered = false;
    @Override
    public void onCreate()
    {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver = new ScreenReceiver();
        registerReceiver(mReceiver, filter);

        PowerManager pm = (PowerManager) getSystemService(Service.POWER_SERVICE);
        // The screen broadcasts only report later changes, so the current state is read once here.
        screenOn = pm.isScreenOn();

        mOrientationReceiver = new OrientationReceiver();
        registerReceiver(mOrientationReceiver, new IntentFilter("android.intent.action.CONFIGURATION_CHANGED"));

        if (isNokiaThemePresent()) {
            registerSecondaryReceivers();
        }

        // Starts the alarm loop; onStartCommand then runs runService again, but with nothing
        // changed that second run does not restart UpdateService.
        runService();
        super.onCreate();
    }

    private void registerSecondaryReceivers() {
        if (!mSecondaryReceiversRegistered) {
            if (!mBatInfoReceiverRegistered) {
                mBatInfoReceiver = new BatInfoReceiver();
                registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                mBatInfoReceiverRegistered = true;
            }

            if (OfficeWidgetProvider.manager == null)
                OfficeWidgetProvider.manager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            networkListener = new StrengthsPhoneListener();
            OfficeWidgetProvider.manager.listen(networkListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_LOCATION);

            mSecondaryReceiversRegistered = true;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        runService();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * One tick of the loop. UpdateService is restarted only on the edge into screen-on-and-home,
     * e.g. previous (on, home false) then now (on, home true); while that state holds nothing is
     * restarted, and while it is false UpdateService is stopped on every tick.
     */
    private void runService()
    {
        Intent serviceIntent = new Intent(this, UpdateService.class);
        boolean homeIsShowing = Utils.homeIsShowing(this);
        if (screenOn && homeIsShowing) {
            if (mLastHomeIsShowing != homeIsShowing || mLastScreenOn != screenOn) {
                updateOfflinePluginsCache();

                //homescreen or screen has been switched on
                stopService(serviceIntent); // if service wasn't stopped, on screen orientation change elements stay in degenerated mode
                startService(serviceIntent);

                checkSecondaryReceivers();
            }
        } else {
            stopService(serviceIntent);
        }
        // Recorded even when UpdateService was stopped, so a later return to the home screen is
        // seen as a change.
        mLastScreenOn = screenOn;
        mLastHomeIsShowing = homeIsShowing;

        // Each alarm fires once, so this call is what arms the next tick.
        scheduleNextUpdate();
    }

    private void updateOfflinePluginsCache() {
        PluginManager.getInstance().forceUpdateOfflinePlugins(this);
    }

    private void checkSecondaryReceivers() {
        if (isNokiaThemePresent()) {
            registerSecondaryReceivers();
        } else {
            unregisterSecondaryReceivers();
        }
    }

    /**
     * Synchronized on the class, the same monitor the static isActive uses, so arming or
     * cancelling here does not interleave with that check.
     */
    private void scheduleNextUpdate()
    {
        synchronized (MonitorService.class) {
            if (!screenOn) {
                cancelNextUpdate();
            } else {
                if (!isWidgetInstalled()) {
                    // With no widget placed, the service ends itself and the loop stays stopped
                    // until the service is started again.
                    stopSelf();
                    cancelNextUpdate();
                } else {
                    // re-run this service after the update interval
                    Intent intent = new Intent(this, MonitorService.class);
                    // Request code 0 with this explicit Intent identifies the single PendingIntent
                    // that cancelNextUpdate and isActive also look up; FLAG_UPDATE_CURRENT reuses
                    // it instead of creating another.
                    PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager manager = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
                    if (manager != null) {
                        // RTC does not wake the device, so ticks pause while it sleeps; the
                        // screen-on receiver restarts the chain.
                        manager.set(AlarmManager.RTC, System.currentTimeMillis() + UPDATE_INTERVAL, pendingIntent);
                    }
                }
            }
        }
    }

    /**
     * True as soon as one provider component has at least one placed widget id.
     */
    private boolean isWidgetInstalled() {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        boolean result = false;
        for (ComponentName componentName : OfficeWidgetProvider.ComponentsNames) {
            int[] tmpAppWidgetIds = manager.getAppWidgetIds(componentName);
            if (tmpAppWidgetIds != null && tmpAppWidgetIds.length > 0) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Loads the stored State of every placed widget of each provider and returns true at the first
     * that uses that theme; false when none do or no widgets exist.
     */
    private boolean isNokiaThemePresent() {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        for (ComponentName componentName : OfficeWidgetProvider.ComponentsNames) {
            int[] tmpAppWidgetIds = manager.getAppWidgetIds(componentName);
            if (tmpAppWidgetIds != null) {
                for (int widgetId : tmpAppWidgetIds) {
                    State state = State.getState(this, widgetId);
                    if (state.getTheme() == Theme.NOKIA) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * With FLAG_NO_CREATE the lookup returns null unless a matching PendingIntent exists, so this
     * reports whether the alarm chain is armed.
     */
    public static synchronized boolean isActive(Context context) {
        Intent intent = new Intent(context, MonitorService.class);
        PendingIntent checkIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        return checkIntent != null;
    }

    @Override
    public void onDestroy()
    {
        // Cancelled first so the alarm cannot start the service again after teardown.
        cancelNextUpdate();
        if(mReceiver != null)
            unregisterReceiver(mReceiver);
        if (mOrientationReceiver != null) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught and printed here.
            try {
                unregisterReceiver(mOrientationReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mOrientationReceiver = null;
        }
        unregisterSecondaryReceivers();
        stopService(new Intent(this, UpdateService.class));
        super.onDestroy();
    }

    /**
     * The battery receiver and the signal listener are released together; LISTEN_NONE detaches the
     * listener from the shared TelephonyManager.
     */
    private void unregisterSecondaryReceivers() {
        if (mSecondaryReceiversRegistered) {
            if (mBatInfoReceiverRegistered) {
                if (mBatInfoReceiver != null) {
                    unregisterReceiver(mBatInfoReceiver);
                    mBatInfoReceiverRegistered = false;
                    mBatInfoReceiver = null;
                }
            }
            if (networkListener != null && OfficeWidgetProvider.manager != null) {
                OfficeWidgetProvider.manager.listen(networkListener, PhoneStateListener.LISTEN_NONE);
            }
            networkListener = null;
            mSecondaryReceiversRegistered = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private void cancelNextUpdate()
    {
        Intent intent = new Intent(this, getClass());
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling the PendingIntent itself, not only the alarm, is what makes isActive return
        // false afterwards.
        pendingIntent.cancel();
        AlarmManager alarmManager = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    private void startMonitoring() {
        scheduleNextUpdate();
    }

    /**
     * Screen-off only flips the flag and stops UpdateService; the pending alarm is cancelled when
     * the next tick reaches scheduleNextUpdate. Screen-on re-arms the alarm, and that tick then
     * sees the change.
     */
    class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                screenOn = false;
                stopService(new Intent(context, UpdateService.class));
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                screenOn = true;
                startMonitoring();
            }
        }
    }

    static class BatInfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra("level", 0);
            int scale = intent.getIntExtra("scale", 100);
            // Scales to a percentage, then buckets into 0 to 7 by integer division: level 75 of
            // 100 gives 75 / 14 = 5, and a full 100 gives 7.
            level = ((100 * level)/scale);
            level = level / 14;
            BATTERY_LEVEL = level;
        }
    }

    static class StrengthsPhoneListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            int strengthDbm;
            if (signalStrength.isGsm()) { //GPRS
                if (signalStrength.getGsmSignalStrength() != 99) {
                    // Converts the GSM ASU reading to dBm: ASU 20 gives 20 * 2 - 113 = -73. ASU 99
                    // means unknown and is kept as 99.
                    strengthDbm = signalStrength.getGsmSignalStrength() * 2 - 113;
                } else {
                    strengthDbm = signalStrength.getGsmSignalStrength();
                }
            } else {
                strengthDbm = signalStrength.getCdmaDbm(); //CDMA
            }
            // Each threshold is an exclusive upper bound: -73 dBm lands in 7, -100 in 2, and the
            // unknown 99 in 0.
            if (strengthDbm < -110 || strengthDbm == 99) {
                NETWORK_STRENGTH = 0;
            } else if (strengthDbm < -105) {
                NETWORK_STRENGTH = 1;
            } else if (strengthDbm < -95) {
                NETWORK_STRENGTH = 2;
            } else if (strengthDbm < -90) {
                NETWORK_STRENGTH = 3;
            } else if (strengthDbm < -85) {
                NETWORK_STRENGTH = 4;
            } else if (strengthDbm < -80) {
                NETWORK_STRENGTH = 5;
            } else if (strengthDbm < -75) {
                NETWORK_STRENGTH = 6;
            } else {
                NETWORK_STRENGTH = 7;
            }
        }
    }

    static class OrientationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sent on every configuration change, such as a rotation, to ask for counters through
            // this app-specific action.
            Intent updateIntent = new Intent("com.selvitix.organizer.GET_COUNTERS");
            context.sendBroadcast(updateIntent);
        }
    }
}
