/*
 * Picks a promoted-app entry for the device's network country from a JSON config and records
 * actions such as shown and click for it. getAdInfo reads an asset JSON at the given path, or a
 * channel config file when the path is empty. It takes the object under the lowercased country
 * code or under "default" and keeps the built LanriViaInfo in a static field. LanriViaInfo.open
 * starts LanriViaActivity and stores the scene, which reportShown and reportClick pass to logStat.
 * recordStat marks the package under its action in statJson, rewrites house_ad_stat.json and sends
 * a stats event for the actions it recognises.
 */
package app.lanrivia;

import android.content.Intent;
import android.text.TextUtils;

import app.util.AppHelper;
import app.util.FileUtils;

import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.util.AssetUtils;

import com.crashlytics.android.Crashlytics;
import com.velvovia.vpn.activity.LanriViaActivity;
import com.velvovia.vpn.app.AppContext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class LanriViaManager {
    /**
     * Maps each action name to an object whose keys are package names set to true; loaded once
     * when the class initialises and shared by every recordStat call.
     */
    private static JSONObject statJson = loadStatJson();

    private static void saveStatFile() {
        try {
            // Writes the whole statJson each time; a failed write is only printed, so the
            // in-memory marks stay even when the file is not updated.
            FileUtils.writeString(AppContext.getFilePath("house_ad_stat.json"), statJson.toString(), "UTF-8");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    static void logStat(String packageName, String action, String scene) {
        recordStat(packageName, action, scene);
    }

    /**
     * Separate caches for the path-based and the channel-config result; the cache is chosen only
     * by whether path is empty, so after the first successful load any other non-empty path
     * returns the same object.
     */
    private static LanriViaInfo networkAdInfo;
    private static LanriViaInfo fileAdInfo;

    public static LanriViaInfo getAdInfo(String path) {
        if (!TextUtils.isEmpty(path)) {
            if (networkAdInfo == null) {
                JSONObject json = AssetUtils.loadJson(path);
                // A null config returns null without filling the cache, so the next call tries the
                // load again.
                if (json == null) {
                    return null;
                }
                try {
                    // Lowercasing with Locale.US makes "US" look up the key "us". With no such key
                    // the "default" object is used. If that is missing too, getJSONObject throws,
                    // the catch prints it and null is returned, since the info object is not yet
                    // created.
                    String country = AppHelper.getNetworkCountry(AppContext.getInstance()).toLowerCase(Locale.US);
                    JSONObject configJson;
                    if (json.has(country)) {
                        configJson = json.getJSONObject(country);
                    } else {
                        configJson = json.getJSONObject("default");
                    }
                    networkAdInfo = new LanriViaInfo();
                    // optString returns an empty string for absent keys, so each field is non-null
                    // even when the config lacks it.
                    networkAdInfo.icon = configJson.optString("icon");
                    networkAdInfo.smallIcon = configJson.optString("small_icon");
                    networkAdInfo.pic = configJson.optString("pic");
                    networkAdInfo.download = configJson.optString("download");
                    networkAdInfo.name = configJson.optString("name");
                    networkAdInfo.packageName = configJson.optString("package");
                    networkAdInfo.btnText = configJson.optString("btn_text");
                    networkAdInfo.adText = configJson.optString("ad_text");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            return networkAdInfo;
        } else {
            if (fileAdInfo == null) {
                JSONObject json = AppHelper.getChannelConfig(AppContext.getInstance(), "house_ad_config.json");
                if (json == null) {
                    return null;
                }
                try {
                    String country = AppHelper.getNetworkCountry(AppContext.getInstance()).toLowerCase(Locale.US);
                    JSONObject configJson;
                    if (json.has(country)) {
                        configJson = json.getJSONObject(country);
                    } else {
                        configJson = json.getJSONObject("default");
                    }
                    fileAdInfo = new LanriViaInfo();
                    fileAdInfo.icon = configJson.optString("icon");
                    // The channel config supplies the small icon under "small_icon_2", not
                    // "small_icon" as the asset config does.
                    fileAdInfo.smallIcon = configJson.optString("small_icon_2");
                    fileAdInfo.pic = configJson.optString("pic");
                    fileAdInfo.download = configJson.optString("download");
                    fileAdInfo.name = configJson.optString("name");
                    fileAdInfo.packageName = configJson.optString("package");
                    fileAdInfo.btnText = configJson.optString("btn_text");
                    fileAdInfo.adText = configJson.optString("ad_text");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            return fileAdInfo;
        }
    }


    /**
     * The package mark is stored and saved before the event is sent, so an action with no event
     * name is still persisted.
     */
    private static void recordStat(String app, String action, String scene) {
        try {
            JSONObject appJson = statJson.optJSONObject(action);
            if (appJson == null) {
                appJson = new JSONObject();
                statJson.put(action, appJson);
            }
            appJson.put(app, true);
            saveStatFile();

            Map<String, String> params = new HashMap<>();
            params.put("action", action);
            params.put("app", app);
            params.put("scene", scene);

            String eventName = eventName(action);
            if (!TextUtils.isEmpty(eventName)) {
                StatAgent.onEventWithParams(AppContext.getInstance(), eventName, params);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static String eventName(String action) {
        // Matching ignores case, so "Click" and "click" give the same event; any other action
        // gives null and no event is sent.
        if (action.equalsIgnoreCase("click")) {
            return "_1_5_6_house_ad_click";
        } else if (action.equalsIgnoreCase("shown")) {
            return "_1_5_6_house_ad_show";
        } else if (action.equalsIgnoreCase("install")) {
            return "_1_5_6_house_ad_install";
        }

        return null;
    }

    private static JSONObject loadStatJson() {
        try {
            String path = AppContext.getFilePath("house_ad_stat.json");
            String content = FileUtils.readString(path, "UTF-8");
            return new JSONObject(content);
        } catch (Throwable e) {
            // A missing or unreadable file starts an empty record rather than failing class
            // initialisation.
            return new JSONObject();
        }

    }

    public static class LanriViaInfo {
        public String icon;
        public String smallIcon;
        public String pic;
        public String download;
        public String name;
        public String packageName;
        public String btnText;
        public String adText;
        /**
         * Scene passed by reportShown and reportClick until open sets a real one.
         */
        public String scene = "unknow";

        public void open(String scene) {
            this.scene = scene;

            Intent intent = new Intent(AppContext.getInstance(), LanriViaActivity.class);
            intent.putExtra("package", packageName);
            intent.putExtra("scene", scene);
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context
            // that is not an activity; a failed start is logged instead of thrown.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                AppContext.getInstance().startActivity(intent);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        public void reportShown() {
            LanriViaManager.logStat(packageName, "shown", scene);
        }

        public void reportClick() {
            LanriViaManager.logStat(packageName, "click", scene);
        }
    }
}
