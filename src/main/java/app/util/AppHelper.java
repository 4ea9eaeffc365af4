/*
 * Static helpers for the app's screens: they read device and package info, build and launch
 * intents for the store, Facebook, sharing and feedback, load flag images from assets, log
 * analytics events, and decide whether to show emergency dialogs or ads. Several methods fall back
 * to AppContext.getInstance() when no context is passed. Many swallow exceptions and return an
 * empty string, null or a default instead. Both emergency checks follow one path:
 * getEmergencyConfig() gates on first-launch time, then each check compares PrefsManager counters
 * against the loaded EmergencyBean.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.util.AdPreferences;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.fb.util.FeedbackHelper;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.util.AssetUtils;
import co.mellevel.lib.stat.util.JsonHelper;
import co.mellevel.lib.stat.util.NetworkUtils;
import co.mellevel.lib.storage.VpnCache;

import com.crashlytics.android.Crashlytics;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.data.EmergencyBean;
import com.velvovia.vpn.data.PrefsManager;
import com.velvovia.vpn.data.VipTryTree;

import free.vpnunblock.proxy.pro.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class AppHelper {
    /**
     * Returns the upper-cased ISO country of the mobile network, or an empty string when the
     * context, the telephony service or the reported value is missing.
     */
    public static String getNetworkCountry(Context context) {
        if (context == null) {
            return "";
        }

        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager == null) {
            return "";
        }

        String country = telManager.getNetworkCountryIso();
        if (country != null) {
            // Locale.US keeps the upper-casing independent of the device language, so "us" always
            // becomes "US".
            country = country.toUpperCase(Locale.US);
        } else {
            country = "";
        }

        return country;
    }

    public static BitmapDrawable getFlagDrawable(Context context, String name) {
        return loadAssetDrawable(context, getFlagAssetPath(name));
    }

    /**
     * If the key is absent, String.valueOf turns the null value into the text "null". Only an
     * exception, for example when there is no meta-data bundle at all, yields "DEFAULT".
     */
    public static String getMetaDataValue(Context mContext, String key) {
        try {
            ApplicationInfo appInfo = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            return String.valueOf(appInfo.metaData.get(key));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "DEFAULT";
    }

    /**
     * Loads a JSON asset keyed by channel and returns the block for this build's "UMENG_CHANNEL"
     * meta-data value, lower-cased. An unknown channel, including "null" or "default", falls back
     * to the "google_play" block, and a missing asset or any error gives null.
     */
    public static JSONObject getChannelConfig(Context context, String path) {
        try {
            JSONObject config = AssetUtils.getJsonObject(path);
            if (config != null) {
                String channel = getMetaDataValue(context, "UMENG_CHANNEL").toLowerCase(Locale.US);
                if (config.has(channel)) {
                    return config.optJSONObject(channel);
                } else {
                    return config.optJSONObject("google_play");
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignore) {
            // "1.0" is returned only when the package manager cannot find this app's own package.
            return "1.0";
        }
    }

    public static Intent getFacebookIntent(Context context, String pageId) {
        Intent intent;
        if (isPackageInstalled(context, context.getResources().getString(R.string.facebook_package_name))) {
            String FACEBOOK_URL = "fb://page/" + pageId;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_URL));
        } else {
            String FACEBOOK_URL = "https://m.facebook.com/" + pageId;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_URL));
        }
        return intent;
    }

    /**
     * Any lookup failure, including an unknown package name, counts as not installed.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean isInstalled = false;
        try {
            if (context.getPackageManager().getApplicationInfo(packageName, 0) != null) {
                isInstalled = true;
            }
        } catch (Throwable ignore) {
        }

        return isInstalled;
    }

    /**
     * When the package has no launcher activity, the intent is null, and the resulting exception
     * is caught and printed rather than thrown.
     */
    public static void launchApp(Context context, String packageName) {
        try {
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage(packageName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void reportEvent(Context context, String key) {
        if (context == null) return;

        VpnAgent vpnAgent = VpnAgent.getInstance(context);
        vpnAgent.logEvent(key);
    }

    public static void openMarket(Context context, String packageName) {
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Pinning the intent to the Play Store package keeps other market apps from taking the
            // link when the store is installed.
            if (isPackageInstalled(context, "com.android.vending")) {
                intent.setPackage("com.android.vending");
            }
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                Crashlytics.logException(e);
            }
        } catch (NullPointerException e) {
            Crashlytics.logException(e);
        }
    }

    public static VipTryTree getVipTryConfig() {
        String s = AssetUtils.getJsonString(AppContext.getInstance(), "vip_try_free", true);
        return JsonHelper.fromJson(s, VipTryTree.class);
    }

    /**
     * Sends feedback by e-mail, to the VIP address for VIP users and to the configured
     * "ac_fb_email" otherwise. If no mail app can handle the intent, it opens ACFeedbackActivity
     * instead. The analytics event with the caller's from tag is logged on both paths.
     */
    public static void sendFeedback(Context context, String from) {
        if (context == null) return;
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        String ac_fb_email = FeedbackHelper.getConfigString(context, "ac_fb_email");
        intent.setData(Uri.parse("mailto:" + (VpnCache.isVip() ? context.getString(R.string.ac_vip_fb_email) : ac_fb_email)));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (!FeedbackHelper.isIntentAvailable(context, intent)) {
            Intent feIntent = new Intent(context, ACFeedbackActivity.class);
            // Without a current user, the activity starts with no user extras.
            if (VpnCache.currentUser != null) {
                feIntent.putExtra("user_id", VpnCache.currentUser.userId);
                feIntent.putExtra("token", VpnCache.currentUser.userToken);
                feIntent.putExtra("email_required", VpnCache.isVip());
            }
            // Takes the same new-task flag as the mail intent.
            feIntent.addFlags(intent.getFlags());
            context.startActivity(feIntent);
        } else {
            // A missing user is reported with id 0 in the feedback details.
            int id = 0;
            if (VpnCache.currentUser != null) {
                id = VpnCache.currentUser.userId;
            }
            String content = context.getString(R.string.ac_fb_format_email_content, FeedbackHelper.getFeedbackInfo(context, id));
            String title = "Android-Feedback";
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, content);
            // The chooser is a new intent, so it copies the new-task flag from the mail intent.
            context.startActivity(Intent.createChooser(intent, "Feedback by").addFlags(intent.getFlags()));
        }
        StatAgent.onEventWithParam(context, "stat_1_0_0_user_feedback", from);
    }

    /**
     * Returns true only when the policy has not been agreed and the country code is listed. Once
     * the policy is agreed, the region no longer matters.
     */
    public static boolean isInEuRegion(Context context) {
        if (PrefsManager.getInstance(context).isPolicyAgreed()) {
            return false;
        }

        String currentCountryCode = NetworkUtils.getCountryCode(context);
        // "??" is treated like an empty code, meaning the country is unknown.
        if (TextUtils.isEmpty(currentCountryCode) || TextUtils.equals(currentCountryCode, "??")) {
            return false;
        }

        String defaultEuCountries = "AT,BE,BG,HR,CY,CZ,DK,EE,FI,FR,DE,GR,HU,IE,IT,LV,LT,LU,MT,NL,PL,PT,RO,SK,SI,ES,SE,GB";
        // A substring match on the comma list: "FR" returns true and "US" returns false.
        return defaultEuCountries.contains(currentCountryCode);
    }

    public static String getFlagAssetPath(String name) {
        return String.format("assets://flags/flag_%s.png", name.toLowerCase(Locale.US));
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static final String getStoreUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    public static BitmapDrawable loadAssetDrawable(Context context, String assets) {
        InputStream is = null;
        try {
            if (assets.startsWith("assets://")) {
                assets = assets.substring(9);
            }

            is = context.getResources().getAssets().open(assets);
            return new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(is));
        } catch (IOException e) {
            Crashlytics.logException(e);
        } finally {
            // The stream is closed whether decoding succeeded or failed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Crashlytics.logException(e);
                }
            }
        }

        return null;
    }

    /**
     * Returns the flag of the server in use only while the VPN is connected. Otherwise, or when
     * there is no app context, it returns an empty string.
     */
    public static String getCurrentFlag() {
        AppContext context = AppContext.getInstance();
        if (context == null) {
            return "";
        }

        String flag = "";
        VpnAgent vpnAgent = VpnAgent.getInstance(context);
        if (vpnAgent.isConnected() && vpnAgent.getCurrentServer() != null) {
            flag = vpnAgent.getCurrentServer().flag;
        }

        return flag;
    }

    /**
     * With no stored "first_launch_time", the default of now makes the three-day window pass. The
     * user then counts as new only if activatedHours is strictly between 72 and 4320 (60 × 72).
     */
    public static boolean isNewUser(Context context) {
        if (context == null) {
            context = AppContext.getInstance();
        }
        SharedPreferences sp = AdPreferences.getPreferences(context);
        long firstLaunchTime = sp.getLong("first_launch_time", System.currentTimeMillis());
        // 3 * 24 * 60 * 60 * 1000 is 259,200,000 ms, which is three days and still fits in an int.
        if (System.currentTimeMillis() - firstLaunchTime > 3 * 24 * 60 * 60 * 1000) {
            return false;
        }

        if (VpnCache.currentUser == null) {
            return false;
        }
        int hours = VpnCache.currentUser.activatedHours;
        return 72 < hours && hours < 60 * 72;
    }

    public static Intent createShareIntent(Context context) {
        String subject = context.getString(R.string.settings_share_content);
        // The share text is the share string, then a CRLF, then the store URL for this package.
        String content = subject + "\r\n" + AppHelper.getStoreUrl(context);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(Intent.EXTRA_TEXT, content);
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return share;
    }

    /**
     * The checks run in order: not VIP, config loaded, country listed, ads enabled, fewer
     * failed-ad shows than getMaxTimes(), and finally enough connect failures. For example, with
     * getStartTime() at 3, the ad shows from the third recorded failure onward.
     */
    public static boolean shouldShowEmergencyAd() {
        if (VpnCache.isVip()) {
            return false;
        }
        EmergencyBean bean = getEmergencyConfig();
        if (bean == null) {
            return false;
        }
        if (!bean.getCountry().contains(NetworkUtils.getCountryCode(AppContext.getInstance()))) {
            return false;
        }

        if (!bean.isShowAd()) {
            return false;
        }
        // The ad counter is the raw "fail_ad_show_times" int, separate from the dialog's emergency
        // show count.
        if (PrefsManager.getDefaultInstance().loadInt("fail_ad_show_times") >= bean.getMaxTimes()) {
            return false;
        }
        if (PrefsManager.getDefaultInstance().getConnectFailTimes() >= bean.getStartTime()) {
            return true;
        }

        return false;
    }

    public static void logEvent(Context context, String eventName, String key, String value) {
        if (context == null) return;
        // Wraps a single key/value pair in a map for VpnAgent.logEvent.
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        VpnAgent vpnAgent = VpnAgent.getInstance(context);
        vpnAgent.logEvent(eventName, map);
    }

    public static int dpToPx(Context context, float dp) {
        // Scales by the display density: 10 dp at density 1.5 gives 15 px, and any fractional
        // pixels are dropped by the int cast.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static EmergencyBean getEmergencyConfig() {
        AppContext context = AppContext.getInstance();
        if (context == null) return null;
        SharedPreferences sp = AdPreferences.getPreferences(context);
        // Here a missing "first_launch_time" defaults to 0, so the elapsed time is huge and no
        // config is returned. isNewUser, by contrast, defaults to now.
        long firstLaunchTime = sp.getLong("first_launch_time", 0);
        // The emergency config only applies within three days of the first launch
        if (System.currentTimeMillis() - firstLaunchTime < 3 * 24 * 60 * 60 * 1000) {
            String s = AssetUtils.getJsonString(context, "emergency", true);
            return JsonHelper.fromJson(s, EmergencyBean.class);
        }
        return null;
    }

    /**
     * Uses the same order of checks as shouldShowEmergencyAd, but is gated by isShowDialog() and
     * counted with getEmergencyShowTimes().
     */
    public static boolean shouldShowEmergencyDialog() {
        if (VpnCache.isVip()) {
            return false;
        }

        EmergencyBean bean = getEmergencyConfig();
        if (bean == null) {
            return false;
        }

        if (!bean.getCountry().contains(NetworkUtils.getCountryCode(AppContext.getInstance()))) {
            return false;
        }

        if (!bean.isShowDialog()) {
            return false;
        }

        if (PrefsManager.getDefaultInstance().getEmergencyShowTimes() >= bean.getMaxTimes()) {
            return false;
        }

        if (PrefsManager.getDefaultInstance().getConnectFailTimes() >= bean.getStartTime()) {
            return true;
        }

        return false;
    }
}
