/*
 * Orders WidgetData entries newest first: compare reads each entry's data field as epoch
 * milliseconds and compares the second entry against the first.
 */
package com.selvitix.organizer.plugins.evernote;

import com.selvitix.organizer.WidgetData;

import java.util.Calendar;
import java.util.Comparator;

public class ComparatorWidgetData implements Comparator<WidgetData> {

    ComparatorWidgetData( ) {
    }

    @Override
    public int compare(WidgetData wd1, WidgetData wd2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(wd1.data);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(wd2.data);

        return c2.compareTo(c1);
    }
}
