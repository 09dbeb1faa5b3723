/*
 * Orders widget rows newest first by comparing their millisecond timestamps in the data field in
 * reverse, so sorting puts the latest row at index zero; one shared instance is exposed and the
 * constructor is private.
 */
package com.selvitix.organizer.plugins.vk;

import com.selvitix.organizer.WidgetData;

import java.util.Calendar;
import java.util.Comparator;

public class ComparatorWidgetData implements Comparator<WidgetData>{

	public static final ComparatorWidgetData instance = new ComparatorWidgetData();

	private ComparatorWidgetData() {
	}
	
	@Override
	public int compare(WidgetData lhs, WidgetData rhs) {
		Calendar cl = Calendar.getInstance();
		cl.setTimeInMillis(lhs.data);
		Calendar cr = Calendar.getInstance();
		cr.setTimeInMillis(rhs.data);
		return cr.compareTo(cl);
	}

}
