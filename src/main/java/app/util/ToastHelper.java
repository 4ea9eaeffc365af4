/*
 * Shows toasts from a string resource or from literal text. All four show methods share one static
 * timestamp, so toasts from anywhere in the process are spaced apart. The timestamp is updated
 * only after a toast is actually shown, so dropped calls do not extend the wait.
 */
package app.util;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
    /**
     * Time of the last toast shown, in milliseconds; the starting value of 0 lets the first call
     * through.
     */
    private static long lastToastTime = 0;

    public static void showLongToast(Context context, int resId) {
        if (!canShowToast()) {
            return;
        }
        Toast.makeText(context, context.getResources().getString(resId), Toast.LENGTH_LONG).show();
        lastToastTime = System.currentTimeMillis();
    }

    public static void showShortToast(Context context, int resId) {
        if (context == null || !canShowToast()) {
            return;
        }
        Toast.makeText(context, context.getResources().getString(resId), Toast.LENGTH_SHORT).show();
        lastToastTime = System.currentTimeMillis();
    }

    public static void showLongToast(Context context, String text) {
        if (!canShowToast()) {
            return;
        }
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        lastToastTime = System.currentTimeMillis();
    }

    public static void showShortToast(Context context, String text) {
        if (!canShowToast()) {
            return;
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        lastToastTime = System.currentTimeMillis();
    }

    // Allows at most one toast every two seconds
    private static boolean canShowToast() {
        // Example: a toast at t=0 blocks a call at 1500 ms, while a call at 2000 ms or later is
        // shown.
        if (System.currentTimeMillis() - lastToastTime < 2000) {
            return false;
        }
        return true;
    }
}
