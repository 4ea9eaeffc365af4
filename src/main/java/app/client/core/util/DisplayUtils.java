/*
 * Passes the dp-to-pixel conversion through to AppHelper and returns its result unchanged.
 */
package app.client.core.util;

import android.content.Context;

import app.util.AppHelper;

public class DisplayUtils {

    /** Same conversion as AppHelper.dpToPx. */
    public static int dpToPx(Context context, float dp) {
        return AppHelper.dpToPx(context, dp);
    }
}
