// Stand-in for the WireGuard tunnel library (com.wireguard.config.Config): parses a wg-quick
// text ([Interface] PrivateKey, Address, DNS, ListenPort, MTU; [Peer] PublicKey, PresharedKey,
// AllowedIPs, Endpoint, PersistentKeepalive) and throws BadConfigException on a malformed one.
package com.wireguard.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * Unlike the library's Config, which exposes its settings through getInterface and getPeers, this
 * stub keeps them in package-private fields and has no getters.
 */
public final class Config {
    final byte[] privateKey;
    final List<InetAddress> addresses = new ArrayList<>();
    final List<String> dns = new ArrayList<>();
    Integer listenPort;
    Integer mtu;
    final List<Peer> peers = new ArrayList<>();

    static final class Peer {
        byte[] publicKey;
        byte[] presharedKey;
        final List<InetAddress> allowedIps = new ArrayList<>();
        InetEndpoint endpoint;
        int persistentKeepalive;
    }

    private Config(byte[] privateKey) {
        this.privateKey = privateKey;
    }

    public static Config parse(InputStream stream) throws IOException, BadConfigException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        List<String[]> iface = null;
        List<List<String[]>> peerLines = new ArrayList<>();
        List<String[]> section = null;
        String line;
        while ((line = reader.readLine()) != null) {
            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash);
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("[")) {
                section = new ArrayList<>();
                if (line.equalsIgnoreCase("[Interface]")) {
                    if (iface != null) throw new BadConfigException("More than one [Interface]");
                    iface = section;
                } else if (line.equalsIgnoreCase("[Peer]")) {
                    peerLines.add(section);
                } else {
                    throw new BadConfigException("Unknown section " + line);
                }
                continue;
            }
            int eq = line.indexOf('=');
            if (section == null || eq <= 0) throw new BadConfigException("Unexpected line: " + line);
            section.add(new String[] {line.substring(0, eq).trim().toLowerCase(Locale.ROOT), line.substring(eq + 1).trim()});
        }
        if (iface == null) throw new BadConfigException("Missing [Interface]");

        byte[] privateKey = null;
        for (String[] kv : iface) if (kv[0].equals("privatekey")) privateKey = key(kv[1]);
        if (privateKey == null) throw new BadConfigException("Missing PrivateKey");
        Config config = new Config(privateKey);
        for (String[] kv : iface) {
            switch (kv[0]) {
                case "privatekey":
                    break;
                case "address":
                    // The prefix is checked but dropped, as only an InetAddress is kept; the
                    // library keeps each address with its mask.
                    for (String a : list(kv[1])) config.addresses.add(network(a));
                    break;
                case "dns":
                    for (String d : list(kv[1])) config.dns.add(d);
                    break;
                case "listenport":
                    config.listenPort = number(kv, 1, 65535);
                    break;
                case "mtu":
                    config.mtu = number(kv, 576, 65535);
                    break;
                default:
                    // The library also accepts ExcludedApplications and IncludedApplications here,
                    // but this stub rejects them as unknown.
                    throw new BadConfigException("Unknown [Interface] attribute " + kv[0]);
            }
        }
        for (List<String[]> lines : peerLines) {
            Peer peer = new Peer();
            for (String[] kv : lines) {
                switch (kv[0]) {
                    case "publickey":
                        peer.publicKey = key(kv[1]);
                        break;
                    case "presharedkey":
                        peer.presharedKey = key(kv[1]);
                        break;
                    case "allowedips":
                        for (String a : list(kv[1])) peer.allowedIps.add(network(a));
                        break;
                    case "endpoint":
                        peer.endpoint = InetEndpoint.parse(kv[1]);
                        break;
                    case "persistentkeepalive":
                        peer.persistentKeepalive = kv[1].equalsIgnoreCase("off") ? 0 : number(kv, 0, 65535);
                        break;
                    default:
                        throw new BadConfigException("Unknown [Peer] attribute " + kv[0]);
                }
            }
            if (peer.publicKey == null) throw new BadConfigException("Missing PublicKey");
            config.peers.add(peer);
        }
        return config;
    }

    private static List<String> list(String value) {
        List<String> out = new ArrayList<>();
        for (String s : value.split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    /** A 32-byte key in base64. */
    private static byte[] key(String value) throws BadConfigException {
        try {
            byte[] k = Base64.getDecoder().decode(value);
            if (k.length == 32) return k;
        } catch (IllegalArgumentException ignored) {
        }
        throw new BadConfigException("Invalid key: " + value);
    }

    private static int number(String[] kv, int min, int max) throws BadConfigException {
        try {
            int n = Integer.parseInt(kv[1]);
            if (n >= min && n <= max) return n;
        } catch (NumberFormatException ignored) {
        }
        throw new BadConfigException("Invalid " + kv[0] + ": " + kv[1]);
    }

    /** An address literal with an optional "/prefix"; no name is looked up. */
    private static InetAddress network(String value) throws BadConfigException {
        int slash = value.indexOf('/');
        String addr = slash >= 0 ? value.substring(0, slash) : value;
        boolean v4 = addr.matches("\\d{1,3}(\\.\\d{1,3}){3}");
        try {
            if (v4 || addr.contains(":")) {
                InetAddress a = InetAddress.getByName(addr);
                int max = a.getAddress().length * 8;
                int prefix = slash >= 0 ? Integer.parseInt(value.substring(slash + 1)) : max;
                if (prefix >= 0 && prefix <= max && (!v4 || a.getHostAddress().equals(addr))) return a;
            }
        } catch (IOException | NumberFormatException ignored) {
        }
        throw new BadConfigException("Invalid address: " + value);
    }
}
