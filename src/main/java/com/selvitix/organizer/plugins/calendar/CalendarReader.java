/*
 * Reads upcoming calendar event instances in the background and turns them into widget rows, which
 * it saves as cached data for one widget. doInBackground picks the calendar provider authority,
 * asks getCIds which calendars this widget has enabled, and queries instances from now to 364 days
 * ahead, ordered by start. Each row gets an icon name based on whether the event is running now,
 * starts today or carries the call-back marker, and a counter tracks how many events are running
 * or starting today. Once the data is saved, onPostExecute sends GET_COUNTERS to
 * OfficeWidgetProvider. The enabled flags are read from the same per-widget preferences that
 * ConfigActivityCalendar writes.
 */
package com.selvitix.organizer.plugins.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.selvitix.organizer.OfficeWidgetProvider;
import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.CachedDataMulti;
import com.selvitix.organizer.local.utils.Constants;
import com.selvitix.organizer.local.utils.WidgetDataMulti;

import java.util.ArrayList;
import java.util.Calendar;

public class CalendarReader  extends AsyncTask<Integer, Void, Void> {
    private static final String TAG = CalendarReader.class.getSimpleName();
    public static final String PREFS_UPDATE_LNG_PATTERN = "UpdateLNG-%d";

    private Context mContext;
    private int mAppWidgetId;
    private String mPrefix = null;
    /**
     * Marker appended to event titles; a title that ends with it gets a call-back icon name and
     * has the marker removed before it is shown.
     */
    private static final String CALL_BACK_ASSISTANT_SUFFIX = "\n\n***callbackassistant***";

    /**
     * Error code set on the single row added when no calendar instances URI is available.
     */
    public static final int NO_CALENDAR_INSTANCE_ERROR = 100;

    /**
     * The prefix is only passed through to the CachedDataMulti that doInBackground saves.
     */
    public CalendarReader(Context context, int appWidgetId, String prefix) {
        this.mContext = context;
        this.mAppWidgetId = appWidgetId;
        this.mPrefix = prefix;
    }

    @Override
    protected Void doInBackground(Integer... params) {
        ArrayList<WidgetDataMulti> result = new ArrayList<WidgetDataMulti>(Constants.MAX_ROWS);
        Cursor c = null;

        Calendar now_date = Calendar.getInstance();
        Calendar date_start = Calendar.getInstance();
        Calendar date_end_c = Calendar.getInstance();
        String calendar_uri_str = "";
        // Counts events running now or starting today; a call-back event that is neither is not
        // counted, even though it still gets an icon.
        int numberOfNotify = 0;
        String date_prefix = "";

        String iconResName = null;

        Resources res =mContext.getResources();

        // A right-aligned locale puts date_prefix after the title; otherwise it goes before the
        // title.
        boolean direction_right = res.getString(R.string.text_align).equals("right");



        // The legacy "calendar" authority is tried first, then "com.android.calendar"; if neither
        // resolves, calendar_uri_str stays empty and the path is just "/instances/when".
        if (mContext.getPackageManager().resolveContentProvider("calendar", 0) == null) {
            if (mContext.getPackageManager().resolveContentProvider("com.android.calendar", 0) != null) {
                calendar_uri_str = "content://com.android.calendar";
            }
        } else {
            calendar_uri_str = "content://calendar";
        }
        Uri calendarInstances = Uri.parse(calendar_uri_str + "/instances/when");
        if (calendarInstances == null) {
            // No calendar on device
            WidgetDataMulti tmp_str = new WidgetDataMulti();
            tmp_str.res_str = "Failed to find provider info for calendar";
            tmp_str.error_code = NO_CALENDAR_INSTANCE_ERROR;
            result.add(tmp_str);
        } else {
            try {
                ContentResolver contentResolver = mContext
                        .getContentResolver();
                // Always starts with "-1", so the IN clause below is never empty; for example,
                // enabled calendars 3 and 7 give "-1,3,7".
                String cIds = getCIds(mContext,
                        calendar_uri_str, mAppWidgetId);

                Uri.Builder builder = calendarInstances.buildUpon();
                long now = now_date.getTimeInMillis();
                // The instances/when URI takes begin and end times in milliseconds as path
                // segments; 31449600000 ms is 364 days.
                ContentUris.appendId(builder, now);
                ContentUris.appendId(builder, now + 31449600000L);

                // Projection indices 0 to 3 are title, begin, end and allDay, which the loop reads
                // by position; the LIMIT is added to the sort clause to cap the row count.
                c = contentResolver
                        .query(builder.build(),
                                new String[]{"title",
                                        "begin", "end", "allDay"},
                                "calendar_id in (" + cIds
                                        + ")", null,
                                "startDay ASC, startMinute ASC LIMIT "
                                        + Constants.MAX_ROWS);

                int i = 0;
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            long allDay = c.getLong(3);
                            long begin_in_ms = c.getLong(1);
                            long end = c.getLong(2);

                            // All-day instances are stored at UTC midnight, so the local zone
                            // offset is subtracted; with an offset of +2 h, 00:00 UTC becomes
                            // 22:00 UTC the day before, which is 00:00 local. Only ZONE_OFFSET is
                            // used, not the DST offset.
                            if (allDay == 1) {
                                begin_in_ms = begin_in_ms - (long) now_date.get(Calendar.ZONE_OFFSET);
                                end = end - (long) now_date.get(Calendar.ZONE_OFFSET);
                            }

                            WidgetDataMulti tmp_str = new WidgetDataMulti();
                            tmp_str.show_time = (allDay == 1) ? 0
                                    : 1;

                            String title = c.getString(0);

                            if (title == null) {
                                // A single space stands in for a missing title, so the endsWith
                                // and substring calls below always get a string.
                                title = " ";
                            }

                            date_start.setTimeInMillis(begin_in_ms);
                            date_end_c.setTimeInMillis(end);

                            boolean is_from_call_back_assistant = title.endsWith(CALL_BACK_ASSISTANT_SUFFIX);

                            // "Running now" includes both ends; otherwise an event counts as today
                            // only when its start has the same day of year and the same year as
                            // now.
                            if (begin_in_ms <= now
                                    && end >= now) {
                                iconResName = "active_color";
                                numberOfNotify++;
                            } else {
                                if (now_date.get(Calendar.DAY_OF_YEAR) == date_start
                                        .get(Calendar.DAY_OF_YEAR)
                                        && now_date.get(Calendar.YEAR) == date_start
                                        .get(Calendar.YEAR)) {
                                    // Event starts today
                                    iconResName = "mark_listdata_active";
                                    numberOfNotify++;
                                } else {
                                    iconResName = null;
                                }
                            }
                            // The call-back marker overrides the icon chosen above, but the notify
                            // count already set above is left as it is.
                            if (is_from_call_back_assistant) {
                                if (begin_in_ms <= now && end >= now) {
                                    iconResName = "call_back_color";
                                } else {
                                    iconResName = "call_back_color_active";
                                }
                                title = title.substring(0, title.length() - CALL_BACK_ASSISTANT_SUFFIX.length());
                            }
                            tmp_str.iconResourceName = iconResName;
                            // When date_prefix is empty, the left-aligned form adds no separator
                            // space, while the right-aligned form always adds one.
                            if (direction_right)
                                tmp_str.res_str =  title + " " + date_prefix;
                            else
                                tmp_str.res_str = ((date_prefix == "") ? "" : date_prefix + " ") + title;
                            // For all-day events these hold the zone-shifted times from above, not
                            // the raw provider values.
                            tmp_str.data = begin_in_ms;
                            tmp_str.date_end = end;
                            tmp_str.error_code = 0;

                            result.add(tmp_str);
                            // The loop stops at MAX_ROWS rows even if the cursor has more, which
                            // backs up the LIMIT in the query.
                            i++;
                        } while (c.moveToNext()
                                && i < Constants.MAX_ROWS);
                    }
                }

            } catch (Exception e) {
            }
        }

        // Closed here, outside the try, so the cursor is also released when the loop throws
        // partway through.
        if (c != null)
            c.close();

        // A placeholder row is added whenever nothing was collected, including after a swallowed
        // exception, so the saved list is never empty.
        if (result.size() == 0) {
            WidgetDataMulti tmp_str = new WidgetDataMulti();
            tmp_str.res_str = mContext
                    .getString(R.string.empty_calendar_log_msg);
            tmp_str.show_time = 0;
            result.add(tmp_str);
        }

            CachedDataMulti cachedData = new CachedDataMulti(result, numberOfNotify,
                    mPrefix, 1);
            Log.d(TAG, "Saved to calendar");
            CachedDataMulti.saveData(cachedData, mContext, mAppWidgetId);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        setForceUpdate();
    }

    /**
     * An explicit broadcast to OfficeWidgetProvider with action GET_COUNTERS.
     */
    private void setForceUpdate() {
        Intent intent = new Intent(mContext, OfficeWidgetProvider.class);

        intent.setAction("com.selvitix.organizer.GET_COUNTERS");
        mContext.sendBroadcast(intent);

        Log.d(TAG, "Send Force Update");
    }

    /**
     * The enabled flag is keyed by the calendar's position in this cursor, not by its _id, to
     * match how ConfigActivityCalendar stores it; a missing key counts as enabled. Example: ids 1,
     * 4 and 9 with position 1 disabled give "-1,1,9".
     */
    private String getCIds(Context this_context, String calendar_uri_str, int MyAppWidgetId) {
        ContentResolver contentResolver = this_context.getContentResolver();
        String cIds = "-1";
        Cursor c;

        // Before API 14 the calendars table uses different column names; only column 0 (_id) is
        // read here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            c = contentResolver
                    .query(Uri.parse(calendar_uri_str + "/calendars"),
                            new String[]{"_id", "displayName",
                                    "selected"},
                            null, null, null);
        } else {
            c = contentResolver.query(Uri.parse(calendar_uri_str + "/calendars"),
                    new String[]{"_id", "calendar_displayName",
                            "visible"},
                    null, null, null);
        }
        
        // Collect the ids of the calendars enabled for this widget
        if (c != null) {
            if (c.moveToFirst()) {
                int i = 0;
                SharedPreferences config = this_context.getSharedPreferences(ConfigActivityCalendar.PREFS_NAME, Context.MODE_PRIVATE);
                do {
                    if (config.getBoolean(String.format(ConfigActivityCalendar.PREFS_CALENDAR_PACKAGE,MyAppWidgetId) + "calendarEnabled" + i, true))
                        cIds = cIds + "," + c.getInt(0);
                    i++;
                } while (c.moveToNext());
            }
            try {
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cIds;
    }
}
