/*
 * Android VpnService that runs either an OpenVPN client or, for the "ipsec" protocol, a StrongSwan
 * client loaded by reflection. It reports their progress through a foreground notification and
 * status broadcasts. onStartCommand picks the client from the intent's "protocol" extra, and the
 * clients report back through onStatusChanged and onErrorReceived, which drop reports for any
 * protocol other than the last one started. Static state (activeInstance, connected, active and
 * the socket registries) lets static helpers reach the running service; activeInstance is set in
 * onCreate and cleared in onDestroy. Traffic callbacks drive the notification's traffic text, a
 * one-off flow report and exponentially spaced timer broadcasts.
 */
package co.mellevel.lib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import co.mellevel.lib.model.Port;
import co.mellevel.lib.openvpn.OpenVpnClient;
import co.mellevel.lib.openvpn.OpenVpnConfig;
import co.mellevel.lib.openvpn.OpenVpnListener;
import co.mellevel.lib.stat.util.StatLogger;
import co.mellevel.lib.storage.OpenVpnFiles;
import co.mellevel.lib.storage.TrafficMonitor;
import co.mellevel.lib.storage.VpnAppUtils;
import co.mellevel.lib.storage.VpnPrefs;
import co.mellevel.lib.strongswan.StrongSwanClient;
import co.mellevel.lib.vpnsdk.R;

import com.crashlytics.android.Crashlytics;

import java.net.DatagramSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ACVpnService extends VpnService implements TrafficMonitor.TrafficListener, OpenVpnListener {

    private static final String CHANNEL_ID = "VPN Service";
    private static final int NOTIFICATION_ID = 1000;
    /**
     * Keyed by the requester object passed to registerSocket. Guarded by socketLock, and a
     * requester's whole list is dropped at once by unregisterSockets.
     */
    private static final Map<Object, List<Socket>> openSockets = new HashMap<>();
    private static final Map<Object, List<DatagramSocket>> openDatagramSockets = new HashMap<>();
    /**
     * Target class of the notification's content intent, set through setServiceClass. If building
     * the intent fails, the notification gets no content intent.
     */
    private static Class serviceClass;
    private static PendingIntent configureIntent;
    /**
     * True only while the last accepted status was 8. It is static so isConnected and
     * cancelNotification can read it without an instance.
     */
    private static volatile boolean connected = false;
    private static ACVpnService activeInstance;
    /**
     * Marks a connection attempt in progress: set on a successful start and on status 9, cleared
     * on status 8 and on failed starts. While it is false, updateNotification drops unforced
     * updates for any status except 8.
     */
    private static volatile boolean active = false;
    private static final Object socketLock = new Object();

    private volatile OpenVpnClient openVpnClient;
    private volatile StrongSwanClient strongSwanClient;
    private Handler handler;
    private LocalBinder binder;
    private ConnectivityReceiver connectivityReceiver;

    public volatile boolean showTraffic = false;
    /**
     * Whether the tunnel is still wanted. Its inverse is passed to OpenVpnClient.stop, and when it
     * is false an unforced status-0 update takes the service out of the foreground.
     */
    public volatile boolean wantConnected = true;
    /**
     * Zero means retry timing is off. It is set when status 8 arrives and reset to 0 on any other
     * status.
     */
    private long lastRetryTime = 0;
    private int retryCount = 0;
    /**
     * Nonzero only between a status 8 and the single network-flow report sent after a minute.
     */
    private long lastTrafficCheck = 0;
    /**
     * Defaults to "ov" and is replaced by each start intent's "protocol" extra. If that extra is
     * null, the OpenVPN branch runs.
     */
    private String protocol = "ov";
    private volatile boolean notificationEnabled;
    /**
     * Last accepted status, reused when applyNotificationEnabled redraws the notification.
     */
    private int status = 0;
    /**
     * Counts consecutive NullPointerExceptions while posting the notification. It is reset after
     * each successful post.
     */
    private AtomicInteger errorCount = new AtomicInteger(0);
    /**
     * Drawable ids found by name at creation. A key is absent when the app has no drawable of that
     * name.
     */
    private Map<String, Integer> statusIcons = new HashMap<>();

    /**
     * Last title and text given to updateNotification. They are kept even while notifications are
     * off, so re-enabling can redraw them.
     */
    private String notificationTitle;
    private String notificationText;

    private static synchronized void setActiveInstance(ACVpnService inst) {
        activeInstance = inst;
    }

    /**
     * getIdentifier returns 0 for a missing resource, so only existing drawables are stored.
     * applyNotificationIcon falls back between these four keys.
     */
    private void loadStatusIcons() {
        int eligibleRes = getResources().getIdentifier("icon_vpn_status_connected", "drawable", getPackageName());
        if (eligibleRes > 0) {
            statusIcons.put("connected", eligibleRes);
        }

        eligibleRes = getResources().getIdentifier("icon_vpn_status_connected_rtl", "drawable", getPackageName());
        if (eligibleRes > 0) {
            statusIcons.put("connected_rtl", eligibleRes);
        }

        eligibleRes = getResources().getIdentifier("icon_vpn_status_connecting", "drawable", getPackageName());
        if (eligibleRes > 0) {
            statusIcons.put("connecting", eligibleRes);
        }

        eligibleRes = getResources().getIdentifier("icon_vpn_status_connecting_rtl", "drawable", getPackageName());
        if (eligibleRes > 0) {
            statusIcons.put("connecting_rtl", eligibleRes);
        }
    }

    public static ACVpnService getInstance() {
        return activeInstance;
    }

    /**
     * Any exception yields null, and the notification is then built without a content intent.
     */
    private PendingIntent createContentIntent() {
        try {
            final Intent intent = new Intent(getBaseContext(), serviceClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            //noinspection ResultOfMethodCallIgnored
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            return pendingIntent;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Requires a live instance as well as the flag, so a flag left true after onDestroy still
     * reads as disconnected.
     */
    public static synchronized boolean isConnected() {
        ACVpnService instance = activeInstance;
        return instance != null && connected;
    }

    public static synchronized boolean isOpenVpnActive() {
        ACVpnService instance = activeInstance;
        return instance != null && instance.openVpnClient != null && instance.openVpnClient.isRunning();
    }

    /**
     * Treats the stored stamp as milliseconds. A start passes only within 60 000 ms of it: a stamp
     * at t passes at t+59 s and fails at t+61 s. A stored 0 always fails.
     */
    public boolean isRecentlyConnected() {
        long connectedTime = VpnAppUtils.getLongPref(ACVpnService.this, "connect_time_stamp");
        return connectedTime != 0 && System.currentTimeMillis() - connectedTime <= 60000;
    }

    /**
     * Protects every registered socket of both kinds. socketLock is held so concurrent register or
     * unregister calls cannot change the maps during the walk.
     */
    public void protectOpenSockets() {
        synchronized (socketLock) {
            Collection<List<DatagramSocket>> opened = openDatagramSockets.values();
            for (List<DatagramSocket> sockets : opened) {
                for (DatagramSocket sock : sockets) {
                    this.protect(sock);
                }
            }
            Collection<List<Socket>> openedSockets = openSockets.values();
            for (List<Socket> sockets : openedSockets) {
                for (Socket sock : sockets) {
                    this.protect(sock);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only the action from OpenVpnFiles.getBindServiceAction gets the LocalBinder. Any other
        // action gets VpnService's default binding.
        String action = intent.getAction();
        if (action != null && action.equals(OpenVpnFiles.getBindServiceAction(this))) {
            return binder;
        } else {
            return super.onBind(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Read before setActiveInstance runs, so isNotificationEnabled falls back to the stored
        // preference here unless an earlier instance is still registered.
        this.notificationEnabled = isNotificationEnabled(this);
        TrafficMonitor.addListener(this);
        setActiveInstance(this);
        binder = new LocalBinder();
        handler = new Handler();
        connectivityReceiver = new ConnectivityReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Connectivity changes are forwarded to the OpenVPN client by ConnectivityReceiver.
        registerReceiver(connectivityReceiver, filter);

        loadStatusIcons();
    }

    @Override
    public void onDestroy() {
        if (connectivityReceiver != null) {
            try {
                unregisterReceiver(connectivityReceiver);
            } catch (Throwable e) {
                //ignore
            }
            connectivityReceiver = null;
        }
        TrafficMonitor.removeListener(this);
        // wantConnected is cleared first so disconnect passes true as the second argument of
        // OpenVpnClient.stop.
        wantConnected = false;
        disconnect(false);
        setActiveInstance(null);
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        // Called when the system revokes the VPN. Logs which protocol was running, then
        // disconnects with expired set to true.
        Map<String, String> data = new HashMap<>();
        if (TextUtils.equals(protocol, "ipsec")) {
            data.put("protocol", "ipsec");
        } else {
            data.put("protocol", "ov");
        }
        VpnAgent.getInstance(this).logEvent("vpn_5_unactive_disconnect", data);
        wantConnected = false;
        disconnect(true);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts a sticky service; here the service stops
        // instead of reconnecting.
        if (intent == null) {
            active = false;
            stopSelf();
            return START_NOT_STICKY;
        }

        protocol = intent.getStringExtra("protocol");
        boolean startForeground = intent.getBooleanExtra("foreground_service", false);

        if (TextUtils.equals(protocol, "ipsec")) {
            try {
                if (strongSwanClient == null) {
                    // The StrongSwan client is created by class name with this service as its
                    // constructor argument. A missing class, a failed constructor or an object of
                    // the wrong type reports status 0 for ipsec and returns START_NOT_STICKY.
                    Class clientClass = Class.forName("co.mellevel.lib.strongswan.CharonVpnServiceProxy");
                    Object clientObj = clientClass.getConstructor(ACVpnService.class).newInstance(this);
                    if (clientObj instanceof StrongSwanClient) {
                        strongSwanClient = (StrongSwanClient) clientObj;
                    }
                }

                if (strongSwanClient == null) {
                    active = false;
                    VpnAgent.getInstance(this).disconnect();
                    onStatusChanged("ipsec", 0);
                    return START_NOT_STICKY;
                }
            } catch (Throwable e) {
                active = false;
                VpnAgent.getInstance(this).disconnect();
                onStatusChanged("ipsec", 0);
                return START_NOT_STICKY;
            }

            // For ipsec only the target server is handed to the client. If the request is not
            // recent, control falls through to the shared failure path below.
            if (isRecentlyConnected()) {
                wantConnected = true;
                active = true;
                String server = intent.getStringExtra("server_address");
                strongSwanClient.setNextServer(server);
                String title = getStateText(2);
                // Status 2 maps to the default "starting" text. force carries the
                // foreground_service extra, so a service started in the foreground posts its
                // notification even when notifications are off.
                updateNotification(title, title, 2, startForeground);
                return START_STICKY_COMPATIBILITY;
            }
        } else {
            Port connectPort = (Port) intent.getSerializableExtra("connect_port");
            if (openVpnClient == null) {
                openVpnClient = new OpenVpnClient(this, handler);
            }
            openVpnClient.setEnabled(true);

            // Because of &&, start is attempted only when the request is recent. A stale request
            // leaves the client enabled but not started.
            if (isRecentlyConnected() && openVpnClient.start(connectPort)) {
                wantConnected = true;
                active = true;
                String title = getStateText(2);
                updateNotification(title, title, 2, startForeground);
                return START_STICKY_COMPATIBILITY;
            }
        }

        // Shared failure path. When started as a foreground service, the notification is still
        // posted through startForeground and then removed at once.
        active = false;
        if (startForeground) {
            String title = getStateText(2);
            updateNotification(title, title, 2, true);
            stopForeground(true);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean protect(int socket) {
        StatLogger.info("ACVpnService", "Protecting fd out of VPN:" + socket);
        return super.protect(socket);
    }

    @Override
    public void onTrafficChanged(long downloadTotal, long uploadTotal, long downloadSpeed, long uploadSpeed) {
        // Speeds are halved before formatting. For example, downloadSpeed 2000 becomes 1000 bytes,
        // then 8000 bits, shown as "↓8.0 kbit/s" followed by the total. Status 8 is passed so the
        // update is not dropped while active is false.
        if (showTraffic) {
            String info = String.format("↓%2$s/s %1$s - ↑%4$s/s %3$s", formatTraffic(downloadTotal, false), formatTraffic(downloadSpeed / 2, true), formatTraffic(uploadTotal, false), formatTraffic(uploadSpeed / 2, true));
            updateNotification(info, null, 8, false);
        }

        // Fires once, on the first traffic callback more than 60 s after status 8.
        // lastTrafficCheck is then zeroed and only set again by the next status 8.
        if (connected && lastTrafficCheck != 0 && System.currentTimeMillis() - lastTrafficCheck > 60 * 1000) {
            VpnAppUtils.reportNetworkFlow(ACVpnService.this, downloadTotal);
            lastTrafficCheck = 0;
        }

        // The wait between timer broadcasts doubles each round: 30 s, 60 s, 120 s, then stays at
        // 240 s because retryCount stops at 3. For example, retryCount 2 needs 30000·4 = 120 000
        // ms since the last broadcast.
        if (connected && lastRetryTime != 0 && System.currentTimeMillis() - lastRetryTime > 30000.0 * Math.pow(2.0, retryCount)) {
            if (retryCount < 3) {
                retryCount++;
            }
            Intent intent = new Intent(OpenVpnFiles.getTimerTaskAction(this));
            sendBroadcast(intent);

            lastRetryTime = System.currentTimeMillis();
        }
    }

    /**
     * Does nothing without a live instance. For either value, the OpenVPN client is disabled and
     * the connection torn down. The flag only sets wantConnected and active, and so what
     * OpenVpnClient.stop is told about the stop being wanted.
     */
    public static synchronized void setVpnEnabled(boolean enable) {
        if (activeInstance != null) {
            activeInstance.wantConnected = enable;
            active = enable;
            try {
                if (activeInstance.openVpnClient != null) {
                    activeInstance.openVpnClient.setEnabled(false);
                }
                activeInstance.disconnect(false);
            } catch (Exception e) {
                //ignore
            }
        }
    }

    /**
     * A live instance's in-memory flag takes precedence over the stored preference, which defaults
     * to true.
     */
    public static boolean isNotificationEnabled(Context context) {
        if (activeInstance != null) {
            return activeInstance.notificationEnabled;
        } else {
            return VpnPrefs.isNotificationEnabled(context, true);
        }
    }

    public VpnService.Builder createBuilder() {
        VpnService.Builder builder = new VpnService.Builder();
        builder.setSession(getString(R.string.app_name));
        builder.setConfigureIntent(configureIntent);
        return builder;
    }

    /**
     * Speeds are converted to bits and scaled by 1000, totals by 1024, and the exponent picks the
     * prefix letter. For 1536 bytes, exp = floor(log 1536 / log 1024) = 1, prefix 'K' and
     * 1536/1024 = 1.5, giving "1.5 KB" with the default locale's decimal mark. Values below the
     * unit print raw, like "500 B".
     */
    public static String formatTraffic(long size, boolean isSpeed) {
        if (isSpeed) {
            size *= 8;
        }
        long unit = isSpeed ? 1000 : 1024;
        if (size < unit) return size + (isSpeed ? " bit" : " B");
        int exp = (int) (Math.log(size) / Math.log(unit));
        String pre = (isSpeed ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";
        if (isSpeed) {
            return String.format(Locale.getDefault(), "%.1f %sbit", size / Math.pow(unit, exp), pre);
        } else {
            return String.format(Locale.getDefault(), "%.1f %sB", size / Math.pow(unit, exp), pre);
        }
    }

    /**
     * Title and message are stored before any early return. Unforced calls then stop at three
     * checks. Notifications off: nothing happens. No attempt active and status not 8: the service
     * leaves the foreground. Status 0: it leaves the foreground only if the tunnel is no longer
     * wanted. force skips all three.
     */
    public void updateNotification(String title, String message, int status, boolean force) {
        this.notificationTitle = title;
        this.notificationText = message;

        if (!notificationEnabled && !force) {
            return;
        }

        NotificationManager mNotificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationMgr == null) return;

        if (!active && status != 8 && !force) {
            stopForeground(true);
            return;
        }

        if (status == 0 && !force) {
            if (!wantConnected) {
                stopForeground(true);
            }
            return;
        }

        try {
            // Notification channels are required from Android 8
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = mNotificationMgr.getNotificationChannel(CHANNEL_ID);
                if (channel == null) {
                    String channelName = getString(R.string.channel_connection_status_name);
                    String channelDescription = getString(R.string.channel_connection_status_description);
                    channel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
                    channel.setDescription(channelDescription);
                    channel.enableLights(false);
                    channel.enableVibration(false);
                    channel.setShowBadge(false);
                    mNotificationMgr.createNotificationChannel(channel);
                }
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            applyNotificationIcon(builder, status);
            builder.setContentTitle(title);
            builder.setOngoing(true);
            builder.setOnlyAlertOnce(true);
            builder.setColor(getResources().getColor(R.color.notification_bg_color));
            builder.setContentIntent(createContentIntent());
            builder.setWhen(0L);
            builder.setPriority(Notification.PRIORITY_LOW);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setCategoryService(builder);
            }

            if (!TextUtils.isEmpty(message)) {
                builder.setContentText(message);
            }

            Notification notification = builder.build();
            // notify and startForeground use the same id, so a single notification is updated in
            // place.
            mNotificationMgr.notify(NOTIFICATION_ID, notification);
            startForeground(NOTIFICATION_ID, notification);
            errorCount.set(0);
        } catch (Throwable e) {
            // Three consecutive NullPointerExceptions turn notifications off for this instance
            // without saving the choice. Any other error is only reported to Crashlytics.
            if (e instanceof NullPointerException) {
                if (errorCount.incrementAndGet() >= 3) {
                    applyNotificationEnabled(this, false, false);
                }
            } else {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Cancels only when nothing is connected and no attempt is active, so a live VPN notification
     * stays.
     */
    static void cancelNotification(Context context) {
        if (!connected && !active) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                try {
                    manager.cancel(NOTIFICATION_ID);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Status 8 uses the connected icon, and every other status prefers the connecting icon,
     * falling back to the connected one. Right-to-left layouts try the _rtl variant first. If no
     * stored drawable matches, no small icon is set here.
     */
    private void applyNotificationIcon(NotificationCompat.Builder builder, int status) {
        boolean isRtl = getResources().getBoolean(R.bool.is_right_to_left);

        switch (status) {
            case 8:
                builder.setSubText(getString(R.string.state_connected));


                if (!statusIcons.isEmpty()) {
                    if (isRtl) {
                        if (statusIcons.containsKey("connected_rtl")) {
                            builder.setSmallIcon(statusIcons.get("connected_rtl"));
                        } else if (statusIcons.containsKey("connected")) {
                            builder.setSmallIcon(statusIcons.get("connected"));
                        }
                    } else {
                        if (statusIcons.containsKey("connected")) {
                            builder.setSmallIcon(statusIcons.get("connected"));
                        }
                    }
                }
                break;

            default:
                builder.setSubText(getString(R.string.state_connecting));

                if (!statusIcons.isEmpty()) {
                    if (isRtl) {
                        if (statusIcons.containsKey("connecting_rtl")) {
                            builder.setSmallIcon(statusIcons.get("connecting_rtl"));
                        } else if (statusIcons.containsKey("connecting")) {
                            builder.setSmallIcon(statusIcons.get("connecting"));
                        } else if (statusIcons.containsKey("connected_rtl")) {
                            builder.setSmallIcon(statusIcons.get("connected_rtl"));
                        } else if (statusIcons.containsKey("connected")) {
                            builder.setSmallIcon(statusIcons.get("connected"));
                        }
                    } else {
                        if (statusIcons.containsKey("connecting")) {
                            builder.setSmallIcon(statusIcons.get("connecting"));
                        } else if (statusIcons.containsKey("connected")) {
                            builder.setSmallIcon(statusIcons.get("connected"));
                        }
                    }
                }
                break;
        }
    }

    /**
     * Status 1, 2, 3, 9 and any other unlisted code fall to the default "starting" text.
     */
    private String getStateText(int state) {
        switch (state) {
            case 0:
                return getString(R.string.state_disconnected);
            case 10:
                return getString(R.string.state_wait);
            case 5:
            case 6:
                return getString(R.string.state_auth);
            case 7:
                return getString(R.string.state_get_config);
            case 4:
                return getString(R.string.state_connecting);
            case 8:
                return getString(R.string.state_connected);
            default:
                return getString(R.string.state_starting);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setCategoryService(NotificationCompat.Builder builder) {
        builder.setCategory(Notification.CATEGORY_SERVICE);
        builder.setLocalOnly(true);
    }

    public static void setServiceClass(Class cls) {
        serviceClass = cls;
    }

    public static synchronized void setConfigureIntent(PendingIntent intent) {
        configureIntent = intent;
    }

    /**
     * A null config leaves the previous OpenVpnConfig.config unchanged.
     */
    public static synchronized void setOpenVpnConfig(String config) {
        if (config != null) {
            OpenVpnConfig.config = config;
        }
    }

    public String getProtocol() {
        return protocol;
    }

    public static void setNotificationEnabled(Context context, boolean enabled) {
        applyNotificationEnabled(context, enabled, true);
    }

    /**
     * Disabling removes the foreground notification at once. Enabling redraws the last stored
     * title, text and status, but only when a title was stored. With store false, as after
     * repeated notification errors, only the live instance changes.
     */
    public static void applyNotificationEnabled(Context context, boolean enable, boolean store) {
        if (activeInstance != null) {
            activeInstance.notificationEnabled = enable;
            if (!enable) {
                activeInstance.stopForeground(true);
            } else if (!TextUtils.isEmpty(activeInstance.notificationTitle)) {
                activeInstance.updateNotification(activeInstance.notificationTitle, activeInstance.notificationText, activeInstance.status, false);
            }
        }

        if (store) {
            VpnPrefs.setNotificationEnabled(context, enable);
        }
    }

    /**
     * connected is cleared before taking the lock, so isConnected reports false at once. The
     * OpenVPN client is stopped, while the StrongSwan client only has its next server cleared.
     */
    public void disconnect(boolean expired) {
        connected = false;
        synchronized (this) {
            if (openVpnClient != null) {
                openVpnClient.stop(expired, !wantConnected);
            }
            if (strongSwanClient != null) {
                strongSwanClient.setNextServer(null);
            }
        }
    }

    @Override
    public void onStatusChanged(String protocol, int status) {
        // Reports for a protocol other than the last one started are dropped, so the other client
        // cannot change this service's state.
        if (!TextUtils.equals(this.protocol, protocol)) {
            return;
        }

        StatLogger.info("ACVpnService", "Current status:" + status);
        this.status = status;

        // Status 8 starts the traffic display and the retry and flow-report timers, and any other
        // status stops them. active is cleared on 8 because updateNotification lets status 8
        // through anyway; status 9 sets it so its notification is shown.
        if (status == 8) {
            showTraffic = true;
            active = false;
            lastRetryTime = System.currentTimeMillis();
            retryCount = 0;
            lastTrafficCheck = System.currentTimeMillis();
        } else {
            showTraffic = false;
            lastRetryTime = 0;
            lastTrafficCheck = 0;

            if (status == 9) {
                active = true;
            }
        }

        String stateText = getStateText(status);
        updateNotification(stateText, stateText, status, false);
        connected = status == 8;

        Intent intent = new Intent(OpenVpnFiles.getBroadcastStatusAction(this));
        intent.putExtra("status", status);
        intent.putExtra("protocol", protocol);
        sendBroadcast(intent);

        // Status 0 fully stops OpenVPN, but for ipsec only clears the next server.
        if (status == 0) {
            if (TextUtils.equals(protocol, "ov")) {
                disconnect(false);
            } else if (strongSwanClient != null) {
                strongSwanClient.setNextServer(null);
            }
        }
    }

    @Override
    public void onErrorReceived(String protocol, int status, String errMsg) {
        if (!TextUtils.equals(this.protocol, protocol)) {
            return;
        }

        StatLogger.error("ACVpnService", status + " error:" + errMsg);
        Intent intent = new Intent(OpenVpnFiles.getBroadcastStatusAction(this));
        intent.putExtra("status", status);
        intent.putExtra("error", errMsg);
        intent.putExtra("protocol", protocol);
        sendBroadcast(intent);
    }

    /**
     * A socket already listed for this requester is ignored, so each is added and protected once.
     * Without a live instance it is stored unprotected until protectOpenSockets runs.
     */
    public static void registerDatagramSocket(Object requester, DatagramSocket socket) {
        synchronized (socketLock) {
            if (!openDatagramSockets.containsKey(requester)) {
                openDatagramSockets.put(requester, new ArrayList<DatagramSocket>());
            }
            List<DatagramSocket> sockets = openDatagramSockets.get(requester);
            if (!sockets.contains(socket)) {
                sockets.add(socket);

                if (activeInstance != null) {
                    activeInstance.protect(socket);
                }
            }
        }
    }

    public static void registerSocket(Object requester, Socket socket) {
        synchronized (socketLock) {
            if (!openSockets.containsKey(requester)) {
                openSockets.put(requester, new ArrayList<Socket>());
            }
            List<Socket> sockets = openSockets.get(requester);
            if (!sockets.contains(socket)) {
                sockets.add(socket);

                if (activeInstance != null) {
                    activeInstance.protect(socket);
                }
            }
        }
    }

    /**
     * Only forgets the requester's sockets; they are not closed here.
     */
    public static void unregisterSockets(Object requester) {
        synchronized (socketLock) {
            openDatagramSockets.remove(requester);
            openSockets.remove(requester);
        }
    }

    /**
     * Has no methods; onBind returns it only for the bind action.
     */
    public class LocalBinder extends Binder {

    }

    /**
     * An inner class so it can reach the service's openVpnClient, and only that client is told of
     * network changes. A SecurityException from getActiveNetworkInfo is ignored.
     */
    @SuppressLint("MissingPermission")
    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.equals(action, ConnectivityManager.CONNECTIVITY_ACTION)) {
                return;
            }

            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return;
            }

            try {
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (openVpnClient != null) {
                    openVpnClient.onNetworkChanged(info);
                }
            } catch (SecurityException e) {
                //ignore
            }

        }

    }
}
