package app.config;

import com.wireguard.config.Interface;
import com.wireguard.config.Peer;

import java.util.function.Supplier;

/** Passes {@code param} to the Interface or Peer method selected by {@code kind}. */
public final class ConfigSupplier implements Supplier {
    public final int kind;
    public final CharSequence param;

    public ConfigSupplier(final CharSequence p, final int k) {
        kind = k;
        param = p;
    }

    @Override
    public final Object get() {
        // Only kind 0 reaches Interface; every other value, negatives included, goes to Peer.
        switch (kind) {
            case 0:
                return Interface.c(param);
            default:
                return Peer.f(param);
        }
    }
}
