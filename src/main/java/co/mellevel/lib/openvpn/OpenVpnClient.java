/*
 * Manages one OpenVPN child process at a time. start writes the current config, launches the
 * command and spawns a daemon reader thread. That thread turns each output line into a status,
 * traffic or error callback, and once the process exits it closes the tunnel and reports status 0.
 * Callbacks are posted to the given Handler, so the service receives them on that handler's
 * thread. stop and the reader share the process, tunnel and stopping fields, which decide whether
 * an exit counts as an error, while enabled and lastPort let onNetworkChanged restart a session
 * lost while still enabled.
 */
package co.mellevel.lib.openvpn;

import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.stat.util.StatLogger;
import co.mellevel.lib.storage.FileIo;
import co.mellevel.lib.storage.OpenVpnFiles;
import co.mellevel.lib.storage.TrafficMonitor;
import co.mellevel.lib.storage.VpnPrefs;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.InetAddress;
import java.io.InputStreamReader;

/**
 * Runs the OpenVPN executable that OpenVpnFiles extracts, with the config of OpenVpnConfig, and
 * follows its output: ">STATE:time,NAME,..." lines become statuses, ">BYTECOUNT:in,out" traffic,
 * ">FATAL:message" an error. The tunnel is set up through ACVpnService.createBuilder when the
 * engine reports its address (ASSIGN_IP), without the apps the user chose to bypass.
 */
public class OpenVpnClient {
    private static final String TAG = "OpenVpnClient";
    private static final String PROTOCOL = "ov";

    private final ACVpnService service;
    private final Handler handler;
    /**
     * Read from both the caller's thread and the reader's thread, hence volatile; it holds the
     * most recently started process.
     */
    private volatile Process process;
    private volatile ParcelFileDescriptor tunnel;
    private volatile boolean enabled;
    /**
     * Set by stop before the process is killed, so the reader treats the coming exit as requested
     * and posts no error.
     */
    private volatile boolean stopping;
    /**
     * The port of the last successful launch, reused by onNetworkChanged to start again.
     */
    private volatile Port lastPort;

    public OpenVpnClient(ACVpnService service, Handler handler) {
        this.service = service;
        this.handler = handler;
    }

    public boolean isRunning() {
        Process p = process;
        return p != null && p.isAlive();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Writes the config and starts the engine; false when no config is set or the engine can't
     * be started. A running engine is stopped first.
     */
    public synchronized boolean start(Port port) {
        if (OpenVpnConfig.config == null) {
            return false;
        }
        // Stopping with noReconnect also clears enabled, so after a restart through here,
        // reconnection stays off until setEnabled(true) is called.
        if (isRunning()) {
            stop(false, true);
        }
        try {
            FileIo.writeText(OpenVpnFiles.getConfigPath(service), OpenVpnConfig.config, "UTF-8");
            String[] command = OpenVpnFiles.buildCommand(service);
            if (command == null) {
                return false;
            }
            // Stderr is merged into stdout so that the one reader sees every line and no separate
            // error pipe is left unread.
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            process = p;
            stopping = false;
            lastPort = port;
            // The reader gets p itself, not the field, so it keeps following this process even
            // after a later start replaces the field.
            Thread reader = new Thread(() -> readOutput(p), "openvpn-output");
            reader.setDaemon(true);
            reader.start();
            return true;
        } catch (IOException e) {
            StatLogger.error(TAG, "start openvpn failed", e);
            return false;
        }
    }

    /**
     * Ends the engine and the tunnel; the reader then reports status 0. With noReconnect the
     * client stays off until the next start.
     */
    public synchronized void stop(boolean expired, boolean noReconnect) {
        // Set first because destroy makes the reader hit end of stream, and the reader must
        // already see stopping when the process exits.
        stopping = true;
        if (noReconnect) {
            enabled = false;
        }
        Process p = process;
        if (p != null) {
            // destroy only signals the process; the reader thread does the waiting, the tunnel
            // close and the final status report.
            p.destroy();
        }
        closeTunnel();
    }

    /**
     * When the network is back and the session was lost while still enabled, it starts again.
     */
    public void onNetworkChanged(NetworkInfo info) {
        if (info != null && info.isConnected() && enabled && !isRunning() && lastPort != null) {
            start(lastPort);
        }
    }

    /**
     * Runs on the reader thread until the process's output ends; a read error simply ends the
     * loop.
     */
    private void readOutput(Process p) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                onLine(line);
            }
        } catch (IOException ignored) {
        }
        int code;
        try {
            code = p.waitFor();
        } catch (InterruptedException e) {
            code = -1;
        }
        closeTunnel();
        // An exit that was not asked for is reported as an error with the exit code. For example,
        // exit 1 posts ("ov", 1, "openvpn exited with 1"), followed by status 0.
        if (!stopping) {
            postError(code, "openvpn exited with " + code);
        }
        // Cleared only if no newer start has replaced this process in the meantime.
        if (process == p) {
            process = null;
        }
        postStatus(0);
    }

    private void onLine(String line) {
        if (line.startsWith(">STATE:")) {
            // split with -1 keeps empty fields, so in ">STATE:12,ASSIGN_IP,,addr" the address
            // stays at index 3.
            String[] parts = line.substring(7).split(",", -1);
            if (parts.length < 2) {
                return;
            }
            // The tunnel is opened before status 7 is posted. If opening fails, error 2 is posted,
            // the engine is stopped, and no status is sent for this line.
            if ("ASSIGN_IP".equals(parts[1]) && parts.length > 3) {
                if (!openTunnel(parts[3])) {
                    postError(2, "tunnel not established");
                    stop(false, true);
                    return;
                }
            }
            int status = toStatus(parts[1]);
            if (status >= 0) {
                postStatus(status);
            }
        } else if (line.startsWith(">BYTECOUNT:")) {
            String[] parts = line.substring(11).split(",");
            try {
                // The first number is received bytes and the second sent, so
                // ">BYTECOUNT:1024,2048" gives 1024 in and 2048 out. A missing or non-numeric
                // field throws a RuntimeException and the line is dropped.
                TrafficMonitor.updateTraffic(Long.parseLong(parts[0].trim()), Long.parseLong(parts[1].trim()));
            } catch (RuntimeException ignored) {
            }
        } else if (line.startsWith(">FATAL:")) {
            // A fatal line only reports error 1; the engine's own exit then reaches readOutput.
            postError(1, line.substring(7));
        } else {
            StatLogger.debug(TAG, line);
        }
    }

    /**
     * Maps engine state names onto the OpenVpnListener status codes; -1 marks a state with no
     * code, which onLine skips.
     */
    private static int toStatus(String state) {
        switch (state) {
            case "RESOLVE":
            case "TCP_CONNECT":
            case "CONNECTING":
                return 4;
            case "AUTH":
                return 5;
            case "AUTH_PENDING":
                return 6;
            case "GET_CONFIG":
            case "ASSIGN_IP":
            case "ADD_ROUTES":
                return 7;
            case "CONNECTED":
                return 8;
            case "RECONNECTING":
                return 9;
            case "WAIT":
                return 10;
            case "EXITING":
                return 0;
            default:
                return -1;
        }
    }

    private boolean openTunnel(String address) {
        try {
            // Kept in the field so that both stop and the reader can close it.
            tunnel = establishTunnel(service, address);
            return tunnel != null;
        } catch (IOException | RuntimeException e) {
            StatLogger.error(TAG, "establish failed", e);
            return false;
        }
    }

    /**
     * The tunnel of either engine: all traffic, but for the apps chosen to bypass the VPN.
     */
    public static ParcelFileDescriptor establishTunnel(ACVpnService service, String address) throws IOException {
        VpnService.Builder builder = service.createBuilder();
        builder.addAddress(InetAddress.getByName(address), 24);
        builder.addRoute(InetAddress.getByName("0.0.0.0"), 0);
        for (String pkg : VpnPrefs.getBypassVpnPackages(service)) {
            try {
                builder.addDisallowedApplication(pkg);
            } catch (PackageManager.NameNotFoundException ignored) {
                // an app uninstalled since it was chosen
            }
        }
        return builder.establish();
    }

    private void closeTunnel() {
        // The field is cleared before closing, so a later call, from stop or from the reader,
        // finds null and does nothing.
        ParcelFileDescriptor fd = tunnel;
        tunnel = null;
        if (fd != null) {
            try {
                fd.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void postStatus(final int status) {
        // Posting keeps the callbacks in order and runs them on the handler's thread, not the
        // reader's.
        handler.post(() -> service.onStatusChanged(PROTOCOL, status));
    }

    private void postError(final int code, final String message) {
        handler.post(() -> service.onErrorReceived(PROTOCOL, code, message));
    }
}
