package local.api;

import com.android.billingclient.api.BillingClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import co.mellevel.lib.storage.FileCipher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import local.vpn.VpnServerStandIn;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replacement of the app's API server, on this machine (the manifest's sdk_api and sdk_vip
 * meta-data point at https://127.0.0.1:8089/). Only the endpoints the app calls: activate user,
 * servers, VIP query (remain), connection log, ping result, and the VIP purchase and bonus
 * endpoints. Bodies under api/v2/ are FileCipher-encrypted with the app's auth_key and carry
 * X-Request-Digest; answers to them are encrypted the same way with X-Response-Digest.
 * Feedback (api/v2/feedback, from a known user) is kept as received.
 * It keeps users and their VIP state in memory, and serves the server list of api_data.json,
 * starting one VpnServerStandIn per listed server (port 0 there = a free port), and the tab name
 * of its custom servers (custom_tab_name). A purchase grants VIP only for a token a test
 * registered with the billing stand-in.
 * Start: mvn -q compile, then
 * java -cp target/classes:$ANDROID_ALL_JAR local.api.ApiServer [port] [stubs/local/api/api_data.json]
 */
public class ApiServer {
    private static final long DAY = 24L * 3600 * 1000;

    public static class User {
        public int id;
        public String token;
        public String name;
        public String password;
        public long expireTime;
        public boolean autoRenewing;
        public int serviceType;
        public String productId;
    }

    private final HttpsServer http;
    private final JSONArray apps;
    private final JSONArray servers;
    private final String customTabName;
    private final List<VpnServerStandIn> vpnServers = new ArrayList<>();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final AtomicInteger nextUserId = new AtomicInteger(1000);
    public final List<JSONObject> connectionLogs = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<JSONObject> pingResults = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<JSONObject> feedbacks = Collections.synchronizedList(new ArrayList<JSONObject>());
    /**
     * Answered instead of the normal reply to the next requests, then cleared; for the error paths.
     */
    public final List<Integer> nextStatusCodes = Collections.synchronizedList(new ArrayList<Integer>());

    public ApiServer(int port, String dataFile) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        http = bind(port);
        http.setHttpsConfigurator(new HttpsConfigurator(tlsContext(Paths.get(dataFile).resolveSibling("api_tls.p12").toString())));
        apps = data.getJSONArray("apps");
        servers = data.getJSONArray("servers");
        customTabName = data.optString("custom_tab_name", null);
        for (int i = 0; i < servers.length(); i++) {
            final JSONObject server = servers.getJSONObject(i);
            final boolean vipOnly = "vip".equals(server.optString("type"));
            JSONArray ports = server.getJSONArray("ports");
            for (int j = 0; j < ports.length(); j++) {
                JSONObject entry = ports.getJSONObject(j);
                VpnServerStandIn vpn = new VpnServerStandIn(server.getString("host"), entry.getInt("port"),
                        (name, password) -> acceptVpnAccount(name, password, vipOnly));
                vpnServers.add(vpn);
                entry.put("port", vpn.getPort());
            }
        }
        http.createContext("/", this::handle);
        http.start();
    }

    // another run on this machine may hold the port for a while: wait for it (two minutes at most)
    private static HttpsServer bind(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
            } catch (java.net.BindException e) {
                if (i == 240) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /**
     * TLS with the certificate of api_tls.p12 (for 127.0.0.1 and localhost). The run trusts it: this
     * JVM's trust store becomes that file, which also holds the certificate as trusted.
     */
    private static SSLContext tlsContext(String keyStore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(keyStore))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        System.setProperty("javax.net.ssl.trustStore", keyStore);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return context;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String data = args.length > 1 ? args[1] : "stubs/local/api/api_data.json";
        new ApiServer(port, data);
        System.out.println("API server on https://127.0.0.1:" + port + "/");
    }

    public void stop() {
        http.stop(0);
        for (VpnServerStandIn vpn : vpnServers) {
            vpn.close();
        }
    }

    public List<VpnServerStandIn> getVpnServers() {
        return vpnServers;
    }

    public User findUser(int id) {
        for (User user : users.values()) {
            if (user.id == id) {
                return user;
            }
        }
        return null;
    }

    private boolean acceptVpnAccount(String name, String password, boolean vipOnly) {
        for (User user : users.values()) {
            if (name.equals(user.name) && password.equals(user.password)) {
                return !vipOnly || isVip(user);
            }
        }
        return false;
    }

    private static boolean isVip(User user) {
        return user.expireTime > System.currentTimeMillis();
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] raw = readAll(exchange.getRequestBody());
            if (!nextStatusCodes.isEmpty()) {
                send(exchange, nextStatusCodes.remove(0), "{}", null);
                return;
            }
            String body = new String(raw, StandardCharsets.UTF_8);
            String key = null;
            if (path.startsWith("/api/v2/")) {
                key = decryptingKey(body, exchange.getRequestHeaders().getFirst("X-Request-Digest"));
                if (key == null) {
                    send(exchange, 400, "{\"error\":\"bad digest\"}", null);
                    return;
                }
                body = FileCipher.decrypt(null, body, key);
                path = "/api/" + path.substring(8);
            }
            JSONObject request = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            JSONObject reply;
            int code = 200;
            if (path.equals("/api/user/activate")) {
                reply = activate(request, exchange.getRequestHeaders().getFirst("X-Auth-Token"));
                if (reply == null) {
                    code = 403;
                }
            } else if (path.startsWith("/abc/") && path.contains("bonus")) {
                reply = bonus(request);
            } else if (path.startsWith("/abc/")) {
                reply = purchase(request);
            } else if (path.equals("/api/ping_result")) {
                // the app sends its user id alone here
                pingResults.add(request);
                reply = new JSONObject().put("code", findUser(request.optInt("user_id")) == null ? 1 : 0);
            } else {
                User user = users.get(request.optString("token"));
                if (user == null || user.id != request.optInt("user_id")) {
                    send(exchange, 401, "{\"error\":\"unknown user\"}", null);
                    return;
                }
                if (path.equals("/api/servers")) {
                    reply = new JSONObject().put("servers", servers).put("custom_tab_name", customTabName).put("free_banned", 0).put("vip_banned", 0);
                } else if (path.equals("/api/user/remain")) {
                    reply = vipInfo(user);
                } else if (path.equals("/api/conn_log")) {
                    connectionLogs.add(request);
                    reply = new JSONObject().put("code", 0);
                } else if (path.equals("/api/feedback")) {
                    feedbacks.add(request);
                    reply = new JSONObject().put("code", 0);
                } else {
                    send(exchange, 404, "{}", null);
                    return;
                }
            }
            send(exchange, code, reply == null ? "{}" : reply.toString(), key);
        } catch (Exception e) {
            try {
                send(exchange, 500, "{}", null);
            } catch (Exception ignored) {
            }
        }
    }

    private String decryptingKey(String body, String digest) {
        for (int i = 0; i < apps.length(); i++) {
            String key = apps.optJSONObject(i).optString("auth_key");
            String plain = FileCipher.decrypt(null, body, key);
            if (plain != null && FileCipher.digest(plain).equals(digest)) {
                return key;
            }
        }
        return null;
    }

    // null when the auth token does not match the app's signature, as the app computes it
    private JSONObject activate(JSONObject request, String authToken) throws Exception {
        String pkg = request.optString("app_package_name");
        JSONObject app = null;
        for (int i = 0; i < apps.length(); i++) {
            if (pkg.equals(apps.getJSONObject(i).optString("package"))) {
                app = apps.getJSONObject(i);
            }
        }
        if (app == null) {
            return null;
        }
        String sign = "apk_sign" + app.optString("apk_sign") + "app_package_name" + pkg
                + "app_ver_code" + request.opt("app_ver_code") + "app_ver_name" + request.opt("app_ver_name")
                + "nonce" + request.optString("nonce") + "auth_appkey" + app.optString("auth_key");
        if (!sha1Hex(sign).equals(authToken)) {
            return null;
        }
        String uuid = request.optString("app_uuid");
        User user = null;
        for (User known : users.values()) {
            if (uuid.equals(known.name.substring(2))) {
                user = known;
            }
        }
        if (user == null) {
            user = new User();
            user.id = nextUserId.incrementAndGet();
            user.token = UUID.randomUUID().toString();
            user.name = "u-" + uuid;
            user.password = UUID.randomUUID().toString().substring(0, 12);
            users.put(user.token, user);
        }
        return new JSONObject().put("token", user.token).put("activated_at", String.valueOf(System.currentTimeMillis()))
                .put("user_id", user.id).put("activated_hours", 0)
                .put("user_name", user.name).put("user_passwd", user.password);
    }

    private JSONObject vipInfo(User user) throws Exception {
        long now = System.currentTimeMillis();
        return new JSONObject().put("expire_time", user.expireTime).put("auto_renewing", user.autoRenewing)
                .put("in_grace_period", 0).put("service_type", user.serviceType)
                .put("product_id", user.productId == null ? JSONObject.NULL : user.productId)
                .put("request_time", now).put("remain_time", Math.max(0, user.expireTime - now))
                .put("user_id", user.id);
    }

    private JSONObject purchase(JSONObject request) throws Exception {
        User user = users.get(request.optString("token"));
        String token = request.optString("purchaseToken");
        if (user == null || user.id != request.optInt("user_id") || !BillingClient.isTokenRegistered(token)) {
            return new JSONObject().put("code", 4).put("data", new JSONObject());
        }
        int type = request.optInt("service_type");
        String sku = request.optString("productId");
        int days = type == 3 || type == 365 ? 365 : type == 180 ? 180 : 30;
        user.expireTime = Math.max(System.currentTimeMillis(), user.expireTime) + days * DAY;
        user.autoRenewing = !sku.startsWith("vpn_day_");
        user.serviceType = type;
        user.productId = sku;
        return new JSONObject().put("code", 0).put("data", vipInfo(user));
    }

    private JSONObject bonus(JSONObject request) throws Exception {
        User user = users.get(request.optString("token"));
        if (user == null || user.id != request.optInt("user_id")) {
            return new JSONObject().put("code", 1).put("remain_time", 0);
        }
        long days = request.optLong("amount");
        user.expireTime = Math.max(System.currentTimeMillis(), user.expireTime) + days * DAY;
        return new JSONObject().put("code", 0).put("remain_time", days * 86400);
    }

    private static String sha1Hex(String text) throws Exception {
        StringBuilder builder = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes())) {
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String text, String key) throws Exception {
        String body = text;
        if (key != null) {
            exchange.getResponseHeaders().add("X-Response-Digest", FileCipher.digest(text));
            body = FileCipher.encrypt(text, key);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
