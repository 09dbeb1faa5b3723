/*
 * Builds a simple date pattern from the device's locale date format, keeping only the order of
 * day, month and year and writing them as "dd", "MM" and "yyyy" joined by hyphens. For example, a
 * locale pattern "M/d/yy" yields "MM-dd-yyyy".
 */
package com.selvitix.organizer.plugins.vk;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class DefaultDateFormat {

	
	public static String get_default_date_format(Context context) {
		String datePatern = "";
		DateFormat df = android.text.format.DateFormat.getDateFormat(context);
		String sdf;
		if (df instanceof SimpleDateFormat) {
			sdf = ((SimpleDateFormat) df).toPattern();
		}
		else
		{
			// When no pattern is available, the order characters are run through the same loop
			// instead.
			sdf = new String(android.text.format.DateFormat.getDateFormatOrder(context));
		}
		boolean messageStarted = false;
		boolean dayIsCompleted = false;
		boolean monthIsCompleted = false;
		boolean yearIsCompleted = false;
		
		for(int i=0;i<sdf.length();i++) {
			char c = sdf.charAt(i);
			// A quote toggles literal-text mode, so letters inside quoted text are not taken as
			// fields: in "d 'de' MMMM" only the d and M outside quotes count, giving "dd-MM".
			if (c == '\'' ) 
				if (!messageStarted)
					messageStarted = true;
				else
					messageStarted = false;
			
			if (!messageStarted) {
				// Each field is added at most once, so repeated letters such as "dd" or "MMMM" add
				// a single part.
				if ( (c == 'd') && (!dayIsCompleted) ) {
					if (datePatern != "")
						datePatern += "-";
					datePatern += "dd";
					dayIsCompleted = true;
				}
				else
				if (( (c == 'M') ||  (c == 'L') ) && (!monthIsCompleted)) {
					if (datePatern != "")
						datePatern += "-";
					datePatern += "MM";
					monthIsCompleted = true;
				}
				else
				if ( (c == 'y') && (!yearIsCompleted)) {
					if (datePatern != "")
						datePatern += "-";
					datePatern += "yyyy";
					yearIsCompleted = true;
				}
			}
		}
		return datePatern;
	}

}
