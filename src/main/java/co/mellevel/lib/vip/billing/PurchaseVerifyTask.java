/*
 * Verifies one purchase with a server on its own thread and then applies the result. The
 * constructor stamps the purchase token's start time in billing.prefs. run() then builds a JSON
 * body from the user, the SKU, the purchase fields, device details, cached price data and VPN
 * state, and posts it through VipHttp.postWithBackupRetry. A reply with code 0 stores the new VIP
 * info and broadcasts success, while other codes are only logged. Non-subscription SKUs are then
 * consumed, and the weakly held BillingAgent gets dialog calls only while it still exists.
 */
package co.mellevel.lib.vip.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.storage.VpnCache;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.util.NetworkUtils;
import co.mellevel.lib.vip.log.VipUtils;
import co.mellevel.lib.vip.network.VipHttp;
import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;

import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PurchaseVerifyTask extends Thread {
    private Context appContext;
    /**
     * Held weakly so this thread does not keep the agent alive; each use re-reads it and skips the
     * call when it is gone.
     */
    private WeakReference<BillingAgent> agentRef;
    private Purchase purchase;

    public PurchaseVerifyTask(Context context, BillingAgent agent, Purchase purchase) {
        this.appContext = context.getApplicationContext();
        this.agentRef = new WeakReference<>(agent);
        this.purchase = purchase;

        // Record the info of the verifying purchase
        SharedPreferences prefs = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        // Keyed by the purchase token, with the current time in milliseconds as the value.
        prefs.edit().putLong(purchase.getPurchaseToken(), System.currentTimeMillis()).apply();
    }

    /**
     * Anything outside the two fixed in-app SKUs counts as a subscription: "vpn_sub_year" gives
     * true, "vpn_day_30" gives false, and an unknown SKU also gives true.
     */
    private static boolean isSubscriptionSku(String productId) {
        List<String> skuInAppList = Arrays.asList("vpn_day_30", "vpn_day_180");
        return !skuInAppList.contains(productId);
    }

    @Override
    public void run() {
        super.run();
        try {
            JSONObject post = new JSONObject();
            if (VpnCache.currentUser != null) {
                post.put("token", VpnCache.currentUser.userToken);
                post.put("user_id", VpnCache.currentUser.userId);
            }

            // Maps the SKU to the numeric service_type sent to the server, with several SKUs
            // sharing a value; for example "vip_12_months" gives 3, and any unlisted SKU falls to
            // the default 2.
            switch (purchase.getSku()) {
                case "vpn_day_30":
                    post.put("service_type", 30);
                    break;
                case "vpn_day_180":
                    post.put("service_type", 180);
                    break;
                case "vpn_sub_month":
                case "vpn_sub_month1":
                case "vip_1_month":
                    post.put("service_type", 1);
                    break;
                case "vpn_sub_year":
                    post.put("service_type", 365);
                    break;
                case "vpn_sub_year1":
                case "vip_12_months":
                    post.put("service_type", 3);
                    break;
                case "vpn_sub_1month_trial":
                    post.put("service_type", 100007);
                    break;
                default:
                    post.put("service_type", 2);
            }

            post.put("orderId", purchase.getOrderId());
            post.put("packageName", purchase.getPackageName());
            post.put("productId", purchase.getSku());
            post.put("purchaseTime", purchase.getPurchaseTime());
            post.put("purchaseToken", purchase.getPurchaseToken());
            post.put("data_signature", purchase.getSignature());
            post.put("app_version", VipUtils.getAppVersion(appContext));
            post.put("gms_version", VipUtils.getVersionName(appContext, "com.google.android.gms"));
            post.put("sys_version", VipUtils.getSystemVersion());
            post.put("isRoot", String.valueOf(VipUtils.isRooted()));
            post.put("country", NetworkUtils.getCountryCode(appContext));

            // Price fields are stored under SKU-prefixed keys, so "vpn_sub_month" reads
            // "vpn_sub_monthprice", while the currency key is shared by all SKUs. All three fields
            // are sent only when the price is non-empty, and a missing micros value is sent as
            // "0".
            SharedPreferences prefs = appContext.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
            String price = prefs.getString(purchase.getSku() + "price", "");
            if (!TextUtils.isEmpty(price)) {
                post.put("price", price);
                post.put("price_amount_micros", String.valueOf(prefs.getLong(purchase.getSku() + "price_amount_micros", 0L)));
                post.put("price_currency_code", prefs.getString("price_currency_code", ""));
            }

            VpnAgent agent = VpnAgent.getInstance(appContext);
            boolean connected = agent.isConnected();
            post.put("vpn_connected", String.valueOf(connected));
            if (connected) {
                VpnServer vpnServer = agent.getCurrentServer();
                if (vpnServer != null) {
                    post.put("vpn_country", vpnServer.country);
                }
            }

            // A null or unparseable reply makes the parse throw, which skips everything below and
            // runs the catch block, leaving the pending and verifying records in place.
            String result = VipHttp.postWithBackupRetry(post.toString());
            JSONObject object = new JSONObject(result);
            // Once a reply parses, the token is cleared from both records whatever the result code
            // turns out to be.
            BillingPrefs.removePendingSku(appContext, purchase.getPurchaseToken());
            BillingPrefs.removeVerifyingToken(appContext, purchase.getPurchaseToken());

            int code = object.getInt("code");
            BillingAgent agent1 = agentRef.get();
            // getInt and getJSONObject throw when code or data is absent, even for a non-zero
            // code, which sends control to the catch block.
            JSONObject data = object.getJSONObject("data");
            if (code == 0) {
                // Checked before the new VIP info is stored, so the success event and dialog
                // dismissal happen only when the user was not already VIP.
                if (!VpnCache.isVip()) {
                    Map<String, String> eventParams = new HashMap<>();
                    eventParams.put("country", NetworkUtils.getCountryCode(appContext));
                    eventParams.put("type", purchase.getSku());
                    eventParams.put("is_wifi", NetworkUtils.isWifi(appContext) ? "yes" : "no");
                    StatAgent.onEventWithParams(appContext, "vip_purchase_change_ok", eventParams);

                    if (agent1 != null) {
                        agent1.dismissAllDialogs();
                    }
                }

                JSONObject item = object.getJSONObject("data");
                Gson gson = new Gson();
                VipInfo vipInfo = gson.fromJson(item.toString(), VipInfo.class);
                // A cached user whose id is still 0 takes user_id from the reply; optInt yields 0
                // when that field is missing.
                if (data != null && VpnCache.currentUser != null && VpnCache.currentUser.userId == 0) {
                    VpnCache.currentUser.userId = data.optInt("user_id");
                }

                if (VpnCache.currentUser != null) {
                    VpnCache.currentUser.setVipInfo(vipInfo);
                }
                VpnCache.saveUser(appContext, VpnCache.currentUser, false);

                VipOrderVerifiedReceiver.notifyResult(appContext, "success");
            } else {
                Map<String, String> eventParams = new HashMap<>();
                eventParams.put("country", NetworkUtils.getCountryCode(appContext));
                eventParams.put("type", purchase.getSku());
                eventParams.put("message", String.valueOf(code));
                eventParams.put("vpn_connected", ACVpnService.isConnected() ? "yes" : "no");
                eventParams.put("is_wifi", NetworkUtils.isWifi(appContext) ? "yes" : "no");
                StatAgent.onEventWithParams(appContext, "vip_purchase_change_fail", eventParams);
                // Only result codes 3, 4 and 6 record the token as an illegal order; other failure
                // codes are just logged.
                if (code == 6 || code == 4 || code == 3) {
                    BillingPrefs.addIllegalOrder(appContext, purchase.getPurchaseToken());
                }
            }

            // Runs after both success and failure replies: one-time SKUs are marked finished and
            // handed to the agent to consume, while subscriptions are left alone.
            if (!isSubscriptionSku(purchase.getSku())) {
                BillingPrefs.addFinishedOrder(appContext, purchase.getPurchaseToken());
                if (agent1 != null) agent1.consumePurchase(purchase);
            }

            if (agent1 != null) {
                agent1.dismissTransformDialog();
            }
        } catch (Exception e) {
            if (agentRef.get() != null) {
                agentRef.get().showChargeFailedDialog(purchase);
            }
            Map<String, String> eventParams = new HashMap<>();
            eventParams.put("country", NetworkUtils.getCountryCode(appContext));
            eventParams.put("type", purchase.getSku());
            StatAgent.onEventWithParams(appContext, "vip_purchase_change_fail", eventParams);
        }
    }

}
