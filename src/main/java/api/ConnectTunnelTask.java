/*
 * When the stored config has the VPN enabled, this brings any running tunnel down and resets the
 * shared state. It then logs in for a config, using the fallback when login returns none. The
 * tunnel starts only when VpnService.prepare returns null, meaning consent was already given. The
 * refreshing flag is cleared however the task ends.
 */
package api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.wireguard.android.backend.Tunnel;

import app.core.MediaHelpers;
import app.core.WireGuardConfig;

final class ConnectTunnelTask implements Runnable {
	final Context context;
	final String username;
	final String password;
	final Activity activity;

	ConnectTunnelTask(Context ctx, String username, String password, Activity activity) {
		this.context = ctx;
		this.username = username;
		this.password = password;
		this.activity = activity;
	}

	@Override
	public final void run() {
		Context ctx = this.context;
		try {
			if (MediaHelpers.getConfig(ctx).vpnEnabled) {
				// The backend null check avoids creating a backend just to stop a tunnel that was
				// never started.
				if (VpnManager.backend != null && VpnManager.state != Tunnel.State.DOWN) {
					try {
						VpnManager.getBackend(ctx).setState(
							VpnManager.getTunnel(), Tunnel.State.DOWN, null);
					} catch (Exception ignore) {
					}
				}
				VpnManager.state = Tunnel.State.DOWN;
				VpnManager.clearActiveAddress();
				VpnManager.clearStartTime();
				VpnConfigResult login = VpnManager.login(ctx, username, password);
				WireGuardConfig config = login.config;
				if (config == null)
					config = VpnManager.fallbackConfig(ctx, username, login);
				if (config != null) {
					Intent intent = null;
					try {
						intent = VpnService.prepare(activity);
					} catch (Exception ignore) {
					}
					// A non-null intent means user consent is still needed. In that case no tunnel
					// is started, and the intent is not launched here.
					if (intent == null)
						VpnManager.startTunnel(ctx, config);
				}
			}
		} catch (Exception ignore) {
		} finally {
			// This sits in finally so that an exception from login or startTunnel still releases
			// the flag.
			VpnManager.refreshing.set(false);
		}
	}
}
