/*
 * Static helpers the rating flow calls for the app version, install age, country, events,
 * drawables and foreground state. A failure to read package info falls back to 0 or false instead
 * of throwing.
 */
package co.mellevel.lib.rate.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.util.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Device, package and event helpers for the rating flow.
 */
public class RateTracker {
    private static final String TAG = "RateManager";
    /** Installs younger than this count as new users. */
    private static final long NEW_USER_MILLIS = 3 * 24 * 60 * 60 * 1000L;

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // 0 when package info can't be read, which also makes getRateKey return "rate_done_0".
            return 0;
        }
    }

    public static boolean isNewUser(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // For example, an install two days old is 172,800,000 ms old, which is under the
            // limit, so the user counts as new.
            return System.currentTimeMillis() - info.firstInstallTime < NEW_USER_MILLIS;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getCountry(Context context) {
        return NetworkUtils.getCountryCode(context);
    }

    public static boolean isExcluded(Context context, ArrayList<String> countries) {
        // A null list excludes nothing; otherwise the current country code must appear exactly as
        // an entry of the list.
        return countries != null && countries.contains(getCountry(context));
    }

    public static void logMapEvent(Context context, String event, HashMap<String, String> data) {
        StatAgent.onEventWithParams(context, event, data);
    }

    public static void logSourceEvent(Context context, String prefix, String source) {
        // The event name is the prefix and the source joined with no separator, so "rate_" and
        // "home" give "rate_home".
        StatAgent.onEvent(context, prefix + source);
    }

    /**
     * Looks a drawable up by name, e.g. "ic_star3_tmpl2"; 0 when there is none.
     */
    public static int resolveStarDrawable(String name, Context context) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // plus 0.5 gives 5.0, so 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String getRateKey(Context context) {
        // One key per version code, so a rating recorded for one version does not count for the
        // next; version 42 gives "rate_done_42".
        return "rate_done_" + getVersionCode(context);
    }

    public static void recordRateDone(Context context, String key) {
        RatePrefs.putLong(context, key, System.currentTimeMillis());
    }

    /**
     * True when no process of this app runs in the foreground.
     */
    public static boolean isAppBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        // With no system service or no process list, the app counts as in the background.
        if (processes == null) return true;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only the process named exactly as the package is checked, and it counts as
            // foreground only at IMPORTANCE_FOREGROUND.
            if (process.processName.equals(context.getPackageName())) {
                return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        // If the app's own process is missing from the list, the app also counts as in the
        // background.
        return true;
    }
}
