/*
 * Reads telephony, locale and connectivity facts. Telephony calls catch any Throwable, so a
 * missing service or permission yields null, "", "??" or "mobile" instead of an exception. Country
 * resolves from the SIM, then the network, then the default locale; connectivity calls go to the
 * NetworkMonitor instance and version calls to AppInfoUtils.
 */
package co.mellevel.lib.stat.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import co.mellevel.lib.stat.NetworkMonitor;

/**
 * Device, network and app facts that the SDK reports.
 */
public class NetworkUtils {

    private static TelephonyManager getTelephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImsi(Context context) {
        try {
            // Null also when the call throws, such as a SecurityException without the phone-state
            // permission.
            return getTelephony(context).getSubscriberId();
        } catch (Throwable e) {
            return null;
        }
    }

    /** Upper-case ISO country of the SIM, or "" when unknown. */
    public static String getSimCountry(Context context) {
        try {
            String country = getTelephony(context).getSimCountryIso();
            // The SIM may report lowercase, e.g. "us" becomes "US".
            return country == null ? "" : country.toUpperCase(Locale.US);
        } catch (Throwable e) {
            return "";
        }
    }

    /** Upper-case ISO country of the SIM, else of the network, else "??". */
    public static String getCountryCode(Context context) {
        String country = getSimCountry(context);
        if (TextUtils.isEmpty(country)) {
            try {
                // A null network ISO throws here and is caught, leaving the empty SIM value so the
                // result becomes "??".
                country = getTelephony(context).getNetworkCountryIso().toUpperCase(Locale.US);
            } catch (Throwable ignore) {
            }
        }
        return TextUtils.isEmpty(country) ? "??" : country;
    }

    /** Like getCountryCode, falling back to the locale's country. */
    public static String getCountry(Context context) {
        String country = getCountryCode(context);
        // Only the "??" marker triggers the locale fallback, and the locale's country may itself
        // be empty, giving "".
        return "??".equals(country) ? Locale.getDefault().getCountry().toUpperCase(Locale.US) : country;
    }

    /** The key of this device's region block in a per-region config. */
    public static String getConfigKey(Context context) {
        return getCountry(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkMonitor.getInstance(context).isConnected(context);
    }

    public static boolean isWifi(Context context) {
        return NetworkMonitor.getInstance(context).isWifi(context);
    }

    public static String getNetworkType(Context context) {
        return NetworkMonitor.getInstance(context).getNetworkType(context);
    }

    /** The generation of the mobile network: "2G", "3G", "4G", "5G", else "mobile". */
    @SuppressLint("MissingPermission")
    public static String getMobileNetworkType(Context context) {
        int type;
        try {
            type = getTelephony(context).getNetworkType();
        } catch (Throwable e) {
            return "mobile";
        }
        // E.g. HSPAP maps to "3G" and LTE to "4G"; NETWORK_TYPE_UNKNOWN (0) and any type not
        // listed fall to "mobile".
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "mobile";
        }
    }

    public static int getVersionCode(Context context) {
        return AppInfoUtils.getVersionCode(context);
    }

    public static String getVersionName(Context context) {
        return AppInfoUtils.getVersionName(context);
    }

    /** Base64 of the id, as the connection log sends it. */
    public static String encodeId(String id) {
        // Null or empty ids come back unchanged; NO_WRAP keeps the output on one line, e.g. "abc"
        // gives "YWJj".
        return TextUtils.isEmpty(id) ? id : Base64.encodeToString(id.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
