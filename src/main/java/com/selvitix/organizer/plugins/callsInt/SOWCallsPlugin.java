/*
 * Supplies a home-screen widget with rows from the device call log and a missed-call counter, and
 * handles the widget's click broadcasts. getData reads the newest entries through getCallsCursor
 * and turns each into a WidgetDataMulti with a name or number, a duration text and an icon name,
 * while getNotify counts missed calls since the later of eight hours ago or the last reset. Both
 * share the static samsung_super_log flag, which picks between a projection with a "logtype"
 * column filtered to 100 and the standard projection, and flips when a query throws. Per-widget
 * settings live in the "CallIntPlugin" preferences, keyed by widget id. onReceive writes a reset
 * timestamp there, asks OfficeWidgetProvider for fresh counters and opens the call log.
 */
package com.selvitix.organizer.plugins.callsInt;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.util.Log;

import com.selvitix.organizer.OfficeWidgetProvider;
import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.Constants;
import com.selvitix.organizer.local.utils.LocaleContainer;
import com.selvitix.organizer.local.utils.PluginWorker;
import com.selvitix.organizer.local.utils.WidgetDataMulti;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Serves both as the PluginWorker the widget host calls for rows, counters and settings, and as
 * the BroadcastReceiver for the actions that getOnClickActionIntent builds.
 */
public class SOWCallsPlugin extends BroadcastReceiver implements
		PluginWorker {

	/**
	 * Handled by onReceive exactly like HANDLE_RESET_PHONE_COUNTER_ON.
	 */
	static public final String HANDLE_PHONE_ACTION_ON_LOCK_SCREEN = "HANDLE_PHONE_ACTION_ON_LOCK_SCREEN";
	static public final String HANDLE_RESET_PHONE_COUNTER_ON = "HANDLE_RESET_PHONE_COUNTER_ON";
	
	/**
	 * Filled with the widget id; in this class the key is only removed, in deleteData.
	 */
	public static final String PREFS_UPDATE_LNG_PATTERN = "UpdateLNG-%d";
	
	public final static String BROADCAST_CONST = "callsIntPlugin.Broadcast";
	public final static String BROADCAST_ACTIVITY_CONST = "callsIntPlugin.Broadcast.Activity";
	public final static String BROADCAST_BACK_CONST = "callsIntPlugin.Back.Broadcast";
	/**
	 * The holder class is initialised on first access, so the instance is created lazily, and the
	 * JVM's class initialisation makes that creation happen once.
	 */
	public static SOWCallsPlugin getInstance()
    {
        return SingletonHolder.instance;
    }
	
	private static class SingletonHolder
    {
        private static final SOWCallsPlugin instance = new SOWCallsPlugin();
    }
	
	final static private String TAG = SOWCallsPlugin.class.getSimpleName();
	private final static Uri ALL_CALLS = Calls.CONTENT_URI;
	
	/**
	 * Static, so it is shared by every instance. The first query in getCallsCursor or getNotify
	 * that throws switches it, and later queries start with the flavour that last worked.
	 */
	private static boolean samsung_super_log = true; // try the Samsung call log (logtype column) first
	/**
	 * Adds the "logtype" column; every query using it also filters on logtype=100.
	 */
	private final String[] sams_projection = new String[] {CallLog.Calls._ID, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, "logtype"};
	private final String[] google_projection = new String[] {CallLog.Calls._ID, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.NUMBER, CallLog.Calls.TYPE};

	/**
	 * Rows come newest first and stop at Constants.MAX_ROWS. Any exception while reading ends the
	 * loop but keeps the rows already built. An empty result becomes a single message row with
	 * show_time 0.
	 */
	@Override
	public ArrayList<WidgetDataMulti> getData(Context context, int appWidgetId) {
		LocaleContainer.setPluginLocale(context);	
		Log.d(TAG, "getData()");
		WidgetDataMulti tmpWidgetData;
		ArrayList<WidgetDataMulti> result = new ArrayList<WidgetDataMulti>(Constants.MAX_ROWS);
		String tmp_number = "";

		Resources res = context.getResources();
		// Decides whether the duration goes before or after the name.
		boolean direction_right = res.getString(R.string.text_align).equals("right");
		
		Cursor c = getCallsCursor(context);
		try {
			if (c.moveToFirst()) {
				Integer rowCount = 0;
				do {
					tmpWidgetData = new WidgetDataMulti();
					if (Integer.parseInt(c.getString(c.getColumnIndex(CallLog.Calls.TYPE))) > 3) {
					}
					int res_type = Integer.parseInt(c.getString(c.getColumnIndex(CallLog.Calls.TYPE)));
					// Types above 3 become 0 and get the missed-call icon and no duration. Type 3
					// also lands in the missed branch.
					if (res_type > 3) res_type = 0;
					String nmb = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
					// "-1" and "-2" are replaced by the localised unknown-number text. Otherwise
					// the cached contact name is used, falling back to the raw number when no name
					// is cached.
					if (nmb.equalsIgnoreCase("-1") || nmb.equalsIgnoreCase("-2")) {
						tmp_number =  res.getString(R.string.unknown_number);
					} else if (c.getString(c.getColumnIndex(CallLog.Calls.CACHED_NAME)) == null) {
							tmp_number =  nmb;
					} else {
						tmp_number =  c.getString(c.getColumnIndex(CallLog.Calls.CACHED_NAME));
					}
					
					tmpWidgetData.data = c.getLong(c.getColumnIndex(CallLog.Calls.DATE));
					tmpWidgetData.res_str = tmp_number;
					// Only types 1 and 2 carry a duration. Example: a 125-second call to 555 gives
					// "555 2 " plus the minutes label, and with right alignment the duration comes
					// first.
					if (res_type == 1 || res_type == 2) {
						if (direction_right) {
							tmpWidgetData.res_str = this.call_duration(c.getLong(c.getColumnIndex(CallLog.Calls.DURATION)), res) + " " + tmpWidgetData.res_str;
						} else {
							tmpWidgetData.res_str += " " + this.call_duration(c.getLong(c.getColumnIndex(CallLog.Calls.DURATION)), res);
						}
					}

					String iconRes;

					if (res_type == 1) {
						iconRes = ICON_IN_CALL;
					} else if (res_type == 2) {
						iconRes = ICON_OUT_CALL;
					} else {
						iconRes = ICON_MISS_CALL;
					}

					tmpWidgetData.iconResourceName = iconRes;

					result.add(tmpWidgetData);
					rowCount++;
				} while (c.moveToNext() && rowCount < Constants.MAX_ROWS);
			}
		} catch (Exception e) {
		}
		// A null cursor makes moveToFirst throw inside the swallowed try, so the code reaches this
		// point with no rows and the placeholder below is returned.
		if (c != null) c.close();
		if (result.size() == 0) {
			tmpWidgetData = new WidgetDataMulti();
			tmpWidgetData.res_str =  res.getString(R.string.empty_contacts_log_msg);
			tmpWidgetData.show_time = 0;
			result.add(tmpWidgetData);
		}
		return result;
	}
	// queries the current log flavour and switches to the other one if the query fails
	public Cursor getCallsCursor(Context context) {
		// The LIMIT is appended to the sort clause so the provider returns at most MAX_ROWS newest
		// rows. If the fallback query also throws, the exception leaves this method, and getData
		// calls it outside its try.
		Cursor c;
		if (samsung_super_log) {
			try {
				c = context.getContentResolver().query(ALL_CALLS, sams_projection, "logtype=100", null, CallLog.Calls.DATE + " DESC LIMIT " + Constants.MAX_ROWS);
			} catch (Exception e) {
				samsung_super_log = false;
				c = context.getContentResolver().query(ALL_CALLS, google_projection, null, null, CallLog.Calls.DATE + " DESC LIMIT " + Constants.MAX_ROWS);
			}
		} else {
			try {
				c = context.getContentResolver().query(ALL_CALLS, google_projection, null, null, CallLog.Calls.DATE + " DESC LIMIT " + Constants.MAX_ROWS);
			} catch (Exception e) {
				samsung_super_log = true;
				c = context.getContentResolver().query(ALL_CALLS, sams_projection, "logtype=100", null, CallLog.Calls.DATE + " DESC LIMIT " + Constants.MAX_ROWS);
			}
		}
		return c;
		
	}
	/**
	 * When ResetPhoneCNT is above 0, or missing, since it defaults to 1 here, a click broadcasts
	 * the reset action to this receiver. Otherwise it opens the dialer's call-button screen. The
	 * per-widget data URI and request code keep each widget's PendingIntent distinct, because
	 * FLAG_UPDATE_CURRENT would otherwise reuse one whose intent differs only in extras.
	 */
	@Override
	public PendingIntent getOnClickActionIntent(Context context, int appWidgetId) {		
		PendingIntent pi;
		SharedPreferences config = context.getSharedPreferences("CallIntPlugin",0);	
		if (config.getInt(String.format("ResetPhoneCNT-%d", appWidgetId), 1) > 0) {
			Intent active = new Intent(HANDLE_RESET_PHONE_COUNTER_ON);
			active.setData(Uri.parse("small_office_widget" + "://calls_reset" + "/" +appWidgetId));
			active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			pi = PendingIntent.getBroadcast(context, appWidgetId, active, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			Intent log = new Intent();
			log.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			log.setAction(Intent.ACTION_CALL_BUTTON);
			pi = PendingIntent.getActivity(context, appWidgetId, log, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return pi;
	}
	/**
	 * Writing the current time as the reset point moves the start of getNotify's window, so
	 * earlier missed calls stop counting. GET_COUNTERS then lets the provider redraw. A result of
	 * -1 from getNotify skips the reset, but the call log opens in every case.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
		if (intent.getAction().equals(HANDLE_PHONE_ACTION_ON_LOCK_SCREEN) || intent.getAction().equals(HANDLE_RESET_PHONE_COUNTER_ON)) {
			if(getNotify(context, appWidgetId) > 0) {  // only when there are missed calls
				final SharedPreferences config = context.getSharedPreferences("CallIntPlugin",0);
				SharedPreferences.Editor edit = config.edit();
				edit.putLong(String.format("ResetPhoneCNTLong-%d", appWidgetId), Calendar.getInstance().getTimeInMillis());
				edit.commit();
				Intent getCounters = new Intent(context, OfficeWidgetProvider.class);
				getCounters.setAction("com.selvitix.organizer.GET_COUNTERS");
				Log.d(TAG, "ACTION_WIDGET_GET_COUNTERS was sent");
				context.sendBroadcast(getCounters);
			}
			context.startActivity(getCallLogActivity());
		} 
	}
	/**
	 * NEW_TASK is required because the activity is started from a receiver's non-activity context.
	 */
	public Intent getCallLogActivity() {
		Intent log = new Intent();
		log.setType("vnd.android.cursor.dir/calls");
		log.setAction(Intent.ACTION_VIEW);
		log.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return log;
	}
	// counts missed calls since the last reset (at most 8 hours back) not followed by a call with the same number
	@Override
	public int getNotify(Context context, int appWidgetId) {
		int num = 0;
		Cursor c;
		ContentResolver cr = context.getContentResolver();
		Calendar now_date = Calendar.getInstance();
		long date_lim = now_date.getTimeInMillis() - 28800000L;
		final SharedPreferences config = context.getSharedPreferences("CallIntPlugin",0);
		long reset_missing_phone_time = config.getLong(String.format("ResetPhoneCNTLong-%d", appWidgetId), 0);
		// The later of the two limits wins. Example: at 20:00 a reset at 15:00 starts the window
		// at 15:00, while a reset at 09:00 leaves it at 12:00.
		if (date_lim < reset_missing_phone_time) {
			date_lim = reset_missing_phone_time;
		}
		if (samsung_super_log) {
			try {
				// Voicemail entries count as missed calls too.
				c = cr.query(ALL_CALLS, sams_projection, "(type=" + Calls.MISSED_TYPE + " or type=" + Calls.VOICEMAIL_TYPE + ") and " + Calls.DATE + ">" + date_lim + " and logtype=100", null, null);
			} catch (Exception e) {
				samsung_super_log = false;
				c = cr.query(ALL_CALLS, google_projection, "(type=" + Calls.MISSED_TYPE + " or type=" + Calls.VOICEMAIL_TYPE + ") and " + Calls.DATE + ">" + date_lim, null, null);
			}
		} else {
			try {
				c = cr.query(ALL_CALLS, google_projection, "(type=" + Calls.MISSED_TYPE + " or type=" + Calls.VOICEMAIL_TYPE + ") and " + Calls.DATE + ">" + date_lim, null, null);
			} catch (Exception e) {
				samsung_super_log = true;
				c = cr.query(ALL_CALLS, sams_projection, "(type=" + Calls.MISSED_TYPE + " or type=" + Calls.VOICEMAIL_TYPE + ") and " + Calls.DATE + ">" + date_lim + " and logtype=100", null, null);
			}
		}
		try {
			if (c.moveToFirst()) {
				do {
					String miss_number = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
					Long miss_date = c.getLong(c.getColumnIndex(CallLog.Calls.DATE));				
					Cursor c2; 
					String[] numberArgs = new String[] {String.valueOf(miss_number)};
					// For each missed call, a second query looks for an incoming or outgoing call
					// with the same number after it. Example: a missed call from X at 10:00
					// followed by an outgoing call to X at 10:05 is not counted. The number is
					// bound as an argument rather than concatenated.
					if (samsung_super_log) {
						c2 = cr.query(ALL_CALLS, sams_projection, "(type=" + Calls.OUTGOING_TYPE + " or type=" + Calls.INCOMING_TYPE + ") and " + Calls.NUMBER + "=? and " + Calls.DATE + ">" + miss_date + " and logtype=100", numberArgs, null);
					} else {
						c2 = cr.query(ALL_CALLS, google_projection, "(type=" + Calls.OUTGOING_TYPE + " or type=" + Calls.INCOMING_TYPE + ") and " + Calls.NUMBER + "=? and " + Calls.DATE + ">" + miss_date, numberArgs, null);
					}
					if (c2.getCount() == 0) {
						num++;
					}
					// Each per-row cursor is closed inside the loop, so only one is open at a
					// time.
					if (c2 != null && !c2.isClosed()) c2.close();
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			// Any failure while walking the rows, including a null cursor, reports -1 rather than
			// a partial count.
			num = -1;
		}
		if (c != null && !c.isClosed()) c.close();
		return num;
	}

	@Override
	public Intent getConfigActivity(Context context, int appWidgetId,
			int pluginAdd) {
		// Passes the widget id and the PluginAdd flag as plain extras for the config screen.
		Intent intentActivity = new Intent(context, ConfigActivityCalls.class);
		intentActivity.putExtra("PluginAdd", pluginAdd);
		intentActivity.putExtra("appWidgetId", appWidgetId);
		return intentActivity;
	}
	
	/**
	 * sec/3600 is long division, so floor changes nothing. Examples: 45 gives "45 " plus the
	 * seconds label, 125 gives "2 " plus the minutes label, 5400 gives "1.30 " plus the hour
	 * label, and 18000 gives "4+ " plus the hours label. Minutes are dropped once there is an
	 * hour, except that 30 or more append ".30".
	 */
	private String call_duration (Long sec, Resources res) {
		Double minuts, hours, timer;
		hours = 0.0; minuts = 0.0; timer = 0.0;
		hours = Math.floor(sec/3600);
		minuts = Math.floor((sec - hours * 3600)/60);
		timer = Math.floor((sec - hours * 3600 - minuts * 60));
		int ih = hours.intValue();
		int im = minuts.intValue();
		int is = timer.intValue();
		String str;
		// Only five or more whole hours reach this branch, so 4 h 59 m still shows "4.30" with the
		// hours label.
		if (ih > 4) {
			str = "4+ " + res.getString(R.string.hours_label);
		}
		else if (ih > 0) {
			str = "" + ih;
			if(im > 29) str = str + ".30";
			str = str + " " + ((ih == 1) ? res.getString(R.string.hour_label): res.getString(R.string.hours_label));
		} else {
			if (im > 0) {
				str = im + " " + res.getString(R.string.minuts_prefix);
			} else {
				str = is + " " + res.getString(R.string.seconds_prefix);
			}
		}
		return str;
	}

	@Override
	public int getMaxInstanceCount() {
		return 1;
	}

	/**
	 * No observer is registered; each getData call queries the provider again.
	 */
	@Override
	public void registerObserver(Context context) {
	}

	@Override
	public void unregisterObserver(Context context) {
	}

	/**
	 * Nothing is cached, so forcing reads the provider the same way getData does.
	 */
	@Override
	public ArrayList<WidgetDataMulti> forceGetData(Context context,
			int appWidgetId) {
		return getData(context, appWidgetId);
	}

	/**
	 * Returns the smallest non-zero stored interval, or 0 when no widget has one. Example: 0, 300
	 * and 60 give 60.
	 */
	@Override
	public int getMinimalInterval(Context context,
			int[] appWidgetIdList) {
		int minimumInterval = 0; 
		final SharedPreferences config = context.getSharedPreferences("CallIntPlugin",0);
		ArrayList<Integer> updateIntervals = new ArrayList<Integer>();
		for (int appWidgetId : appWidgetIdList) {
			int interval = config.getInt(String.format("OWP-Phone-Interval-%d", appWidgetId), 0);
			if(interval != 0) updateIntervals.add(interval);
		}
		if(updateIntervals.size() == 0){
			minimumInterval = 0;
		} else {
			minimumInterval = updateIntervals.get(0);
			for (int interval : updateIntervals) {
				if(interval < minimumInterval) minimumInterval = interval;
			}	
		}
		return minimumInterval;
	}

	@Override
	public void forceUpdateCache(Context context, int appWidgetId) {
		// nothing todo
	}
    
    /**
     * These are resource names stored in iconResourceName, not resource ids.
     */
    private static final String ICON_MISS_CALL = "miss_call";
    private static final String ICON_OUT_CALL = "out_call";
    private static final String ICON_IN_CALL = "in_call";

	@Override
	public void checkOldConfig(Context context, int appWidgetId,
			int instanceNumber) {
		// nothing todo
		
	}

	/**
	 * Commits synchronously, so the keys are gone before this method returns.
	 */
	@Override
	public void deleteData(Context context, int appWidgetId) {
		final SharedPreferences config = context.getSharedPreferences("CallIntPlugin",0);
		SharedPreferences.Editor configEditor = config.edit();
		configEditor.remove(String.format(PREFS_UPDATE_LNG_PATTERN, appWidgetId));
		configEditor.remove(String.format("OWP-Phone-Interval-%d", appWidgetId));
		configEditor.remove(String.format("ResetPhoneCNT-%d", appWidgetId));
		configEditor.commit();
	}

	@Override
	public String getStateString(Context context, int appWidgetId) {
		SharedPreferences config = context.getSharedPreferences("CallIntPlugin",0);
		Resources res = context.getResources();
    	String state = context.getString(R.string.update) + " ";
    	// The interval is in seconds. Whole minutes are shown as minutes, so 300 gives "5" plus
    	// the minutes label, while 90 stays "90" plus the seconds label.
    	int nowInterval =config.getInt(String.format("OWP-Phone-Interval-%d", appWidgetId), ConfigActivityCalls.intervals[0]);
    	if(nowInterval % 60 == 0) {
    		state = state + (nowInterval/60) + " " + res.getString(R.string.minuts_prefix);
    	} else {
    		state = state + nowInterval + " " + res.getString(R.string.seconds_prefix);
    	}
    	
    	// Unlike getOnClickActionIntent, a missing value counts as off here, and only exactly 1
    	// adds the reset text.
    	boolean resetPhone = config.getInt(String.format("ResetPhoneCNT-%d", appWidgetId), 0) == 1;
    	if(resetPhone) {
    		state = state + ", " + context.getString(R.string.reset_on_click);
    	} 
    	return state;
	}

	/**
	 * The multiline views get the same rows as the single-line data.
	 */
	@Override
	public ArrayList<WidgetDataMulti> getDataMultiline(Context context,
			int appWidgetId) {
		return this.getData(context, appWidgetId);
	}

	@Override
	public ArrayList<WidgetDataMulti> forceGetDataMultiline(Context context,
			int appWidgetId) {
		return this.forceGetData(context, appWidgetId);
	}

}
