/*
 * Grants bonus VIP time on a background thread. It posts the current user's token and id, the
 * bonus amount, an action name, the package name and any extras to the VIP server, then adds the
 * returned remaining time to the cached user's VIP info. start() does nothing without a positive
 * amount; when no user is cached it stores the bonus in billing.prefs instead. A failed request or
 * an unparseable reply stores the bonus too. resumePendingBonuses later sums the stored bonuses
 * into one new task. The listener is notified on the constructing thread, and success is broadcast
 * through VipOrderVerifiedReceiver.
 */
package co.mellevel.lib.vip.billing;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.executor.NetworkTaskExecutor;
import co.mellevel.lib.stat.util.JsonHelper;
import co.mellevel.lib.stat.util.NetworkUtils;
import co.mellevel.lib.storage.VpnCache;
import co.mellevel.lib.vip.config.VipPreferences;
import co.mellevel.lib.vip.module.VpnBonus;
import co.mellevel.lib.vip.network.VipHttp;
import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class BonusVerifyTask extends Thread {
    /**
     * Sent as the request's action and used as the prefix of stored "action,amount" entries.
     * applyBonus compares it with "bonus_action_share".
     */
    protected String action;
    private Context context;
    private BonusListener listener;
    private Handler handler;
    /**
     * Set from the constructor; start() does nothing when it is zero or negative.
     */
    private int amount = -1;
    private Map<String, Object> extras;

    public interface BonusListener {
        void onBonusChanged(VpnBonus bonus);
    }

    /**
     * The Handler is bound to the calling thread's Looper, so the task must be built on a thread
     * that has one; the listener is later called on that thread.
     */
    public BonusVerifyTask(Context context, String action, Map<String, Object> extras, BonusListener listener, int bonusDays, Boolean changePro) {
        this.context = context.getApplicationContext();
        this.action = action;
        this.extras = extras;
        handler = new Handler();
        this.listener = listener;
        this.amount = bonusDays;
    }

    private void sendVerifiedBroadcast(Context context) {
        VipOrderVerifiedReceiver.sendResult(context, "success");
    }

    @Override
    public void run() {
        trackEvent("vip_bonus_change_start", "type", action);
        String response = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put("token", VpnCache.currentUser.userToken);
            obj.put("user_id", VpnCache.currentUser.userId);
            obj.put("amount", amount);
            obj.put("action", action);
            obj.put("package_name", context.getPackageName());
            if (extras != null) {
                for (String key : extras.keySet()) {
                    // Extras are added last, so an extra whose key matches one of the fields above
                    // overwrites it.
                    obj.put(key, extras.get(key));
                }
            }
            // Any exception, including one from building the JSON, leaves response null, which is
            // then treated like an unparseable reply.
            response = VipHttp.postWithRetry(obj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        VpnBonus bonus = JsonHelper.fromJson(response, VpnBonus.class);
        // No usable reply: the bonus is stored so resumePendingBonuses can retry it.
        if (bonus == null) {
            persistPendingBonus();
            return;
        }
        applyBonus(bonus);
    }

    @Override
    public synchronized void start() {
        // The user check comes before the amount check, so with no cached user the bonus is stored
        // whatever its amount.
        if (VpnCache.currentUser == null) {
            persistPendingBonus();
            return;
        }
        if (amount <= 0) {
            return;
        }
        super.start();
    }

    // Keeps the bonus in the prefs until a user is available to verify it
    private void persistPendingBonus() {
        // With an empty set, a single "action,amount" entry is stored. Otherwise every two-field
        // entry whose count parses gets this task's amount added: "x,3" with amount 2 becomes
        // "x,5". Entries that do not parse are copied unchanged.
        Set<String> bonusSet = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).getStringSet("key_bonus_set_to_verify", new HashSet<String>());
        if (bonusSet.isEmpty()) {
            Set<String> newBonusSet = new HashSet<>(bonusSet);
            newBonusSet.add(action + "," + amount);
            context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).edit().putStringSet("key_bonus_set_to_verify", newBonusSet).apply();
        } else {

            Set<String> newBonusSet = new HashSet<>();
            for (String b : bonusSet) {
                String[] values = b.split(",");
                if (values.length == 2) {
                    action = values[0];
                    if (TextUtils.equals(action, values[0])) {
                        try {
                            int number = Integer.parseInt(values[1]);
                            newBonusSet.add(action + "," + (number + amount));
                            continue;
                        } catch (Exception e) {
                        }
                    }
                }
                newBonusSet.add(b);
            }
            context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).edit().putStringSet("key_bonus_set_to_verify", newBonusSet).apply();
        }
    }

    private void applyBonus(final VpnBonus bonus) {
        VipInfo vipInfo = VpnCache.currentUser.getVipInfo();
        // The reply's remaining time is multiplied by 1000 and added to both the remaining and the
        // expiry time; a reply of 86400 adds 86400000 to each. The user is then saved.
        vipInfo.setRemainTime(vipInfo.getRemainTime() + bonus.getRemainTime() * 1000);
        vipInfo.setExpireTime(vipInfo.getExpireTime() + bonus.getRemainTime() * 1000);
        VpnCache.currentUser.setVipInfo(vipInfo);
        VpnCache.saveUser(context, VpnCache.currentUser, true);

        // For the share action, a positive reply marks invite success and broadcasts, zero only
        // marks success, and a negative reply does neither. Every other action broadcasts.
        if ("bonus_action_share".equals(action)) {
            if (bonus.getRemainTime() > 0) {
                VipPreferences.getInstance(context).setInviteBonusSuccess(true);
                sendVerifiedBroadcast(context);
            } else if (bonus.getRemainTime() == 0) {
                VipPreferences.getInstance(context).setInviteBonusSuccess(true);
            }
        } else {
            sendVerifiedBroadcast(context);
        }

        trackEvent("vip_bonus_change_ok", "type", action);
        // Posted so the listener runs on the Handler's thread instead of this worker thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onBonusChanged(bonus);
                }
            }
        });
    }

    /**
     * Every event carries VPN state, Wi-Fi state and country; the extra pair is added only when
     * both the name and the value are non-null.
     */
    private void trackEvent(String event, String param, String value) {
        Map<String, String> params = new HashMap<>();
        params.put("vpn_connected", ACVpnService.isConnected() ? "yes" : "no");
        params.put("is_wifi", NetworkUtils.isWifi(context) ? "yes" : "no");
        params.put("country", NetworkUtils.getCountry(context));
        if (param != null && value != null) {
            params.put(param, value);
        }
        StatAgent.onEventWithParams(context, event, params);
    }

    static void resumePendingBonuses(Context context) {
        // Without a user, the stored entries are kept for a later call.
        if (VpnCache.currentUser == null) {
            return;
        }
        Set<String> bonusSet = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).getStringSet("key_bonus_set_to_verify", null);
        int amount = 0;
        String action = null;
        // Counts from all two-field entries are summed, and the action is taken from the last
        // entry visited. For example, entries "a,3" and "a,2" give one task for amount 5. Counts
        // that do not parse add nothing.
        if (bonusSet != null && !bonusSet.isEmpty()) {
            for (String b : bonusSet) {
                String[] values = b.split(",");
                if (values.length == 2) {
                    action = values[0];
                    try {
                        amount += Integer.parseInt(values[1]);
                    } catch (Exception e) {
                    }
                }
            }
        }

        // The stored set is removed before the task runs; if the new request fails, the task's run
        // stores the bonus again.
        if (!TextUtils.isEmpty(action)) {
            context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).edit().remove("key_bonus_set_to_verify").apply();
            NetworkTaskExecutor.getInstance().execute(new BonusVerifyTask(context, action, null, null, amount, true));
        }
    }
}
