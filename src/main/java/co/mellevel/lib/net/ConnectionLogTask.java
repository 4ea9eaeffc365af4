/*
 * Builds and uploads one connection log record describing the server, port and timing of a VPN
 * connect attempt. The Builder checks its inputs and returns null when they are incomplete or out
 * of range. Otherwise run() stores changed connect counters in preferences, then
 * submitConnectionLog() assembles a JSON payload for the cached current user, sends it with the
 * app's User-Agent, and records start and success stat events.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;

import ac.network.proxy.ProxyServers;
import co.mellevel.lib.storage.VpnAppUtils;
import co.mellevel.lib.storage.VpnCache;
import co.mellevel.lib.storage.VpnPrefs;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.net.api.ServerApi;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.executor.PrioritizedTask;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.util.NetworkUtils;
import co.mellevel.lib.stat.util.StatLogger;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionLogTask implements Runnable, PrioritizedTask {

    private static final String TAG = ConnectionLogTask.class.getSimpleName();
    /**
     * Counters last written by any task in this process; run() compares against them so
     * preferences are written only when a count changes, and because they start at 0 a first count
     * of 0 is never written.
     */
    private static int lastConnCount = 0;
    private static int lastDailyConnCount = 0;

    private Context context;
    private Priority priority;
    private long connTime;
    private String protocol;
    private String host;
    private int port;
    private int connCount;
    private int dailyConnCount;
    private String plugin;

    private ConnectionLogTask(Context context, long connTime, String host, String protocol, int port, int connCount, int dailyConnCount, String plugin) {
        this.context = context.getApplicationContext();
        this.connTime = connTime;
        this.host = host;
        this.protocol = protocol;
        this.port = port;
        this.connCount = connCount;
        this.dailyConnCount = dailyConnCount;
        this.plugin = plugin;
        this.priority = Priority.NORMAL;
    }

    // Base64 of "installerPackage#packageName"
    private String buildInstallerInfo() {
        // Falls back to "unknown" when the package manager reports no installer, giving "unknown#"
        // followed by the package name before encoding.
        String str = "unknown";
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        if (!TextUtils.isEmpty(installer)) {
            str = installer;
        }

        str += "#";
        str += context.getPackageName();
        // NO_WRAP keeps the encoded value on a single line with no trailing newline inside the
        // JSON string.
        return Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
    }

    private boolean isJsonText(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        // Text counts as JSON when it parses as an object or, failing that, as an array; null or
        // empty text is rejected before any parsing.
        try {
            new JSONObject(text);
        } catch (JSONException e) {
            try {
                new JSONArray(text);
            } catch (JSONException e2) {
                return false;
            }
        }

        return true;
    }

    private JSONObject buildPayload(VpnUser vpnUser) {
        // The advertising ID is fetched and encoded only when no cached value exists, and cached
        // only when encoding yields a non-empty string so later tasks reuse it; any failure leaves
        // playId empty and the field is omitted.
        String playId = VpnAppUtils.getStringPref(context, "play_service_id");
        if (TextUtils.isEmpty(playId)) {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                playId = adInfo.getId();
                playId = NetworkUtils.encodeId(playId);
                if (!TextUtils.isEmpty(playId)) {
                    VpnAppUtils.putStringPref(context, "play_service_id", playId);
                }
            } catch (Exception e) {
            }
        }

        try {
            JSONObject payload = new JSONObject();
            payload.put("token", vpnUser.userToken);
            payload.put("user_id", vpnUser.userId);
            payload.put("is_vip", vpnUser.isVip());
            payload.put("user_country", NetworkUtils.getSimCountry(context));
            payload.put("host", host);
            payload.put("protocol", protocol);
            payload.put("port", port);
            payload.put("isWifi", NetworkUtils.isWifi(context));
            payload.put("version_name", NetworkUtils.getVersionName(context));
            payload.put("version_code", NetworkUtils.getVersionCode(context));
            payload.put("channel_name", "google_play");
            payload.put("system_language", Locale.getDefault().toString());
            payload.put("conn_time", connTime);
            payload.put("app_type", VpnAppUtils.getAppType(context));
            if (!TextUtils.isEmpty(plugin)) payload.put("plugin", plugin);
            if (!TextUtils.isEmpty(playId)) payload.put("play_service_id", playId);
            // Zero counts are left out of the payload instead of being sent as 0.
            if (this.connCount > 0) {
                payload.put("conn_count", connCount);
            }
            if (this.dailyConnCount > 0) {
                payload.put("daily_conn_count", dailyConnCount);
            }
            payload.put("installer", buildInstallerInfo());
            String group = VpnPrefs.getUserGroup(context);
            if (!TextUtils.isEmpty(group)) {
                payload.put("user_group", group);
            }
            return payload;
        } catch (Throwable e2) {
            StatLogger.error(TAG, "SubmitConnTask Exception", e2);
        }
        return null;
    }

    private void submitConnectionLog() {
        ProxyServers.loadConfig(context);
        try {
            // The cached user is read at run time rather than at build(); if it has become null,
            // buildPayload fails inside its catch, logs, and returns null.
            JSONObject payload = buildPayload(VpnCache.currentUser);
            if (payload == null) return;
            StatAgent.onEvent(context, "report_connection_log_start");
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", VpnAppUtils.getUserAgent(context));
            String body = ServerApi.sendConnLog(context, headers, payload.toString());
            // Success is counted only when the response body parses as JSON; a null or non-JSON
            // body leaves just the start event.
            if (isJsonText(body)) {
                StatAgent.onEvent(context, "report_connection_log_success");
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public int getPriority() {
        return priority.ordinal();
    }

    @Override
    public void run() {
        if (connCount != lastConnCount) {
            VpnPrefs.setVisibleConnectCount(context, connCount);
        }
        if (dailyConnCount != lastDailyConnCount) {
            VpnPrefs.setDailyConnectCount(context, dailyConnCount);
        }
        lastConnCount = connCount;
        lastDailyConnCount = dailyConnCount;
        submitConnectionLog();
    }

    /**
     * This Builder stores the context as given; the task constructor converts it to the
     * application context.
     */
    public static class Builder {
        private Context context;
        private long connectTime;
        private int connCount;
        private int dailyConnCount;
        private VpnServer server;
        private int portIndex;
        private boolean connected;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setConnectTime(long connectTime) {
            this.connectTime = connectTime;
            return this;
        }

        public Builder setPortIndex(int portIndex) {
            this.portIndex = portIndex;
            return this;
        }

        public Builder setConnCount(int connCount) {
            this.connCount = connCount;
            return this;
        }

        public Builder setServer(VpnServer server) {
            this.server = server;
            return this;
        }

        public Builder setDailyConnCount(int connCount) {
            this.dailyConnCount = connCount;
            return this;
        }

        public Builder setConnected(boolean connected) {
            this.connected = connected;
            return this;
        }

        public ConnectionLogTask build() {
            // Without a recorded connect time or a cached user no task is built, so callers must
            // handle a null result.
            if (connectTime == 0 || VpnCache.currentUser == null) return null;

            long connTime = 0;
            // A connected report needs an elapsed time within one minute: a connect time 5000 ms
            // ago gives 5000, while 90000 ms ago or a future time returns null. Otherwise the
            // value is connectTime minus now, e.g. -5000 for a connect time 5000 ms in the past.
            if (connected) {
                connTime = System.currentTimeMillis() - connectTime;
                if (connTime < 0 || connTime > DateUtils.MINUTE_IN_MILLIS) return null;
            } else {
                connTime = connectTime - System.currentTimeMillis();
            }
            // The port index must address an existing entry of the server's port list, or no task
            // is built.
            if (server == null || server.getTotalPorts() == null || portIndex < 0 || portIndex >= server.getTotalPorts().size()) {
                return null;
            }
            Port port = server.getTotalPorts().get(portIndex);

            // Servers whose protocol is "ipsec" are reported as "IKEv2"; all others report the
            // chosen port's own protocol string.
            String proto = TextUtils.equals(server.protocol, "ipsec") ? "IKEv2" : server.getTotalPorts().get(portIndex).proto;
            return new ConnectionLogTask(context, connTime, server.host, proto, port.port, connCount, dailyConnCount, port.plugin);
        }
    }
}
