/*
 * Keeps a process-wide list of proxy addresses and picks one for each request. init fills the list
 * from a remote or bundled JSON config, or failing that from the app's manifest meta-data. A
 * config load shuffles the list and marks up to two regular and two vip entries as bypass
 * candidates. pickIpAddresses turns those candidates into bypass servers and returns their IPv4
 * addresses, and pickBypassServer then rotates over them. serverIndex and bypassIndex are shared
 * cursors that the pick methods move and the advance methods step, all under the class lock.
 */
package ac.network.proxy;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import co.mellevel.lib.stat.util.NetworkUtils;

import co.mellevel.lib.stat.util.AssetUtils;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProxyServers {

    /**
     * Shared ordered list; entries compare by address, so a repeated address is never added twice.
     */
    private static List<ProxyEntry> servers = new ArrayList<>();
    /**
     * Start position for the circular scans in nextServer and pickServer; a successful pick leaves
     * it on the chosen entry.
     */
    private static int serverIndex = 0;
    /**
     * Start position for pickBypassServer's scan; each shuffle resets it to 0.
     */
    private static int bypassIndex = 0;
    private static Random random = new Random(System.currentTimeMillis());
    private static boolean initialized = false;
    /**
     * When false, shuffles clear bypass marks, and nextServer and pickBypassServer defer to
     * pickServer.
     */
    private static volatile boolean rotationEnabled = true;
    /**
     * While false, vip requests are served from whatever entries exist.
     */
    private static boolean hasVipServer;

    /**
     * Returns true only when a non-empty address is new to the list; the vip flag is raised before
     * the membership test, so even a duplicate vip address sets it.
     */
    private static boolean addServer(String proxy, boolean apkProxy, boolean vip) {
        if (TextUtils.isEmpty(proxy)) {
            return false;
        }

        ProxyEntry entry = new ProxyEntry(proxy, apkProxy, vip);
        if (vip && !hasVipServer) {
            hasVipServer = true;
        }
        if (!servers.contains(entry)) {
            servers.add(entry);
            return true;
        }

        return false;
    }

    /**
     * Fallback source: up to four regular addresses and one vip address from manifest meta-data,
     * all flagged as apk proxies. Any failure is only printed, including missing meta-data or an
     * empty list making nextInt throw.
     */
    private static void loadMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String api1 = info.metaData.getString("sdk_api1");
            String api2 = info.metaData.getString("sdk_api2");
            String api3 = info.metaData.getString("sdk_api3");
            String api4 = info.metaData.getString("sdk_api4");
            String vipApi = info.metaData.getString("sdk_vip");

            addServer(api1, true, false);
            addServer(api2, true, false);
            addServer(api3, true, false);
            addServer(api4, true, false);
            addServer(vipApi, true, true);

            // Rotation starts at a random entry; unlike a config load, nothing is shuffled or
            // marked for bypass here.
            serverIndex = random.nextInt(servers.size());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public synchronized static void init(Context context) {
        // Meta-data is read only when no config could be loaded.
        if (!loadConfig(context)) {
            loadMetaData(context);
        }
    }

    /**
     * Circular scan from serverIndex for the first entry that is not a bypass server and, when vip
     * entries exist, has the requested vip flag. Example: with size 4 and serverIndex 3, indices
     * 3, 0, 1, 2 are visited. If every match is a bypass server, pickServer's result is returned.
     */
    public synchronized static String nextServer(boolean vip) {
        if (!rotationEnabled) {
            return pickServer(vip);
        }

        int size = servers.size();
        // An empty list yields a fixed fallback address, here and in the other pick methods.
        if (size == 0) {
            return "https://gateway.example/";
        }

        int endIndex = serverIndex + size;
        for (int i = serverIndex; i < endIndex; i++) {

            ProxyEntry entry;
            // Indices past the end wrap by subtracting size once, which suffices because the loop
            // spans exactly size steps from the cursor.
            if (i >= servers.size()) {
                entry = servers.get(i - size);
            } else {
                entry = servers.get(i);
            }

            if (hasVipServer && entry.vip != vip) {
                continue;
            }

            if (!entry.bypassVpn) {
                serverIndex = i % size;
                return entry.address;
            }
        }

        return pickServer(vip);
    }

    /**
     * Reorders the list randomly. While rotation is on, it marks the first two regular and the
     * first two vip entries of the new order as pending bypass and recomputes hasVipServer; with
     * rotation off, each mark is cleared instead. Both cursors are reset afterwards.
     */
    private static void shuffleServers() {
        if (servers.isEmpty()) {
            return;
        }

        Collections.shuffle(servers, random);
        hasVipServer = false;

        // mark at most two regular and two vip servers as pending bypass
        int count = 2;
        int vipCount = 2;
        for (ProxyEntry entry : servers) {
            if (!rotationEnabled) {
                entry.pendingBypassVpn = false;
                continue;
            }

            if (entry.vip) {
                if (vipCount > 0) {
                    entry.pendingBypassVpn = true;
                    vipCount--;
                } else {
                    entry.pendingBypassVpn = false;
                }
                hasVipServer = true;
            } else if (count > 0) {
                entry.pendingBypassVpn = true;
                count--;
            } else {
                entry.pendingBypassVpn = false;
            }
        }

        serverIndex = random.nextInt(servers.size());
        bypassIndex = 0;
    }

    /**
     * Steps the cursor forward and wraps it to 0 at the list size; on an empty list it stays 0.
     */
    public synchronized static void advanceBypassIndex() {
        bypassIndex++;

        if (bypassIndex < servers.size()) {
            return;
        }

        bypassIndex = 0;
    }

    /**
     * Circular scan from serverIndex. For a non-vip request, or when no vip entry exists, the
     * first entry visited is returned, so the result is simply the entry at serverIndex. A vip
     * request takes the first vip entry, or the first list entry if the scan finds none.
     */
    public synchronized static String pickServer(boolean vip) {
        int size = servers.size();
        if (size == 0) {
            return "https://gateway.example/";
        }

        int endIndex = serverIndex + size;
        for (int i = serverIndex; i < endIndex; i++) {
            ProxyEntry entry;
            if (i >= servers.size()) {
                entry = servers.get(i - size);
            } else {
                entry = servers.get(i);
            }

            if (!vip || !hasVipServer) {
                serverIndex = i % size;
                return entry.address;
            }

            if (entry.vip) {
                serverIndex = i % size;
                return entry.address;
            }
        }

        return servers.get(0).address;
    }

    /**
     * Promotes pending-bypass entries to bypass servers and returns at most two IPv4 addresses
     * taken from their address strings. Every entry's bypass flag is cleared first, so only
     * entries chosen in this call remain bypass servers.
     */
    public synchronized static List<String> pickIpAddresses(boolean vip) {
        List<ProxyEntry> normalServers = new ArrayList<>();
        List<ProxyEntry> vipServers = new ArrayList<>();
        for (ProxyEntry entry : servers) {
            if (entry.pendingBypassVpn) {
                if (entry.vip) {
                    vipServers.add(entry);
                } else {
                    normalServers.add(entry);
                }
            }

            entry.bypassVpn = false;
        }

        // Finds the first dotted IPv4 address anywhere in an address string; an entry holding only
        // a host name adds nothing and is not marked.
        String ipv4 = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
        Pattern pattern = Pattern.compile(ipv4);
        List<String> ipList = new ArrayList<>(2);
        // A vip request takes up to two vip candidates; if none holds an IPv4 address, the regular
        // candidates are used instead. Example: two vip candidates with only one IP between them
        // return a one-element list.
        if (vip && !vipServers.isEmpty()) {
            for (ProxyEntry entry : vipServers) {
                Matcher matcher = pattern.matcher(entry.address);
                if (matcher.find()) {
                    ipList.add(matcher.group());
                    entry.bypassVpn = true;
                }

                if (ipList.size() == 2) {
                    break;
                }
            }

            if (!ipList.isEmpty()) {
                return ipList;
            }
        }

        // The list is empty on reaching this loop; it returns fewer than two addresses, or none,
        // when the candidates lack IPv4 addresses.
        for (ProxyEntry entry : normalServers) {
            Matcher matcher = pattern.matcher(entry.address);
            if (matcher.find()) {
                ipList.add(matcher.group());
                entry.bypassVpn = true;
            }

            if (ipList.size() == 2) {
                return ipList;
            }
        }

        return ipList;
    }

    /**
     * Same wrapping step as advanceBypassIndex, applied to serverIndex.
     */
    public synchronized static void advanceServerIndex() {
        serverIndex++;

        if (serverIndex < servers.size()) {
            return;
        }

        serverIndex = 0;
    }

    public synchronized static String getBypassServer() {
        return pickBypassServer(false);
    }

    /**
     * Circular scan from bypassIndex for the first server marked by pickIpAddresses. When none is
     * marked, or rotation is off, pickServer's result is returned, and the vip flag only affects
     * that fallback.
     */
    public synchronized static String pickBypassServer(boolean vip) {
        if (!rotationEnabled) {
            return pickServer(vip);
        }

        int size = servers.size();
        if (size == 0) {
            return "https://gateway.example/";
        }

        int endIndex = bypassIndex + size;
        for (int i = bypassIndex; i < endIndex; i++) {
            ProxyEntry entry;
            if (i >= servers.size()) {
                entry = servers.get(i - size);
            } else {
                entry = servers.get(i);
            }

            if (entry.bypassVpn) {
                bypassIndex = i % size;
                return entry.address;
            }
        }

        return pickServer(vip);
    }

    /**
     * Reads the remote config, or else the bundled asset config, and uses the section named by
     * NetworkUtils.getConfigKey or, without one, the whole object. Returns true if at least one
     * new address was added or a remote config was already applied. Only a remote load sets
     * initialized, so a bundled config can be replaced on a later call. Errors are logged to
     * Crashlytics and give false.
     */
    public synchronized static boolean loadConfig(Context context) {
        if (initialized) {
            return true;
        }

        try {
            JSONObject root = AssetUtils.getRemoteConfig("proxy_server_config");
            boolean assets = false;
            if (root == null) {
                root = AssetUtils.getAssetConfig("proxy_server_config");
                if (root == null) {
                    return false;
                }
                // Asset entries are flagged as apk proxies so a later remote load can drop them.
                assets = true;
            }

            JSONObject object = root.optJSONObject(NetworkUtils.getConfigKey(context));
            if (object == null) {
                object = root;
            }

            boolean success = false;
            JSONArray array = object.optJSONArray("server");
            // The guard tolerates a missing array, and empty strings are skipped.
            for (int i = 0; array != null && i < array.length(); i++) {
                String address = array.getString(i);
                if (!TextUtils.isEmpty(address)) {
                    if (addServer(address, assets, false)) {
                        success = true;
                    }
                }
            }

            array = object.optJSONArray("vip");
            for (int i = 0; array != null && i < array.length(); i++) {
                String address = array.getString(i);
                if (!TextUtils.isEmpty(address)) {
                    if (addServer(address, assets, true)) {
                        success = true;
                    }
                }
            }

            if (success) {
                // a remote config replaces the servers bundled with the apk
                if (!assets) {
                    initialized = true;
                    removeApkProxies();
                }
                // The shuffle also picks the bypass candidates that pickIpAddresses later
                // promotes.
                shuffleServers();
                return true;
            }
        } catch (Throwable e) {
            Crashlytics.logException(e);
        }
        return false;
    }

    /**
     * Removal goes through the iterator so the list can shrink during iteration without a
     * ConcurrentModificationException.
     */
    private static void removeApkProxies() {
        Iterator<ProxyEntry> it = servers.iterator();
        while (it.hasNext()) {
            ProxyEntry entry = it.next();
            if (entry.apkProxy) {
                it.remove();
            }
        }
    }

    /**
     * bypassVpn marks servers returned by the last pickIpAddresses call, and pendingBypassVpn
     * marks candidates chosen by the last shuffle.
     */
    private static class ProxyEntry {
        String address;
        boolean bypassVpn = false;
        boolean vip;
        boolean apkProxy;
        boolean pendingBypassVpn = false;

        ProxyEntry(String address, boolean apkProxy, boolean vip) {
            this.address = address;
            this.apkProxy = apkProxy;
            this.vip = vip;
        }

        /**
         * Equality depends on address alone, so addServer's contains check rejects a repeated
         * address whatever its flags.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ProxyEntry) {
                return TextUtils.equals(address, ((ProxyEntry) obj).address);
            }
            return super.equals(obj);
        }

        @Override
        public String toString() {
            return "{proxy: " + address + " bypassVpn: " + bypassVpn +
                    "  vip: " + vip +
                    "  apkProxy: " + apkProxy +
                    "  pendingBypassVpn: " + pendingBypassVpn +
                    "}";
        }
    }
}
