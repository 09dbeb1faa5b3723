/*
 * Orders widget entries by their data timestamp, newest first, through one shared instance.
 */
package com.selvitix.organizer.plugins.linkedin;

import com.selvitix.organizer.WidgetData;

import java.util.Calendar;
import java.util.Comparator;

public class ComparatorWidgetData implements Comparator<WidgetData> {

	public static final ComparatorWidgetData instance = new ComparatorWidgetData();

	private ComparatorWidgetData() {
	}

	@Override
	public int compare(WidgetData one, WidgetData two) {
		Calendar cTwo = Calendar.getInstance();
		cTwo.setTimeInMillis(one.data);
		Calendar cOne = Calendar.getInstance();
		cOne.setTimeInMillis(two.data);
		// The operands are swapped: with one at 1000 and two at 2000 this compares 2000 to 1000,
		// returns a positive value, and puts one after two.
		return cOne.compareTo(cTwo);
	}
}
