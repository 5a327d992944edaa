/*
 * Wraps a platform X509TrustManager so a server chain must pass its normal validation and then
 * carry a public-key pin that PinConfig accepts for one fixed host. Client checks and accepted
 * issuers go straight to the delegate.
 */
package api;

import app.core.PinConfig;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class PinnedTrustManager implements X509TrustManager {

    private final X509TrustManager delegate;
    private final String host;

    PinnedTrustManager(X509TrustManager delegate, String host) {
        this.delegate = delegate;
        this.host = host;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // The delegate runs first, so an untrusted chain throws before any pin is computed.
        delegate.checkServerTrusted(chain, authType);
        java.util.ArrayList<String> seen = new java.util.ArrayList<String>();
        // A null chain leaves the list empty, and PinConfig alone decides what that means.
        if (chain != null) {
            for (Certificate cert : chain) {
                // A certificate whose pin cannot be computed is skipped, so the host check sees
                // only the pins that were collected.
                try { seen.add(PinConfig.spkiPin(cert.getPublicKey().getEncoded())); } catch (Exception ignored) {}
            }
        }
        if (!PinConfig.matchesHostPins(host, seen))
            throw new CertificateException("pin mismatch");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
