package co.mellevel.lib.net.api;

import okhttp3.OkHttpClient;

/**
 * The one OkHttpClient of the SDK's API calls, built by the network library's factory.
 */
public class HttpClientFactory {
    private static volatile OkHttpClient client;

    public static OkHttpClient getClient() {
        if (client == null) {
            synchronized (HttpClientFactory.class) {
                if (client == null) {
                    client = ac.network.proxy.HttpClientFactory.createClient(false).build();
                }
            }
        }
        return client;
    }
}
