/*
 * Lazily builds one shared VipApi and posts string bodies through it with a single retry. The
 * client carries a ProxyInterceptor. ProxyServers picks the base URL from the VIP state at the
 * first getApi call, and that URL is then kept for the process. Each post method makes up to two
 * attempts against the primary or backup URL and advances the proxy server index after each failed
 * one.
 */
package co.mellevel.lib.vip.network;

import co.mellevel.lib.storage.VpnCache;
import co.mellevel.lib.vip.config.UrlProviderFactory;

import java.io.IOException;

import co.mellevel.lib.net.api.StringConverterFactory;
import ac.network.interceptor.ProxyInterceptor;
import ac.network.proxy.HttpClientFactory;
import ac.network.proxy.ProxyServers;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class VipHttp {

    /**
     * volatile lets the double-checked build hand a fully built instance to other threads.
     */
    private static volatile VipApi api;

    public static VipApi getApi() {
        if (api == null) {
            synchronized (VipHttp.class) {
                if (api == null) {
                    OkHttpClient.Builder builder = HttpClientFactory.createClient(true);
                    builder.addInterceptor(new ProxyInterceptor());
                    OkHttpClient okHttpClient = builder.build();
                    // Read only once; a later change of VIP state does not change this base URL,
                    // because the instance stays cached.
                    String baseUrl = ProxyServers.pickServer(VpnCache.isVip());
                    api = newRetrofitBuilder(baseUrl, okHttpClient).build().create(VipApi.class);
                }
            }
        }
        return api;
    }

    public static String postWithRetry(String data) {
        String url = UrlProviderFactory.create().primaryUrl();
        // A non-2xx response and an IOException both count as a failed attempt, so two failures
        // advance the index twice and return null.
        for (int i = 0; i < 2; i++) {
            try {
                retrofit2.Response<String> response = getApi().postPrimary(url, data).execute();
                if (response.isSuccessful()) {
                    return response.body();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // not recv response.
            ProxyServers.advanceServerIndex();
        }
        return null;
    }

    public static String postWithBackupRetry(String data) {
        String url = UrlProviderFactory.create().backupUrl();
        for (int i = 0; i < 2; i++) {
            try {
                retrofit2.Response<String> response = getApi().postBackup(url, data).execute();
                if (response.isSuccessful()) {
                    return response.body();
                }
            } catch (IOException e) {
            }
            ProxyServers.advanceServerIndex();
        }
        return null;
    }

    /**
     * Returns the builder unbuilt, so callers may add more settings before build().
     */
    public static Retrofit.Builder newRetrofitBuilder(String baseUrl, OkHttpClient okHttpClient) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(new StringConverterFactory())
                .client(okHttpClient);
    }

}
