/*
 * Formats timestamps for widget rows. convert_time_from_long gives a clock time in the device's
 * 12- or 24-hour style, padded for alignment. convert_date_from_long gives a day and month ordered
 * by the app's default date format. A value of -1 means no time and yields an empty string in
 * both.
 */
package com.selvitix.organizer.local.utils;

import android.content.Context;

import com.selvitix.organizer.DefaultDateFormat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateTimeUtils {

    public final static String DATE_FORMAT_DDMM = "dd.MM";
    public final static String DATE_FORMAT_MMDD = "MM.dd";

    public static String convert_time_from_long(Context ctx, long val) {

        String tmptime = "";
        if (val == -1) {
            tmptime = "";
        } else {
            // Formats are built on each call, so no SimpleDateFormat instance is shared between
            // threads.
            java.text.DateFormat TIME_24HR_FORMAT_HM = new SimpleDateFormat(
                    "H:mm", Locale.getDefault());
            final java.text.DateFormat TIME_12HR_FORMAT_HM = new SimpleDateFormat(
                    "h:mm aa", Locale.getDefault());

            if (get24HourMode(ctx)) {
                tmptime = TIME_24HR_FORMAT_HM.format(val);
            } else {
                tmptime = TIME_12HR_FORMAT_HM.format(val);
            }
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(val);

            // pad single-digit hours so times line up
            if (get24HourMode(ctx)) {
                if (c.get(Calendar.HOUR_OF_DAY) < 10) {
                    tmptime = "  " + tmptime;
                }
            } else {
                // In 12-hour mode HOUR is 0 at twelve o'clock, so only hours 1 to 9 are padded and
                // 12:30 stays unpadded. Example: 9:05 in 24-hour mode becomes "  9:05 ", including
                // the trailing space added below.
                if (c.get(Calendar.HOUR) < 10 && c.get(Calendar.HOUR) > 0) {
                    tmptime = "  " + tmptime;
                }
            }
            tmptime += " ";
        }
        return tmptime;

    }

    public static String convert_date_from_long(Context ctx, long val) {

        String str = "";
        String date_frm = DATE_FORMAT_MMDD;
        // Uses dd.MM when the default format is dd-MM-yyyy, and MM.dd otherwise.
        if (DefaultDateFormat.get_default_date_format(ctx).equals(
                "dd-MM-yyyy"))
            date_frm = DATE_FORMAT_DDMM;

        // Long.MAX_VALUE maps to its own decimal text, a marker that DataListUtils checks so it
        // can skip the date.
        if (val == Long.MAX_VALUE) {
            str = String.valueOf(Long.MAX_VALUE);
        } else if (val == -1) {
            str = "";
        } else {
            java.text.DateFormat DAY_FORMAT_DM = new SimpleDateFormat(
                    date_frm, Locale.getDefault());
            str = DAY_FORMAT_DM.format(val);
        }
        return str;
    }

    /**
     * Falls back to 12-hour mode if the system query throws.
     */
    private static boolean get24HourMode(final Context context) {
        boolean ret = false;
        try {
            ret = android.text.format.DateFormat.is24HourFormat(context);
            if (!ret)
                ret = false;
        } catch (Exception e) {
        }
        return ret;
    }
}
