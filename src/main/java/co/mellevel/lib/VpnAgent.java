package co.mellevel.lib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import ac.network.proxy.ProxyServers;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.ConnectionLogTask;
import co.mellevel.lib.stat.ConnDao;
import co.mellevel.lib.stat.ConnEntity;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.StatRoomDatabase;
import co.mellevel.lib.storage.OpenVpnFiles;
import co.mellevel.lib.storage.VpnAppUtils;
import co.mellevel.lib.storage.VpnCache;
import co.mellevel.lib.storage.VpnPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Entry point of the VPN SDK for the app: picks servers, asks for the VPN consent, starts
 * ACVpnService with the OpenVPN or IKEv2 ("ipsec") client, and tells the registered VpnListeners
 * what the service broadcasts.
 */
public class VpnAgent {
    private static final String KEY_PROTOCOL = "vpn_protocol";
    private static final String KEY_AUTO_SELECT = "auto_select";
    private static final String KEY_SERVER_TYPE = "server_type";

    private static volatile VpnAgent instance;

    private final Context context;
    private final List<VpnListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile VpnServer currentServer;
    private volatile VpnServer connectedServer;
    private volatile long connectedTime;
    private volatile int portIndex;
    private volatile int status;
    private volatile boolean scored;
    private String notificationTitle;

    private VpnAgent(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Loads the API server addresses, the saved user and the cached servers, and starts listening
     * to ACVpnService's broadcasts. Later calls for the same application do nothing.
     */
    public static synchronized void init(Context context) {
        if (instance != null && instance.context == context.getApplicationContext()) {
            return;
        }
        VpnAgent agent = new VpnAgent(context);
        instance = agent;
        ProxyServers.init(agent.context);
        VpnCache.currentUser = VpnCache.loadUser(agent.context);
        agent.loadCachedServers();

        IntentFilter filter = new IntentFilter();
        filter.addAction(OpenVpnFiles.getBroadcastStatusAction(agent.context));
        filter.addAction(OpenVpnFiles.getReplaceValidServerAction(agent.context));
        if (Build.VERSION.SDK_INT >= 33) {
            agent.context.registerReceiver(agent.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            agent.context.registerReceiver(agent.receiver, filter);
        }
    }

    public static VpnAgent getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            init(context);
        }
        return instance;
    }

    private void loadCachedServers() {
        VpnCache.validServers = VpnAppUtils.loadValidServers(context);
        VpnCache.candidateServers = VpnAppUtils.loadValidIpsecServers(context);
        synchronized (VpnCache.serversByGroup) {
            VpnCache.serversByGroup.clear();
            VpnCache.serversByGroup.putAll(VpnAppUtils.loadBackupServers(context));
        }
    }

    public void addListener(VpnListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(VpnListener listener) {
        listeners.remove(listener);
    }

    /**
     * Connects to the server, or with null (or auto-select on, or a server of the other protocol)
     * to the server findServer picks. Without the VPN consent the consent intent goes to the
     * listeners' onBroadcast and nothing starts: the app shows it and calls connect again once
     * granted.
     */
    public void connect(VpnServer server) {
        VpnServer target = server;
        if (target == null || isAutoSelect() || !TextUtils.equals(target.protocol, getProtocol())) {
            target = findServer(server);
        }
        if (target == null) {
            for (VpnListener listener : listeners) {
                listener.onError(-1, "no server");
            }
            return;
        }

        Intent consent = VpnService.prepare(context);
        if (consent != null) {
            for (VpnListener listener : listeners) {
                listener.onBroadcast(consent);
            }
            return;
        }
        for (VpnListener listener : listeners) {
            listener.onPrepared();
        }
        for (VpnListener listener : listeners) {
            listener.onServerSwitch(target);
        }

        currentServer = target;
        status = 2;
        scored = false;
        connectedServer = null;
        connectedTime = 0;
        // ACVpnService refuses to start without a stamp at most 60 s old
        VpnAppUtils.putLongPref(context, "connect_time_stamp", System.currentTimeMillis());

        Intent intent = new Intent(context, ACVpnService.class);
        intent.putExtra("foreground_service", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
        // the first port is the fastest one (VpnServer.setPorts sorts them)
        List<Port> ports = target.getTotalPorts();
        portIndex = 0;
        if (TextUtils.equals(getProtocol(), "ipsec")) {
            intent.putExtra("protocol", "ipsec");
            intent.putExtra("server_address", ports.isEmpty() ? target.host : target.host + ":" + ports.get(0).port);
        } else {
            Port port = ports.isEmpty() ? new Port(target.port, "tcp") : ports.get(0);
            ACVpnService.setOpenVpnConfig(buildOpenVpnConfig(target, port));
            intent.putExtra("protocol", "ov");
            intent.putExtra("connect_port", port);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    private String buildOpenVpnConfig(VpnServer server, Port port) {
        return "client\n"
                + "dev tun\n"
                + "proto " + port.proto + "\n"
                + "remote " + server.host + " " + port.port + "\n"
                + "<auth-user-pass>\n"
                + VpnAppUtils.getOrCreateUserName(context) + "\n"
                + VpnAppUtils.getOrCreateUserPasswd(context) + "\n"
                + "</auth-user-pass>\n";
    }

    /**
     * Ends the tunnel; the service's status broadcast then tells the listeners.
     */
    public void disconnect() {
        ACVpnService.setVpnEnabled(false);
        ACVpnService.cancelNotification(context);
        for (VpnListener listener : listeners) {
            listener.onStopped();
        }
    }

    public boolean isConnected() {
        return ACVpnService.isConnected();
    }

    /**
     * The protocol the next connect uses: "ipsec" only when chosen and strongSwan is enabled for
     * this app and user, otherwise "ov".
     */
    public String getProtocol() {
        if (TextUtils.equals(getSelectedProtocol(), "ipsec") && VpnAppUtils.isStrongSwanEnabled(context)) {
            return "ipsec";
        }
        return "ov";
    }

    public String getSelectedProtocol() {
        return VpnAppUtils.getStringPrefOrDefault(context, KEY_PROTOCOL, "ov");
    }

    public void useOpenVpn() {
        VpnAppUtils.putStringPref(context, KEY_PROTOCOL, "ov");
    }

    public void useIpsec() {
        VpnAppUtils.putStringPref(context, KEY_PROTOCOL, "ipsec");
    }

    public boolean isStrongSwan() {
        return TextUtils.equals(getProtocol(), "ipsec");
    }

    /**
     * The server being connected or in use, null before the first connect.
     */
    public VpnServer getCurrentServer() {
        return currentServer;
    }

    /**
     * The server the agent itself would pick now.
     */
    public VpnServer getSelectedServer() {
        return findServer(null);
    }

    public VpnServer getConnectedServer() {
        return isConnected() ? connectedServer : null;
    }

    public ServerType getConnectedServerType() {
        VpnServer server = getConnectedServer();
        return server != null ? server.serverType : null;
    }

    /**
     * When the server was connected, for the connected server (or null for any); 0 when not
     * connected to it.
     */
    public long getConnectedTime(VpnServer server) {
        VpnServer connected = getConnectedServer();
        if (connected == null || (server != null && !TextUtils.equals(server.host, connected.host))) {
            return 0;
        }
        return connectedTime;
    }

    /**
     * The best server for the protocol in use in the same area as the given one (if any), else the
     * best one of the chosen type; the given one when none is cached.
     */
    public VpnServer findServer(VpnServer server) {
        List<VpnServer> servers = new ArrayList<>(TextUtils.equals(getProtocol(), "ipsec")
                ? VpnCache.candidateServers : VpnCache.validServers);
        Collections.sort(servers);
        ServerType type = getServerType();
        for (VpnServer item : servers) {
            if (server != null && server.isSameArea(item)) {
                return item;
            }
        }
        for (VpnServer item : servers) {
            if (item.serverType == type) {
                return item;
            }
        }
        if (type != ServerType.FREE) {
            // no server of the chosen type: fall back to a free one
            for (VpnServer item : servers) {
                if (item.serverType == ServerType.FREE) {
                    return item;
                }
            }
        }
        return server;
    }

    public void setAutoSelect(boolean autoSelect) {
        VpnAppUtils.getPrefs(context).edit().putBoolean(KEY_AUTO_SELECT, autoSelect).apply();
    }

    public boolean isAutoSelect() {
        return VpnAppUtils.getPrefs(context).getBoolean(KEY_AUTO_SELECT, true);
    }

    public void setServerType(ServerType type) {
        VpnAppUtils.putStringPref(context, KEY_SERVER_TYPE, type.name());
    }

    private ServerType getServerType() {
        try {
            return ServerType.valueOf(VpnAppUtils.getStringPrefOrDefault(context, KEY_SERVER_TYPE,
                    VpnCache.isVip() ? ServerType.VIP.name() : ServerType.FREE.name()));
        } catch (IllegalArgumentException e) {
            return ServerType.FREE;
        }
    }

    public void setNotificationIntent(PendingIntent intent) {
        ACVpnService.setConfigureIntent(intent);
    }

    public void setNotificationTitle(String title) {
        notificationTitle = title;
    }

    public void logEvent(String event) {
        StatAgent.onEvent(context, event);
    }

    public void logEvent(String event, Map<String, String> params) {
        StatAgent.onEventWithParams(context, event, params);
    }

    private void onStatus(int newStatus, String error) {
        VpnServer server = currentServer;
        if (!TextUtils.isEmpty(error)) {
            for (VpnListener listener : listeners) {
                listener.onError(newStatus, error);
            }
            // one result a connect: a failing engine may report more than one error
            if (server != null && !scored) {
                scored = true;
                executor.execute(() -> recordConnect(server, false));
            }
            boolean retry = false;
            for (VpnListener listener : listeners) {
                retry |= listener.shouldRetry(newStatus, error);
            }
            if (retry && server != null) {
                // a failing server is replaced by a backup of its group, off the main thread;
                // the replace_valid_server broadcast then calls onServerSwitch
                final VpnServer failed = server;
                executor.execute(() -> VpnCache.switchServer(context, failed));
            }
            return;
        }
        int oldStatus = status;
        status = newStatus;
        if (newStatus == 8 && oldStatus != 8) {
            connectedServer = server;
            connectedTime = System.currentTimeMillis();
            scored = true;
            executor.execute(() -> recordConnect(server, true));
            for (VpnListener listener : listeners) {
                listener.onConnected(server);
            }
            for (VpnListener listener : listeners) {
                listener.measurePing(server);
            }
            sendConnectionLog(server);
        } else if (newStatus == 0 && oldStatus != 0) {
            connectedServer = null;
            connectedTime = 0;
            for (VpnListener listener : listeners) {
                listener.onConnecting(server);
            }
        }
    }

    /**
     * Keeps the server's connect score in "conns" (loaded back into scoreRecord): a failure lowers
     * it by one, a success restores the default 6. The server's scoreRecord follows, so
     * VpnCache.switchServer, queued after it, sees the new score.
     */
    private void recordConnect(VpnServer server, boolean connected) {
        ConnDao dao = StatRoomDatabase.getInstance(context).connDao();
        ConnEntity conn = dao.findByIp(server.host);
        if (conn == null) {
            conn = new ConnEntity();
            conn.serverIp = server.host;
            conn.score = server.scoreRecord;
        }
        conn.score = connected ? 6 : conn.score - 1;
        conn.connTimes++;
        dao.insert(conn);
        server.scoreRecord = conn.score;
    }

    private void sendConnectionLog(VpnServer server) {
        VpnPrefs.recordDailyConnect(context);
        int count = VpnPrefs.getVisibleConnectCount(context) + 1;
        int daily = VpnPrefs.getDailyConnectCount(context) + 1;
        ConnectionLogTask task = new ConnectionLogTask.Builder(context)
                .setConnectTime(VpnAppUtils.getLongPref(context, "connect_time_stamp"))
                .setConnected(true)
                .setServer(server)
                .setPortIndex(portIndex)
                .setConnCount(count)
                .setDailyConnCount(daily)
                .build();
        if (task != null) {
            executor.execute(task);
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, OpenVpnFiles.getBroadcastStatusAction(context))) {
                onStatus(intent.getIntExtra("status", 0), intent.getStringExtra("error"));
            } else if (TextUtils.equals(action, OpenVpnFiles.getReplaceValidServerAction(context))) {
                VpnServer newServer = (VpnServer) intent.getSerializableExtra("new_server");
                if (newServer != null) {
                    for (VpnListener listener : listeners) {
                        listener.onServerSwitch(newServer);
                    }
                }
            }
        }
    };
}
