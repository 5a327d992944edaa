// Stand-in for the WireGuard tunnel library (com.wireguard.config.InetEndpoint): a peer's
// "host:port" or "[v6]:port" endpoint.
package com.wireguard.config;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class InetEndpoint {
    final String host;
    final int port;

    private InetEndpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    static InetEndpoint parse(String endpoint) throws BadConfigException {
        int colon = endpoint.lastIndexOf(':');
        String host = colon > 0 ? endpoint.substring(0, colon) : "";
        if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        else if (host.contains(":")) host = "";
        int port;
        try {
            port = Integer.parseInt(endpoint.substring(colon + 1));
        } catch (NumberFormatException e) {
            port = -1;
        }
        if (host.isEmpty() || port < 1 || port > 65535) throw new BadConfigException("Invalid endpoint: " + endpoint);
        return new InetEndpoint(host, port);
    }

    /** The endpoint with its host looked up to an address, or null when it can't be. */
    public InetEndpoint getResolved() {
        try {
            return new InetEndpoint(InetAddress.getByName(host).getHostAddress(), port);
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
