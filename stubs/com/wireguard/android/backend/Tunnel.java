// Stand-in for the WireGuard tunnel library (com.wireguard.android.backend.Tunnel): the tunnel
// the app names and is told about state changes.
package com.wireguard.android.backend;

public interface Tunnel {
    enum State {
        DOWN,
        TOGGLE,
        UP
    }

    String getName();

    void onStateChange(State newState);
}
