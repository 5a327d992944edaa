package api;

import android.app.Activity;
import android.content.Context;

import app.core.MediaHelpers;
import app.core.MediaInfo;

import java.util.concurrent.Executor;

final class ResolveSubtitleTask implements Runnable {
	final Context context;
	final String title;
	final String language;
	final Executor executor;
	final Activity activity;

	ResolveSubtitleTask(Context ctx, String title, String lang, Executor exec, Activity activity) {
		this.context = ctx;
		this.title = title;
		this.language = lang;
		this.executor = exec;
		this.activity = activity;
	}

	/** Looks up a config while enabled and hands it to the executor; otherwise stops the tunnel. */
	@Override
	public final void run() {
		Context ctx = this.context;
		if (MediaHelpers.getConfig(ctx).enabled) {
			String language = this.language;
			VpnConfigResult login = VpnManager.login(ctx, title, language);
			MediaInfo config = login.config;
			// A fallback is looked up when login gives no config, and nothing is sent if both are
			// null. Action 2 then skips connecting if the activity is finishing.
			if (config == null)
				config = VpnManager.fallbackConfig(ctx, title, login);
			if (config != null)
				executor.execute(new ActionTask(2, this, config));
		} else VpnManager.stopTunnel(ctx);
	}
}
