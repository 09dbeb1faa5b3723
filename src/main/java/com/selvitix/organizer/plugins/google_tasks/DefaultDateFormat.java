/*
 * Reduces the device's locale date format to a numeric pattern that keeps only the order of day,
 * month and year, joined with "-".
 */
package com.selvitix.organizer.plugins.google_tasks;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/*
 * get pattern of default date format string
 *
 */
public final class DefaultDateFormat {

	public static String get_default_date_format(Context c) {
		String pattern = "";
		Boolean isQuoted = false;

		DateFormat df = android.text.format.DateFormat
				.getDateFormat(c);
		String dateFormatOrderString;
		// Uses the real pattern when one is available; otherwise it uses the order characters of
		// the locale date format.
		if (df instanceof SimpleDateFormat)
			dateFormatOrderString = ((SimpleDateFormat) df).toPattern();
		else
			dateFormatOrderString = new String(
					android.text.format.DateFormat.getDateFormatOrder(c));

		Boolean isDayIncluded = false, isMonthIncluded = false, isYearIncluded = false;
		for (int i = 0; i < dateFormatOrderString.length(); i++) {
			char format = dateFormatOrderString.charAt(i);
			// Each quote toggles literal mode, so letters inside quoted text are skipped.
			if (format == '\'') {
				if (!isQuoted)
					isQuoted = true;
				else
					isQuoted = false;
			}
			if (!isQuoted) {
				// Each field is added at most once, in the order it first appears: "M/d/yy" yields
				// "MM-dd-yyyy".
				if (format == 'd' && !isDayIncluded) {
					if (pattern != "")
						pattern += ("-");
					pattern += ("dd");
					isDayIncluded = true;
				} else if ((format == 'M' || format == 'L') && !isMonthIncluded) {
					if (pattern != "")
						pattern += ("-");
					pattern += ("MM");
					isMonthIncluded = true;
				} else if (format == 'y' && !isYearIncluded) {
					if (pattern != "")
						pattern += ("-");
					pattern += ("yyyy");
					isYearIncluded = true;
				}
			}
		}
		return pattern;
	}
}
