package co.mellevel.lib.stat.util;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * Version of the running app from the package manager; 0 and "" when it can't be read.
 */
public class AppInfoUtils {

    private static PackageInfo getPackageInfo(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static int getVersionCode(Context context) {
        try {
            return getPackageInfo(context).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return getPackageInfo(context).versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
