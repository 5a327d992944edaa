/*
 * Asks the backend to set the tunnel DOWN and ignores any failure. It then always marks the state
 * DOWN, records the stop time and clears the active address, so the shared state reads as stopped
 * even if the backend call failed.
 */
package api;

import android.content.Context;

import com.wireguard.android.backend.Tunnel;

final class DisableTunnelTask implements Runnable {
	final Context context;

	DisableTunnelTask(Context ctx) {
		this.context = ctx;
	}

	@Override
	public final void run() {
		try {
			VpnManager.getBackend(context).setState(
				VpnManager.getTunnel(), Tunnel.State.DOWN, null);
		} catch (Exception ignore) {
		}
		VpnManager.state = Tunnel.State.DOWN;
		VpnManager.recordStopTime();
		VpnManager.clearActiveAddress();
	}
}
