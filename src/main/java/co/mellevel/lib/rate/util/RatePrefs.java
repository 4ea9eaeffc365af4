/*
 * Thin static wrapper over one private SharedPreferences file that reads and writes single int or
 * long values by key.
 */
package co.mellevel.lib.rate.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counters and timestamps of the rating flow, kept in their own preferences file. Missing keys
 * read as 0.
 */
public class RatePrefs {
    private static final String PREFS_NAME = "rate_prefs";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key) {
        return getPrefs(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        getPrefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return getPrefs(context).getLong(key, 0L);
    }

    public static void putLong(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
    }
}
