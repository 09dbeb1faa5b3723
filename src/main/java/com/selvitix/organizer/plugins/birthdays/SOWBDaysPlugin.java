/*
 * Builds a widget plugin's list of upcoming calendar events and contact birthdays, a count for a
 * notification badge, and a launch intent for a calendar app. getData and getNotify both pick a
 * calendar provider authority, gather the enabled calendar ids through getcIds, query event
 * instances in a time window, and then add birthdays from getBdFromContacts, whose dates come from
 * getTimeLong. Per-widget settings live in the "BdaysPlugin" shared preferences under keys built
 * from the widget id. A single instance is shared through a holder class that is initialized
 * lazily.
 */
package com.selvitix.organizer.plugins.birthdays;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.text.format.DateFormat;
import android.util.Log;

import com.selvitix.organizer.R;
import com.selvitix.organizer.WidgetData;
import com.selvitix.organizer.local.utils.Constants;
import com.selvitix.organizer.local.utils.LocaleContainer;
import com.selvitix.organizer.local.utils.PluginWorker;
import com.selvitix.organizer.local.utils.Trial;
import com.selvitix.organizer.local.utils.WidgetDataMulti;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class SOWBDaysPlugin implements PluginWorker {

	private static final String TAG = SOWBDaysPlugin.class.getSimpleName();

	/**
	 * The JVM initializes the holder class once, on its first use, so every caller receives the
	 * same object.
	 */
	public static SOWBDaysPlugin getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * SingletonHolder is loaded on the first execution of Singleton.getInstance() 
	 * or the first access to SingletonHolder.INSTANCE, not before.
	 */
	private static class SingletonHolder {
		private static final SOWBDaysPlugin instance = new SOWBDaysPlugin();
	}

	public static final String plugPref = "birthdays";
	/**
	 * The value is in seconds: 4 * 60 * 60 = 14400, and getMinimalInterval returns it whatever
	 * widget ids are passed.
	 */
	public static final int INTERVAL_OF_PLUGIN_BIRTHDAYS=4 * 60 * 60; //minimal interval. 4 hours
	/**
	 * deleteData formats this with the widget id and removes the key, for example "UpdateLNG-7"
	 * for widget 7.
	 */
	public static final String PREFS_UPDATE_LNG_PATTERN = "UpdateLNG-%d"; //use string.format, %d it is widget number


	/**
	 * Returns false whenever the platform call throws, so callers never see an exception from it.
	 */
	static  boolean get24HourMode(final Context mContext) {
		boolean ret = false;
		try {
			ret = DateFormat.is24HourFormat(mContext);
		} catch (Exception ignored) {
		}
		return ret;
	}

	/**
	 * Returns a comma-separated id list that always begins with -1, so the caller's "calendar_id
	 * in (...)" clause stays well formed even when no calendar is enabled. Calendars are matched
	 * to preference flags by their 1-based position in _id order, not by their id. For widget 5,
	 * the second row checks "OWP-Bdays-PKG-5calendarEnabled2". Index 0 is left for the
	 * contact-birthday flag. Example: enabled rows with ids 3 and 8 give "-1,3,8".
	 */
	private String getcIds(final Context mContext, final String calendarUriStr, final int appWidgetId) { //calendarUriStr "content://calendar" or "content://com.android.calendar"

		final ContentResolver contentResolver = mContext.getContentResolver();
		// Before API 14 the calendars table used older column names; only _id is read below.
		final String[] calendarColumns = Build.VERSION.SDK_INT < 14
				? new String[] {"_id", "displayName", "selected"}
				: new String[] {"_id", "calendar_displayName", "visible", "calendar_access_level"};
		final Cursor cursor = contentResolver.query(Uri.parse(calendarUriStr + "/calendars"),// "content://calendar/calendars"
				calendarColumns, null, null, " _id LIMIT " + Constants.MAX_ROWS);
		String cIds="-1";

		try {
			if (cursor.moveToFirst()) {
				int i=1;
				// Flags default to false, so a calendar is included only after its flag has been
				// set to true.
				final SharedPreferences config = mContext.getSharedPreferences("BdaysPlugin", Context.MODE_PRIVATE);
				do {
					//load enabled status for current calendar
					if (config.getBoolean(
							String.format("OWP-Bdays-PKG-%d", appWidgetId)
							+("calendarEnabled" +i)
							, false)
							) {
						//cal id
						cIds=cIds+","+cursor.getInt(cursor.getColumnIndex("_id"));
					}
					i++;

				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close(); //clear resurce
			}
		}
		return cIds;
	}

	/**
	 * Result order: a trial-expired message, if present, is the whole result. Otherwise calendar
	 * instances from now to 364 days ahead are added, then birthdays. The list is sorted with
	 * ComparatorWidgetData and cut to Constants.MAX_ROWS. A single placeholder row is returned
	 * when nothing is found.
	 */
	@Override
	public ArrayList<WidgetDataMulti> getData(final Context mContext, final int appWidgetId) {
		ArrayList<WidgetDataMulti> result;
		result = new ArrayList<WidgetDataMulti>(Constants.MAX_ROWS);
		WidgetDataMulti msg = Trial.getTrialExpiredMessage(mContext);
		if (msg != null) {
			result.add(msg);
			return result;
		}
		LocaleContainer.setPluginLocale(mContext);
		WidgetDataMulti wd=new WidgetDataMulti();
		Cursor cursor = null;
		final Calendar cal = Calendar.getInstance();
		final Calendar cStart = Calendar.getInstance();
		final Calendar cEnd = Calendar.getInstance();
		String calendarUriStr="";
		final Resources res = mContext.getResources();

		// The legacy "calendar" authority is tried first, and "com.android.calendar" is used only
		// when the legacy one does not resolve.
		if (mContext.getPackageManager().resolveContentProvider("calendar", 0) == null) {
			if (mContext.getPackageManager().resolveContentProvider("com.android.calendar", 0) != null) {
				calendarUriStr="content://com.android.calendar";
			}
		} else {
			calendarUriStr="content://calendar";
		}
		final Uri content = Uri.parse(calendarUriStr+"/instances/when");

		if (content == null) {
			wd.res_str = "Failed to find provider info for calendar";
			result.add(wd);
		} else {
			try {
				final ContentResolver contentResolver = mContext.getContentResolver();
				String cIds=getcIds(mContext, calendarUriStr, appWidgetId);//cIds - calendar ids
				final Uri.Builder waysb = content.buildUpon();
				final long now = cal.getTimeInMillis();
				// The instances/when URI takes the window start and end in millis as two path
				// segments, in this order.
				ContentUris.appendId(waysb, now);
				// 31449600000 ms = 364 * 86400000, so the window spans 364 days.
				ContentUris.appendId(waysb, 31449600000L + now); // 364 days ahead
				cursor = contentResolver.query(waysb.build(), new String[]{CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END, CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.RRULE, CalendarContract.Instances.CALENDAR_ID},
						"calendar_id in ("+cIds+")", null, "startDay ASC, startMinute ASC");
				if (cursor == null) {
					Log.w(TAG, "Calendar instances query returned no cursor");
				} else if (cursor.moveToFirst()) {
					Log.d(TAG, DatabaseUtils.dumpCursorToString(cursor));
					int i = 0;

					//days to show from preferences
					final Calendar cToDay = Calendar.getInstance();
					cToDay.set(Calendar.HOUR_OF_DAY, 23);
					cToDay.set(Calendar.MINUTE, 59);
					cToDay.set(Calendar.SECOND, 59);
					final SharedPreferences config = mContext.getSharedPreferences("BdaysPlugin", Context.MODE_PRIVATE);
					final long cStop = cToDay.getTimeInMillis() + config.getInt(
							String.format("OWP-Bdays-notify-Interval-%d", appWidgetId),
							ConfigActivityBirthday.intervals[2]) * 86400000L;
					// Rows come sorted by start, so the first one that begins more than a year
					// from now ends the loop.
					final Calendar cPlusOneYear = Calendar.getInstance();
					cPlusOneYear.set(Calendar.YEAR, cPlusOneYear.get(Calendar.YEAR) + 1);

					do {
						long begin = cursor.getLong(1);
						if (begin > cPlusOneYear.getTimeInMillis()) break;
						long end = cursor.getLong(2);
						// The raw zone offset (without daylight saving) is subtracted from every
						// row here, timed or all-day, while getNotify shifts only all-day rows.
						begin -= cal.get(Calendar.ZONE_OFFSET);
						end -= cal.get(Calendar.ZONE_OFFSET);
						final WidgetDataMulti tmpWd = new WidgetDataMulti();
						String title = cursor.getString(0);
						if (title == null) title = " ";
						cStart.setTimeInMillis(begin);
						cEnd.setTimeInMillis(end);

						String iconRes = null;
						// Icon rule: a start before the end of today gets "active_color", a start
						// before cStop gets "mark_listdata_active", and anything later gets null.
						if (begin < cToDay.getTimeInMillis()) iconRes = "active_color";
						else if (begin < cStop) iconRes = "mark_listdata_active";

						tmpWd.res_str = title;
						tmpWd.show_time = 0;
						tmpWd.data = begin;
						tmpWd.iconResourceName = iconRes;
						result.add(tmpWd);
						i++;
					} while (cursor.moveToNext() && i < Constants.MAX_ROWS);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		//add birthdays
		final SharedPreferences config = mContext.getSharedPreferences("BdaysPlugin", Context.MODE_PRIVATE);
		final ArrayList<WidgetData> al = getBdFromContacts(mContext, 0, appWidgetId);
		// The birthday flag uses index 0 and defaults to true, unlike the per-calendar flags,
		// which default to false.
		if (al.size() > 0 && config.getBoolean(String.format("OWP-Bdays-PKG-%d", appWidgetId) + ("calendarEnabled" + 0), true)) { // by default android calendar enabled
			for (int i = 0; i < al.size(); i++) {
				result.add(al.get(i).converToMulti());
			}
		}
		// The list is trimmed from the end after sorting, so which rows survive depends on the
		// comparator's order.
		Collections.sort(result, new ComparatorWidgetData());
		while (result.size() > Constants.MAX_ROWS) {
			result.remove(result.size() - 1);
		}
		if (result.size() == 0) {
			final WidgetDataMulti emptyWd = new WidgetDataMulti();
			emptyWd.res_str = res.getString(R.string.empty_birthday_log_msg);
			emptyWd.show_time = 0;
			result.add(emptyWd);
		}
		return result;

	}

	/**
	 * Launch order: the package stored for this widget, then the HTC, AOSP and Google calendar
	 * packages. The first non-null launch intent wins, with an empty Intent as the last fallback.
	 * The bare "OWP-Bdays-PKG-%d" key holds a package name, while the keys with the
	 * "calendarEnabled" suffix hold flags.
	 */
	@Override
	public PendingIntent getOnClickActionIntent(final Context mContext,
			final int appWidgetId) {
		final Calendar cdate = Calendar.getInstance();		
		Intent showLog = null;
		final PackageManager pm = mContext.getPackageManager();
		//check if calendar app is set (this will not check if it is set as default, will check is just set)- if it is, will open this calendar
		final SharedPreferences config = mContext.getSharedPreferences("BdaysPlugin", Context.MODE_PRIVATE);
		final String appPakage = config.getString(String.format("OWP-Bdays-PKG-%d", appWidgetId) , "");
		if ( (appPakage ) != "") {
			try{
				showLog = pm.getLaunchIntentForPackage((appPakage));
			}
			catch(Exception ignored){}
		}		
		//for HTC	
		if (showLog==null) {
			try{
				showLog = pm.getLaunchIntentForPackage("com.htc.calendar");
			}
			catch(Exception ignored){}
		}
		//try open other "standart" calendars		
		if (showLog==null) {
			try{				
				showLog = pm.getLaunchIntentForPackage("com.android.calendar");
			}
			catch(Exception ignored){}
		}

		if (showLog==null) {
			try{				
				showLog = pm.getLaunchIntentForPackage("com.google.android.calendar");
			}
			catch(Exception ignored){}
		}
		//if not found set just empty intent
		if (showLog==null) {
			showLog=new Intent();
		}

		// The current time is passed as "beginTime" to whichever app is launched.
		showLog.putExtra("beginTime", cdate.getTimeInMillis());
		showLog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// With request code 0 and FLAG_UPDATE_CURRENT, a matching existing PendingIntent has its
		// extras replaced instead of a new one being created.
		return PendingIntent.getActivity(mContext, 0, showLog, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void checkOldConfig(final Context context, final int appWidgetId, final int instanceNumber) {

	}

	/**
	 * Counts calendar instances from now to cStop plus birthdays inside the notify interval, and
	 * returns 0 when the trial has expired. If the calendar step throws, the count becomes -1, and
	 * the birthday loop below still adds to that value.
	 */
	@Override
	public int getNotify(final Context mContext, final int appWidgetId) {
		int rCnt=0;
		final WidgetDataMulti msg = Trial.getTrialExpiredMessage(mContext);
		if (msg != null) { //trial expired
			return 0;
		} else {
			final Uri content;
			String calendarUriStr="";
			final Calendar cal = Calendar.getInstance();
			final Calendar cStart = Calendar.getInstance();
			final Calendar cEnd = Calendar.getInstance();
			Cursor cursor = null;
			rCnt=0;

			if (mContext.getPackageManager().resolveContentProvider("calendar", 0) == null) {
				if (mContext.getPackageManager().resolveContentProvider("com.android.calendar", 0) != null) {
					calendarUriStr="content://com.android.calendar";
				}
			} else {
				calendarUriStr="content://calendar";
			}
			content = Uri.parse(calendarUriStr+"/instances/when");

			if (content != null) {
				try {
					final ContentResolver contentResolver = mContext.getContentResolver();
					String cIds=getcIds(mContext, calendarUriStr, appWidgetId);//cIds - calendar ids

					String cSearchStr="calendar_id in ("+cIds+")";
					final Uri.Builder waysb = content.buildUpon();

					final long now = cal.getTimeInMillis();

					//days to show from preferences
					final Calendar cToDay = Calendar.getInstance();
					cToDay.set(Calendar.HOUR_OF_DAY, 23);
					cToDay.set(Calendar.MINUTE, 59);
					cToDay.set(Calendar.SECOND, 59);
					final SharedPreferences config = mContext.getSharedPreferences("BdaysPlugin", Context.MODE_PRIVATE);
					final long cStop = cToDay.getTimeInMillis() + config.getInt(
							String.format("OWP-Bdays-notify-Interval-%d", appWidgetId),
							ConfigActivityBirthday.intervals[2]) * 86400000L;

					// now + (cStop - now) is just cStop, so the query window ends at the end of
					// today plus the configured days.
					final long endValue = now + (cStop - now);
					ContentUris.appendId(waysb, now);
					ContentUris.appendId(waysb, endValue);
					cursor = contentResolver
							.query(waysb.build(), new String[]{CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END, CalendarContract.Instances.ALL_DAY}, cSearchStr, null, "startDay ASC, startMinute ASC");
					if (cursor.moveToFirst()) {
						int zoneOff;
						do {
							final long allDay = cursor.getLong(3);
							long begin = cursor.getLong(1);
							long end = cursor.getLong(2);

							// Only all-day rows are shifted by the negated zone offset; timed rows
							// keep the provider's millis.
							if (allDay == 1) {
								zoneOff = cal.get(Calendar.ZONE_OFFSET) * -1;
								begin += zoneOff;
								end += zoneOff;
							}
							cStart.setTimeInMillis(begin);
							cEnd.setTimeInMillis(end);

							if (begin < cStop) rCnt++;
						} while (cursor.moveToNext());

					}

					cursor.close(); //clear resurce
				} catch (Exception ignored) {
					rCnt=-1;
				}finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}

			//add birthdays
			final SharedPreferences config = mContext.getSharedPreferences("BdaysPlugin", Context.MODE_PRIVATE);
			final ArrayList<WidgetData> al= getBdFromContacts(mContext, 0, appWidgetId);
			if (al.size()>0){
				final long now = Calendar.getInstance().getTimeInMillis();
				// This uses the same birthday flag as getData, also defaulting to true.
				if(config.getBoolean(String.format("OWP-Bdays-PKG-%d", appWidgetId)+("calendarEnabled" +0) , true)) // by default android calendar enabled
					{
						for (int i=0 ;i<al.size();i++){
							Calendar ctmp=Calendar.getInstance();
							ctmp.setTimeInMillis(al.get(i).data);
							// This compares the millis until the birthday with the interval in
							// days. A birthday today is stored as today's 00:00, so the difference
							// is negative and it is counted. With an interval of 3, a birthday two
							// days away is counted.
							if (al.get(i).data-now<config.getInt(String.format("OWP-Bdays-notify-Interval-%d", appWidgetId),
									ConfigActivityBirthday.intervals[2])*86400000L) {
								rCnt++;
							}		
						}
					}
			}	
		}
		return rCnt;
	}


	/**
	 * The config screen gets the widget id and the pluginAdd value as extras.
	 */
	@Override
	public Intent getConfigActivity(final Context context, final int appWidgetId, final int pluginAdd) {
		Intent intentActivity = new Intent(context, ConfigActivityBirthday.class);
		intentActivity.putExtra("PluginAdd", pluginAdd);
		intentActivity.putExtra("appWidgetId", appWidgetId);	
		return intentActivity;
	}

	@Override
	public int getMaxInstanceCount() {
		// Only one instance of this plugin per widget is allowed.
		return 1;
	}


	@Override
	public ArrayList<WidgetDataMulti> forceGetData(final Context context, final int appWidgetId) {
		// This plugin has no cache (forceUpdateCache is empty), so the forced and multiline
		// variants all end up in getData.
		return getData(context, appWidgetId);
	}

	@Override
	public int getMinimalInterval(Context context, int[] appWidgetIdList) {
		return INTERVAL_OF_PLUGIN_BIRTHDAYS;
	}


	@Override
	public void forceUpdateCache(final Context context, final int appWidgetId) {
	}

	@Override
	public void deleteData(final Context context, final int appWidgetId) {
		// Removes the update-language, interval and package keys for this widget; commit writes
		// synchronously.
		final SharedPreferences config = context.getSharedPreferences("BdaysPlugin", Context.MODE_PRIVATE);
		SharedPreferences.Editor configEditor=config.edit();
		configEditor.remove(String.format(PREFS_UPDATE_LNG_PATTERN, appWidgetId));
		configEditor.remove(String.format(
				"OWP-Bdays-notify-Interval-%d", appWidgetId)
				);
		configEditor.remove(String.format("OWP-Bdays-PKG-%d", appWidgetId));
		configEditor.commit();
	}


	@Override
	public ArrayList<WidgetDataMulti> getDataMultiline(final Context context, final int appWidgetId) 
	{
		return getData(context, appWidgetId);
	}

	@Override
	public ArrayList<WidgetDataMulti> forceGetDataMultiline(final Context context, final int appWidgetId)
	{
		return forceGetData(context, appWidgetId);
	}

	//mode 0- by schedule, mode 1 just count rows
	@SuppressLint("InlinedApi")
	private ArrayList<WidgetData> getBdFromContacts(final Context mContext, final int mode, final int appWidgetId){
		ArrayList<WidgetData> al=new ArrayList<WidgetData>();
		WidgetData tmpWd=new WidgetData();
		ContentResolver cr = mContext.getContentResolver();
		Uri uri =Data.CONTENT_URI;
		String[] projection = new String[] {
				CommonDataKinds.Event.DISPLAY_NAME,
				CommonDataKinds.Event.CONTACT_ID,
				CommonDataKinds.Event.START_DATE
		};

		// The event type is written into the SQL as a number, and the mimetype is bound through
		// selectionArgs.
		String where = Data.MIMETYPE+"= ? AND "+CommonDataKinds.Event.TYPE+"="+CommonDataKinds.Event.TYPE_BIRTHDAY;
		String[] selectionArgs = new String[] {CommonDataKinds.Event.CONTENT_ITEM_TYPE};
		Cursor cursor=cr.query(uri, projection, where, selectionArgs, null);
		if (cursor!=null){


			try {
				final int bDayColumn = cursor.getColumnIndex(CommonDataKinds.Event.START_DATE);
				final int nameColumn = cursor.getColumnIndex(CommonDataKinds.Event.DISPLAY_NAME);
				// Mode 1 adds one empty WidgetData when the cursor has any row, so callers can
				// test the size alone.
				if ((mode==1) && (cursor.getCount()>0)){
					al.add(tmpWd);//add just one item, because there is at least one row
				} else {

					final Calendar cToDay = Calendar.getInstance();
					cToDay.set(Calendar.HOUR_OF_DAY, 23);
					cToDay.set(Calendar.MINUTE, 59);
					cToDay.set(Calendar.SECOND, 59);
					final SharedPreferences config = mContext.getSharedPreferences("BdaysPlugin", Context.MODE_PRIVATE);
					long cStop = cToDay.getTimeInMillis() + config.getInt(
							String.format("OWP-Bdays-notify-Interval-%d", appWidgetId),
							ConfigActivityBirthday.intervals[2]) * 86400000L;

					Resources res = mContext.getResources(); 
					String strTmp;

					// A fresh cursor sits before its first row, so moveToNext starts with the
					// first row.
					while (cursor.moveToNext()){
						String bDay=cursor.getString(bDayColumn);
						String bName=cursor.getString(nameColumn);
						WidgetData tmpWd1=new WidgetData();
						tmpWd1.data = getTimeLong(bDay);
						
						if (tmpWd1.data==0) continue;
						int tmpInt=0;
						// Day count example: cToDay is 23:59:59 today. A birthday today is
						// earlier, so the negative difference truncates to 0 and no suffix is
						// shown. A birthday tomorrow is a few seconds after cToDay, giving 0 + 1 =
						// 1. A birthday in three days gives 2 + 1 = 3.
						if (tmpWd1.data-cToDay.getTimeInMillis()>0) tmpInt=1;
						int bdayAfter=(int)((tmpWd1.data-cToDay.getTimeInMillis())/86400000l+tmpInt); //add 1 if not today
						
						String birthdayAfter;
						if (bdayAfter==0) birthdayAfter="";
						else if (bdayAfter==1) birthdayAfter=" ("+bdayAfter+" "+ res.getString(R.string.day) + ") " ;
						else birthdayAfter=" ("+bdayAfter+" "+ res.getString(R.string.days) + ") " ;
						
						// For right-aligned locales the day count goes before the name.
						if (res.getString(R.string.text_align).equals("right")) strTmp = birthdayAfter+bName;
						else strTmp = bName+birthdayAfter;									
						
						String iconRes=null;
						// A birthday today is stored at today's 00:00, which is before cToDay, so
						// it gets "active_color".
						if (tmpWd1.data < cToDay.getTimeInMillis()) iconRes = "active_color";
						else if (tmpWd1.data < cStop) iconRes = "mark_listdata_active";

						tmpWd1.res_str = strTmp;
						tmpWd1.iconResourceName=iconRes;
						tmpWd1.show_time=0;
						al.add(tmpWd1);
					}
				}
			} catch (Exception ignored) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return al;
	}

	/**
	 * Accepts only lengths 6, 7, 8 and 10. yearPres and dayPres are widths of a leading year and
	 * of separators, which shift where the month and day digits sit. Example: "1990-05-17" (y=4,
	 * d=1) reads month "05" at 5..7 and day "17" at 8..10. "19900517" (y=4, d=0) reads 4..6 and
	 * 6..8. Any year in the text is ignored.
	 */
	private long getTimeLong(final String sDate){
		int yearPres=0, dayPres=0;
		switch(sDate.length()){
		case 6: dayPres=1; break;
		case 7: yearPres=1; dayPres=1; break;
		case 8: yearPres=4; break;
		case 10: yearPres=4; dayPres=1; break;
		default: return 0;
		}
		long retVal=0;
		final Calendar c=Calendar.getInstance();
		int year=c.get(Calendar.YEAR);
		int mounth;
		int day;
		try {
			mounth=Integer.parseInt(sDate.substring(yearPres+dayPres, 2+yearPres+dayPres));
			day=Integer.parseInt(sDate.substring(yearPres+2+dayPres*2,yearPres+4+dayPres*2));
			if ((mounth>12)||(mounth<1)||(day>31)||(day<1)) return 0;

			// set() leaves the current seconds and millis in place, so the result is 00:00 plus
			// those, not exact midnight.
			c.set(year, mounth-1, day, 0, 0);
			final Calendar today=Calendar.getInstance();
			// A date earlier in the year than today moves to next year, so the returned date is
			// always today or later.
			if (c.get(Calendar.DAY_OF_YEAR)< today.get(Calendar.DAY_OF_YEAR)){
				c.set(year+1, mounth-1, day, 0, 0);
			}

			retVal=c.getTimeInMillis();
			return retVal;
		} catch (Exception ignored) {
		}
		return retVal;

	}

	@Override
	public void registerObserver(final Context context) {
	}

	@Override
	public void unregisterObserver(final Context context) {
	}

	@Override
	public String getStateString(final Context mContext, final int appWidgetId)
	{
		// Builds the label "notify " plus the string resource named "d<interval>_day_s". Example:
		// an interval of 3 looks up "d3_day_s".
		SharedPreferences config=mContext.getSharedPreferences("BdaysPlugin", Context.MODE_PRIVATE);
		Resources res = mContext.getResources();
		String sn=mContext.getString(R.string.notify) + " ";
		int interval = config.getInt(
				String.format("OWP-Bdays-notify-Interval-%d",
						appWidgetId),
						ConfigActivityBirthday.intervals[2]);
		int day_str_id = res.getIdentifier("d"+interval+"_day_s", "string", mContext.getPackageName());
		sn+=res.getString(day_str_id);
		return sn;
	}


}
