/*
 * Reads and writes SqliteUtil's data_m3u8 table, which holds one row per user, host and lesson
 * with its download progress. getM3U8ModleList builds one parameterised query for many lessons.
 * queryM3U8Modle is its one-lesson case, and saveM3U8Model uses that to avoid inserting a second
 * row. updateM3U8Model writes back the progress of a model read earlier, matched by its id.
 */
package com.weldemex.kuozhi.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import com.weldemex.kuozhi.model.m3u8.M3U8DbModle;

/**
 * The rows of video downloads. Type 1 finds only finished downloads, type 2 any download.
 */
public class M3U8Uitl {

    public static M3U8DbModle queryM3U8Modle(Context context, int userId, int lessonId, String host, int type) {
        // Null when no row matches, since SparseArray.get gives null for a missing key.
        return getM3U8ModleList(context, new int[]{lessonId}, userId, host, type).get(lessonId);
    }

    /** The user's downloads of these lessons from host, keyed by lesson id. */
    public static SparseArray<M3U8DbModle> getM3U8ModleList(Context context, int[] lessonIds, int userId, String host, int type) {
        SparseArray<M3U8DbModle> models = new SparseArray<M3U8DbModle>();
        // No ids would leave "in ()", so an empty array returns an empty map without querying.
        if (lessonIds.length == 0) {
            return models;
        }
        StringBuilder sql = new StringBuilder("select * from " + SqliteUtil.M3U8_TABLE + " where userId=? and host=? and lessonId in (");
        String[] args = new String[lessonIds.length + 2];
        args[0] = String.valueOf(userId);
        args[1] = host;
        for (int i = 0; i < lessonIds.length; i++) {
            // One placeholder per id. For lessonIds {5, 7} the query ends "lessonId in (?,?)" and
            // args are userId, host, "5", "7".
            sql.append(i == 0 ? "?" : ",?");
            args[i + 2] = String.valueOf(lessonIds[i]);
        }
        // Any type other than 1 adds no filter on finished.
        sql.append(type == 1 ? ") and finished=1" : ")");
        Cursor cursor = SqliteUtil.getUtil(context).getReadableDatabase().rawQuery(sql.toString(), args);
        try {
            while (cursor.moveToNext()) {
                M3U8DbModle model = new M3U8DbModle();
                model.id = cursor.getInt(cursor.getColumnIndex("id"));
                model.lessonId = cursor.getInt(cursor.getColumnIndex("lessonId"));
                model.userId = cursor.getInt(cursor.getColumnIndex("userId"));
                model.host = cursor.getString(cursor.getColumnIndex("host"));
                model.totalNum = cursor.getInt(cursor.getColumnIndex("totalNum"));
                model.downloadNum = cursor.getInt(cursor.getColumnIndex("downloadNum"));
                model.finished = cursor.getInt(cursor.getColumnIndex("finished"));
                // If several rows share a lessonId, the last one read wins.
                models.put(model.lessonId, model);
            }
        } finally {
            cursor.close();
        }
        return models;
    }

    /** Adds the download row of a lesson, unless the user has one already. */
    public static void saveM3U8Model(Context context, int lessonId, String host, int userId) {
        // Type 2, so a row at any stage of progress counts as existing.
        if (queryM3U8Modle(context, userId, lessonId, host, 2) != null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("lessonId", lessonId);
        values.put("host", host);
        values.put("userId", userId);
        // The progress columns take their table defaults of 0.
        SqliteUtil.getUtil(context).getWritableDatabase().insert(SqliteUtil.M3U8_TABLE, null, values);
    }

    /** Stores the row's progress. */
    public static void updateM3U8Model(Context context, M3U8DbModle model) {
        ContentValues values = new ContentValues();
        values.put("totalNum", model.totalNum);
        values.put("downloadNum", model.downloadNum);
        values.put("finished", model.finished);
        // Only the progress columns are written; lessonId, host and userId stay as inserted.
        SqliteUtil.getUtil(context).getWritableDatabase().update(SqliteUtil.M3U8_TABLE, values, "id=?",
                new String[]{String.valueOf(model.id)});
    }
}
