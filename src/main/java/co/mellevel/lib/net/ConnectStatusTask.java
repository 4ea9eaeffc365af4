/*
 * Collects a connection-status report and sends it as the "vpn_connect_status" stat event. The
 * Builder gathers speeds, a source label, candidate hosts and the DNS flag, and build() passes
 * them to the private constructor, which stamps the shared creation time. run() picks up to four
 * hosts, optionally counts their DNS addresses, probes each over HTTPS, and submits every value as
 * a string parameter. The two static fields are shared by all instances, so isRunning() reflects
 * the latest task built or running in the process.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.text.TextUtils;

import ac.network.proxy.ProxyServers;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.net.api.HttpClientFactory;
import co.mellevel.lib.net.api.ReachabilityService;
import co.mellevel.lib.net.api.ResponseConverterFactory;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.executor.PrioritizedTask;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.util.NetworkUtils;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

class ConnectStatusTask implements Runnable, PrioritizedTask {
    private Context context;
    private boolean checkDns;
    private List<String> hosts;
    private String source;
    private int downloadSpeed;
    private int uploadSpeed;
    private int uploadSpeedHighest;
    private int downloadSpeedHighest;
    /**
     * Creation time of the most recently built task in milliseconds; run() clears it to 0, after
     * which only the sending flag keeps isRunning() true.
     */
    private static AtomicLong lastStartTime = new AtomicLong(0);
    /**
     * Volatile so the value written by the thread in run() is seen by callers of isRunning().
     */
    private static volatile boolean sending = false;

    // Builds "host:addressCount,..." from resolving each host
    private String buildDnsInfo(List<String> hosts) {
        // A null result makes run() leave out the "dns" parameter. Each host writes "name:" before
        // its lookup, so a failed lookup still yields an entry, e.g. "a.com:2,b.com:0" when b.com
        // does not resolve.
        if (hosts == null || hosts.isEmpty()) return null;

        StringBuilder builder = new StringBuilder();
        for (String host : hosts) {
            try {
                builder.append(host).append(":");
                InetAddress[] addresses = InetAddress.getAllByName(host);
                if (addresses == null) {
                    builder.append("0");
                } else {
                    builder.append(addresses.length);
                }
                builder.append(",");
            } catch (Exception e) {
                builder.append("0").append(",");
            }
        }
        // The list is non-empty here, so a trailing comma always exists and dropping the last
        // character removes it.
        return builder.substring(0, builder.length() - 1);
    }

    // True while a report is being sent or within 10 seconds after a task was created
    public static boolean isRunning() {
        // For example, a task built at time t keeps this true until t + 10000 ms even before its
        // run() begins.
        return sending || System.currentTimeMillis() - lastStartTime.get() < 10 * 1000;
    }

    @Override
    public int getPriority() {
        return Priority.LOW.ordinal();
    }

    @Override
    public void run() {
        lastStartTime.set(0);
        sending = true;
        Map<String, String> params = new HashMap<>();
        params.put("source", source);
        // "3" is sent when the VPN reports connected and "1" otherwise.
        params.put("vpn_status", VpnAgent.getInstance(context).isConnected() ? "3" : "1");
        params.put("sim_country", NetworkUtils.getSimCountry(context));
        params.put("net_type", NetworkUtils.getNetworkType(context));
        params.put("download_speed", String.valueOf(downloadSpeed));
        params.put("download_speed_highest", String.valueOf(downloadSpeedHighest));
        params.put("upload_speed", String.valueOf(uploadSpeed));
        params.put("upload_speed_highest", String.valueOf(uploadSpeedHighest));

        // choose is a subList view of hosts, so the shuffle in pickHosts and the add in
        // checkWebsites act on the list given to setHosts.
        List<String> choose = pickHosts();
        // The lookup runs once for the check and again for the value, so each chosen host is
        // resolved twice when checkDns is set.
        if (checkDns && !TextUtils.isEmpty(buildDnsInfo(choose))) {
            params.put("dns", buildDnsInfo(choose));
        }
        String websites = checkWebsites(choose);
        if (!TextUtils.isEmpty(websites)) {
            params.put("website_reachable", websites);
        }

        StatAgent.onEventWithParams(context, "vpn_connect_status", params);
        sending = false;
    }

    private ConnectStatusTask(Context context, String source, List<String> hosts, int downloadSpeed, int downloadSpeedHighest
            , int uploadSpeed, int uploadSpeedHighest, boolean checkDns) {
        lastStartTime.set(System.currentTimeMillis());
        this.context = context;
        this.source = source;
        this.hosts = hosts;
        this.downloadSpeed = downloadSpeed;
        this.downloadSpeedHighest = downloadSpeedHighest;
        this.uploadSpeed = uploadSpeed;
        this.uploadSpeedHighest = uploadSpeedHighest;
        this.checkDns = checkDns;
    }

    // Builds "host:httpCode,..." by requesting each site; 0 marks a failure
    private String checkWebsites(List<String> hosts) {
        if (hosts == null || hosts.isEmpty()) return null;
        // Appended after picking, so the bypass server is probed in addition to the up to four
        // shuffled hosts; adding through the subList also inserts it into the backing list.
        hosts.add(ProxyServers.getBypassServer());

        // One client with 5-second connect, read and write timeouts is derived from the shared
        // client and reused for every host.
        OkHttpClient.Builder builder = HttpClientFactory.getClient().newBuilder();
        builder.connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS);
        OkHttpClient client = builder.build();

        StringBuilder result = new StringBuilder();
        for (String host : hosts) {
            String url = host;
            if (!host.startsWith("http")) {
                url = host.startsWith("www") ? "https://" + host : "https://www." + host;
                result.append(host).append(":");
            } else {
                result.append(host.replace("https://", "")).append(":");
            }
            try {
                Retrofit retrofit = new Retrofit.Builder().client(client)
                        .addConverterFactory(new ResponseConverterFactory()).baseUrl(url).build();
                ReachabilityService service = retrofit.create(ReachabilityService.class);
                // An HTTP error status still returns a Response, so a 404 is reported as 404; only
                // thrown failures such as timeouts give 0.
                Response response = service.request(url).execute();
                result.append(response.code()).append(",");
            } catch (Exception e) {
                result.append("0").append(",");
            }
        }
        return result.substring(0, result.length() - 1);
    }

    private List<String> pickHosts() {
        if (hosts == null || hosts.isEmpty()) return null;
        // Shuffling in place makes each run sample a random subset, e.g. four of ten hosts, or all
        // three of three.
        Collections.shuffle(hosts);
        return hosts.subList(0, Math.min(4, hosts.size()));
    }

    static class Builder {
        private Context context;
        private String source;
        private boolean checkDns;
        private List<String> hosts;
        private int downloadSpeed;
        private int uploadSpeed;
        private int uploadSpeedHighest;
        private int downloadSpeedHighest;

        Builder(Context context) {
            // Only the application context is kept, so the task does not hold on to the caller's
            // context, which may be an Activity.
            this.context = context.getApplicationContext();
        }

        Builder setHosts(List<String> hosts) {
            this.hosts = hosts;
            return this;
        }

        Builder setUploadSpeed(int speed) {
            this.uploadSpeed = speed;
            return this;
        }

        Builder setDownloadSpeedHighest(int speed) {
            this.downloadSpeedHighest = speed;
            return this;
        }

        Builder setUploadSpeedHighest(int speed) {
            this.uploadSpeedHighest = speed;
            return this;
        }

        Builder setSource(String source) {
            this.source = source;
            return this;
        }

        Builder setDownloadSpeed(int speed) {
            this.downloadSpeed = speed;
            return this;
        }

        Builder setCheckDns(boolean checkDns) {
            this.checkDns = checkDns;
            return this;
        }

        /**
         * Each call creates a task and restarts the ten-second window reported by isRunning().
         */
        ConnectStatusTask build() {
            return new ConnectStatusTask(context, source, hosts, downloadSpeed, downloadSpeedHighest,
                    uploadSpeed, uploadSpeedHighest, checkDns);
        }
    }
}
