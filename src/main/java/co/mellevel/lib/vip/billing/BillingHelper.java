/*
 * Wraps the Play Billing client for in-app products and subscriptions: it connects lazily, runs
 * queued work once setup succeeds, and reports results through a BillingCallback. The constructor
 * builds the client and at once restores purchases, which starts a connection and then queries
 * both product types. Query results and live purchase updates both go through onPurchasesUpdated,
 * which keeps only signature-verified purchases in a shared list handed to the callback. Failures
 * are logged as events and routed to onError for service outages and to onErrorCode otherwise. The
 * connected flag, pendingTask and the client reference are shared between the request methods and
 * the setup listener.
 */
package co.mellevel.lib.vip.billing;

import android.app.Activity;
import android.content.Context;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.stat.util.NetworkUtils;
import co.mellevel.lib.vip.log.VipUtils;
import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingHelper implements PurchasesUpdatedListener {
    /**
     * Holds purchases that passed signature checks. handleQueryResult clears it before a full
     * refill, while live updates only append to it. The same list object is what onPurchasesLoaded
     * receives each time.
     */
    private final List<Purchase> purchases = new ArrayList<>();
    /**
     * Application context, so the helper does not hold the Activity. disconnect sets it to null,
     * after which startConnection cannot rebuild the client and failure events are no longer
     * logged.
     */
    private Context context;
    private final BillingCallback callback;
    private BillingClient billingClient;
    boolean isConnected() {
        return connected;
    }

    /**
     * Set true only when setup finishes with OK and false when the service reports a disconnect.
     * runWhenConnected and querySkuDetails read it to decide whether work runs now or waits.
     */
    private boolean connected;
    /**
     * Single slot: a later querySkuDetails call made while disconnected replaces an earlier one.
     * It runs after the next successful setup and is then cleared.
     */
    private Runnable pendingTask;
    /**
     * Result of the latest setup attempt; it reads SERVICE_DISCONNECTED until the first setup
     * callback arrives.
     */
    private int responseCode = BillingClient.BillingResponse.SERVICE_DISCONNECTED;
    private String publicKey;

    /**
     * Tokens already sent for consumption by this instance; the set is created on first use.
     */
    private Set<String> consumedSkus;


    /**
     * Registering this as the listener routes every purchase update to onPurchasesUpdated. A
     * failed metadata lookup is ignored and leaves publicKey null. restorePurchases runs last, so
     * purchases are queried as soon as the first setup succeeds.
     */
    public BillingHelper(Activity activity, BillingCallback callback) {
        context = activity.getApplicationContext();
        this.callback = callback;
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .build();
        try {
            publicKey = VipUtils.getMetaData(context, "IAB_APPKEY");
        } catch (Exception e) {
        }
        restorePurchases();
    }

    /**
     * onError is used for service disconnects or unavailability, and onErrorCode carries any other
     * failing response code.
     */
    public interface BillingCallback {
        void onSetupFinished(int responseCode);

        void onPurchasesLoaded(List<Purchase> purchases);

        void onError();

        void onErrorCode(int errorCode);

        void onConsumed(String purchaseToken, int responseCode);
    }

    /**
     * Queries in-app purchases and, when subscriptions are supported, merges a successful,
     * non-empty subscription result into the same list. A failed subscription query is ignored, so
     * only the in-app response code decides success or failure.
     */
    public void queryPurchases() {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                // The client may have been cleared by disconnect between scheduling this task and
                // running it.
                if (billingClient == null) {
                    return;
                }
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(SkuType.INAPP);
                //add subscriptions
                if (isSubscriptionSupported()) {
                    Purchase.PurchasesResult subscriptionResult = billingClient.queryPurchases(SkuType.SUBS);
                    if (subscriptionResult != null && subscriptionResult.getResponseCode() == BillingClient.BillingResponse.OK && subscriptionResult.getPurchasesList() != null && !subscriptionResult.getPurchasesList().isEmpty()) {
                        purchasesResult.getPurchasesList().addAll(subscriptionResult.getPurchasesList());
                    }
                }

                handleQueryResult(purchasesResult);
            }
        });
    }

    /**
     * Starts a fresh connection and queries purchases from its success callback. Because connected
     * is already true at that point, queryPurchases runs its query directly.
     */
    void restorePurchases() {
        startConnection(new Runnable() {
            @Override
            public void run() {
                queryPurchases();
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchaseList) {
        // Purchases that fail verification are dropped without notice. The callback gets the whole
        // accumulated list, not only the new items, and gets it even when purchaseList is null.
        if (responseCode == BillingClient.BillingResponse.OK) {
            if (purchaseList != null) {
                for (Purchase purchase : purchaseList) {
                    addVerifiedPurchase(purchase);
                }
            }
            callback.onPurchasesLoaded(purchases);
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            // context is null after disconnect, so logging and broadcasts are skipped then, while
            // the callbacks below still fire.
            if (context != null) {
                Map<String, String> params = new HashMap<>();
                params.put("country", NetworkUtils.getCountry(context));
                params.put("source", BillingAgent.source);
                params.put("reason", String.valueOf(responseCode));
                VipUtils.logEvent(context, "vip_buy_fail", params);
                VipOrderVerifiedReceiver.sendResult(context, "cancel");
            }
        } else {
            if (context != null) {
                Map<String, String> params = new HashMap<>();
                params.put("country", NetworkUtils.getCountry(context));
                params.put("vpn_connected", ACVpnService.isConnected() ? "yes" : "no");
                params.put("is_wifi", NetworkUtils.isWifi(context) ? "yes" : "no");
                params.put("source", BillingAgent.source);
                params.put("reason", String.valueOf(responseCode));
                VipUtils.logEvent(context, "vip_buy_fail", params);

                VipUtils.sendBuyResultWithCode(context, BillingAgent.lastSku, false, responseCode);
            }
            // Service outages go to onError; every other failing code goes to onErrorCode.
            if (responseCode == BillingClient.BillingResponse.SERVICE_DISCONNECTED || responseCode == BillingClient.BillingResponse.SERVICE_UNAVAILABLE) {
                callback.onError();
            } else {
                callback.onErrorCode(responseCode);
            }
        }
    }

    /**
     * Ends the connection to the billing service and drops the context.
     */
    public void disconnect() {
        pendingTask = null;
        // The client is ended and dropped only when it is ready; otherwise the reference and the
        // connected flag keep their values.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
            connected = false;
        }
        context = null;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void purchase(Activity activity, String sku, @SkuType String type) {
        launchPurchaseFlow(activity, sku, null, type);
    }

    /**
     * Only failures to launch are handled here; the purchase outcome arrives later through
     * onPurchasesUpdated. DEVELOPER_ERROR and FEATURE_NOT_SUPPORTED go to onErrorCode, and any
     * other non-OK launch result goes to onError. A null oldSkus makes this a plain purchase.
     */
    public void launchPurchaseFlow(final Activity activity, final String sku, final ArrayList<String> oldSkus, final @SkuType String type) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {

                BillingFlowParams params = BillingFlowParams.newBuilder()
                        .setSku(sku)
                        .setType(type)
                        .setOldSkus(oldSkus)
                        .build();

                int response = billingClient.launchBillingFlow(activity, params);
                if (response == BillingClient.BillingResponse.DEVELOPER_ERROR || response == BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED) {
                    callback.onErrorCode(response);
                } else if (response != BillingClient.BillingResponse.OK) {
                    callback.onError();
                }
            }
        });
    }

    /**
     * While disconnected, each call starts its own connection. The runnable then runs inside that
     * setup callback, but only if setup returns OK; otherwise it is dropped.
     */
    private void runWhenConnected(Runnable runnable) {
        if (connected) {
            runnable.run();
        } else {
            startConnection(runnable);
        }
    }

    /**
     * @param skuType      type of the skus to query
     * @param skus         skus to query
     * @param listener     receives the query result
     */
    public void querySkuDetails(final String skuType, final List<String> skus, final SkuDetailsResponseListener listener) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skus).setType(skuType);
                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        listener.onSkuDetailsResponse(responseCode, skuDetailsList);
                    }
                });
            }
        };

        // No connection is started here. While disconnected, the request waits in pendingTask for
        // a setup started elsewhere and replaces any earlier waiting request.
        if (connected) {
            runnable.run();
        } else {
            pendingTask = runnable;
        }
    }

    public void consumePurchase(final String purchaseToken) {
        // The token is recorded before consumption starts. A repeat call with the same token
        // therefore returns silently, even if the first attempt failed or never connected.
        if (consumedSkus == null) {
            consumedSkus = new HashSet<>();
        } else if (consumedSkus.contains(purchaseToken)) {
            return;
        }
        consumedSkus.add(purchaseToken);
        final ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String outToken) {
                // Reports the token the library returns together with the consume result code.
                callback.onConsumed(outToken, responseCode);
            }
        };
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                billingClient.consumeAsync(purchaseToken, listener);
            }
        });
    }

    /**
     * Checks the signature over the purchase's original JSON; a purchase that fails is skipped
     * with no callback.
     */
    private void addVerifiedPurchase(Purchase purchase) {
        if (!verifySignature(purchase.getOriginalJson(), purchase.getSignature())) {
            return;
        }
        purchases.add(purchase);
    }

    private void handleQueryResult(Purchase.PurchasesResult result) {
        // On OK the list is cleared first, so a query replaces earlier contents before going
        // through the same path as live updates.
        if (billingClient != null && result.getResponseCode() == BillingClient.BillingResponse.OK) {
            purchases.clear();
            onPurchasesUpdated(BillingClient.BillingResponse.OK, result.getPurchasesList());
        } else {
            // Only SERVICE_DISCONNECTED maps to onError here; every other code goes to
            // onErrorCode.
            if (result.getResponseCode() == BillingClient.BillingResponse.SERVICE_DISCONNECTED) {
                callback.onError();
            } else {
                callback.onErrorCode(result.getResponseCode());
            }
        }
    }


    public boolean isSubscriptionSupported() {
        // Needs a non-null client, so it is called only from tasks that run while connected.
        return billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS) == BillingClient.BillingResponse.OK;
    }


    /**
     * Connects to the billing service, creating the client if needed, and runs the
     * given task and any pending task once setup succeeds.
     */
    protected void startConnection(final Runnable runnable) {
        // Rebuilds the client after disconnect dropped it. Once the context is gone as well,
        // nothing is started and the runnable never runs.
        if (billingClient == null) {
            if (context == null) {
                return;
            }
            billingClient = BillingClient.newBuilder(context)
                    .setListener(BillingHelper.this)
                    .build();
        }
        // Any exception from startConnection is swallowed, and the runnable then never runs.
        try {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    connected = false;
                }

                @Override
                public void onBillingSetupFinished(int responseCode) {
                    // The callback sees every setup result, including failures, before queued work
                    // runs.
                    callback.onSetupFinished(responseCode);
                    if (responseCode == BillingClient.BillingResponse.OK) {
                        connected = true;
                        // The client check covers a disconnect that happened before setup
                        // finished.
                        if (runnable != null && billingClient != null) {
                            runnable.run();
                        }
                        if (pendingTask != null && billingClient != null) {
                            pendingTask.run();
                        }
                        pendingTask = null;
                    }
                    // Stored after the queued tasks run, so a task reading getResponseCode during
                    // setup still sees the previous value.
                    BillingHelper.this.responseCode = responseCode;
                }
            });
        } catch (Exception e) {
        }
    }

    private boolean verifySignature(String purchaseData, String signature) {
        // A key that still holds placeholder text throws instead of quietly rejecting every
        // purchase. An IOException from the verifier counts as an invalid signature.
        if (publicKey.contains("CONSTRUCT_YOUR")) {
            throw new RuntimeException("Please update your app's public key at: mBase64EncodedPublicKey");
        }
        try {
            return PurchaseVerifier.verifyPurchase(publicKey, purchaseData, signature);
        } catch (IOException e) {
            return false;
        }
    }
}
