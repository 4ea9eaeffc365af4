/*
 * Typed getters and setters over the SharedPreferences file "vpn_share_preference", opened with
 * mode 0, plus a separate "bypass_prefs" file for the set of packages that bypass the VPN. Each
 * write goes through apply(), so the new value can be read back at once in memory while the disk
 * write finishes in the background. Missing keys read back as 0, null or false unless a getter
 * states another default. Reward state is written elsewhere; loadUser in VpnCache reads it through
 * the two reward getters and clears it with clearRewardState.
 */
package co.mellevel.lib.storage;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import co.mellevel.lib.net.ApiStatus;

import java.util.HashSet;
import java.util.Set;

public class VpnPrefs {
    private static final String PREF_PREF_NAME = "vpn_share_preference";
    /**
     * The stored key is "rewarded_time_millis"; getRewardedTimeMillis reads it, and
     * VpnCache.loadUser treats it as the reward duration.
     */
    private static final String KEY_REWARDED_DURATION = "rewarded_time_millis";
    /**
     * The stored key is "rewarded_timestamp"; getRewardedTimestamp reads it, and loadUser treats
     * it as the moment the reward began.
     */
    private static final String KEY_REWARDED_TIME_MILLIS = "rewarded_timestamp";
    private static final String KEY_USER_GROUP = "user_group";
    private static final String KEY_SERVER_LIST_TIME = "server_list_time";
    private static final String KEY_PING_TIME = "key_ping_server_time";
    private static final String KEY_UPDATE_USER_INFO_TIME = "update_user_info_time";
    private static final String KEY_IAP_BAN_STATUS = "iap_banned";
    private static final String KEY_VIP_BAN_STATUS = "vip_banned";
    private static final String KEY_FREE_BAN_STATUS = "free_banned";
    private static final String KEY_VISIBLE_CONNECT_COUNT = "visible_connect_count";
    private static final String KEY_LEGACY_API_ENABLED = "enable_legacy_api";
    private static final String KEY_VPN_ACCOUNT = "vpn_account";
    private static final String KEY_VPN_PASSWORD = "vpn_password";
    private static final String KEY_TEST_SERVER_NETWORK = "test_server_network";
    private static final String KEY_SERVER_LIST_SOURCE = "server_list_source";
    private static final String KEY_NOTIFICATION_STATUS = "notification_status_new";
    private static final String KEY_DAILY_CONNECT_TIME = "daily_connect_timestamp";
    private static final String KEY_DAILY_CONNECT_COUNT = "daily_connect_count";
    private static final String KEY_CACHE_SERVER_VERSION_CODE = "cache_server_version_code";
    private static final String KEY_VALID_SERVERS_VERSION_CODE = "valid_servers_version_code";
    private static final String KEY_VPN_WHITE_LIST_ENABLED = "enable_vpn_white_list";
    private static final String KEY_CUSTOM_SERVER_TAB_NAME = "custom_server_tab_name";
    private static final String KEY_VERIFY_REWARD_TIME = "verify_reward_timestamp";
    private static final String KEY_REWARD_PENDING = "pending_reward";

    /**
     * After this, getPingServerTime and getServerListTime both return 0 until they are set again.
     */
    public static void clearServerPingState(Context context) {
        context.getSharedPreferences(PREF_PREF_NAME, 0)
                .edit()
                .remove(KEY_PING_TIME)
                .remove(KEY_SERVER_LIST_TIME)
                .apply();
    }

    /**
     * Removes the duration, start, pending and verify keys together. It leaves
     * "show_reward_expired" alone, which loadUser sets right after calling this.
     */
    public static void clearRewardState(Context context) {
        context.getSharedPreferences(PREF_PREF_NAME, 0)
                .edit()
                .remove(KEY_REWARDED_DURATION)
                .remove(KEY_REWARDED_TIME_MILLIS)
                .remove(KEY_REWARD_PENDING)
                .remove(KEY_VERIFY_REWARD_TIME)
                .apply();
    }

    /**
     * In SharedPreferences, putString with a null value removes the key, so getUserGroup then
     * returns null.
     */
    public static void setUserGroup(Context context, String group) {
        context.getSharedPreferences(PREF_PREF_NAME, 0)
                .edit()
                .putString(KEY_USER_GROUP, group)
                .apply();
    }

    public static String getUserGroup(Context context) {
        return context.getSharedPreferences(PREF_PREF_NAME, 0)
                .getString(KEY_USER_GROUP, null);
    }

    /**
     * Stored as a long; getServerListTime returns 0 when it was never set or was cleared by
     * clearServerPingState.
     */
    public static void setServerListTime(Context context, long time) {
        context.getSharedPreferences(PREF_PREF_NAME, 0)
                .edit()
                .putLong(KEY_SERVER_LIST_TIME, time)
                .apply();
    }

    public static long getServerListTime(Context context) {
        return context.getSharedPreferences(PREF_PREF_NAME, 0)
                .getLong(KEY_SERVER_LIST_TIME, 0);
    }

    /**
     * loadUser sets this to 0 when the rewarded VIP time runs out.
     */
    public static void setPingServerTime(Context context, long time) {
        context.getSharedPreferences(PREF_PREF_NAME, 0)
                .edit()
                .putLong(KEY_PING_TIME, time)
                .apply();
    }

    public static long getPingServerTime(Context context) {
        return context.getSharedPreferences(PREF_PREF_NAME, 0)
                .getLong(KEY_PING_TIME, 0);
    }

    /**
     * loadUser sets this to 0 on reward expiry as well, the same effect as
     * resetUpdateUserInfoTime.
     */
    public static void setUpdateUserInfoTime(Context context, long time) {
        context.getSharedPreferences(PREF_PREF_NAME, 0)
                .edit()
                .putLong(KEY_UPDATE_USER_INFO_TIME, time)
                .apply();
    }

    public static long getUpdateUserInfoTime(Context context) {
        return context.getSharedPreferences(PREF_PREF_NAME, 0)
                .getLong(KEY_UPDATE_USER_INFO_TIME, 0);
    }

    /**
     * Writes 0 rather than removing the key; the getter returns 0 either way.
     */
    public static void resetUpdateUserInfoTime(Context context) {
        context.getSharedPreferences(PREF_PREF_NAME, 0)
                .edit()
                .putLong(KEY_UPDATE_USER_INFO_TIME, 0)
                .apply();
    }

    /**
     * The raw int is stored as given; only the getters map it to ApiStatus.
     */
    public static void setIapBanned(Context context, int value) {
        context.getSharedPreferences(PREF_PREF_NAME, 0)
                .edit()
                .putInt(KEY_IAP_BAN_STATUS, value)
                .apply();
    }

    /**
     * 1 maps to BANNED and 2 to WARNING; any other value, including the default 0, maps to NORMAL.
     */
    public static ApiStatus getIapBanStatus(Context context) {
        int status = context.getSharedPreferences(PREF_PREF_NAME, 0)
                .getInt(KEY_IAP_BAN_STATUS, 0);
        if (status == 1) {
            return ApiStatus.BANNED;
        } else if (status == 2) {
            return ApiStatus.WARNING;
        } else {
            return ApiStatus.NORMAL;
        }
    }

    public static void setVipBanned(Context context, int value) {
        context.getSharedPreferences(PREF_PREF_NAME, 0)
                .edit()
                .putInt(KEY_VIP_BAN_STATUS, value)
                .apply();
    }

    /**
     * Unlike the IAP status, only 1 means BANNED here; 2 reads as NORMAL.
     */
    public static ApiStatus getVipBanStatus(Context context) {
        int status = context.getSharedPreferences(PREF_PREF_NAME, 0)
                .getInt(KEY_VIP_BAN_STATUS, 0);
        if (status == 1) {
            return ApiStatus.BANNED;
        } else {
            return ApiStatus.NORMAL;
        }
    }

    public static void setFreeBanned(Context context, int value) {
        context.getSharedPreferences(PREF_PREF_NAME, 0)
                .edit()
                .putInt(KEY_FREE_BAN_STATUS, value)
                .apply();
    }

    /**
     * Same mapping as the VIP status: 1 is BANNED and every other value is NORMAL.
     */
    public static ApiStatus getFreeBanStatus(Context context) {
        int status = context.getSharedPreferences(PREF_PREF_NAME, 0)
                .getInt(KEY_FREE_BAN_STATUS, 0);
        if (status == 1) {
            return ApiStatus.BANNED;
        } else {
            return ApiStatus.NORMAL;
        }
    }

    public static void setVisibleConnectCount(Context context, int count) {
        context.getSharedPreferences(PREF_PREF_NAME, 0)
                .edit()
                .putInt(KEY_VISIBLE_CONNECT_COUNT, count)
                .apply();
    }

    /**
     * Returns 0 when the count was never set.
     */
    public static int getVisibleConnectCount(Context context) {
        return context.getSharedPreferences(PREF_PREF_NAME, 0).getInt(KEY_VISIBLE_CONNECT_COUNT, 0);
    }

    public static void setLegacyApiEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREF_PREF_NAME, 0)
                .edit()
                .putBoolean(KEY_LEGACY_API_ENABLED, enabled)
                .apply();
    }

    /**
     * Defaults to false when the key is absent.
     */
    public static boolean isLegacyApiEnabled(Context context) {
        return context.getSharedPreferences(PREF_PREF_NAME, 0).getBoolean(KEY_LEGACY_API_ENABLED, false);
    }

    /**
     * Package-private, so only classes in co.mellevel.lib.storage can set or read the account and
     * password.
     */
    static void setVpnPassword(Context context, String pwd) {
        context.getSharedPreferences(PREF_PREF_NAME, 0)
                .edit()
                .putString(KEY_VPN_PASSWORD, pwd)
                .apply();
    }

    static void setVpnAccount(Context context, String account) {
        context.getSharedPreferences(PREF_PREF_NAME, 0)
                .edit()
                .putString(KEY_VPN_ACCOUNT, account)
                .apply();
    }

    /**
     * Returns null when no password has been stored.
     */
    static String getVpnPassword(Context context) {
        return context.getSharedPreferences(PREF_PREF_NAME, 0)
                .getString(KEY_VPN_PASSWORD, null);
    }

    static String getVpnAccount(Context context) {
        return context.getSharedPreferences(PREF_PREF_NAME, 0)
                .getString(KEY_VPN_ACCOUNT, null);
    }

    public static void setNotificationEnabled(Context context, boolean granted) {
        context.getSharedPreferences(PREF_PREF_NAME, 0)
                .edit()
                .putBoolean(KEY_NOTIFICATION_STATUS, granted)
                .apply();
    }

    /**
     * The caller supplies the value returned when the key was never written.
     */
    public static boolean isNotificationEnabled(Context context, boolean defaultGranted) {
        return context.getSharedPreferences(PREF_PREF_NAME, 0)
                .getBoolean(KEY_NOTIFICATION_STATUS, defaultGranted);
    }

    /**
     * Only resets the counter and never increments it. If the stored time is not today (an unset 0
     * is in 1970), it saves the current time and removes the count, so getDailyConnectCount
     * returns 0. A second call on the same day changes nothing.
     */
    public static void recordDailyConnect(Context context) {
        boolean sameDay = DateUtils.isToday(context.getSharedPreferences(PREF_PREF_NAME, 0)
                .getLong(KEY_DAILY_CONNECT_TIME, 0));

        if (!sameDay) {
            context.getSharedPreferences(PREF_PREF_NAME, 0)
                    .edit()
                    .putLong(KEY_DAILY_CONNECT_TIME, System.currentTimeMillis())
                    .remove(KEY_DAILY_CONNECT_COUNT)
                    .apply();
        }
    }

    /**
     * Callers are expected to call recordDailyConnect first, so a count left from an earlier day
     * has already been cleared.
     */
    public static void setDailyConnectCount(Context context, int count) {
        context.getSharedPreferences(PREF_PREF_NAME, 0)
                .edit()
                .putInt(KEY_DAILY_CONNECT_COUNT, count)
                .apply();
    }

    /**
     * Returns 0 after a daily reset or when nothing has been stored yet.
     */
    public static int getDailyConnectCount(Context context) {
        return context.getSharedPreferences(PREF_PREF_NAME, 0)
                .getInt(KEY_DAILY_CONNECT_COUNT, 0);
    }

    /**
     * Stored as an int; getCacheServerVersionCode returns 0 when unset.
     */
    public static void setCacheServerVersionCode(Context context, int version) {
        context.getSharedPreferences(PREF_PREF_NAME, 0)
                .edit()
                .putInt(KEY_CACHE_SERVER_VERSION_CODE, version)
                .apply();
    }

    public static int getCacheServerVersionCode(Context context) {
        return context.getSharedPreferences(PREF_PREF_NAME, 0)
                .getInt(KEY_CACHE_SERVER_VERSION_CODE, 0);
    }

    /**
     * Kept separate from the cache server version code; each defaults to 0.
     */
    public static void setValidServersVersionCode(Context context, int version) {
        context.getSharedPreferences(PREF_PREF_NAME, 0)
                .edit()
                .putInt(KEY_VALID_SERVERS_VERSION_CODE, version)
                .apply();
    }

    public static int getValidServersVersionCode(Context context) {
        return context.getSharedPreferences(PREF_PREF_NAME, 0)
                .getInt(KEY_VALID_SERVERS_VERSION_CODE, 0);
    }

    public static void setTestServerNetwork(Context context, String network) {
        context.getSharedPreferences(PREF_PREF_NAME, 0)
                .edit()
                .putString(KEY_TEST_SERVER_NETWORK, network)
                .apply();
    }

    /**
     * Returns null when no test network was stored.
     */
    public static String getTestServerNetwork(Context context) {
        return context.getSharedPreferences(PREF_PREF_NAME, 0)
                .getString(KEY_TEST_SERVER_NETWORK, null);
    }

    public static void setServerListSource(Context context, String source) {
        context.getSharedPreferences(PREF_PREF_NAME, 0)
                .edit()
                .putString(KEY_SERVER_LIST_SOURCE, source)
                .apply();
    }

    /**
     * Returns null when no source was stored.
     */
    public static String getServerListSource(Context context) {
        return context.getSharedPreferences(PREF_PREF_NAME, 0)
                .getString(KEY_SERVER_LIST_SOURCE, null);
    }

    /**
     * Defaults to true, so the feature is on until the key is written as false.
     */
    public static boolean isVpnWhiteListEnabled(Context context) {
        return context.getSharedPreferences(PREF_PREF_NAME, 0)
                .getBoolean(KEY_VPN_WHITE_LIST_ENABLED, true);
    }

    /**
     * A null or empty name removes the key instead of storing an empty string, so the getter
     * returns null.
     */
    public static void setCustomServerTabName(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            context.getSharedPreferences(PREF_PREF_NAME, 0)
                    .edit()
                    .remove(KEY_CUSTOM_SERVER_TAB_NAME)
                    .apply();
        } else {
            context.getSharedPreferences(PREF_PREF_NAME, 0)
                    .edit()
                    .putString(KEY_CUSTOM_SERVER_TAB_NAME, name)
                    .apply();
        }
    }

    public static String getCustomServerTabName(Context context) {
        return context.getSharedPreferences(PREF_PREF_NAME, 0)
                .getString(KEY_CUSTOM_SERVER_TAB_NAME, null);
    }

    /**
     * Uses its own preferences file, "bypass_prefs", so clearing keys in the main file does not
     * touch this set.
     */
    public static void setBypassVpnPackages(Context context, Set<String> apps) {
        context.getSharedPreferences("bypass_prefs", 0)
                .edit()
                .putStringSet("bypass_vpn_pkgs", apps)
                .apply();
    }

    /**
     * Returns a new HashSet, empty when unset, so callers can change it without changing the
     * instance SharedPreferences returned.
     */
    public static Set<String> getBypassVpnPackages(Context context) {
        Set<String> set = context.getSharedPreferences("bypass_prefs", 0)
                .getStringSet("bypass_vpn_pkgs", null);
        if (set == null) {
            return new HashSet<>();
        }

        return new HashSet<>(set);
    }

    /**
     * Returns 0 when unset; loadUser checks expiry only when both this value and the start time
     * are above 0.
     */
    public static long getRewardedTimeMillis(Context context) {
        return context.getSharedPreferences(PREF_PREF_NAME, 0)
                .getLong(KEY_REWARDED_DURATION, 0);
    }

    public static long getRewardedTimestamp(Context context) {
        return context.getSharedPreferences(PREF_PREF_NAME, 0)
                .getLong(KEY_REWARDED_TIME_MILLIS, 0);
    }

    /**
     * Defaults to false, and clearRewardState removes it.
     */
    public static boolean isRewardPending(Context context) {
        return context.getSharedPreferences(PREF_PREF_NAME, 0)
                .getBoolean(KEY_REWARD_PENDING, false);
    }

    /**
     * Uses a literal key that is not among the constants, and clearRewardState does not remove it.
     */
    public static void setShowRewardExpired(Context context, boolean show) {
        context.getSharedPreferences(PREF_PREF_NAME, 0)
                .edit()
                .putBoolean("show_reward_expired", show)
                .apply();
    }
}
