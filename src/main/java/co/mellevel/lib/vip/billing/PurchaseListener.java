package co.mellevel.lib.vip.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Hears the purchases that passed the signature check. The list may be null before any arrived.
 */
public interface PurchaseListener {
    void onPurchasesUpdated(List<Purchase> purchases);
}
