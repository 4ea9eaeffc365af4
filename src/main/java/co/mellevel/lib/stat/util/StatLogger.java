/*
 * Static wrappers over android.util.Log at info, debug and error levels, with one error variant
 * that also logs a throwable's stack trace.
 */
package co.mellevel.lib.stat.util;

import android.util.Log;

/**
 * The SDK's log, written to logcat.
 */
public class StatLogger {

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
