/*
 * Orders rows by their data timestamp in descending order, newest first, because the second
 * calendar is compared with the first.
 */
package com.selvitix.organizer.plugins.email;

import com.selvitix.organizer.WidgetData;

import java.util.Calendar;
import java.util.Comparator;

public class ComparatorWidgetData implements Comparator<WidgetData> {
    ComparatorWidgetData() {}

    @Override
    public int compare(WidgetData o1, WidgetData o2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(o1.data);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(o2.data);
        return calendar2.compareTo(calendar1);
    }
}
