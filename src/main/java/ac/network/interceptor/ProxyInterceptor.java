/*
 * OkHttp interceptor that sends each request to a proxy host chosen by ProxyServers, keeping the
 * original path and query. Two request headers select the pool. One asks for a vip server. The
 * other asks for a server from the bypass set rather than the regular rotation.
 */
package ac.network.interceptor;

import ac.network.proxy.ProxyServers;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class ProxyInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl srcUrl = request.url();

        String vipProxy = request.header("X_VIP_PROXY");
        String bypassProxy = request.header("X_BYPASS_PROXY");
        boolean vip = false;
        boolean bypass = false;
        try {
            // A flag is set only when its header equals "true", ignoring case; a missing header or
            // any other value leaves it false.
            vip = !TextUtils.isEmpty(vipProxy) && Boolean.valueOf(vipProxy);
            bypass = !TextUtils.isEmpty(bypassProxy) && Boolean.valueOf(bypassProxy);
        } catch (Exception e) {
        }

        String proxy;
        if (bypass) {
            proxy = ProxyServers.pickBypassServer(vip);
        } else {
            proxy = ProxyServers.pickServer(vip);
        }

        // redirect the request to the chosen proxy host, keeping path and query
        if (proxy != null && !proxy.contains(srcUrl.host())) {
            // The rewrite is skipped when the proxy string already contains the request's host, so
            // a request already aimed at that proxy passes through unchanged.
            Request.Builder builder = request.newBuilder();
            HttpUrl proxyUrl = HttpUrl.parse(proxy);
            HttpUrl url = request.url().newBuilder().scheme(proxyUrl.scheme()).host(proxyUrl.host()).port(proxyUrl.port()).build();
            request = builder
                    .url(url)
                    .build();
        }
        return chain.proceed(request);
    }
}
