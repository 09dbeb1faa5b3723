package host.device;

import android.net.Uri;

/**
 * Host stand-in: the phone's calendar (authority com.android.calendar): calendars, events, and
 * instances/when/&lt;begin&gt;/&lt;end&gt; with the events that overlap that range (no recurrence expansion).
 */
public class CalendarProvider extends DeviceProvider {
    @Override
    protected String[] schema() {
        // startDay and startMinute count in UTC, where the calendar provider uses local time, and
        // endDay and endMinute are absent.
        return new String[] {
                "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_displayName TEXT,"
                        + " visible INTEGER DEFAULT 1, calendar_access_level INTEGER DEFAULT 700)",
                "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                        + " dtstart INTEGER, dtend INTEGER, allDay INTEGER DEFAULT 0, rrule TEXT)",
                "CREATE VIEW instances AS SELECT _id, _id AS event_id, calendar_id, title, dtstart AS begin, dtend AS end,"
                        + " allDay, rrule, dtstart / 86400000 + 2440588 AS startDay,"
                        + " (dtstart % 86400000) / 60000 AS startMinute FROM events"};
    }

    @Override
    protected String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    protected String[] where(Uri uri) {
        if (!"instances".equals(uri.getPathSegments().get(0))) {
            return null;
        }
        int n = uri.getPathSegments().size();
        return new String[] {"begin < CAST(? AS INTEGER) AND end > CAST(? AS INTEGER)", uri.getPathSegments().get(n - 1), uri.getPathSegments().get(n - 2)};
    }
}
