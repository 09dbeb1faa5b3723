/*
 * Adds a time label to each widget row's text and, for rows not dated today, a short date as well.
 * addDateAndTimeToWidgetData takes a relative age from get_diff_time or falls back to the clock
 * time from DateTimeUtils. It then edits each item's text in place.
 */
package com.selvitix.organizer.local.utils;

import android.content.Context;
import android.content.res.Resources;

import com.selvitix.organizer.R;

import java.util.Calendar;
import java.util.List;

public class DataListUtils {

    /**
     * Mutates the items of alWD in place. float_time puts the label after the text; otherwise the
     * label goes before it. Any exception ends the loop silently, so items before the failing one
     * stay updated and later ones are left unchanged.
     */
    public static void addDateAndTimeToWidgetData(boolean show_date,
            boolean calendar, List<WidgetDataMulti> alWD, boolean float_time,
            Context ctx) {

        String tmpTime = "";
        String date_in_line = "";
        Calendar tmpCalendar = Calendar.getInstance();

        final long now = tmpCalendar.getTimeInMillis();
        try {
            for (WidgetDataMulti WD : alWD) {
                tmpTime = "";
                if (WD.show_time == 1) {
                    // With calendar set, relative ages are skipped and the clock time is always
                    // used.
                    if (calendar) {
                        tmpTime = "";
                    } else {
                        tmpTime = get_diff_time(ctx, WD.data, now);
                    }

                    if (tmpTime.equals("")) {
                        tmpTime = DateTimeUtils.convert_time_from_long(ctx,
                                WD.data);
                    }
                }
                String current_date_in_line = DateTimeUtils
                        .convert_date_from_long(ctx, WD.data);
                if (!current_date_in_line.equals(date_in_line))
                    date_in_line = current_date_in_line;
                tmpCalendar.setTimeInMillis(WD.data);
                // The date is added only when the item's year or day of year differs from today
                // and its date is not the Long.MAX_VALUE marker that convert_date_from_long
                // returns for that timestamp.
                if (show_date
                        && (tmpCalendar.get(Calendar.YEAR) != Calendar
                                .getInstance().get(Calendar.YEAR) || tmpCalendar
                                .get(Calendar.DAY_OF_YEAR) != Calendar
                                .getInstance().get(Calendar.DAY_OF_YEAR))
                        && !date_in_line.equals(String.valueOf(Long.MAX_VALUE)))
                    tmpTime = date_in_line + " " + tmpTime;
                // Rows with no single text string use the first multiline entry. Example: tmpTime
                // "  9:05 " with text Hi and float_time false gives "  9:05  Hi". An empty label
                // still adds one space.
                if (WD.res_str != null) {
                    if (float_time)
                        WD.res_str = WD.res_str + " " + tmpTime;
                    else
                        WD.res_str = tmpTime + " " + WD.res_str;
                } else {
                    if (float_time)
                        WD.multiline_res_str[0] = WD.multiline_res_str[0] + " "
                                + tmpTime;
                    else
                        WD.multiline_res_str[0] = tmpTime + " "
                                + WD.multiline_res_str[0];
                }
            }
        } catch (Exception e) {
        }
    }

    private static String get_diff_time(Context context, Long time,
            Long time_now) {
        String str = "";
        Resources res = context.getResources();
        // The long division truncates to whole seconds before the 0.5 is added, so floor leaves
        // the value unchanged: 1999 ms gives 1. A future time gives an empty string. Under 60 s
        // the result is in seconds, and under an hour it is in whole minutes (125 s gives 2). An
        // hour or more gives an empty string, so the caller shows the clock time.
        Double delta = Math.floor((time_now - time) / 1000 + 0.5);
        if (delta < 0) {
            str = "";
        } else if (delta < 60) {
            str = String
                    .format(res.getString(R.string.ago_time_template),
                            delta.intValue() + " "
                                    + res.getString(R.string.seconds_prefix));
        } else if (delta < 60 * 60) {
            Double delta_min = Math.floor(delta / 60);
            str = String
                    .format(res.getString(R.string.ago_time_template),
                            delta_min.intValue() + " "
                                    + res.getString(R.string.minuts_prefix));
        }
        return str;
    }

}
