package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import api.HttpUtil;

/**
 * Watches the default network. On start and on every network change it re-evaluates the route
 * to the panel server: HttpUtil's cached address of the server host is primed again, off the
 * main thread.
 */
public final class NetworkGuard {
    private static volatile Context appContext;

    private NetworkGuard() {}

    public static void init(Context ctx) {
        appContext = ctx.getApplicationContext();
        try {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                    @Override public void onAvailable(Network network) { requestEvaluation(); }
                });
            }
        } catch (Exception ignored) {}
    }

    public static void requestEvaluation() {
        final Context ctx = appContext;
        if (ctx == null) return;
        final String server = MediaHelpers.getServerUrl(ctx);
        if (server.isEmpty()) return;
        new Thread(new Runnable() {
            @Override public void run() {
                try { HttpUtil.updateUrlHost(ctx, server); } catch (Exception ignored) {}
            }
        }, "network-guard").start();
    }
}
