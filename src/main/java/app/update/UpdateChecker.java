/*
 * Decides whether to offer an app update and shows the offer. checkUpdate reads the
 * "app_update_config" JSON, parses it into an UpdateConfig kept on the shared instance, and opens
 * an UpdateDialog when shouldShow agrees. When the dialog actually appears, the time goes into the
 * "update_pref" preferences and an "update_show" event is logged. shouldShow needs hasUpdate
 * (config present, enabled, newer version code) and, for a positive intervalHours, at least that
 * many hours since the stored show time. The instance is created once and keeps the application
 * context.
 */
package app.update;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.util.AssetUtils;
import co.mellevel.lib.stat.util.NetworkUtils;

import org.json.JSONObject;

public class UpdateChecker {

    private static UpdateChecker instance;
    private static final Object lock = new Object();

    private int currentVersionCode;
    private UpdateConfig updateConfig;
    private Context context;
    private SharedPreferences prefs;


    private UpdateChecker(Context context) {
        this.context = context.getApplicationContext();
        this.currentVersionCode = NetworkUtils.getVersionCode(this.context);
        this.prefs = this.context.getSharedPreferences("update_pref", Context.MODE_PRIVATE);
    }

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static UpdateChecker getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new UpdateChecker(context);
                }
            }
        }
        return instance;
    }

    public boolean shouldShow() {
        if (!hasUpdate()) {
            return false;
        }
        if (updateConfig.intervalHours > 0) {
            // Defaults to 0 when nothing is stored, so the first offer passes the interval check.
            long lastMills = prefs.getLong("update_last_show_mills", 0);
            long current = System.currentTimeMillis();
            // The 60L keeps the product in long arithmetic. Example: intervalHours 24 gives
            // 86,400,000 ms, so a show 10 hours ago returns false and one 25 hours ago passes.
            if (current - lastMills < updateConfig.intervalHours * 60L * 60 * 1000) {
                return false;
            }
        }
        return true;
    }

    public void recordShown() {
        prefs.edit().putLong("update_last_show_mills", System.currentTimeMillis()).apply();
        StatAgent.onEvent(context, "update_show");
    }

    public void showDialog(Activity activity) {
        UpdateDialog dialog = new UpdateDialog(activity, updateConfig);
        // The show is recorded only when the dialog actually became visible, so a dialog that was
        // already showing does not reset the interval.
        if (dialog.show()) {
            recordShown();
        }
    }

    public void checkUpdate(Activity activity) {
        JSONObject updateInfo = AssetUtils.getJsonConfig("app_update_config");
        if (updateInfo == null) {
            return;
        }
        // Replaces any earlier config; a parse failure stores null, which makes hasUpdate false
        // and suppresses the dialog.
        updateConfig = UpdateConfig.parse(updateInfo);
        if (shouldShow()) {
            showDialog(activity);
        }
    }

    public boolean hasUpdate() {
        if (updateConfig == null) {
            return false;
        }
        if (!updateConfig.enabled) {
            return false;
        }
        // Only a strictly greater configured version counts: code 12 against an installed 12 gives
        // false. The default -1 never exceeds it.
        return currentVersionCode < updateConfig.versionCode;
    }
}
