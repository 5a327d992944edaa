/*
 * While the VPN is enabled in the stored config, this logs in off the main thread and falls back
 * when login yields no config. It passes the result to the main-thread executor as ActionTask code
 * 2. A config that is still null does nothing, and a disabled VPN stops the tunnel. Exceptions
 * from login propagate out of run.
 */
package api;

import android.app.Activity;
import android.content.Context;

import app.core.MediaHelpers;
import app.core.WireGuardConfig;

import java.util.concurrent.Executor;

final class ResolveTunnelTask implements Runnable {
	final Context context;
	final String username;
	final String password;
	final Executor mainThread;
	final Activity activity;

	ResolveTunnelTask(Context ctx, String username, String password, Executor mainThread, Activity activity) {
		this.context = ctx;
		this.username = username;
		this.password = password;
		this.mainThread = mainThread;
		this.activity = activity;
	}

	/** Looks up a config while enabled and hands it to the executor; otherwise stops the tunnel. */
	@Override
	public final void run() {
		Context ctx = this.context;
		if (MediaHelpers.getConfig(ctx).vpnEnabled) {
			VpnConfigResult login = VpnManager.login(ctx, username, password);
			WireGuardConfig config = login.config;
			if (config == null)
				config = VpnManager.fallbackConfig(ctx, username, login);
			if (config != null)
				mainThread.execute(new ActionTask(2, this, config));
		} else VpnManager.stopTunnel(ctx);
	}
}
