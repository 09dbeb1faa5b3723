/*
 * Keeps two repeating AlarmManager broadcasts to OfficeWidgetProvider alive: a GET_COUNTERS
 * refresh and a daily SEND_ALIVE_STATISTICS at 04:00. onStartCommand schedules both only when
 * isRunning finds no existing GET_COUNTERS PendingIntent, and onDestroy cancels both alarms and
 * their PendingIntents. The refresh period comes from the smallest nonzero interval reported by
 * the plugin workers and the clock plugin. The intents, actions and request codes must match
 * across scheduling, cancelling and isRunning, because PendingIntent lookup depends on them.
 */
package com.selvitix.organizer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.selvitix.organizer.local.utils.PluginWorker;
import com.selvitix.organizer.local.utils.Utils;
import com.selvitix.organizer.plugins.weatherandclock.SOWClockPlugin;

import java.util.Calendar;

public class UpdateService extends Service {

	private static final String LOG_TAG = "UpdateService"; //$NON-NLS-1$
	// default data update interval is 15 seconds
	private static int INTERVAL = 15 * 1000;

	/**
	 * Request codes must match between scheduling, cancelling and isRunning, or the lookups miss
	 * the existing alarm.
	 */
	private static final int REQUEST_CODE = 1111 * 10000 + 2011;

    private static final int REQUEST_CODE_STATISTICS = 1111 * 10000 + 2012;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Scheduling only when no alarm exists stops each start request from resetting the repeat
	 * timing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(!isRunning(this)) {
		    run_service();
		}
		return START_STICKY;
	};

	@Override
	public void onDestroy() {
		stop_service();
		super.onDestroy();
	}

	void stop_service()  {
		AlarmManager manager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		if (manager != null) {

			Intent i = new Intent(this, OfficeWidgetProvider.class);
			i.setAction("com.selvitix.organizer.GET_COUNTERS");
			PendingIntent pending = PendingIntent.getBroadcast(this, REQUEST_CODE, i,
					PendingIntent.FLAG_UPDATE_CURRENT);

			manager.cancel(pending);

            i = new Intent(this, OfficeWidgetProvider.class);
            i.setAction("com.selvitix.organizer.SEND_ALIVE_STATISTICS");
            PendingIntent statisticsPending = PendingIntent.getBroadcast(this, REQUEST_CODE_STATISTICS, i,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            manager.cancel(statisticsPending);

			// Cancelling the PendingIntents themselves makes isRunning return false afterwards, so
			// a later start schedules again.
			pending.cancel();
			statisticsPending.cancel();

		}
	}

	private void run_service() {
		AlarmManager manager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

        setStatisticsAlarm(manager);
		setUpdateAlarm(manager);
	}

	private void setForceUpdate() {
        Intent i;
        i = new Intent(this, OfficeWidgetProvider.class);
        i.setAction("com.selvitix.organizer.GET_COUNTERS");

        this.sendBroadcast(i);
        Log.d(UpdateService.class.getSimpleName(), "Send Force Update");
    }

    private void setStatisticsAlarm(AlarmManager manager) {
        Intent i = new Intent(this, OfficeWidgetProvider.class);
        i.setAction("com.selvitix.organizer.SEND_ALIVE_STATISTICS");

        PendingIntent pending = PendingIntent.getBroadcast(this, REQUEST_CODE_STATISTICS, i,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Delay until the next 04:00, after which the alarm repeats every 24 hours.
        long startOffset = getStartOffsetForStatistics();
        final long DAY_INTERVAL = 24 * 60 * 60 * 1000;

        manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                + startOffset, DAY_INTERVAL, pending);
    }

    private long getStartOffsetForStatistics() {
        final int START_HOUR = 4;
        Calendar calendar = Calendar.getInstance();

        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        int seconds = calendar.get(Calendar.SECOND);
        int hourDif = START_HOUR - hours;
        if(hourDif <= 0) {
            hourDif = 24 + hourDif;
        }
        // At 10:30:15 hourDif is -6, so it becomes 18 and the offset is 18*3600-1800-15 = 62985 s,
        // landing at 04:00:00; during the 04 hour hourDif is 0 and becomes 24, which points to the
        // next day.
        return (hourDif * 3600 - minutes * 60 - seconds) * 1000;

    }

    private void setUpdateAlarm(AlarmManager manager) {
		Intent i = new Intent(this, OfficeWidgetProvider.class);
		i.setAction("com.selvitix.organizer.GET_COUNTERS");
        PendingIntent pending = PendingIntent.getBroadcast(this, REQUEST_CODE, i,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Must run before getStartOffset, which reads INTERVAL; a minimum of 0 means no plugin
        // gave a value, so 15 s is used.
        INTERVAL = getMinimumUpdateInterval() * 1000;
        if(INTERVAL == 0) {
            INTERVAL = 15 * 1000;
        }

        long startOffset = getStartOffset();

		manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
             + startOffset, INTERVAL, pending);

        // A positive offset delays the first alarm, so one refresh is broadcast immediately.
        if(startOffset > 0) {
            this.sendBroadcast(i);
        }
	}

	/**
	 * FLAG_NO_CREATE returns an existing matching PendingIntent or null, without creating one.
	 */
	public static boolean isRunning(Context ctx) {
		Intent i = new Intent(ctx, OfficeWidgetProvider.class);
		i.setAction("com.selvitix.organizer.GET_COUNTERS");
		PendingIntent pending = PendingIntent.getBroadcast(ctx, REQUEST_CODE, i,
				PendingIntent.FLAG_NO_CREATE);
		if (pending != null)
			return true;

		return false;
	}
	
	public static int getRequestCode() {
		return REQUEST_CODE;
	}

    /**
     * Offset before the first update.
     * @return offset in milliseconds
     */
    private long getStartOffset() {
        Calendar cal = Calendar.getInstance();
        int seconds = cal.get(Calendar.SECOND);
        long milli = cal.get(Calendar.MILLISECOND);

        int interval_sec = INTERVAL;
        int last_minute_sec;
        if(seconds < interval_sec) {
            // Both interval_sec and the result are in milliseconds: with INTERVAL 60000 at second
            // 20 and 300 ms the offset is 60000-20000-300 = 39700, reaching the next full minute;
            // when seconds*1000 exceeds INTERVAL the offset is zero or negative.
            last_minute_sec = interval_sec  - seconds * 1000;
        } else {
            last_minute_sec = interval_sec - (seconds % interval_sec);
        }

        // return offset in milliseconds
         return last_minute_sec - milli;
    }

    /**
     * Zero counts as no value: workers reporting 30, 0 and 20 give 20.
     */
    private int getMinimumUpdateInterval() {
        String[] prefixes = this.getResources().getStringArray(
                R.array.plugins_prefixes);// Plugin prefixes array
        int min = 0;
        int[] ids = Utils.getInstalledAppwidgetIds(this);
        PluginWorker worker = null;
        for(String prefix : prefixes) {
           // Workers are looked up by prefix alone, with no context or widget ID.
           worker = Utils.getPluginWorker(null, 0, prefix, 0);
            if(worker != null) {
                int curr_min = worker.getMinimalInterval(this.getApplicationContext(), ids);
                if (min == 0) {
                    min = curr_min;
                } else if(curr_min != 0 && curr_min < min) {
                    min = curr_min;
                }
            }
        }
        int clock_min = SOWClockPlugin.getInstance().getMinimalInterval(this.getApplicationContext(), ids);
        // The clock value only lowers an existing nonzero minimum; if every worker reported 0, the
        // result stays 0.
        if(clock_min != 0 && clock_min < min) {
            min = clock_min;
        }
        return min;
    }

}
