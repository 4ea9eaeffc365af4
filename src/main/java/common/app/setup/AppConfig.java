package common.app.setup;

import android.content.Context;

/**
 * App-wide setup run when the home screen is created; runs once per process.
 */
public class AppConfig {
    private static Context appContext;

    public static synchronized void init(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
    }
}
