/*
 * Installs pinned TLS socket factories on HTTPS connections to hosts that PinConfig recognises,
 * building one factory per host and caching it. applyPinning checks the connection type and host,
 * then asks pinnedFactory. pinnedFactory wraps the platform's default X509 trust manager in a
 * PinnedTrustManager inside a fresh TLS context.
 */
package api;

import app.core.PinConfig;

import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public abstract class SslPinning {

    /**
     * Keyed by host name and touched only inside the synchronized pinnedFactory, so the plain
     * HashMap is never used by two threads at once.
     */
    private static final HashMap<String, SSLSocketFactory> factoryCache = new HashMap<>();

    public static void applyPinning(HttpURLConnection http) {
        if (!(http instanceof HttpsURLConnection)) return;
        try {
            String host = http.getURL().getHost();
            if (!PinConfig.isKnownHost(host)) return;
            SSLSocketFactory factory = pinnedFactory(host);
            // A null factory, or any exception, leaves the connection on its default socket
            // factory.
            if (factory != null) ((HttpsURLConnection) http).setSSLSocketFactory(factory);
        } catch (Exception ignored) {}
    }

    private static synchronized SSLSocketFactory pinnedFactory(String host) {
        SSLSocketFactory cached = factoryCache.get(host);
        if (cached != null) return cached;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust anchors.
            tmf.init((KeyStore) null);
            X509TrustManager defaultTm = null;
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) { defaultTm = (X509TrustManager) tm; break; }
            }
            // Returning null caches nothing, so the next call for this host tries again.
            if (defaultTm == null) return null;
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { new PinnedTrustManager(defaultTm, host) }, null);
            SSLSocketFactory factory = context.getSocketFactory();
            factoryCache.put(host, factory);
            return factory;
        } catch (Exception ignored) { return null; }
    }
}
