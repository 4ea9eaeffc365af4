package local.vpn;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the strongSwan charon daemon (a native library on a device) behind the app's
 * IKEv2 path. It opens a session with the stand-in VPN server (VpnServerStandIn) named by the
 * app, authenticates with the app's VPN account, asks the app to set up the tunnel with the
 * address it gets, then keeps the session alive, counting the bytes it moves. States go to the
 * Listener: CONNECTING, AUTH, CONNECTED, DISCONNECTED.
 */
public class CharonDaemon {

    public interface Listener {
        boolean establish(String address);

        void onState(String state);

        void onError(String message);

        void onTraffic(long received, long sent);
    }

    private final Listener listener;
    private volatile Socket socket;
    private volatile boolean terminated;

    public CharonDaemon(Listener listener) {
        this.listener = listener;
    }

    public void initiate(final String host, final int port, final String user, final String password) {
        Thread thread = new Thread(() -> run(host, port, user, password), "charon");
        thread.setDaemon(true);
        thread.start();
    }

    public void terminate() {
        terminated = true;
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (Exception ignored) {
            }
        }
    }

    private void run(String host, int port, String user, String password) {
        long received = 0;
        long sent = 0;
        listener.onState("CONNECTING");
        try (Socket s = new Socket()) {
            socket = s;
            s.connect(new InetSocketAddress(host, port), 5000);
            OutputStream out = s.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            listener.onState("AUTH");
            byte[] auth = ("IKE_AUTH " + user + " " + password + "\n").getBytes(StandardCharsets.UTF_8);
            out.write(auth);
            sent += auth.length;
            String answer = in.readLine();
            if (answer == null || !answer.startsWith("OK ")) {
                listener.onError("IKE_AUTH failed");
                listener.onState("DISCONNECTED");
                return;
            }
            received += answer.length() + 1;
            if (!listener.establish(answer.substring(3).trim())) {
                listener.onError("tunnel not established");
                listener.onState("DISCONNECTED");
                return;
            }
            listener.onState("CONNECTED");
            for (int seq = 0; !terminated; seq++) {
                byte[] ping = ("PING " + seq + "\n").getBytes(StandardCharsets.UTF_8);
                out.write(ping);
                sent += ping.length;
                String pong = in.readLine();
                if (pong == null) {
                    break;
                }
                received += pong.length() + 1;
                listener.onTraffic(received, sent);
                Thread.sleep(1000);
            }
            if (!terminated) {
                listener.onError("server closed the session");
            }
        } catch (Exception e) {
            if (!terminated) {
                listener.onError(String.valueOf(e.getMessage()));
            }
        }
        socket = null;
        listener.onState("DISCONNECTED");
    }
}
