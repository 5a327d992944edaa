// Stand-in for the WireGuard tunnel library (com.wireguard.android.backend.GoBackend): the real
// backend needs its native Go library and a VpnService, so this one brings nothing up. It records
// which tunnel is up and tells the tunnel of each change of state.
package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;

public final class GoBackend {
    private Tunnel current;

    public GoBackend(Context context) {
    }

    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        boolean up = current == tunnel;
        if (state == Tunnel.State.TOGGLE) state = up ? Tunnel.State.DOWN : Tunnel.State.UP;
        if (state == Tunnel.State.UP) {
            if (config == null) throw new IllegalArgumentException("No config for tunnel " + tunnel.getName());
            if (current != null && current != tunnel) {
                Tunnel previous = current;
                current = null;
                previous.onStateChange(Tunnel.State.DOWN);
            }
            boolean changed = current != tunnel;
            current = tunnel;
            if (changed) tunnel.onStateChange(Tunnel.State.UP);
            return Tunnel.State.UP;
        }
        if (up) {
            current = null;
            tunnel.onStateChange(Tunnel.State.DOWN);
        }
        return Tunnel.State.DOWN;
    }
}
