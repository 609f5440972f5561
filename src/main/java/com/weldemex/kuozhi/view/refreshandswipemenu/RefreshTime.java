/*
 * Stores and reads one string under a single key in a private preferences file; getRefreshTime
 * returns null until a time has been saved.
 */
package com.weldemex.kuozhi.view.refreshandswipemenu;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The time of the last pull-down refresh, kept in the preferences so the list can show it.
 */
public class RefreshTime {

    private static final String PREFERENCES = "refresh_time";
    private static final String KEY = "refresh_time";

    public static String getRefreshTime(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY, null);
    }

    public static void setRefreshTime(Context context, String time) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString(KEY, time);
        // apply writes to disk in the background, but a following getRefreshTime already sees the
        // new value.
        editor.apply();
    }
}
