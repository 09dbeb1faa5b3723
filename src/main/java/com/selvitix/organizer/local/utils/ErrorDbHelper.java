/*
 * Stores crash stack traces with their timestamps in a local SQLite table and reads back the
 * newest ones. Each insert through dumpErrorInfo is followed by a prune that drops entries older
 * than two days. When the table holds more than 50 rows, that prune is narrowed to ids at least 50
 * below the new row. getErrorsList returns at most the 50 newest entries by timestamp, and both
 * public methods are synchronized on the single shared instance.
 */
package com.selvitix.organizer.local.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ErrorDbHelper extends SQLiteOpenHelper{
	
	public static class ErrorInfo{
		public final long timeStamp;
		public final String stackTrace;
		public ErrorInfo(long timeStamp, String stackTrace) {
			super();
			this.timeStamp = timeStamp;
			this.stackTrace = stackTrace;
		}
	}
	
	/**
	 * 1000*60*60*24*2 = 172,800,000 ms, which fits in int before it is widened to long.
	 */
	private static final long MAX_EVENT_INTERVAL = 1000 *60 * 60 * 24 * 2;	//2 days
	private static final int MAX_EVENT_COUNT = 50;
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "application_errors";
	public static final String TABLE_NAME_CRASH = "system_crash";
	public static final String COLUMN_CRASH_ID =	 "_id";
	public static final String COLUMN_CRASH_TIME =	"timestamp";
	public static final  String COLUMN_CRASH_STACKTRACE= "stacktrace";
	private static final String TABLE_CREATE_CRASH = "CREATE TABLE " 
			+ TABLE_NAME_CRASH +
	" (" 
			+ COLUMN_CRASH_ID +
			" integer primary key autoincrement, "
			+ COLUMN_CRASH_TIME +
			" INTEGER , "
			+ COLUMN_CRASH_STACKTRACE +
			" TEXT " +
	");";
	
	private static ErrorDbHelper mInstance = null;
	
	/**
	 * Lazily created singleton; each call replaces the stored context with the one passed, while
	 * the first context is the one handed to SQLiteOpenHelper.
	 */
	public static ErrorDbHelper getInstance(Context context){
		
		if (mInstance == null){
			mInstance = new ErrorDbHelper(context);
		}
		mInstance.mContext = context;
			return mInstance;
		
		
	}
	private ErrorDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}
	Context mContext;
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		db.execSQL(TABLE_CREATE_CRASH);
		
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//do nothing now
		
	}
	
	public synchronized void dumpErrorInfo(ErrorInfo info){
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = getWritableDatabase();
		cv.put(COLUMN_CRASH_TIME, info.timeStamp);
		cv.put(COLUMN_CRASH_STACKTRACE, info.stackTrace);
		// The new row id is passed on so the prune can count its 50-row window back from it.
		long lastId =db.insert(TABLE_NAME_CRASH, null, cv);
		cleanErrorTable(db, lastId);
		
		db.close();
	}
	public synchronized List<ErrorInfo> getErrorsList(){
		SQLiteDatabase db = getReadableDatabase();
		ArrayList<ErrorInfo> result = new ArrayList<ErrorInfo>();
		Cursor c =db.query(TABLE_NAME_CRASH, null, null, null, null, null, COLUMN_CRASH_TIME +" DESC", String.valueOf(MAX_EVENT_COUNT));
		try{
			if (c.moveToFirst()){
				int timeColumnIndex = c.getColumnIndex(COLUMN_CRASH_TIME);
				int stackTraceColumnIndex = c.getColumnIndex(COLUMN_CRASH_STACKTRACE);
				do{
					long time = c.getLong(timeColumnIndex);
					String stackTrace = c.getString(stackTraceColumnIndex);
					// Rows with a non-positive time or an empty trace are skipped, so fewer than
					// 50 items can come back even when 50 rows exist.
					if (time > 0 && !TextUtils.isEmpty(stackTrace)){
						ErrorInfo info = new ErrorInfo(time, stackTrace);
						result.add(info);
					}
				}while(c.moveToNext());
			}
		}finally{
			c.close();
		}
		return result;
	}

	private void cleanErrorTable(SQLiteDatabase db, long lastId) {
		int crashCount = getCrashCount(db);
		String[] selectionArgs = new String[1];
		// Timestamps are treated as epoch milliseconds and compared against now minus two days.
		selectionArgs[0] = String.valueOf((System.currentTimeMillis()- MAX_EVENT_INTERVAL));
		String selection = COLUMN_CRASH_TIME +"<?";
		// Example: with 60 rows and new id 100 the filter becomes "timestamp<? AND _id<?" with 50
		// as the second argument, so only old rows with ids below 50 go. With 50 rows or fewer,
		// every row older than two days is deleted.
		if (crashCount > MAX_EVENT_COUNT){
			selection +=" AND "+COLUMN_CRASH_ID +"<?";
			selectionArgs = new String[]{selectionArgs[0], String.valueOf(lastId-MAX_EVENT_COUNT)};
		}
		db.delete(TABLE_NAME_CRASH, selection, selectionArgs);
		
	}
	private int getCrashCount(SQLiteDatabase db) {
		final String COUNT_QUERRY = "SELECT COUNT(*) FROM "+ TABLE_NAME_CRASH ;
		Cursor countCursor = db.rawQuery(COUNT_QUERRY, null);
		countCursor.moveToFirst();
		int count = countCursor.getInt(0);
		countCursor.close();
		return count;
	}

}
