/*
 * Wraps one private SharedPreferences file holding VIP state: trial flag, subscription prices and
 * currency, latest purchase time and sku, invite bonus flag and price refresh time. A lazily
 * created singleton is built from the application context. Every write uses apply, so it is
 * asynchronous. Missing values read as false, -1 or an empty string.
 */
package co.mellevel.lib.vip.config;

import android.content.Context;
import android.content.SharedPreferences;

public class VipPreferences {
    /**
     * Built once per process from the application context, so the caller's context kind does not
     * matter.
     */
    private static VipPreferences instance;

    private SharedPreferences prefs = null;

    private VipPreferences(Context context) {
        prefs = context.getSharedPreferences("vip_share_preference", Context.MODE_PRIVATE);
    }

    public static VipPreferences getInstance(Context context) {
        if (instance == null) {
            synchronized (VipPreferences.class) {
                if (instance == null) {
                    instance = new VipPreferences(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private boolean readBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    /**
     * The default of -1 marks a value never stored. For example, getLatestProductTime returns -1
     * before any purchase, so any real purchase time is newer.
     */
    private long readLong(String key) {
        return prefs.getLong(key, -1L);
    }

    public void setVipTryed(boolean tryed) {
        putBoolean2("key_vip_tryed", tryed);
    }

    public void setSub6MonthPrice(String s) {
        putString2("key_sub_6month_price", s);
    }

    public String getSub6MonthPrice() {
        return getString("key_sub_6month_price");
    }

    public void setSubMonthPrice(String s) {
        putString2("key_sub_month_price", s);
    }

    public void setSubYearPrice(String s) {
        putString2("key_sub_year_price", s);
    }

    public void setLatestProductTime(long var) {
        putLong2("latest_product_time", var);
    }

    public long getLatestProductTime() {
        return readLong("latest_product_time");
    }

    public void setSubCurrency(String s) {
        putString2("key_sub_currency", s);
    }

    public String getSubMonthPrice() {
        return getString("key_sub_month_price");
    }

    public String getSubYearPrice() {
        return getString("key_sub_year_price");
    }

    public boolean isVipTryed() {
        return readBoolean("key_vip_tryed");
    }

    public void setLatestProductSku(String s) {
        putString2("latest_product_sku", s);
    }

    public String getLatestProductSku() {
        return getString("latest_product_sku");
    }

    private void putBoolean2(String key, boolean value) {
        SharedPreferences localSharedPreferences = this.prefs;
        localSharedPreferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Public because SkuPriceListener stores extra skus under their own ids, which share this file
     * with the fixed keys.
     */
    public void putString2(String key, String value) {
        SharedPreferences localSharedPreferences = this.prefs;
        localSharedPreferences.edit().putString(key, value).apply();
    }

    /**
     * Returns an empty string for missing keys, for example a price that was never fetched.
     */
    public String getString(String key) {
        SharedPreferences localSharedPreferences = this.prefs;
        return localSharedPreferences.getString(key, "");
    }

    private void putLong2(String key, long value) {
        SharedPreferences localSharedPreferences = this.prefs;
        localSharedPreferences.edit().putLong(key, value).apply();
    }

    public void setInviteBonusSuccess(boolean bonusSuccess) {
        putBoolean2("key_invite_bonues_success", bonusSuccess);
    }

    /**
     * Written by SkuPriceListener on each successful price response.
     */
    public void setRefreshSkuPricesTime(long value) {
        putLong2("refresh_sku_prices_time", value);
    }

    public long getRefreshSkuPricesTime() {
        return readLong("refresh_sku_prices_time");
    }
}
