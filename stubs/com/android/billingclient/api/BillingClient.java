// Stand-in for Google Play Billing Library 1.x (com.android.billingclient:billing), which no registry serves.
// Only the members this app calls. It answers unpaid: no purchases, and a buy flow ends without a purchase
// (USER_CANCELED). Only a test's own call may add a purchase (addPurchase) or register a purchase token as
// one the store knows (registerToken, consulted by the API replacement server). SKU details list a price for
// each SKU asked for.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingClient {

    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    /** Purchases a test added, by purchase token, with their SKU type. */
    private static final Map<String, Object[]> PURCHASES = new LinkedHashMap<>();
    /** Purchase tokens a test registered as issued by the store. */
    private static final Set<String> TOKENS = Collections.synchronizedSet(new HashSet<String>());

    /** Test-only: the store holds this purchase for the user (it still needs a valid signature). */
    public static synchronized void addPurchase(Purchase purchase, String skuType) {
        PURCHASES.put(purchase.getPurchaseToken(), new Object[]{purchase, skuType});
    }

    /** Test-only: the store knows this purchase token. */
    public static void registerToken(String purchaseToken) {
        TOKENS.add(purchaseToken);
    }

    /** Asked by the API replacement server when it verifies a purchase. */
    public static boolean isTokenRegistered(String purchaseToken) {
        return purchaseToken != null && TOKENS.contains(purchaseToken);
    }

    /** Test-only: forget every purchase and token. */
    public static synchronized void reset() {
        PURCHASES.clear();
        TOKENS.clear();
    }

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public int isFeatureSupported(String feature) {
        return ready ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        List<Purchase> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Object[] entry : PURCHASES.values()) {
                if (skuType.equals(entry[1])) {
                    list.add((Purchase) entry[0]);
                }
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, list);
    }

    /** The flow opens and the user leaves it unpaid. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku, params.getSkuType(), priceMicros(sku)));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(ready ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED,
                        ready ? details : null);
            }
        });
    }

    /** A list price in US dollars by the period the SKU name gives. */
    private static long priceMicros(String sku) {
        if (sku.contains("12") || sku.contains("year")) {
            return 29990000L;
        } else if (sku.contains("6")) {
            return 19990000L;
        } else if (sku.contains("week")) {
            return 1990000L;
        }
        return 4990000L;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        final int code;
        synchronized (BillingClient.class) {
            code = PURCHASES.remove(purchaseToken) != null ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(code, purchaseToken);
            }
        });
    }
}
