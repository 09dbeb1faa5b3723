/*
 * Orders WidgetData by their millisecond timestamp in the data field, newest first; for timestamps
 * 2000 and 1000, the comparison returns a negative value, so 2000 sorts first.
 */
package com.selvitix.organizer.plugins.facebook;

import com.selvitix.organizer.WidgetData;

import java.util.Calendar;
import java.util.Comparator;

public class ComparatorWidgetData implements Comparator<WidgetData> {

	ComparatorWidgetData() {}

	@Override
	public int compare(WidgetData lhs, WidgetData rhs) {
		Calendar c1=Calendar.getInstance();
		c1.setTimeInMillis(lhs.data);

		Calendar c2=Calendar.getInstance();
		c2.setTimeInMillis(rhs.data);

		return c2.compareTo(c1);	
	}

}
