package co.mellevel.lib.net;

import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.VpnServer;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Measures the delay to each server: the time a TCP connection to each of its ports takes. A
 * port that does not answer within the timeout gets delay -1; the server gets its best port's
 * delay, or -1 when none answered.
 */
public class ServerPinger {
    private static final int TIMEOUT_MS = 3000;
    private final List<VpnServer> servers = new ArrayList<>();

    public void addServer(VpnServer server) {
        servers.add(server);
    }

    /**
     * Blocks until every server is measured.
     */
    public void ping() {
        if (servers.isEmpty()) {
            return;
        }
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(8, servers.size()));
        for (final VpnServer server : servers) {
            pool.execute(() -> pingServer(server));
        }
        pool.shutdown();
        try {
            pool.awaitTermination(TIMEOUT_MS * 4L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void pingServer(VpnServer server) {
        List<Port> ports = server.getTotalPorts();
        if (ports.isEmpty()) {
            server.delay = measure(server.host, server.port);
            return;
        }
        int best = -1;
        for (Port port : ports) {
            port.delay = measure(server.host, port.port);
            if (port.delay > 0 && (best < 0 || port.delay < best)) {
                best = port.delay;
            }
        }
        server.delay = best;
    }

    private static int measure(String host, int port) {
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            return (int) Math.max(1, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
        } catch (Exception e) {
            return -1;
        }
    }
}
