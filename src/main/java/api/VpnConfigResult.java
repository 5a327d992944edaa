package api;

import app.core.MediaInfo;

/** Lookup result: the VPN config (may be null) and the backend's HTTP status. */
final class VpnConfigResult {
	final MediaInfo config;
	final int status;

	VpnConfigResult(MediaInfo config, int status) {
		this.config = config;
		this.status = status;
	}
}
