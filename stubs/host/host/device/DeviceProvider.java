package host.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Host stand-in: the base of the SQLite-backed device content providers (call log, SMS, contacts, calendar) that a phone
 * has and Robolectric lacks. Rows come only from what a start, a try or a test inserts.
 */
public abstract class DeviceProvider extends ContentProvider {
    private SQLiteDatabase db;

    /** CREATE statements of the tables and views. */
    protected abstract String[] schema();

    /** The table or view that answers a query of the uri. */
    protected abstract String table(Uri uri);

    /** The table that an insert into the uri writes. */
    protected String insertTable(Uri uri) {
        return table(uri);
    }

    /** A selection that the uri itself implies, with its arguments after it, or null. */
    protected String[] where(Uri uri) {
        return null;
    }

    protected SQLiteDatabase db() {
        return db;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String statement : schema()) {
            db.execSQL(statement);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] implied = where(uri);
        if (implied != null) {
            selection = selection == null ? implied[0] : "(" + implied[0] + ") AND (" + selection + ")";
            String[] args = new String[implied.length - 1 + (selectionArgs == null ? 0 : selectionArgs.length)];
            System.arraycopy(implied, 1, args, 0, implied.length - 1);
            if (selectionArgs != null) {
                System.arraycopy(selectionArgs, 0, args, implied.length - 1, selectionArgs.length);
            }
            selectionArgs = args;
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table(uri));
        Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insertOrThrow(insertTable(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update(insertTable(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete(insertTable(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
