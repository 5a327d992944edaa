package app.config;

import com.wireguard.config.InetEndpoint;

import java.net.InetAddress;
import java.util.function.Function;

/** Maps an InetAddress to its host address, or an InetEndpoint to its resolved form, as selected by {@code kind}. */
public final class ConfigMapper implements Function {
    public final int kind;

    public ConfigMapper(final int k) {
        kind = k;
    }

    @Override
    public final Object apply(final Object value) {
        // Only kind 0 expects an InetAddress; any other kind casts to InetEndpoint, and an input
        // of the wrong type throws ClassCastException.
        switch (kind) {
            case 0:
                return ((InetAddress) value).getHostAddress();
            default:
                return ((InetEndpoint) value).getResolved();
        }
    }
}
