/*
 * Process-wide singleton over one private SharedPreferences file that stores app settings and
 * counters under fixed keys. Typed save and load helpers wrap the editor and getters, and the
 * named accessors below choose each key and its default. Every write uses apply, so the value is
 * visible in memory at once and is saved to disk in the background.
 */
package com.velvovia.vpn.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvovia.vpn.app.AppContext;

public class PrefsManager {
    /**
     * Assigned only when the constructor receives a non-null Context.
     */
    private SharedPreferences prefs = null;
    /**
     * volatile so that the double-checked locking in getInstance never lets a thread see a partly
     * constructed object.
     */
    private static volatile PrefsManager instance;

    private PrefsManager(Context context) {
        if (context != null) {
            prefs = context.getSharedPreferences("snap_app.prefs", Context.MODE_PRIVATE);
        }
    }

    /**
     * The outer check skips the lock once the instance exists; the inner check stops two threads
     * that both saw null from each building one. Only the first call's context is used, and later
     * contexts are ignored.
     */
    public static PrefsManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PrefsManager.class) {
                if (instance == null) {
                    instance = new PrefsManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Uses the application-wide AppContext, so callers need no Context of their own.
     */
    public static PrefsManager getDefaultInstance() {
        return getInstance(AppContext.getInstance());
    }

    public void saveInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private void saveLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    private void saveBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    private void saveString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * A missing key returns -1, which cannot be told apart from a stored -1.
     */
    public int loadInt(String key) {
        return prefs.getInt(key, -1);
    }

    public int loadInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    private long loadLong(String key) {
        return prefs.getLong(key, -1);
    }

    private long loadLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    private boolean loadBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    private boolean loadBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    private String loadString(String key) {
        // A missing key gives an empty string, not null.
        return prefs.getString(key, "");
    }

    /**
     * Defaults to true, so auto-connect counts as on until it is saved as false.
     */
    public boolean isAutoConnect() {
        return loadBoolean("key_auto_connect", true);
    }

    public void setAutoConnect(boolean autoConnect) {
        saveBoolean("key_auto_connect", autoConnect);
    }

    /**
     * Defaults to false until the user's agreement has been saved.
     */
    public boolean isPolicyAgreed() {
        return loadBoolean("key_policy_agreed", false);
    }

    public void setPolicyAgreed(boolean policyAgreed) {
        saveBoolean("key_policy_agreed", policyAgreed);
    }

    public void setCheckedArea(String area) {
        saveString("key_checked_area", area);
    }

    public String getCheckedArea() {
        return loadString("key_checked_area");
    }

    public void setCheckedVip(boolean vipChecked) {
        saveBoolean("key_checked_vip", vipChecked);
    }

    public boolean isCheckedVip() {
        return loadBoolean("key_checked_vip");
    }

    /**
     * Written here but never read by this class.
     */
    public void setMethodShowTime(long time) {
        saveLong("method_show_time", time);
    }

    public void setGracePeriodShowTime(long time) {
        saveLong("grace_period_show_time", time);
    }

    /**
     * Returns -1 if no time has been saved yet.
     */
    public long getGracePeriodShowTime() {
        return loadLong("grace_period_show_time");
    }

    public void setCheckedCountry(String country) {
        saveString("key_checked_country", country);
    }

    public void setVipExpiredShowed(boolean expiredShowed) {
        saveBoolean("key_vip_expired_showed", expiredShowed);
    }

    public String getCheckedCountry() {
        return loadString("key_checked_country");
    }

    public void setConnectedCount(long count) {
        saveLong("connected_count", count);
    }

    /**
     * Defaults to 0, unlike the one-argument loadLong, whose default is -1.
     */
    public long getConnectedCount() {
        return loadLong("connected_count", 0);
    }

    /**
     * A missing key counts as 0 failures. incrementCount with this key raises the count, for
     * example 0, then 1, then 2.
     */
    public int getConnectFailTimes() {
        return loadInt("connect_fail_times", 0);
    }

    /**
     * Read, add one, write back: with an absent key this reads 0 and stores 1. Two calls running
     * at the same moment can both read the same value and save the same result.
     */
    public void incrementCount(String prefKey) {
        int count = prefs.getInt(prefKey, 0);
        count++;
        prefs.edit().putInt(prefKey, count).apply();
    }

    public int getEmergencyShowTimes() {
        return loadInt("emergency_show_times", 0);
    }

    public void setEmergencyShowTimes(int times) {
        saveInt("emergency_show_times", times);
    }
}
