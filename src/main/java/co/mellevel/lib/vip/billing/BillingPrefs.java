/*
 * Persists billing bookkeeping in the private "billing.prefs" SharedPreferences file: string sets
 * of flagged purchase tokens, tokens awaiting consumption, pending skus and finished order
 * numbers, plus cached sku prices. Each set helper reads the stored set, copies it into a new
 * HashSet, changes the copy and writes it back only when the add or remove actually changed it.
 * The copy is needed because the set instance returned by getStringSet must not be modified in
 * place. Writes use apply(), so the new value is visible in memory at once while the disk write
 * runs in the background.
 */
package co.mellevel.lib.vip.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.billingclient.api.SkuDetails;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingPrefs {

    /**
     * The key spelling "pref_order_illeagal" must match isIllegalOrder exactly; changing it in one
     * place would orphan tokens already stored. Adding a token that is already present does not
     * write.
     */
    public static void addIllegalOrder(Context context, String purchaseToken) {
        SharedPreferences prefs = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> orders = prefs.getStringSet("pref_order_illeagal", new HashSet<String>());
        Set<String> newOrders = new HashSet<>(orders);
        if (newOrders.add(purchaseToken)) {
            prefs.edit().putStringSet("pref_order_illeagal", newOrders).apply();
        }
    }

    /**
     * Tokens stay in this set until removeConsumedOrder drops them; a duplicate add does not
     * write.
     */
    public static void addConsumedOrder(Context context, String purchaseToken) {
        SharedPreferences prefs = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> orders = prefs.getStringSet("order_pending_consumed", new HashSet<String>());
        Set<String> newOrders = new HashSet<>(orders);
        if (newOrders.add(purchaseToken)) {
            prefs.edit().putStringSet("order_pending_consumed", newOrders).apply();
        }
    }

    /**
     * Set of skus kept until removePendingSku; a duplicate add does not write.
     */
    public static void addPendingSku(Context context, String sku) {
        SharedPreferences prefs = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> skus = prefs.getStringSet("pending_sku", new HashSet<String>());
        Set<String> newSkus = new HashSet<>(skus);
        if (newSkus.add(sku)) {
            prefs.edit().putStringSet("pending_sku", newSkus).apply();
        }
    }

    /**
     * Unlike the token sets, this one is keyed by order number.
     */
    public static void addFinishedOrder(Context context, String orderNum) {
        SharedPreferences prefs = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> orders = prefs.getStringSet("finished_order", new HashSet<String>());
        Set<String> newOrders = new HashSet<>(orders);
        if (newOrders.add(orderNum)) {
            prefs.edit().putStringSet("finished_order", newOrders).apply();
        }
    }

    public static boolean isIllegalOrder(Context context, String purchaseToken) {
        SharedPreferences prefs = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        // Lookups only read, so the returned set is used directly without copying. A missing key
        // yields the empty default, so the result is false.
        Set<String> orders = prefs.getStringSet("pref_order_illeagal", new HashSet<String>());
        return orders.contains(purchaseToken);
    }

    public static boolean isPendingSku(Context context, String sku) {
        SharedPreferences prefs = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> skus = prefs.getStringSet("pending_sku", new HashSet<String>());
        return skus.contains(sku);
    }

    public static boolean isFinishedOrder(Context context, String orderNum) {
        SharedPreferences prefs = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> orders = prefs.getStringSet("finished_order", new HashSet<String>());
        return orders.contains(orderNum);
    }

    public static void removeConsumedOrder(Context context, String purchaseToken) {
        SharedPreferences prefs = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> orders = prefs.getStringSet("order_pending_consumed", new HashSet<String>());
        Set<String> newOrders = new HashSet<>(orders);
        // When the token is absent, nothing is written.
        if (newOrders.remove(purchaseToken)) {
            prefs.edit().putStringSet("order_pending_consumed", newOrders).apply();
        }
    }

    public static void removePendingSku(Context context, String sku) {
        SharedPreferences prefs = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> skus = prefs.getStringSet("pending_sku", new HashSet<String>());
        Set<String> newSkus = new HashSet<>(skus);
        // When the sku is absent, nothing is written.
        if (newSkus.remove(sku)) {
            prefs.edit().putStringSet("pending_sku", newSkus).apply();
        }
    }

    public static void removeFinishedOrder(Context context, String orderNum) {
        SharedPreferences prefs = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> orders = prefs.getStringSet("finished_order", new HashSet<String>());
        Set<String> newOrders = new HashSet<>(orders);
        // When the order number is absent, nothing is written.
        if (newOrders.remove(orderNum)) {
            prefs.edit().putStringSet("finished_order", newOrders).apply();
        }
    }

    /**
     * Drops the verify start time that PurchaseVerifyTask stores under the token itself.
     */
    public static void removeVerifyingToken(Context context, String purchaseToken) {
        context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).edit().remove(purchaseToken).apply();
    }

    public static void cacheSkuPrices(Context context, List<SkuDetails> details) {
        // A null or empty list writes nothing.
        if (details == null || details.isEmpty()) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        for (SkuDetails detail : details) {
            // Each value is written only when it differs from the stored one. Per-sku keys append
            // a suffix to the sku: for sku "vip_month" with 4990000 micros, the amount goes under
            // "vip_monthprice_amount_micros". Because the defaults are "" and 0, a zero amount is
            // never written for a new sku.
            String key = detail.getSku() + "price";
            if (!TextUtils.equals(detail.getPrice(), sp.getString(key, ""))) {
                editor.putString(key, detail.getPrice());
            }

            key = detail.getSku() + "price_amount_micros";
            if (detail.getPriceAmountMicros() != sp.getLong(key, 0)) {
                editor.putLong(key, detail.getPriceAmountMicros());
            }

            // The currency code uses one shared key, so when the details mix currencies the last
            // one processed wins.
            key = "price_currency_code";
            if (!TextUtils.equals(detail.getPriceCurrencyCode(), sp.getString(key, ""))) {
                editor.putString(key, detail.getPriceCurrencyCode());
            }
        }

        // One apply commits all changed entries together.
        editor.apply();
    }
}
