package host.device;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Host stand-in: the phone's contacts (authority com.android.contacts): contacts, their data rows (phones, events),
 * data/phones and phone_lookup/&lt;number&gt;.
 */
public class ContactsProvider extends DeviceProvider {
    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                        + " has_phone_number INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0,"
                        + " photo_uri TEXT, lookup TEXT, name_raw_contact_id INTEGER)",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT,"
                        + " data1 TEXT, data2 INTEGER, data4 TEXT)",
                "CREATE VIEW data_view AS SELECT data._id AS _id, contact_id, mimetype, data1, data2, data4, display_name,"
                        + " has_phone_number, times_contacted, starred, photo_uri, lookup FROM data"
                        + " JOIN contacts ON contacts._id = data.contact_id"};
    }

    @Override
    protected String table(Uri uri) {
        return "contacts".equals(uri.getPathSegments().get(0)) ? "contacts" : "data_view";
    }

    @Override
    protected String insertTable(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    /** As the phone's provider does: a new contact gets its lookup key and name raw contact; a phone row sets has_phone_number. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = super.insert(uri, values);
        String id = row.getLastPathSegment();
        if ("contacts".equals(insertTable(uri))) {
            // The phone's provider refuses inserts into contacts and builds them from raw
            // contacts; here the lookup key becomes 'lookup' plus the _id, e.g. lookup7.
            db().execSQL("UPDATE contacts SET lookup = coalesce(lookup, 'lookup' || _id),"
                    + " name_raw_contact_id = coalesce(name_raw_contact_id, _id) WHERE _id = ?", new Object[] {id});
        } else if (Phone.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
            db().execSQL("UPDATE contacts SET has_phone_number = 1 WHERE _id = ?", new Object[] {values.getAsString("contact_id")});
        }
        return row;
    }

    @Override
    protected String[] where(Uri uri) {
        String first = uri.getPathSegments().get(0);
        if ("phone_lookup".equals(first)) {
            // Matches data1 exactly, so 555 does not find +1 555, where the phone's provider
            // compares numbers loosely.
            return new String[] {"mimetype = ? AND data1 = ?", Phone.CONTENT_ITEM_TYPE, uri.getLastPathSegment()};
        }
        if ("phones".equals(uri.getLastPathSegment())) {
            return new String[] {"mimetype = ?", Phone.CONTENT_ITEM_TYPE};
        }
        return null;
    }
}
