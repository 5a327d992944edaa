package app.core;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;

/**
 * Certificate pins per host for SslPinning: a host listed here must show one of its pins
 * ("sha256/" + Base64 of the SHA-256 of the certificate's SubjectPublicKeyInfo) in its chain.
 * The tree ships no pins, so every host keeps the platform's normal TLS validation.
 */
public final class PinConfig {
    private static final HashMap<String, List<String>> PINS = new HashMap<>();

    public static boolean isKnownHost(String host) {
        return host != null && PINS.containsKey(host.toLowerCase(java.util.Locale.US));
    }

    public static String spkiPin(byte[] spkiDer) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(spkiDer);
        return "sha256/" + android.util.Base64.encodeToString(hash, android.util.Base64.NO_WRAP);
    }

    /** True when any pin seen in the chain is one of the host's pins. */
    public static boolean matchesHostPins(String host, List<String> seenPins) {
        List<String> pins = host == null ? null : PINS.get(host.toLowerCase(java.util.Locale.US));
        if (pins == null) return false;
        for (String p : seenPins) if (pins.contains(p)) return true;
        return false;
    }
}
