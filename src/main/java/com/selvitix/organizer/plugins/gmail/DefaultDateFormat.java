/*
 * Builds a numeric date pattern that follows the field order of the device's locale date format,
 * always as dd, MM and yyyy joined by "-". For example, "M/d/yy" gives "MM-dd-yyyy". When the
 * format is not a SimpleDateFormat, the characters from getDateFormatOrder are used instead.
 */
package com.selvitix.organizer.plugins.gmail;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class DefaultDateFormat {

    public static String get_default_date_format(Context context) {
        String result = "";
        DateFormat df = android.text.format.DateFormat.getDateFormat(context);
        String str = "";
        if (df instanceof SimpleDateFormat)
            str = ((SimpleDateFormat) df).toPattern();
        else
            str = new String(android.text.format.DateFormat.getDateFormatOrder(context));
        boolean quote = false;
        boolean day = false, month = false, year = false;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // Each apostrophe toggles quote mode, so letters inside quoted literal text are
            // skipped. For example, "d 'de' MMMM 'de' y" gives "dd-MM-yyyy".
            if (c == '\'') {
                if (!quote)
                    quote = true;
                else
                    quote = false;
            }
            if (!quote) {
                // Each field is added once, at its first occurrence. Repeated letters such as
                // "MMMM" or "yy" still map to a single MM or yyyy, and 'L' counts as month.
                if (c == 'd' && !day) {
                    if (result != "")
                        result = result + "-";
                    result = result + "dd";
                    day = true;
                } else if ((c == 'M' || c == 'L') && !month) {
                    if (result != "")
                        result = result + "-";
                    result = result + "MM";
                    month = true;
                } else if (c == 'y' && !year) {
                    if (result != "")
                        result = result + "-";
                    result = result + "yyyy";
                    year = true;
                }
            }
        }
        return result;
    }
}
