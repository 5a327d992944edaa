// Stand-in for the WireGuard tunnel library (com.wireguard.config.BadConfigException): thrown by
// Config.parse on a malformed wg-quick text.
package com.wireguard.config;

public class BadConfigException extends Exception {
    public BadConfigException(String message) {
        super(message);
    }
}
