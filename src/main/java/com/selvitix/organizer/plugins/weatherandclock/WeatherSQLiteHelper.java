/*
 * Lazily builds one process-wide SQLite helper for the weather database and keeps its single
 * writable connection in a static field, which getDB hands out. The first getInstance call opens
 * the database. That runs onCreate for a new file, or onUpgrade when the stored version is below
 * DATABASE_VERSION. onCreate makes five tables: daily, forecast and Yahoo rows that carry city_id
 * and appWidgetId columns, a city list, and condition icons. onUpgrade discards all weather data,
 * rebuilds the schema and clears each widget's last-update time in the ClockPlugin preferences.
 */
package com.selvitix.organizer.plugins.weatherandclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selvitix.organizer.local.utils.Utils;

public class WeatherSQLiteHelper extends SQLiteOpenHelper {
	private static WeatherSQLiteHelper instance = null;
    private static SQLiteDatabase database = null;

	/**
	 * Synchronized so that concurrent first calls build only one helper. Later calls reuse that
	 * helper and its connection but replace mContext with the caller's context.
	 */
	public synchronized static WeatherSQLiteHelper getInstance(Context context) {
        if (instance == null) {
            instance = new WeatherSQLiteHelper(context);
            // Opening here runs onCreate or onUpgrade at once. The constructor has already set
            // mContext, so onUpgrade can reach the preferences.
            database = instance.getWritableDatabase();
        }
		instance.mContext = context;
        return instance;
    }

	/**
	 * Returns the connection opened by getInstance, or null if getInstance has never run.
	 */
	public synchronized SQLiteDatabase getDB(){
		return database;
	}
	
	private WeatherSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.mContext = context;
	}
	private Context mContext;
    public static final String DAILY_TABLE = "daily";
    public static final String FORECAST_TABLE = "forecast";
    public static final String CITIES_TABLE = "cities";
    public static final String WEATHER_ICON_TABLE = "weather_icons";
    public static final String YAHOO_WEATHER_TABLE = "yahoo_weather";
    private static final String DATABASE_NAME = "weather.db";
    private static final int DATABASE_VERSION = 3;

    @Override
    public void onCreate(SQLiteDatabase db) {
        String forecastDaily =
                "CREATE TABLE " + DAILY_TABLE + " (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "city_id INTEGER, "+
                        "dt INTEGER, " +
                        "day REAL, " +
                        "min REAL, " +
                        "max REAL, " +
                        "night REAL, " +
                        "eve REAL, " +
                        "morn REAL, " +
                        "weather_id TEXT," +
                        "appWidgetId INTEGER" +
                        ");"
                ;

        String forecast =
                "CREATE TABLE " + FORECAST_TABLE + " (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "city_id INTEGER," +
                        "dt INTEGER, " +
                        "temp REAL ," +
                        "temp_min REAL, " +
                        "temp_max REAL, " +
                        "weather_id TEXT,"+
                        "appWidgetId INTEGER"+
                        ");"
                ;

        // UNIQUE(city_id) ON CONFLICT REPLACE makes an insert with a known city_id replace that
        // row instead of failing, so each city has at most one row.
        String cities =
                "CREATE TABLE " + CITIES_TABLE + " (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "city_id INTEGER, " +
                        "name TEXT, " +
                        "lon REAL, " +
                        "lat REAL, " +
                        "country TEXT," +
                        "UNIQUE(city_id) ON CONFLICT REPLACE" +
                        ");"
                ;

        String weather_icons =
                "CREATE TABLE " + WEATHER_ICON_TABLE + " (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "icon_id INTEGER, " +
                        "main TEXT, " +
                        "descr TEXT, " +
                        "icon TEXT" +
                        ");"
                ;
        String yahoo_weather = "CREATE TABLE "+ YAHOO_WEATHER_TABLE +"(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "city_id INTEGER, " +
                "date INTEGER, " +
                "high REAL, " +
                "low REAL, "+
                "icon TEXT, " +
                "appWidgetId INTEGER" +
                ");"
                ;
        db.execSQL(forecastDaily);
        db.execSQL(forecast);
        db.execSQL(cities);
        db.execSQL(weather_icons);
        db.execSQL(yahoo_weather);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade, whatever oldVersion is, drops all five tables and their rows before
        // onCreate rebuilds them.
        db.execSQL("DROP TABLE IF EXISTS "+ WEATHER_ICON_TABLE);
        db.execSQL("DROP TABLE IF EXISTS "+ CITIES_TABLE);
        db.execSQL("DROP TABLE IF EXISTS "+ FORECAST_TABLE);
        db.execSQL("DROP TABLE IF EXISTS "+ DAILY_TABLE);
        db.execSQL("DROP TABLE IF EXISTS "+ YAHOO_WEATHER_TABLE);
        onCreate(db);
        // Removes each installed widget's last-update key so that no widget keeps a timestamp for
        // data that was just dropped. For example, widget 7 has the key
        // OWP-WeatherClock-LastUpdateTime-7.
        SharedPreferences.Editor edit = mContext.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE).edit();
        for(int appWidgetId: Utils.getInstalledAppwidgetIds(mContext)){
            edit.remove(String.format("OWP-WeatherClock-LastUpdateTime-%d", appWidgetId));
        }
        // commit writes synchronously, so the keys are gone before the upgrade returns.
        edit.commit();
    }
}
