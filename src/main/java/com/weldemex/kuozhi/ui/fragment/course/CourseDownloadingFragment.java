/*
 * Two static helpers with no shared state. One measures the free bytes on the storage where
 * downloads are kept. The other writes a type/key/value row into the data_cache table of
 * SqliteUtil's database. The write deletes and then inserts inside one transaction, so each type
 * and key pair keeps at most one row.
 */
package com.weldemex.kuozhi.ui.fragment.course;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.StatFs;

import com.weldemex.kuozhi.util.SqliteUtil;

import java.io.File;

/**
 * Download helpers used by the course pages: the free space check before a lesson download and
 * the data_cache rows that offline playback reads back.
 */
public class CourseDownloadingFragment {

    /**
     * Free bytes where downloads are kept: the external storage when it is mounted, else the
     * device's data storage.
     */
    public static long getDeviceFreeSize() {
        File dir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = Environment.getExternalStorageDirectory();
        } else {
            dir = Environment.getDataDirectory();
        }
        StatFs statFs = new StatFs(dir.getPath());
        // Counts only the bytes available to applications, not blocks the file system keeps
        // reserved.
        return statFs.getAvailableBytes();
    }

    /**
     * Stores value under (type, key) in data_cache, replacing the row already kept for that pair.
     */
    public static void saveCache(Context context, String type, String key, String value) {
        SQLiteDatabase db = SqliteUtil.getUtil(context).getWritableDatabase();
        db.beginTransaction();
        try {
            // The delete runs first, so a repeated save replaces the value instead of adding a
            // second row.
            db.delete("data_cache", "type=? and key=?", new String[]{type, key});
            ContentValues values = new ContentValues();
            values.put("type", type);
            values.put("key", key);
            values.put("value", value);
            db.insert("data_cache", null, values);
            // Without this mark, endTransaction rolls back both the delete and the insert, so a
            // step that throws leaves the old row untouched.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
