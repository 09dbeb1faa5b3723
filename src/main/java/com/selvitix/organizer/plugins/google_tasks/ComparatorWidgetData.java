/*
 * Gives a sort order for WidgetData rows by comparing their data values as millisecond instants.
 */
package com.selvitix.organizer.plugins.google_tasks;

import com.selvitix.organizer.WidgetData;

import java.util.Calendar;
import java.util.Comparator;

/**
 * Orders tasks by their data timestamp in ascending order: overdue tasks (keyed by the current
 * time) come first, then tasks by due date, and undated tasks (Long.MAX_VALUE) last.
 */
public class ComparatorWidgetData implements Comparator<WidgetData> {

	ComparatorWidgetData() {}

	@Override
	public int compare(WidgetData lhs, WidgetData rhs) {
		Calendar c1=Calendar.getInstance();
		c1.setTimeInMillis(lhs.data);

		Calendar c2=Calendar.getInstance();
		c2.setTimeInMillis(rhs.data);

		// Calendar.compareTo compares the two instants, so the result equals
		// Long.compare(lhs.data, rhs.data), and equal timestamps give 0.
		return c1.compareTo(c2);
	}

}
