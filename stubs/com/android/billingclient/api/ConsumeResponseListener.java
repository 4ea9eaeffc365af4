// Stand-in for Google Play Billing Library 1.x (see BillingClient): the consume callback.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
