/*
 * Refreshes a user's VIP information from the server and, on success, makes that user the cached
 * current user and saves it. needRefresh() decides when a refresh is due from the last update time
 * and the rewarded time, and returns false while any task is running.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import ac.network.proxy.ProxyServers;
import co.mellevel.lib.storage.VpnAppUtils;
import co.mellevel.lib.storage.VpnCache;
import co.mellevel.lib.storage.VpnPrefs;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.net.api.ServerApi;
import co.mellevel.lib.stat.executor.PrioritizedTask;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.util.JsonHelper;
import co.mellevel.lib.stat.util.StatLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class VipQueryTask implements Runnable, PrioritizedTask {

    private static final String TAG = VipQueryTask.class.getSimpleName();
    private Context context;
    private Priority priority;
    private VpnUser user;

    /**
     * Shared by all instances and true only during run(), so needRefresh() does not ask for an
     * overlapping query.
     */
    private static volatile boolean running = false;
    private static AtomicLong lastRunTime = new AtomicLong(0);

    public VipQueryTask(Context context, VpnUser user) {
        this.context = context.getApplicationContext();
        this.user = user;
        this.priority = Priority.NORMAL;
        lastRunTime.set(System.currentTimeMillis());
    }

    private boolean queryRemain(Context context, VpnUser vpnUser) {
        if (vpnUser == null) return false;

        try {
            JSONObject payload = new JSONObject();
            payload.put("token", vpnUser.userToken);
            payload.put("user_id", vpnUser.userId);
            payload.put("app_type", VpnAppUtils.getMetaInt(context, "app_type"));

            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", VpnAppUtils.getUserAgent(this.context));
            String json = ServerApi.queryRemain(this.context, headers, payload.toString());
            // Any non-empty response counts as success; if it does not parse into VipInfo, an
            // empty VipInfo replaces the user's old one and the update time is still recorded.
            if (!TextUtils.isEmpty(json)) {
                VipInfo vipInfo = JsonHelper.fromJson(json, VipInfo.class);
                if (vipInfo == null) {
                    vipInfo = new VipInfo();
                }
                vpnUser.setVipInfo(vipInfo);
                VpnPrefs.setUpdateUserInfoTime(context, System.currentTimeMillis());
                return true;
            }
        } catch (Throwable e) {
            StatLogger.error(TAG, "query remain exception", e);
        }
        // An empty response or any exception returns false, so run() leaves the cached user
        // unchanged.
        return false;
    }

    @Override
    public int getPriority() {
        return priority.ordinal();
    }

    @Override
    public void run() {
        lastRunTime.set(0);
        running = true;
        ProxyServers.loadConfig(context);

        if (queryRemain(context, user)) {
            // The cache is replaced only after a successful query, so a failed refresh keeps the
            // previous user and VIP data.
            VpnCache.currentUser = user;
            VpnCache.saveUser(context, user, true);
        }
        running = false;
    }

    // Refresh once twice the rewarded time (or two hours without one) has passed since the last update
    public static boolean needRefresh(Context context) {
        if (running) return false;
        if (!VpnAppUtils.isRemainQueryEnabled(context)) return false;

        long updateTime = VpnPrefs.getUpdateUserInfoTime(context);
        long rewardTime = VpnPrefs.getRewardedTimeMillis(context);
        if (rewardTime > 0) {
            // For example, with 30 minutes of rewarded time a refresh is due 60 minutes after the
            // last update; with none it is due after two hours.
            return System.currentTimeMillis() - updateTime > 2 * rewardTime;
        } else {
            return System.currentTimeMillis() - updateTime > 2 * DateUtils.HOUR_IN_MILLIS;
        }
    }
}
