/*
 * Comparing the two calendars amounts to comparing the raw millisecond values in data, so equal
 * timestamps compare as 0 and the time zone plays no part.
 */
package com.selvitix.organizer.plugins.birthdays;

import com.selvitix.organizer.WidgetData;

import java.util.Calendar;
import java.util.Comparator;

/**
 * Orders birthdays by their data timestamp in ascending order, so the soonest comes first and the
 * trimming of the list drops the farthest ones.
 */
public class ComparatorWidgetData implements Comparator<WidgetData> {

	ComparatorWidgetData() {}

	@Override
	public int compare(WidgetData lhs, WidgetData rhs) {
		Calendar c1=Calendar.getInstance();
		c1.setTimeInMillis(lhs.data);

		Calendar c2=Calendar.getInstance();
		c2.setTimeInMillis(rhs.data);

		return c1.compareTo(c2);
	}

}
