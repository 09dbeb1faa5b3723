package host.device;

import android.net.Uri;

/** Host stand-in: the phone's call log (authority call_log, path calls). */
public class CallLogProvider extends DeviceProvider {
    @Override
    protected String[] schema() {
        return new String[] {"CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, date INTEGER,"
                + " duration INTEGER DEFAULT 0, number TEXT NOT NULL, type INTEGER)"};
    }

    @Override
    protected String table(Uri uri) {
        // Every path maps to calls, calls/filter/<number> included.
        return "calls";
    }
}
