package api;

import app.core.WireGuardConfig;

/** Lookup result: the VPN config (may be null) and the backend's HTTP status. */
final class VpnConfigResult {
	final WireGuardConfig config;
	final int status;

	VpnConfigResult(WireGuardConfig config, int status) {
		this.config = config;
		this.status = status;
	}
}
