package io.fabric.sdk.android.services.common;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Stand-in for Fabric's device checks (no Fabric SDK here): isRooted looks for an su binary or
 * a test-keys build.
 */
public class CommonUtils {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};

    public static boolean isRooted(Context context) {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
