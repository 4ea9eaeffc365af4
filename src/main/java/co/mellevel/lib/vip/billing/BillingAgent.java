/*
 * Runs in-app purchases for whichever activity was registered most recently, wrapping one
 * BillingHelper connection and the dialogs shown around it. Activities join through getInstance,
 * which appends them to a list and observes their lifecycle. Callbacks and dialogs always use the
 * last activity in that list. When the last one is destroyed, the connection closes and the
 * singleton is cleared. A purchase request first passes a ban check. It is then either launched on
 * the helper at once, or parked as pending until setup finishes. Loaded purchases are pushed to
 * listeners, and each one not yet handled can start a PurchaseVerifyTask behind a progress dialog,
 * gated by a per-token timestamp read from billing.prefs.
 */
package co.mellevel.lib.vip.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.fb.util.FeedbackHelper;
import co.mellevel.lib.net.ApiStatus;
import co.mellevel.lib.storage.VpnCache;
import co.mellevel.lib.storage.VpnPrefs;
import co.mellevel.lib.vip.R;
import co.mellevel.lib.vip.config.VipPreferences;
import co.mellevel.lib.vip.log.VipUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements LifecycleObserver so the annotated onResume and onDestroy run for every registered
 * activity.
 */
public class BillingAgent implements LifecycleObserver {
    /**
     * Cleared in onDestroy once no activity remains, so the next getInstance builds a new agent
     * with a new BillingHelper.
     */
    private static BillingAgent instance;
    /**
     * Set on every startPurchase call before the activity check, so it holds the last requested
     * sku even when nothing is launched.
     */
    public static String lastSku;

    private BillingHelper service;
    /**
     * Passed to VipUtils.logBuySuccess when a loaded purchase is picked up for verification.
     */
    public static String source = "";
    /**
     * These three fields hold a request parked by startBilling while the helper is disconnected.
     * onSetupFinished replays it on result 0, but only if both sku and extra are non-empty.
     */
    private String pendingSku;
    private String pendingPromo;
    private String pendingExtra;

    /**
     * Each listener gets the current list immediately on add, and again on every non-empty load.
     */
    private List<PurchaseListener> purchaseListeners = new ArrayList<>();
    /**
     * The last non-empty list from onPurchasesLoaded. It is null until the first load, so
     * listeners added earlier receive null.
     */
    private List<Purchase> purchases;

    /**
     * Progress dialog shown during verification. It is built lazily and set to null when
     * dismissed, so the next show rebuilds it on the current activity.
     */
    private Dialog transformDialog;
    /**
     * Package-private so ChargeFailedRunnable can store the charge-failed dialog here for later
     * dismissal.
     */
    Dialog errorDialog;
    private AlertDialog serviceDialog;

    /**
     * Set true only in startBilling and false in onDestroy. The transform, service and
     * charge-failed dialogs are all suppressed while it is false.
     */
    private boolean active = false;
    /**
     * Registered activities in registration order. The last one is the context for everything, and
     * onDestroy removes from this end.
     */
    private LinkedList<FragmentActivity> activities = new LinkedList<>();

    /**
     * Receives setup, consume, purchase-load and error results from the BillingHelper created in
     * the constructor.
     */
    private class BillingCallbacks implements BillingHelper.BillingCallback {

        @Override
        public void onSetupFinished(int responseCode) {
            // Setup has ended either way, so any progress dialog still showing, such as one opened
            // by the service dialog's retry, is removed.
            dismissTransformDialog();
            if (activities.isEmpty()) {
                return;
            }

            Activity act = activities.getLast();
            // Every setup result rewrites the availability flag in billing.prefs. Only
            // BILLING_UNAVAILABLE stores false; any other code, including errors, stores true.
            if (responseCode == BillingClient.BillingResponse.BILLING_UNAVAILABLE) {
                act.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE)
                        .edit().putBoolean("is_billing_available", false)
                        .apply();
            } else {
                act.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE)
                        .edit().putBoolean("is_billing_available", true)
                        .apply();
            }

            // A result of -1 brings up the service dialog with its retry button.
            if (responseCode == -1) {
                showServiceDialog();
            }


            // Replays a parked request. Example: startPurchase("vpn_day_30", null, "x") while
            // disconnected parks it. Setup then returns 0, so startPurchase runs again with the
            // same arguments, repeating the ban check, and the parked fields are cleared.
            if (responseCode == 0
                    && !act.isFinishing()
                    && !TextUtils.isEmpty(pendingSku)
                    && !TextUtils.isEmpty(pendingExtra)) {
                startPurchase(pendingSku, pendingPromo, pendingExtra);

                // Cleared after the replay so a later setup result does not launch the same
                // purchase again.
                pendingSku = null;
                pendingExtra = null;
                pendingPromo = null;
            }
        }

        @Override
        public void onConsumed(String purchaseToken, int responseCode) {
            if (activities.isEmpty()) {
                return;
            }

            Activity activity = activities.getLast();
            // Only an OK result drops the token's consumed and finished markers. On failure both
            // stay stored for that token.
            if (responseCode == BillingClient.BillingResponse.OK) {
                BillingPrefs.removeConsumedOrder(activity, purchaseToken);
                BillingPrefs.removeFinishedOrder(activity, purchaseToken);
            }
        }

        @Override
        public void onPurchasesLoaded(List<Purchase> purchaseList) {
            // A null or empty result keeps the previous list and notifies no listener.
            if (purchaseList == null || purchaseList.isEmpty()) {
                return;
            }

            purchases = purchaseList;
            for (PurchaseListener listener : purchaseListeners) {
                listener.onPurchasesUpdated(purchases);
            }

            if (activities.isEmpty()) {
                return;
            }
            Activity activity = activities.getLast();
            VipPreferences vipPreferences = VipPreferences.getInstance(activity);
            for (Purchase purchase : purchaseList) {
                // Owning the trial sku marks the trial as used; the flag is written only when it
                // was still false.
                if ("vpn_sub_1month_trial".equals(purchase.getSku()) && !vipPreferences.isVipTryed()) {
                    vipPreferences.setVipTryed(true);
                }
                // A finished order counts as handled when it is flagged illegal or the user is
                // already VIP. Its pending marker is then removed, and only one-time skus are
                // consumed; subscriptions are left as they are.
                if (BillingPrefs.isFinishedOrder(activity, purchase.getPurchaseToken())
                        && (BillingPrefs.isIllegalOrder(activity, purchase.getPurchaseToken())
                        || VpnCache.isVip())) {
                    if (!isSubscriptionSku(purchase.getSku())) {
                        BillingPrefs.addConsumedOrder(activity, purchase.getPurchaseToken());
                        service.consumePurchase(purchase.getPurchaseToken());
                    }
                    if (BillingPrefs.isPendingSku(activity, purchase.getPurchaseToken())) {
                        BillingPrefs.removePendingSku(activity, purchase.getPurchaseToken());
                    }
                } else if (VpnCache.currentUser != null && VpnCache.currentUser.userId > 0) {
                    // Timestamp stored under the purchase token, 0 if absent. With 0 the elapsed
                    // time is the whole epoch, so a first sighting always passes both checks.
                    SharedPreferences baseShp = activity.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
                    long latestUpdateTime = baseShp.getLong(purchase.getPurchaseToken(), 0);
                    // Verify again after one minute if not yet pending, otherwise after two minutes.
                    if ((!BillingPrefs.isPendingSku(activity, purchase.getPurchaseToken())
                            && System.currentTimeMillis() - latestUpdateTime > 60 * 1000)
                            || System.currentTimeMillis() - latestUpdateTime > 2 * 60 * 1000) {

                        // Example: a token already pending with its timestamp 90 s old fails the
                        // first clause (pending) and the second (not over 120 s), so it is skipped
                        // until later.
                        VipUtils.logBuySuccess(activity, BillingAgent.source, purchase.getSku());

                        VipUtils.sendBuyResult(activity, purchase.getSku(), true);
                        // Marks the token pending before verification starts, which moves its next
                        // retry from the one-minute to the two-minute threshold.
                        BillingPrefs.addPendingSku(activity, purchase.getPurchaseToken());
                        showTransformDialog();
                        PurchaseVerifyTask verifyTask = new PurchaseVerifyTask(activity, BillingAgent.this, purchase);
                        verifyTask.start();
                        // Tracks the newest purchase time and its sku. The stored default is -1,
                        // so the first purchase always replaces it.
                        if (purchase.getPurchaseTime() > vipPreferences.getLatestProductTime()) {
                            vipPreferences.setLatestProductTime(purchase.getPurchaseTime());
                            vipPreferences.setLatestProductSku(purchase.getSku());
                        }
                    }
                }
            }
        }

        @Override
        public void onError() {
            showServiceDialog();
        }

        /**
         * Acts only when the progress dialog is showing: it replaces the dialog with a toast,
         * whatever the status code.
         */
        @Override
        public void onErrorCode(int statusCode) {
            if (activities.isEmpty()) {
                return;
            }
            Activity activity = activities.getLast();
            if (transformDialog != null && transformDialog.isShowing()) {
                dismissTransformDialog();
                Toast.makeText(activity, R.string.google_play_console_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Public entry for a purchase. A BANNED or WARNING status routes through showBannedDialog; any
     * other status goes straight to startBilling.
     */
    public void startPurchase(String sku, String promoCode, String extra) {
        lastSku = sku;
        if (activities.isEmpty()) {
            return;
        }

        Activity act = activities.getLast();
        if (VpnPrefs.getIapBanStatus(act) == ApiStatus.BANNED
                || VpnPrefs.getIapBanStatus(act) == ApiStatus.WARNING) {
            showBannedDialog(act, sku, promoCode, extra);
        } else {
            startBilling(sku, promoCode, extra);
        }
    }

    /**
     * Only the two day-pass skus count as one-time. Every other sku, including null, is treated as
     * a subscription and never consumed in onPurchasesLoaded.
     */
    private static boolean isSubscriptionSku(String sku) {
        return !(TextUtils.equals(sku, "vpn_day_30")
                || TextUtils.equals(sku, "vpn_day_180"));
    }

    /**
     * BANNED shows only an OK button, which just dismisses. WARNING offers upgrade, which
     * continues with startBilling, and cancel. The dialog cannot be cancelled by back press.
     */
    private void showBannedDialog(Activity activity, final String sku, final String promoCode, final String extra) {
        if (activity.isFinishing()) {
            return;
        }
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A positive button exists only in the WARNING branch, so only that case can reach
                // startBilling.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    startBilling(sku, promoCode, extra);
                } else {
                    dialog.dismiss();
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.note);
        if (VpnPrefs.getIapBanStatus(activity) == ApiStatus.BANNED) {
            builder.setMessage(R.string.connect_banned);
            builder.setNegativeButton(R.string.dialog_ok, listener);
        } else {
            builder.setMessage(R.string.vip_banned);
            builder.setPositiveButton(R.string.upgrade, listener);
            builder.setNegativeButton(R.string.cancel, listener);
        }

        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Each resume of a registered activity re-queries purchases when the helper's response code is
     * OK, which feeds onPurchasesLoaded, and resumes pending bonuses on the last activity.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        if (service != null && service.getResponseCode() == BillingClient.BillingResponse.OK) {
            service.queryPurchases();
        }
        if (!activities.isEmpty()) {
            BonusVerifyTask.resumePendingBonuses(activities.getLast());
        }
    }

    /**
     * Pops the last registered activity and stops observing it. When none remain, it disconnects
     * the helper and clears the singleton.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        active = false;
        FragmentActivity activity = activities.pollLast();
        if (activity != null) {
            activity.getLifecycle().removeObserver(this);
        }

        if (activities.isEmpty()) {
            if (service != null) {
                service.disconnect();
            }

            instance = null;
        }
    }

    /**
     * Called only from getInstance. It registers the first activity and creates the BillingHelper
     * with it and the callbacks.
     */
    private BillingAgent(FragmentActivity activity) {
        BillingCallbacks callbacks = new BillingCallbacks();
        if (!activities.contains(activity)) {
            activities.addLast(activity);
            activity.getLifecycle().addObserver(this);
        }
        service = new BillingHelper(activity, callbacks);
    }

    /**
     * Exceptions from dismiss are swallowed. The field is cleared only if the dialog was showing.
     */
    final void dismissServiceDialog() {
        if (serviceDialog != null && serviceDialog.isShowing()) {
            try {
                serviceDialog.dismiss();
            } catch (Exception ignored) { }
            this.serviceDialog = null;
        }
    }


    /**
     * Unlike the service dialog, the field is cleared even when the dialog was not showing.
     */
    final void dismissErrorDialog() {
        if (errorDialog != null && errorDialog.isShowing()) {
            try {
                errorDialog.dismiss();
            } catch (Exception ignored) { }
        }
        errorDialog = null;
    }

    /**
     * Does nothing if the dialog is already showing, there is no activity, the activity is
     * finishing, or the agent is inactive. It closes the service and error dialogs first so only
     * one is visible.
     */
    final void showTransformDialog() {
        if (transformDialog != null && transformDialog.isShowing()) {
            return;
        }
        if (activities.isEmpty()) {
            return;
        }
        final Activity activity = activities.getLast();
        if (activity.isFinishing() || !active) {
            return;
        }
        if (transformDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(true);
            View view = LayoutInflater.from(activity).inflate(R.layout.layout_dlg_transform, null);
            TextView msg = view.findViewById(R.id.vip_transform_message);
            TextView title = view.findViewById(R.id.vip_transform_title);
            msg.setText(activity.getString(R.string.transform_vip_msg));
            title.setText(activity.getString(R.string.transform_vip_title));
            builder.setView(view);
            transformDialog = builder.create();
            transformDialog.setCanceledOnTouchOutside(false);
        }
        try {
            dismissServiceDialog();
            dismissErrorDialog();
            transformDialog.show();
        } catch (Exception ignore) {
        }
    }

    /**
     * Same guards as showTransformDialog. Retry shows progress and asks the helper to restore
     * purchases; cancel only closes the dialog.
     */
    private void showServiceDialog() {
        if (serviceDialog != null && serviceDialog.isShowing()) {
            return;
        }
        if (activities.isEmpty()) {
            return;
        }
        final Activity activity = activities.getLast();
        if (!active || activity.isFinishing()) {
            return;
        }

        if (serviceDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.vip_google_play_service_unavailable);
            builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (service != null) {
                        showTransformDialog();
                        service.restorePurchases();
                    }
                }
            });
            builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            serviceDialog = builder.create();
            serviceDialog.setCanceledOnTouchOutside(false);
        }
        try {
            dismissErrorDialog();
            dismissTransformDialog();
            serviceDialog.show();
        } catch (Exception ignored) { }
    }

    /**
     * Posts ChargeFailedRunnable to the UI thread, which builds and shows the dialog there;
     * skipped when inactive or finishing.
     */
    protected void showChargeFailedDialog(final Purchase purchase) {
        if (activities.isEmpty()) {
            return;
        }
        final Activity activity =  activities.getLast();
        if (activity.isFinishing() || !active) {
            return;
        }
        activity.runOnUiThread(new ChargeFailedRunnable(this, activity, purchase));
    }

    /**
     * Posts the dismissal to the UI thread so callbacks can call this from any thread. The field
     * is cleared afterwards so the next show builds a fresh dialog.
     */
    protected void dismissTransformDialog() {
        if (activities.isEmpty()) {
            return;
        }

        Activity activity = activities.getLast();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (transformDialog != null && transformDialog.isShowing()) {
                    try {
                        transformDialog.dismiss();
                    } catch (Exception ignored) { }
                    transformDialog = null;
                }
            }
        });
    }

    /**
     * Posts all three dismissals together; the transform dismissal posts once more from inside
     * this runnable.
     */
    @SuppressLint("InflateParams")
    protected void dismissAllDialogs() {
        if (activities.isEmpty()) {
            return;
        }

        final Activity activity = activities.getLast();
        if (!active || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissTransformDialog();
                dismissErrorDialog();
                dismissServiceDialog();
            }
        });
    }

    /**
     * VIP users mail the address from resources, others the configured one. NEW_TASK is added when
     * the context is not an Activity. Without a mail handler, the in-app feedback activity opens
     * instead.
     */
    void sendFeedbackEmail(Context context) {
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
        String fbEmail = FeedbackHelper.getConfigString(context, "ac_fb_email");
        mailIntent.setData(Uri.parse("mailto:" + (VpnCache.isVip() ? context.getString(R.string.ac_vip_fb_email) : fbEmail)));
        if (!(context instanceof Activity)) {
            mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (!FeedbackHelper.isIntentAvailable(context, mailIntent)) {
            Intent feedback = new Intent(context, ACFeedbackActivity.class);
            if (VpnCache.currentUser != null) {
                feedback.putExtra("user_id", VpnCache.currentUser.userId);
                feedback.putExtra("token", VpnCache.currentUser.userToken);
                feedback.putExtra("email_required", VpnCache.isVip());
            }
            context.startActivity(feedback);
        } else {
            // Falls back to user id 0 when nobody is logged in.
            int userId = VpnCache.currentUser != null ? VpnCache.currentUser.userId : 0;
            String emailContent = "Can't become VIP after payment.\n" + context.getString(R.string.ac_fb_format_email_content, FeedbackHelper.getFeedbackInfo(context, userId));
            mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Android-Feedback");
            mailIntent.putExtra(Intent.EXTRA_TEXT, emailContent);
            context.startActivity(Intent.createChooser(mailIntent, "Feedback by"));
        }
    }

    /**
     * Creates the agent with the first caller's activity. Later activities are appended and
     * observed once each; repeated calls with the same activity add nothing.
     */
    public static BillingAgent getInstance(FragmentActivity activity) {
        if (instance == null) {
            instance = new BillingAgent(activity);
        }

        if (!instance.activities.contains(activity)) {
            instance.activities.addLast(activity);
            activity.getLifecycle().addObserver(instance);
        }
        return instance;
    }

    /**
     * When connected, an empty promo code uses purchase; otherwise the code is passed as a
     * one-item list to launchPurchaseFlow. When disconnected, the request is parked and a toast is
     * shown.
     */
    private void startBilling(String sku, String promoCode, String extra) {
        if (activities.isEmpty()) {
            return;
        }
        Activity act = activities.getLast();
        // Enables the dialogs, which stay suppressed until the first billing attempt.
        active = true;
        if (service != null && service.isConnected()) {
            if (TextUtils.isEmpty(promoCode)) {
                service.purchase(act, sku, extra);
            } else {
                ArrayList<String> oldIds  =new ArrayList<>();
                    oldIds.add(promoCode);
                service.launchPurchaseFlow(act, sku, oldIds, extra);
            }

            pendingSku = null;
            pendingExtra = null;
        } else {
            pendingSku = sku;
            pendingExtra = extra;
            pendingPromo = promoCode;
            Toast.makeText(act, R.string.tips_service_not_ready, Toast.LENGTH_SHORT).show();
        }
    }




    public void removePurchaseListener(PurchaseListener purchaseListener) {
        if (purchaseListener != null) {
            purchaseListeners.remove(purchaseListener);
        }
    }

    public void purchaseSku(String sku, String extra) {
        startPurchase(sku, null, extra);
    }

    /**
     * Posts to the UI thread and silently skips the consume when the helper is disconnected at
     * that moment.
     */
    protected void consumePurchase(final Purchase purchase) {
        if (activities.isEmpty()) {
            return;
        }

        Activity activity = activities.getLast();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (service.isConnected()) {
                    service.consumePurchase(purchase.getPurchaseToken());
                }
            }
        });
    }

    /**
     * Only starts a connection when one is not already open; otherwise it does nothing.
     */
    public void restorePurchases() {
        if (service != null && !service.isConnected()) {
            service.startConnection(null);
        }
    }

    public void querySkuDetails(String skuType, List<String> skuList, SkuDetailsResponseListener listener) {
        if (service != null) {
            service.querySkuDetails(skuType, skuList, listener);
        }
    }

    /**
     * Null and duplicate listeners are ignored. A new listener receives the current list at once,
     * which may be null.
     */
    public void addPurchaseListener(PurchaseListener purchaseListener) {
        if (purchaseListener != null && !purchaseListeners.contains(purchaseListener)) {
            purchaseListeners.add(purchaseListener);
            purchaseListener.onPurchasesUpdated(purchases);
        }
    }
}
