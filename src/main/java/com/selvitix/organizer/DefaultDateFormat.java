package com.selvitix.organizer;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Class that determines the order of day, month and year format for the device. Based on this order
 * format date strings to be "dd-MM-yyyy", "MM-dd-yyyy" or "yyyy-MM-dd"
 */
public final class DefaultDateFormat {
	
	/**
	 * Returns a pattern holding only the day, month and year order of the device. For example, the
	 * pattern "d. MMM y" becomes "dd-MM-yyyy".
	 */
	public static String get_default_date_format(Context context) {
		// create the format
		String str_date_format = "";  // formatted date string

		
		// get a default date format
		DateFormat df = android.text.format.DateFormat.getDateFormat(context);  
		
		// use this date format string
		String date_format_default;
		
		if (df instanceof SimpleDateFormat) {         
		    SimpleDateFormat sdf = (SimpleDateFormat) df;
		    date_format_default = sdf.toPattern();        
		} else {
		    // getDateFormatOrder yields the order characters directly, such as "dMy", which the
		    // loop below handles in the same way.
		    date_format_default 
		    	= new String(android.text.format.DateFormat.getDateFormatOrder(context));    
		}
		
		boolean in_quote = false;  // used to ignore characters inside single quotes
		boolean day_done = false;
		boolean month_done = false;
		boolean year_done = false;
		
		  for (int i = 0;i<date_format_default.length();i++)
		  {
			  char c = date_format_default.charAt(i);
			  
			  // check if we are inside a single quote
			  if (c == '\'')
			  {
				  // Each quote toggles the state, so text inside 'quotes' is skipped. A doubled ''
				  // quote toggles it twice and has no net effect.
				  if (!in_quote)
				  {
					  in_quote = true;
				  }
				  else
				  {
					  in_quote = false;
				  }
			  }
			  
			  // ignore everything inside single quotes
			  if (!in_quote)
			  {
				  // Only the first letter of each field counts, so "dd" or "MMMM" adds the field
				  // just once.
				  if ((c == 'd' && !day_done))
				  {
					  // Compares by reference. This works only because the variable still holds
					  // the same "" literal until the first field is added.
					  if (str_date_format != "")
					  {
						  str_date_format = str_date_format + "-";
					  }
					  str_date_format = str_date_format + "dd";
					  day_done = true;
					  
				  }
				  else if (((c == 'M') || (c == 'L')) && !month_done)
				  {
					  if (str_date_format != "")
					  {
						  str_date_format = str_date_format + "-";
					  }
					  str_date_format = str_date_format + "MM";
					  month_done = true;
				  }
				  else if ((c == 'y') && !year_done)
				  {
					  if (str_date_format != "")
					  {
						  str_date_format = str_date_format + "-";
					  }
					  str_date_format = str_date_format + "yyyy";
					  year_done = true;
				  }
			  }
		  }
		
		// Returns an empty string if no d, M, L or y appears outside quotes.
		return str_date_format;
	}


}
