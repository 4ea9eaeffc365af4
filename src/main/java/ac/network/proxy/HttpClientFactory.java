/*
 * Builds OkHttp client builders with ten-second connect, read and write timeouts, which callers
 * can configure further. When TLS is requested, connections are limited to a modern TLS spec
 * restricted to TLS 1.2. The SSL socket factory comes from a context backed by the platform's
 * default trust manager and is wrapped in ProxySocketFactory.
 */
package ac.network.proxy;

import ac.network.ssl.ProxySocketFactory;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

public class HttpClientFactory {

    public static OkHttpClient.Builder createClient(boolean useTls) {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS);

        if (useTls) {
            try {
                ConnectionSpec.Builder cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS);
                // tlsVersions replaces the spec's version list, so TLS 1.2 is the only version
                // offered.
                cs.tlsVersions(TlsVersion.TLS_1_2);

                // Use the platform's default trust manager to validate certificate chains
                final X509TrustManager trustManager = defaultTrustManager();

                final SSLContext sslContext = SSLContext.getInstance("TLS");
                // Install the default trust manager
                sslContext.init(null, new TrustManager[]{trustManager}, null);
                // Create an ssl socket factory with the default trust manager
                ProxySocketFactory socketFactory = new ProxySocketFactory(sslContext.getSocketFactory());

                // OkHttp receives the factory together with the same trust manager that
                // initialised the context, so both agree on which certificates are trusted.
                builder.connectionSpecs(Collections.singletonList(cs.build()))
                        .sslSocketFactory(socketFactory, trustManager);

            } catch (Exception e) {
                // Failures are only printed, and the builder is still returned, possibly without
                // the TLS settings applied.
                e.printStackTrace();
            }
        }

        return builder;
    }

    /**
     * Initialising the factory with a null KeyStore makes it use the platform's system trust
     * store; the first X509TrustManager it offers is returned, and the method throws if there is
     * none.
     */
    private static X509TrustManager defaultTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new IllegalStateException("No default X509TrustManager");
    }
}
