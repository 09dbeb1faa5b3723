/*
 * Turns the device's locale date format into a numeric pattern that keeps the locale's order of
 * day, month and year, joined by dashes; for example M/d/yy becomes MM-dd-yyyy.
 */
package com.selvitix.organizer.plugins.linkedin;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class DefaultDateFormat {

    public static String get_default_date_format(Context ctx) {
	String ret = "";
	boolean monthChecked = false, dayChecked = false, yearChecked = false, inEscape = false;

	DateFormat format = android.text.format.DateFormat.getDateFormat(ctx);
	String order = null;

	if (format instanceof SimpleDateFormat) {
	    order = ((SimpleDateFormat) format).toPattern();
	} else {
	    // Without a pattern, the date-order characters such as d, M and y are scanned instead.
	    order = new String(android.text.format.DateFormat.getDateFormatOrder(ctx));
	}

	for (int i = 0; i < order.length(); ++i) {
	    char c = order.charAt(i);

	    // Quote marks switch literal text on and off, and letters inside it are ignored.
	    if (c == '\'') {
		if (!inEscape) {
		    inEscape = true;
		} else {
		    inEscape = false;
		}
	    }

	    if (!inEscape) {
		if ((c == 'd') && !dayChecked) {
		    // ret differs from the initial empty literal only after a part has been appended, so a
		    // dash goes before every part except the first.
		    if (ret != "") {
			ret += "-";
		    }

		    ret += "dd";
		    dayChecked = true;
		}

		else if ((c == 'M' || c == 'L') && !monthChecked) {
		    if (ret != "") {
			ret += "-";
		    }

		    ret += "MM";
		    monthChecked = true;

		}

		else if ((c == 'y') && !yearChecked) {
		    if (ret != "") {
			ret += "-";
		    }

		    ret += "yyyy";
		    yearChecked = true;
		}
	    }

	}
	return ret;

    }

}
