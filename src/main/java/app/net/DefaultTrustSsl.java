/*
 * Builds TLS settings that defer to the platform defaults. A one-element trust manager array
 * checks server chains against the platform's default X509 trust manager. A hostname verifier
 * hands each check to HttpsURLConnection's current default verifier. applyDefaultTrust installs a
 * fresh TLS SSLContext built from that array onto a single connection. The default trust manager
 * is looked up again on every server check rather than cached.
 */
package app.net;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class DefaultTrustSsl {

    /**
     * The single element is passed to SSLContext.init in applyDefaultTrust, so it governs
     * certificate checks on every connection that method configures.
     */
    public static final TrustManager[] defaultTrustManagers = new TrustManager[] { new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {

        }

        // A new default trust manager is built on each call, so every handshake repeats the
        // TrustManagerFactory lookup. If none can be built, a CertificateException is thrown and
        // the handshake is aborted.
        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            // Server certificates are checked against the platform's default trust store.
            defaultTrustManager().checkServerTrusted(x509Certificates, s);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    } };

    /**
     * The default verifier is fetched on each call, so a later
     * HttpsURLConnection.setDefaultHostnameVerifier change also applies here.
     */
    public static final HostnameVerifier defaultHostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
        }
    };

    /**
     * Initialising the factory with a null KeyStore makes it use the platform's default trusted
     * certificates. The first X509TrustManager it yields is returned; a factory with none reaches
     * the final CertificateException.
     */
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager");
    }

    /**
     * Returns the factory the connection had before the swap, so a caller could restore it. On any
     * failure the stack trace is printed and the connection keeps its original factory.
     */
    public static SSLSocketFactory applyDefaultTrust(HttpsURLConnection connection) {
        SSLSocketFactory socketFactory = connection.getSSLSocketFactory();
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // A null key manager array means no client certificate is offered during the
            // handshake.
            context.init(null, defaultTrustManagers, new SecureRandom());
            connection.setSSLSocketFactory(context.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return socketFactory;
    }
}
