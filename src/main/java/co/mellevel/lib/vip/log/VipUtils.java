/*
 * Static helpers for the VIP purchase flow. They read manifest metadata and package versions,
 * detect an executable su binary, and build package-scoped broadcast actions. They also broadcast
 * purchase results, decide the VIP guide by country, and send analytics events through StatAgent.
 * Most buy-event loggers return early when VpnCache reports the user is already VIP.
 */
package co.mellevel.lib.vip.log;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import co.mellevel.lib.storage.VpnCache;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.util.AssetUtils;
import co.mellevel.lib.stat.util.JsonHelper;
import co.mellevel.lib.stat.util.NetworkUtils;
import co.mellevel.lib.vip.module.VipGuideModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class VipUtils {

    /**
     * Returns "" when the lookup throws, including when the app has no metadata bundle; a missing
     * key yields the string "null" through String.valueOf.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return String.valueOf(info.metaData.get(key));
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return "";
    }

    public static String getVersionName(Context context, String packageName) {
        // Returned only when the package is not installed; otherwise versionName is returned as
        // the package manager reports it, which may be null.
        String version = "1.0";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    public static String buildVipAction(Context context, String type) {
        // For example, package "app.pkg" and type "play_buy_result" give
        // "app.pkg.vipsdk.play_buy_result".
        return context.getPackageName() + ".vipsdk." + type;
    }

    public static void logBuyClick(Context context, String source) {
        if (VpnCache.isVip()) {
            return;
        }
        logEventWithParam(context, "vip_buy_click", "source", source);
    }

    public static void logBuyShow(Context context, String source) {
        if (VpnCache.isVip()) {
            return;
        }

        // A null context ends the call without logging.
        if (context == null) {
            return;
        }
        logEventWithParam(context, "vip_buy_show", "source", source);

    }

    /**
     * Treats the device as rooted when su exists in /system/bin or /system/xbin and its listing
     * shows an owner execute or setuid flag; no other locations are checked.
     */
    public static boolean isRooted() {
        File file = new File("/system/bin/su");
        if (file.exists() && isSuExecutable("/system/bin/su")) {
            return true;
        }
        file = new File("/system/xbin/su");
        return file.exists() && isSuExecutable("/system/xbin/su");
    }

    private static boolean isSuExecutable(String path) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("ls -l " + path);
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String str = in.readLine();
            // Index 3 of an "ls -l" line is the owner execute slot, so "-rwsr-xr-x" yields 's' and
            // "-rwxr-xr-x" yields 'x', and both count as executable; a short or empty line counts
            // as not executable.
            if (str != null && str.length() >= 4) {
                char flag = str.charAt(3);
                if (flag == 's' || flag == 'x') return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                // The child process is destroyed whether or not reading succeeded.
                process.destroy();
            }
        }
        return false;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static void logBuySuccess(Context context, String source, String productId) {
        if (VpnCache.isVip()) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("source", source);
        params.put("type", productId);
        logEvent(context, "vip_buy_succ", params);
    }

    public static void sendBuyResult(Context context, String productId, boolean isSuccess) {
        // 999 is the value that makes sendBuyResultWithCode leave out the failure-code extra.
        sendBuyResultWithCode(context, productId, isSuccess, 999);
    }

    public static String getAppVersion(Context context) {
        return getVersionName(context, context.getPackageName());
    }


    public static void sendBuyResultWithCode(Context context, String productId, boolean isSuccess, int failedCode) {
        Intent intent = new Intent(buildVipAction(context, "play_buy_result"));
        intent.putExtra("key_play_buy_product_id", productId);
        intent.putExtra("play_buy_successful", isSuccess);
        // Any other code is attached, including 0, so passing 999 is the only way to send no code.
        if (failedCode != 999) {
            intent.putExtra("play_buy_failed_code", failedCode);
        }
        context.sendBroadcast(intent);
    }

    public static boolean shouldShowVipGuide(Context context) {
        // Returns isVipGuideHidden's result unchanged.
        return isVipGuideHidden(context);
    }

    /**
     * 是否展示 VIP 引导页
     */
    public static boolean isVipGuideHidden(Context context) {
        // When fromJson yields null, the built-in list of six country codes is used, and the
        // result is true unless the current country is in it. A model with isShow false gives
        // false outright; otherwise its comma-separated list decides in the same way.
        VipGuideModel model = JsonHelper.fromJson(AssetUtils.readAsset("vip_hide_tryfree.json"), VipGuideModel.class);
        if (model == null) {
            return !isCountryListed(context, new String[]{"ID", "PK", "PH", "VN", "MY", "IR"});
        }
        if (!model.isShow()) {
            return false;
        }

        String shieldCountry = model.getShieldCountries();
        // Entries are compared as they stand, so " PK" from "ID, PK" does not match "PK".
        String[] countries = shieldCountry.split(",");
        return !isCountryListed(context, countries);
    }

    private static boolean isCountryListed(Context context, String[] countries) {
        String country = NetworkUtils.getCountryCode(context);
        // Each entry is compared exactly and case-sensitively with the country code, and the first
        // match returns true.
        for (String iso : countries) {
            if (iso.equals(country)) {
                return true;
            }
        }
        return false;
    }

    public static void logEventWithParam(Context context, String event, String paramName, String paramValue) {
        Map<String, String> params = new HashMap<>();
        // country is always added; the extra pair is added only when both its name and its value
        // are non-null.
        params.put("country", NetworkUtils.getCountryCode(context));
        if (paramName != null && paramValue != null) {
            params.put(paramName, paramValue);
        }
        StatAgent.onEventWithParams(context, event, params);
    }

    /**
     * Unlike logEventWithParam, this adds no country and passes the map on as given.
     */
    public static void logEvent(Context context, String event, Map<String, String> params) {
        StatAgent.onEventWithParams(context, event, params);
    }

    public static void logBuyClickWithType(Context context, String source, String productId) {
        if (VpnCache.isVip()) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("source", source);
        params.put("type", productId);
        logEvent(context, "vip_buy_click", params);
    }


}
