/*
 * Keeps three volatile answers about the active network (connected, on Wi-Fi, and a type label of
 * "WiFi", "others" or a mobile label from NetworkUtils) so callers need not ask
 * ConnectivityManager each time. One instance per process is made by init, which registers a
 * receiver for connectivity broadcasts on the application context. Each getter queries the system
 * once and then serves its cached field. The receiver rewrites all three fields and marks them all
 * checked, so after the first broadcast the getters only return what it last saw.
 */
package co.mellevel.lib.stat;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import co.mellevel.lib.stat.util.NetworkUtils;

/**
 * Network connectivity and type monitor.
 */
public class NetworkMonitor {

    private volatile boolean wifiConnected = false;
    /**
     * Starts true, so the app is taken as online until a check says otherwise.
     */
    private volatile boolean connected = true;
    private volatile String networkType = "others";
    /**
     * Once a flag is true its getter returns the cached field without querying the system again;
     * only the receiver refreshes the values after that.
     */
    private volatile boolean hasCheckedConnected = false;
    private volatile boolean hasCheckedWifi = false;
    private volatile boolean hasCheckedType = false;

    private static volatile NetworkMonitor instance;

    private NetworkMonitor(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.getApplicationContext().registerReceiver(new ConnectivityReceiver(), intentFilter);
    }

    public static NetworkMonitor getInstance(Context context) {
        init(context);
        return instance;
    }

    public static void init(Context context) {
        // Double-checked locking on the volatile instance: the lock is taken only before creation,
        // and the inner check keeps two racing threads from building two monitors and registering
        // two receivers.
        if (instance == null) {
            synchronized (NetworkMonitor.class) {
                if (instance == null) {
                    instance = new NetworkMonitor(context);
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    public boolean isConnected(Context context) {
        if (hasCheckedConnected) {
            return connected;
        }

        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The flag is left false on this path, so the next call queries again.
            if (cm == null) {
                connected = false;
                return connected;
            }

            // The flag is set before the query, so if getActiveNetworkInfo throws, the fallback
            // below is what gets cached: connected stays true until a broadcast arrives.
            hasCheckedConnected = true;
            @SuppressLint("MissingPermission") NetworkInfo ni = cm.getActiveNetworkInfo();
            connected = ni != null && ni.isConnected();
        } catch (Throwable e) {
            // Any failure, such as a missing permission, counts as connected.
            connected = true;
        }
        return connected;
    }

    @SuppressLint("MissingPermission")
    public boolean isWifi(Context context) {
        if (hasCheckedWifi) {
            return wifiConnected;
        }

        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                wifiConnected = false;
            } else {
                hasCheckedWifi = true;
                @SuppressLint("MissingPermission") NetworkInfo ni = cm.getActiveNetworkInfo();
                wifiConnected = ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
            }
        } catch (Throwable e) {
            // Unlike isConnected, a failure here reports not on Wi-Fi.
            wifiConnected = false;
        }
        return wifiConnected;
    }

    public String getNetworkType(Context context) {
        if (hasCheckedType) {
            return networkType;
        }
        // Set first, so the label is worked out once; e.g. without a broadcast, a device that
        // starts on Wi-Fi keeps reporting "WiFi" after switching to mobile.
        hasCheckedType = true;

        // Order matters: not connected gives "others" before Wi-Fi is looked at, and only a
        // connected non-Wi-Fi network gets a mobile label.
        if (!isConnected(context)) {
            networkType = "others";
        } else if (isWifi(context)) {
            networkType = "WiFi";
        } else {
            networkType = NetworkUtils.getMobileNetworkType(context);
        }
        return networkType;
    }


    @SuppressLint("MissingPermission")
    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
                return;
            }
            hasCheckedConnected = true;
            hasCheckedWifi = true;
            hasCheckedType = true;

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                networkType = "others";
                wifiConnected = false;
                connected = false;
                return;
            }
            try {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork == null || !activeNetwork.isConnected()) {
                    networkType = "others";
                    wifiConnected = false;
                    connected = false;
                } else {
                    connected = true;
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                        wifiConnected = true;
                        networkType = "WiFi";
                    } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                        wifiConnected = false;
                        networkType = NetworkUtils.getMobileNetworkType(context);
                    } else {
                        wifiConnected = false;
                        networkType = "others";
                    }
                }
            } catch (SecurityException e) {
                networkType = "others";
                wifiConnected = false;
                connected = true;
            }
        }
    }
}
