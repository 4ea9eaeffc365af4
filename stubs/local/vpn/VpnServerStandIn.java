package local.vpn;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for a VPN server (OpenVPN or IKEv2) on this machine, for the engine stand-ins
 * (assets/pie_openvpn.*, CharonDaemon). Line protocol over TCP: "AUTH user password" (OpenVPN) or
 * "IKE_AUTH user password" (IKEv2) is answered "OK <tunnel address>" when the account is
 * accepted, else "DENY" and the session ends; then each "PING n" gets "PONG n" plus padding,
 * "BYE" ends the session. A connection that sends nothing is a delay probe.
 */
public class VpnServerStandIn {

    public interface Accounts {
        boolean accept(String user, String password);
    }

    private final ServerSocket serverSocket;
    private final Accounts accounts;
    private final AtomicInteger nextAddress = new AtomicInteger(2);

    public VpnServerStandIn(String host, int port, Accounts accounts) throws Exception {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));
        this.accounts = accounts;
        Thread thread = new Thread(this::acceptLoop, "vpn-server-" + host);
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() {
        try {
            serverSocket.close();
        } catch (Exception ignored) {
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread thread = new Thread(() -> serve(socket), "vpn-session");
                thread.setDaemon(true);
                thread.start();
            } catch (Exception e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            String first = in.readLine();
            if (first == null) {
                return;
            }
            String[] auth = first.split(" ");
            if (auth.length != 3 || !(auth[0].equals("AUTH") || auth[0].equals("IKE_AUTH"))
                    || !accounts.accept(auth[1], auth[2])) {
                out.write("DENY\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            int address = nextAddress.getAndIncrement() % 250 + 2;
            out.write(("OK 10.8.0." + address + "\n").getBytes(StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null && !line.equals("BYE")) {
                if (line.startsWith("PING ")) {
                    out.write(("PONG " + line.substring(5) + " " + "x".repeat(64) + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception ignored) {
        }
    }
}
