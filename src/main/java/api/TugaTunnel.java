package api;

import com.wireguard.android.backend.Tunnel;

final class TugaTunnel implements Tunnel {
	@Override
	public final String getName() {
		return "tuga";
	}

	@Override
	public final void onStateChange(Tunnel.State s) {
		// A DOWN transition also clears the start time, records the stop time and clears the
		// address.
		VpnManager.state = s;
		if (s == Tunnel.State.DOWN) {
			VpnManager.clearStartTime();
			VpnManager.recordStopTime();
			VpnManager.clearActiveAddress();
		}
	}

}
