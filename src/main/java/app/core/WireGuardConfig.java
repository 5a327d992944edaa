package app.core;

/**
 * A WireGuard config as the backend sent it (wg-quick text), with the tunnel interface address
 * read from its [Interface] Address.
 */
public final class WireGuardConfig {
    public final String config;
    public final String address;

    WireGuardConfig(String config, String address) {
        this.config = config;
        this.address = address;
    }

    /** The tunnel interface address, without its prefix length. */
    public String interfaceAddress() {
        return address;
    }
}
