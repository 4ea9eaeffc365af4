/*
 * Links ACVpnService to a CharonDaemon: setNextServer stops any running daemon and starts a new
 * one with the stored user name and password, and the daemon calls back with states, errors and
 * traffic. States become numeric statuses posted to the service on the main thread, and an
 * unrecognised state closes the tunnel descriptor. establish opens the tunnel through
 * OpenVpnClient and keeps its descriptor.
 */
package co.mellevel.lib.strongswan;

import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.openvpn.OpenVpnClient;
import co.mellevel.lib.storage.TrafficMonitor;
import co.mellevel.lib.storage.VpnAppUtils;

import java.io.IOException;

import local.vpn.CharonDaemon;

/**
 * IKEv2 client of ACVpnService (loaded by name): runs the charon daemon towards the server,
 * sets up the tunnel when it is given an address, and reports status "ipsec" to the service.
 * A server may be "host" (IKE port 500) or "host:port".
 */
public class CharonVpnServiceProxy implements StrongSwanClient, CharonDaemon.Listener {
    private static final String PROTOCOL = "ipsec";

    private final ACVpnService service;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CharonDaemon daemon;
    private volatile ParcelFileDescriptor tunnel;

    public CharonVpnServiceProxy(ACVpnService service) {
        this.service = service;
    }

    @Override
    public synchronized void setNextServer(String server) {
        if (daemon != null) {
            daemon.terminate();
            daemon = null;
        }
        if (TextUtils.isEmpty(server)) {
            return;
        }
        String host = server;
        int port = 500;
        int colon = server.lastIndexOf(':');
        if (colon > 0) {
            host = server.substring(0, colon);
            port = Integer.parseInt(server.substring(colon + 1));
        }
        daemon = new CharonDaemon(this);
        daemon.initiate(host, port, VpnAppUtils.getOrCreateUserName(service), VpnAppUtils.getOrCreateUserPasswd(service));
    }

    @Override
    public boolean establish(String address) {
        try {
            tunnel = OpenVpnClient.establishTunnel(service, address);
            return tunnel != null;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Override
    public void onState(String state) {
        final int status;
        switch (state) {
            case "CONNECTING":
                status = 4;
                break;
            case "AUTH":
                status = 5;
                break;
            case "CONNECTED":
                status = 8;
                break;
            default:
                status = 0;
                // Any state other than the three above reports 0 and closes the tunnel before
                // posting.
                closeTunnel();
                break;
        }
        // Posting runs service callbacks on the main thread whatever thread the daemon calls from;
        // status is final so the lambda can capture it.
        handler.post(() -> service.onStatusChanged(PROTOCOL, status));
    }

    @Override
    public void onError(String message) {
        handler.post(() -> service.onErrorReceived(PROTOCOL, 1, message));
    }

    @Override
    public void onTraffic(long received, long sent) {
        TrafficMonitor.updateTraffic(received, sent);
    }

    private void closeTunnel() {
        // Clears the field before closing so a repeated call finds nothing left to close.
        ParcelFileDescriptor fd = tunnel;
        tunnel = null;
        if (fd != null) {
            try {
                fd.close();
            } catch (IOException ignored) {
            }
        }
    }
}
