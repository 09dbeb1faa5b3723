/*
 * Builds a date pattern such as "dd-MM-yyyy" that keeps the device's day, month and year order. It
 * reads the system date format, or the format-order characters if that isn't a SimpleDateFormat.
 * Each field is added once, joined by dashes, and quoted text is skipped.
 */
package com.selvitix.organizer.plugins.smsInt;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class DefaultDateFormat {

	public static String get_default_date_format(Context context) {
		String s = "";

		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);

		String order;

		if (dateFormat instanceof SimpleDateFormat) {
			order = ((SimpleDateFormat) dateFormat).toPattern();
		}
		else {
			order = new String(android.text.format.DateFormat.getDateFormatOrder(context));
		}

		boolean quote = false;
		boolean dayDone = false;
		boolean monthDone = false;
		boolean yearDone = false;

		// Example: "M/d/yy" gives MM, then -dd, then -yyyy. The second 'y' is ignored, so the
		// result is "MM-dd-yyyy".
		for (int i = 0; i < order.length(); i++) {
			char ch = order.charAt(i);

			// Each apostrophe toggles quoting, so letters inside quotes such as 'de' are never
			// taken as fields.
			if (ch == '\'') {
				if (! quote)
					quote = true;
				else
					quote = false;
			}

			if (!quote) {
				if (ch == 'd' && ! dayDone) {
					if (s != "")
						s += "-";
					s += "dd";
					dayDone = true;
				}
				else if ((ch == 'M' || ch == 'L') && ! monthDone) {
					if (s != "")
						s += "-";
					s += "MM";
					monthDone = true;
				}
				else if (ch == 'y' && ! yearDone) {
					if (s != "")
						s += "-";
					s += "yyyy";
					yearDone = true;
				}
			}
		}

		return s;
	}             

}
