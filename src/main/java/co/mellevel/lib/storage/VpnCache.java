/*
 * Holds process-wide server lists, the current user and a VIP flag. Stores the user as JSON in
 * user.dat. On load it checks whether rewarded VIP time has expired. switchServer takes the next
 * candidate from the failing server's group, pings it, and broadcasts the replace action when the
 * candidate answers.
 */
package co.mellevel.lib.storage;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.net.NetworkState;
import co.mellevel.lib.net.ServerPinger;
import co.mellevel.lib.net.STEP;
import co.mellevel.lib.stat.util.JsonHelper;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VpnCache {
    public static List<VpnServer> validServers = new ArrayList<>();
    public static List<VpnServer> candidateServers = new ArrayList<>();
    /**
     * Keyed by VpnAppUtils.serverKey; switchServer removes candidates from the front of each list.
     */
    public static final Map<String, List<VpnServer>> serversByGroup = new HashMap<>();
    /**
     * Set under the class lock, so only one switchServer call replaces a server at a time.
     */
    private static volatile boolean replacing = false;
    private static volatile boolean vip = false;
    /**
     * The last server that was replaced; switchServer ignores further calls for the same host.
     */
    private static VpnServer lastServer;
    public static volatile VpnUser currentUser;

    /**
     * Returns null when the file is missing, the JSON gives no user, userId is 0, or anything
     * throws.
     */
    public static VpnUser loadUser(Context context) {
        String loc = VpnAppUtils.getStoragePath(context, "user.dat");
        File file = new File(loc);
        if (!file.exists()) {
            return null;
        }

        try {
            String json = FileIo.readText(loc, "UTF-8");
            VpnUser user = JsonHelper.fromJson(json, VpnUser.class);
            if (user == null || user.userId == 0) {
                return null;
            }

            vip = user.isVip();

            long rewardMillis = VpnPrefs.getRewardedTimeMillis(context);
            long expireTimeStamp = VpnPrefs.getRewardedTimestamp(context);
            // Example: reward duration 3,600,000 ms, start t, now t + 3,600,001 means the reward
            // has expired. The stored update and ping times are reset to 0, and the user is saved
            // without a broadcast.
            if (vip) {
                // rewarded VIP time has run out
                if (rewardMillis > 0 && expireTimeStamp > 0
                        && System.currentTimeMillis() - expireTimeStamp > rewardMillis) {
                    vip = false;
                    VpnPrefs.setUpdateUserInfoTime(context, 0);
                    VpnPrefs.setPingServerTime(context, 0);
                    VipInfo vipInfo = user.getVipInfo();
                    if (vipInfo != null) {
                        vipInfo.setExpireTime(0);
                    }
                    VpnPrefs.clearRewardState(context);
                    VpnPrefs.setShowRewardExpired(context, true);

                    // cache user
                    saveUser(context, user, false);
                }
            } else {
                // A user who is not VIP but still has reward state gets that state cleared and the
                // expiry notice flagged.
                if (rewardMillis > 0 && expireTimeStamp > 0) {
                    VpnPrefs.clearRewardState(context);
                    VpnPrefs.setShowRewardExpired(context, true);
                }
            }

            return user;
        } catch (Throwable e) {
            e.printStackTrace();
            // just ignore
        }

        return null;
    }

    /**
     * The file name depends on the selected protocol, and only the file's existence is checked.
     */
    public static boolean hasValidServerCache(Context context) {

        String fileName = "server_valid_cached.ser";
        String selectedProtocol = VpnAgent.getInstance(context).getSelectedProtocol();
        if (TextUtils.equals(selectedProtocol, "ipsec")) {
            fileName = "server_valid_cached_ipsec.ser";
        }
        String loc = VpnAppUtils.getStoragePath(context, fileName);
        File file = new File(loc);

        return file.exists();
    }

    /**
     * Returns early for a null server, a scoreRecord of 4 or more, a call on the main thread, or a
     * stopped network.
     */
    public static void switchServer(final Context context, final VpnServer oldServer) {
        if (oldServer == null || oldServer.scoreRecord >= 4 || Looper.getMainLooper() == Looper.myLooper()
                || NetworkState.isStopped()) {
            return;
        }

        if (lastServer != null && TextUtils.equals(lastServer.host, oldServer.host)) {
            return;
        }

        // The check and the set happen under one lock, so a second caller sees true and returns;
        // the flag is cleared at the end.
        synchronized (VpnCache.class) {
            if (replacing) {
                return;
            }

            replacing = true;
        }
        String key = VpnAppUtils.serverKey(oldServer);
        List<VpnServer> candidates = serversByGroup.get(key);
        if (candidates != null && !candidates.isEmpty()) {
            // The candidate is removed from its list before the ping, so it is used up even if it
            // fails to answer.
            VpnServer newServer = candidates.remove(0);
            VpnAppUtils.saveBackupServers(context);

            ServerPinger pinger = new ServerPinger();
            pinger.addServer(newServer);
            pinger.ping();

            // Only a positive ping delay, with the network still running, leads to the broadcast
            // and updates lastServer.
            if (newServer.delay > 0 && !NetworkState.isStopped()) {
                lastServer = oldServer;

                Intent intent = new Intent(OpenVpnFiles.getReplaceValidServerAction(context));
                intent.putExtra("old_server", oldServer);
                intent.putExtra("new_server", newServer);
                context.sendBroadcast(intent);
            }
        }

        replacing = false;
    }

    public static boolean isVip() {
        return vip;
    }

    /**
     * vip is updated before the write, so isVip changes even if writing the file fails. With
     * notify set, it broadcasts the activate action with STEP_REFRESH_USER_INFO.
     */
    public static void saveUser(Context context, VpnUser user, boolean notify) {
        if (user == null) {
            return;
        }

        String loc = VpnAppUtils.getStoragePath(context, "user.dat");

        try {
            vip = user.isVip();
            FileIo.writeText(loc, new Gson().toJson(user), "UTF-8");

            if (notify) {
                Intent intent = new Intent(OpenVpnFiles.getActivateAction(context));
                intent.putExtra("step", STEP.STEP_REFRESH_USER_INFO);
                context.sendBroadcast(intent);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
