package co.mellevel.lib.ad.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The AdPreferences helpers under the names the house-ad page uses.
 */
public class AdUtils {

    public static SharedPreferences getPrefs(Context context) {
        return AdPreferences.getPrefs(context);
    }

    public static void openDownloadUrl(Context context, String url) {
        AdPreferences.openUrl(context, url);
    }
}
