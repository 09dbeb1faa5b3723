package host.device;

import android.net.Uri;

/** Host stand-in: the phone's SMS store (authority sms; content://sms/inbox holds the received messages). */
public class SmsProvider extends DeviceProvider {
    @Override
    protected String[] schema() {
        return new String[] {"CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                + " person INTEGER, date INTEGER, body TEXT, read INTEGER DEFAULT 0, type INTEGER DEFAULT 1)"};
    }

    @Override
    protected String table(Uri uri) {
        return "sms";
    }

    @Override
    protected String[] where(Uri uri) {
        return "inbox".equals(uri.getLastPathSegment()) ? new String[] {"type = ?", "1"} : null;
    }
}
