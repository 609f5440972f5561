/*
 * Opens the app's SQLite database at version 1 through one shared helper held for the application
 * context. onCreate makes both tables, and the helper runs it only when the database file is first
 * created. query reads a single column from the first row of any query.
 */
package com.weldemex.kuozhi.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: data_cache (type, key, value) keeps downloaded lessons and courses as JSON,
 * data_m3u8 keeps the video downloads.
 */
public class SqliteUtil extends SQLiteOpenHelper {

    /**
     * M3U8Uitl also uses this name to build its queries.
     */
    public static final String M3U8_TABLE = "data_m3u8";

    private static SqliteUtil sUtil;
    private final Context mContext;

    private SqliteUtil(Context context) {
        super(context, "weldemex.db", null, 1);
        mContext = context;
    }

    public static synchronized SqliteUtil getUtil(Context context) {
        // Holding the application context lets the helper outlive any Activity that asked for it.
        // A call with a different application context replaces the instance.
        Context appContext = context.getApplicationContext();
        if (sUtil == null || sUtil.mContext != appContext) {
            sUtil = new SqliteUtil(appContext);
        }
        return sUtil;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE data_cache (id INTEGER PRIMARY KEY AUTOINCREMENT, type VARCHAR(64), key VARCHAR(255), value TEXT)");
        // The progress columns default to 0, so a new row starts unfinished with nothing
        // downloaded.
        db.execSQL("CREATE TABLE " + M3U8_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, host VARCHAR(255),"
                + " lessonId INTEGER, userId INTEGER, totalNum INTEGER DEFAULT 0, downloadNum INTEGER DEFAULT 0,"
                + " finished INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The given column of the first row the query finds (String, Integer or Long), or null. */
    public <T> T query(Class<T> type, String column, String sql, String... args) {
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        try {
            // A query that finds no row gives null.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // A column missing from the result throws IllegalArgumentException.
            int index = cursor.getColumnIndexOrThrow(column);
            Object value;
            // Integer and Long are read as numbers, and every other type reads the column as a
            // string, as in query(Long.class, "id", "select id from data_cache where key=?", k).
            if (type == Integer.class) {
                value = cursor.getInt(index);
            } else if (type == Long.class) {
                value = cursor.getLong(index);
            } else {
                value = cursor.getString(index);
            }
            return type.cast(value);
        } finally {
            // The cursor is closed on every path, including the early null return.
            cursor.close();
        }
    }
}
