/*
 * Runs one server refresh as a prioritized task. run() uses the static running flag so that only
 * one refresh works at a time. refresh() activates the user when none is cached or reactivate was
 * asked, fetches the list with API headers built around a random nonce, and stores the ban flags
 * and areas. pingAndSave() pings every server and fills VpnCache. Results go into VpnCache's
 * static fields and are persisted through VpnAppUtils and VpnPrefs. Progress and failure reach the
 * app only as STEP broadcasts, and every host's delay is reported back at the end.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import ac.network.proxy.ProxyServers;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.net.api.ServerApi;
import co.mellevel.lib.stat.executor.PrioritizedTask;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.util.NetworkUtils;
import co.mellevel.lib.stat.util.StatLogger;
import co.mellevel.lib.storage.OpenVpnFiles;
import co.mellevel.lib.storage.VpnAppUtils;
import co.mellevel.lib.storage.VpnCache;
import co.mellevel.lib.storage.VpnPrefs;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Refreshes the server data: activates the user when needed, fetches the servers from the API,
 * splits them by protocol, pings them and saves the answering ones (two a group; the rest are
 * the group's backups for VpnCache.switchServer). Each stage is broadcast as a STEP on the
 * activate action.
 */
public class NetworkState implements Runnable, PrioritizedTask {
    private static final String TAG = "NetworkState";
    /**
     * At most this many answering servers per area key go to the valid lists. For example, four
     * answering servers in one group give two valid servers and two backups.
     */
    private static final int VALID_PER_GROUP = 2;
    /**
     * Static, so it is shared by every instance: two refreshes never overlap, whichever instances
     * run them.
     */
    private static volatile boolean running = false;
    /**
     * The last application context given to any constructor; isStopped() reads it and answers
     * false until one exists.
     */
    private static volatile Context appContext;

    private final Context context;
    private final Priority priority;
    private final boolean reactivate;

    public NetworkState(Context context, Priority priority) {
        this(context, priority, false);
    }

    /**
     * With reactivate the user is activated again before the servers are fetched.
     */
    public NetworkState(Context context, Priority priority, boolean reactivate) {
        // The application context is kept, so the task never holds on to an activity.
        this.context = context.getApplicationContext();
        this.priority = priority;
        this.reactivate = reactivate;
        appContext = this.context;
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * True when servers of either protocol are loaded.
     */
    public static boolean isNetworkAvailable() {
        return !VpnCache.validServers.isEmpty() || !VpnCache.candidateServers.isEmpty();
    }

    /**
     * True when the device has no connected network.
     */
    public static boolean isStopped() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info == null || !info.isConnected();
    }

    @Override
    public int getPriority() {
        // The position of the Priority constant in its declaration is the number handed to the
        // executor.
        return priority.ordinal();
    }

    @Override
    public void run() {
        // The check and the set happen under the class lock, so when two runs start together only
        // one proceeds; the other returns at once without waiting.
        synchronized (NetworkState.class) {
            if (running) {
                return;
            }
            running = true;
        }
        try {
            refresh();
        } finally {
            // Cleared in finally, so an exception in refresh() can't block every later run.
            running = false;
        }
    }

    private void refresh() {
        ProxyServers.loadConfig(context);
        VpnUser user = VpnCache.currentUser;
        try {
            if (user == null || reactivate) {
                // A null result leaves any previous user in place, and the run continues with it.
                VpnUser activated = VpnAppUtils.activateUser(context);
                if (activated != null) {
                    if (user != null) {
                        // The VIP info of the old user is copied onto the new one before it
                        // replaces the cached user.
                        activated.setVipInfo(user.getVipInfo());
                    }
                    user = activated;
                    VpnCache.currentUser = user;
                    VpnCache.saveUser(context, user, false);
                }
            }
            // Reached when no user was cached and activation failed, so there is no token to fetch
            // with.
            if (user == null) {
                broadcast(STEP.STEP_GET_SERVER_FAILED);
                return;
            }
            // When VipQueryTask says a query is due, it runs on this thread before the servers are
            // fetched.
            if (VipQueryTask.needRefresh(context)) {
                new VipQueryTask(context, user).run();
            }

            JSONObject body = new JSONObject();
            body.put("token", user.userToken);
            body.put("user_id", user.userId);
            body.put("app_type", VpnAppUtils.getAppType(context));
            body.put("country", NetworkUtils.getCountry(context));
            // A fresh random number below 10,000,000 for each request, passed to the header
            // builder.
            String nonce = String.valueOf(new SecureRandom().nextInt(10000000));
            String response = ServerApi.getServers(context, VpnAppUtils.buildApiHeaders(context, nonce), body.toString());
            // A null or empty response ends the run as a fetch failure; the list time and the
            // cached servers stay as they were.
            if (TextUtils.isEmpty(response)) {
                broadcast(STEP.STEP_GET_SERVER_FAILED);
                return;
            }
            // Parsing also stores the ban flags, the user group and the tab name before the list
            // is returned.
            List<VpnServer> servers = parseServers(new JSONObject(response));
            // The list time is stored even when the response held no usable servers.
            VpnPrefs.setServerListTime(context, System.currentTimeMillis());
            broadcast(STEP.STEP_GET_SERVER_FROM_API);

            // Areas are saved from the full list, including servers that may not answer the ping.
            VpnAppUtils.saveServerAreas(context, servers);
            broadcast(STEP.STEP_FILTER_SERVER_SUCCESS);

            pingAndSave(servers);
        } catch (AuthorizeException e) {
            // the saved user is no longer known: the next run activates again
            VpnCache.currentUser = null;
            broadcast(STEP.STEP_GET_SERVER_FAILED);
        } catch (Exception e) {
            StatLogger.error(TAG, "refresh servers failed", e);
            // Any other failure, JSON errors included, is logged and reported the same way as a
            // failed fetch.
            broadcast(STEP.STEP_GET_SERVER_FAILED);
        }
    }

    private List<VpnServer> parseServers(JSONObject root) {
        // A missing ban flag is stored as 0, overwriting any earlier value.
        VpnPrefs.setFreeBanned(context, root.optInt("free_banned", 0));
        VpnPrefs.setVipBanned(context, root.optInt("vip_banned", 0));
        VpnPrefs.setIapBanned(context, root.optInt("iap_banned", 0));
        // user_group is written only when the key is present, while custom_tab_name is always
        // written, as null when it is absent.
        if (root.has("user_group")) {
            VpnPrefs.setUserGroup(context, root.optString("user_group"));
        }
        VpnPrefs.setCustomServerTabName(context, root.optString("custom_tab_name", null));

        List<VpnServer> servers = new ArrayList<>();
        JSONArray array = root.optJSONArray("servers");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Entries that are not objects, or that lack a host, are skipped.
            if (item == null || TextUtils.isEmpty(item.optString("host"))) {
                continue;
            }
            // Defaults for missing fields: country "us", area "", load 0, protocol "ov".
            VpnServer server = new VpnServer(item.optString("country", "us"));
            server.host = item.optString("host");
            server.area = item.optString("area", "");
            server.load = item.optInt("load", 0);
            server.protocol = item.optString("protocol", "ov");
            server.serverType = ServerType.fromType(item.optString("type"));
            // VIP, CUSTOM and UNIFIED all count as VIP servers; a missing or unknown type falls
            // back to FREE and so does not.
            server.isVipServer = server.serverType != ServerType.FREE;
            List<Port> ports = new ArrayList<>();
            JSONArray portArray = item.optJSONArray("ports");
            for (int j = 0; portArray != null && j < portArray.length(); j++) {
                JSONObject portItem = portArray.optJSONObject(j);
                if (portItem != null) {
                    // A missing port number reads as 0 and a missing proto as "tcp"; plugin stays
                    // null when absent.
                    Port port = new Port(portItem.optInt("port"), portItem.optString("proto", "tcp"));
                    port.plugin = portItem.optString("plugin", null);
                    ports.add(port);
                }
            }
            server.setPorts(ports);
            if (!ports.isEmpty()) {
                // The first listed port becomes the server's default; with no ports, the
                // constructor's value is left.
                server.port = ports.get(0).port;
            }
            servers.add(server);
        }
        return servers;
    }

    private void pingAndSave(List<VpnServer> servers) throws JSONException {
        ServerPinger pinger = new ServerPinger();
        for (VpnServer server : servers) {
            pinger.addServer(server);
        }
        // server.delay is read after ping(); a value of 0 or less counts below as no answer.
        pinger.ping();
        VpnPrefs.setPingServerTime(context, System.currentTimeMillis());

        List<VpnServer> ovServers = new ArrayList<>();
        List<VpnServer> ipsecServers = new ArrayList<>();
        Map<String, List<VpnServer>> groups = new HashMap<>();
        JSONArray results = new JSONArray();
        for (VpnServer server : servers) {
            // Every server, answering or not, gets a host/delay entry in the report sent at the
            // end.
            results.put(new JSONObject().put("host", server.host).put("delay", server.delay));
            if (server.delay <= 0) {
                continue;
            }
            // Ports are reworked only for servers that answered; the others are left out of every
            // list.
            server.removeInvalidPorts();
            server.setPorts(server.getTotalPorts());
            // Grouped by the flag:area:type key, so each area and server type competes on its own.
            String key = VpnAppUtils.serverKey(server);
            if (!groups.containsKey(key)) {
                groups.put(key, new ArrayList<VpnServer>());
            }
            groups.get(key).add(server);
        }

        Map<String, List<VpnServer>> backups = new HashMap<>();
        for (Map.Entry<String, List<VpnServer>> entry : groups.entrySet()) {
            List<VpnServer> group = entry.getValue();
            // Sorting uses VpnServer's own ordering, and the first VALID_PER_GROUP after sorting
            // are kept.
            Collections.sort(group);
            for (int i = 0; i < group.size(); i++) {
                VpnServer server = group.get(i);
                // For example, in a sorted group of five, indexes 0 and 1 go to ovServers or
                // ipsecServers by protocol, and indexes 2 to 4 become that key's backups.
                if (i >= VALID_PER_GROUP) {
                    if (!backups.containsKey(entry.getKey())) {
                        backups.put(entry.getKey(), new ArrayList<VpnServer>());
                    }
                    backups.get(entry.getKey()).add(server);
                } else if (TextUtils.equals(server.protocol, "ipsec")) {
                    ipsecServers.add(server);
                } else {
                    ovServers.add(server);
                }
            }
        }
        Collections.sort(ovServers);
        Collections.sort(ipsecServers);
        // Whole lists are swapped in rather than edited, so code holding the old reference keeps
        // an unchanged list.
        VpnCache.validServers = ovServers;
        VpnCache.candidateServers = ipsecServers;
        // serversByGroup is refilled in place under its own lock, so anyone else locking it sees
        // either the old backups or the new ones.
        synchronized (VpnCache.serversByGroup) {
            VpnCache.serversByGroup.clear();
            VpnCache.serversByGroup.putAll(backups);
        }
        VpnAppUtils.saveValidServers(context, ovServers);
        VpnAppUtils.saveValidIpsecServers(context, ipsecServers);
        // Called after serversByGroup has been refilled; it is given no list of its own.
        VpnAppUtils.saveBackupServers(context);

        // There is one broadcast for each non-empty list, so both can fire in one run; the error
        // step fires only when neither list has a server.
        if (!ovServers.isEmpty()) {
            broadcast(STEP.STEP_PING_SERVER_SUCCESS);
        }
        if (!ipsecServers.isEmpty()) {
            broadcast(STEP.STEP_PING_SERVER_SUCCESS_IPSEC);
        }
        if (ovServers.isEmpty() && ipsecServers.isEmpty()) {
            broadcast(STEP.STEP_PING_SERVER_ERROR);
        }

        JSONObject payload = new JSONObject();
        payload.put("results", results);
        // The delay report runs on this same thread, after the lists are saved and broadcast.
        new PingResultTask(context, payload).run();
    }

    private void broadcast(STEP step) {
        // The action comes from OpenVpnFiles for this context, and the STEP travels as the "step"
        // extra.
        Intent intent = new Intent(OpenVpnFiles.getActivateAction(context));
        intent.putExtra("step", step);
        context.sendBroadcast(intent);
    }
}
