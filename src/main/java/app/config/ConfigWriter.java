package app.config;

import com.wireguard.config.InetEndpoint;
import com.wireguard.config.Interface;
import com.wireguard.config.Peer;
import com.wireguard.crypto.Key;

import java.util.function.Consumer;

/** Writes the received value via the serializer indicated by {@code kind}. */
public final class ConfigWriter implements Consumer {
    public final int kind;
    public final StringBuilder sb;

    public ConfigWriter(final StringBuilder s, final int k) {
        kind = k;
        sb = s;
    }

    @Override
    public final void accept(Object tick) {
        // Kinds 0-3 write through Interface and 4-9 through Peer. Each case casts to a fixed type,
        // so a value of another type throws ClassCastException before anything is appended.
        switch (kind) {
            case 0:
                Interface.a(sb, (Integer) tick);
                return;
            case 1:
                Interface.d(sb, (Integer) tick);
                return;
            case 2:
                Interface.e(sb, (Integer) tick);
                return;
            case 3:
                Interface.b(sb, (Integer) tick);
                return;
            case 4:
                Peer.h(sb, (InetEndpoint) tick);
                return;
            case 5:
                Peer.a(sb, (InetEndpoint) tick);
                return;
            case 6:
                Peer.d(sb, (Integer) tick);
                return;
            case 7:
                Peer.b(sb, (Key) tick);
                return;
            case 8:
                Peer.e(sb, (InetEndpoint) tick);
                return;
            case 9:
                Peer.g(sb, (Integer) tick);
                return;
            default:
                // Reached for kind 10 and any unlisted kind, negatives included.
                Peer.c(sb, (Key) tick);
                return;
        }
    }
}
