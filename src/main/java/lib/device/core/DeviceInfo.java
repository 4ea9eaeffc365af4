package lib.device.core;

import android.content.Context;

/**
 * Device setup run once at launch (SplashActivity).
 */
public class DeviceInfo {
    private static Context appContext;

    public static synchronized void init(Context context) {
        if (appContext != null) {
            return;
        }
        appContext = context.getApplicationContext();
    }
}
