/*
 * Turns the device's locale date format into a numeric pattern of day, month and year joined by
 * hyphens, in the order the locale uses.
 */
package com.selvitix.organizer.plugins.callsInt;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class DefaultDateFormat {

    public static String get_default_date_format(Context context)
    {
        String result_format = "";

        // A SimpleDateFormat gives its full pattern. Otherwise the locale's field order, as
        // characters, stands in for the pattern.
        DateFormat df = android.text.format.DateFormat.getDateFormat(context);
        String pattern;

        if (df instanceof SimpleDateFormat)
        {
            SimpleDateFormat sampleDateFormat = (SimpleDateFormat)df;
            pattern = sampleDateFormat.toPattern();
        }
        else
        {
            pattern = new String(android.text.format.DateFormat.getDateFormatOrder(context));
        }

        boolean inquote = false;
        boolean doneday = false;
        boolean donemonth = false;
        boolean doneyear = false;

        for (int i = 0; i < pattern.length(); i++)
        {
            char c = pattern.charAt(i);

            // A quote mark toggles literal mode, so letters inside quoted text are not taken as
            // fields.
            if (c == '\'')
            {
                if (!inquote)
                {
                    inquote = true;
                }
                else
                {
                    inquote = false;
                }
            }

            if (!inquote)
            {
                // Only the first occurrence of each field counts; 'L' is the stand-alone month
                // letter. For example, "M/d/yy" gives "MM-dd-yyyy", and the order y, M, d gives
                // "yyyy-MM-dd".
                if (c == 'd' && !doneday)
                {
                    // A hyphen is added only once a field has already been appended.
                    if (result_format != "")
                    {
                        result_format += "-";
                    }
                    result_format += "dd";
                    doneday = true;
                }
                else if ((c == 'M' || c == 'L') && !donemonth)
                {
                    if (result_format != "")
                    {
                        result_format += "-";
                    }
                    result_format += "MM";
                    donemonth = true;
                }
                else if (c == 'y' && !doneyear)
                {
                    if (result_format != "")
                    {
                        result_format += "-";
                    }
                    result_format += "yyyy";
                    doneyear = true;
                }
            }
        }

        // The result is empty when the pattern contains no unquoted d, M, L or y.
        return result_format;
    }
}
