/*
 * Drives one WireGuard tunnel: it fetches a config from the backend with the user's credentials,
 * falls back to a locally saved config, asks for VPN permission, and starts or stops the tunnel.
 * Tunnel state, the active interface address and the start, stop and refresh timestamps live in
 * static volatile fields shared by every caller and the task classes it schedules. A config
 * waiting on the permission dialog is held until onVpnResult receives the answer. isVpnActive
 * combines these fields with a scan of the device's network interfaces, and allows a grace window
 * around each start and stop.
 */
package api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;

import app.core.MediaHelpers;
import app.core.WireGuardConfig;
import app.store.CatalogSource;
import app.store.SecureStore;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class VpnManager {

    /**
     * Single thread, so every task this class submits to it runs one at a time, in the order it
     * was queued.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Read by connect, isVpnActive and stopTunnel; this class sets it to DOWN only when stopTunnel
     * has nothing to disable.
     */
    static volatile Tunnel.State state = Tunnel.State.DOWN;
    /**
     * Interface address of the config most recently started; empty means no tunnel is expected,
     * and isVpnActive then returns false at once.
     */
    static volatile String activeAddress = "";

    private static volatile TugaTunnel tunnel;
    static volatile GoBackend backend;
    /**
     * Config waiting for the user's answer to the VPN permission dialog; onVpnResult consumes it
     * and clears it.
     */
    private static volatile WireGuardConfig pendingConfig;
    /**
     * Epoch milliseconds, where zero means unset; startTunnel sets this and zeroes lastStopTime,
     * and stopTunnel zeroes it.
     */
    static volatile long lastStartTime;
    private static volatile long lastRefreshTime;
    static volatile long lastStopTime;
    /**
     * refreshConfig claims this with compareAndSet, so a refresh is skipped while it is still
     * true.
     */
    static final AtomicBoolean refreshing = new AtomicBoolean(false);

    /**
     * How long after a start or stop isVpnActive checks the interfaces instead of relying on
     * state: 45 s.
     */
    private static final long TRANSITION_WINDOW_MS = 45_000L;
    /**
     * refreshConfig sends at most one request per 180 s, that is, three minutes.
     */
    private static final long REFRESH_INTERVAL_MS = 180_000L;
    private static final int VPN_PERMISSION_REQUEST = 44901;

    public static void register(Activity owner, String username, String password, ExecutorService executor, Executor mainThread) {
        if (owner == null || username == null || username.isEmpty() || password == null) return;
        // Missing owner, empty username, null password and devices below Android N are all ignored
        // silently; an empty password is allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;

        Context appContext = owner.getApplicationContext();
        // This uses the executor passed in, which shadows the class's own single-thread executor.
        executor.execute(new ResolveTunnelTask(appContext, username, password, mainThread, owner));
    }

    static VpnConfigResult login(Context base, String username, String password) {
        try {
            // A missing backend address yields status 0, which fallbackConfig treats as a network
            // failure, so the saved config is tried.
            String backendUrl = MediaHelpers.decryptPrimaryWithSignature(base);
            if (backendUrl == null || backendUrl.isEmpty()) return new VpnConfigResult(null, 0);

            String addr = MediaHelpers.extractOrigin(backendUrl);
            if (addr == null) return new VpnConfigResult(null, 0);

            org.json.JSONObject body = new org.json.JSONObject();
            body.put("username", username);
            body.put("password", password);

            SharedPreferences prefs = base.getSharedPreferences("tugapro_store", Context.MODE_PRIVATE);
            String did = prefs.getString("device_id", "");
            // A random device id is made once and written with commit, so it is stored before the
            // request goes out; later logins reuse it.
            if (did == null || did.isEmpty()) {
                did = UUID.randomUUID().toString();
                prefs.edit().putString("device_id", did).commit();
            }
            body.put("device_id", did);

            ApiResponse resp = HttpUtil.postJsonResponse(addr + "/vpnpropria/config", body.toString());
            String payload = resp.body;
            int status = resp.code;
            // Only 200 counts as success, and a 200 whose payload does not parse still returns
            // status 200 with a null config.
            if (status == HttpURLConnection.HTTP_OK) {
                WireGuardConfig info = MediaHelpers.parseWireGuardConfig(payload);
                if (info != null) {
                    // Saving is best effort: if the store fails, the parsed config is still
                    // returned.
                    try { SecureStore.saveVpn(base, username, payload); } catch (Exception ignored) {}
                }
                return new VpnConfigResult(info, status);
            }
            return new VpnConfigResult(null, status);
        } catch (Exception e) {
            // Any exception, including a JSON or network error, maps to status 0.
            return new VpnConfigResult(null, 0);
        }
    }

    static WireGuardConfig fallbackConfig(Context base, String username, VpnConfigResult result) {
        // An HTTP status below 500 drops the cached config; network (0, or -1 from HttpUtil) or server errors fall back to it.
        boolean hardFailure = result.status > 0 && result.status < 500;
        try {
            if (hardFailure) {
                base.getSharedPreferences("tugapro_store", Context.MODE_PRIVATE)
                        .edit().remove("vpn_enc").apply();
                return null;
            }
            String[] saved = SecureStore.getVpnConfig(base);
            // Index 0 must equal the username before index 1 is parsed, so one account never gets
            // another account's saved config.
            if (saved != null && saved[0].equals(username))
                return MediaHelpers.parseWireGuardConfig(saved[1]);
        } catch (Exception ignored) {}
        return null;
    }

    static void connect(Activity owner, WireGuardConfig info) {
        // Already UP on the same address means there is nothing to do; a different address falls
        // through and starts the new config.
        if (state == Tunnel.State.UP && info.interfaceAddress().equals(activeAddress)) return;
        Intent grant = null;
        // VpnService.prepare returns an intent while VPN permission is still needed and null once
        // it is granted; an exception is treated like null.
        try { grant = VpnService.prepare(owner); } catch (Exception ignored) {}
        if (grant != null) {
            // This is stored before the dialog opens so onVpnResult can start it, and cleared
            // again if the dialog cannot be launched.
            pendingConfig = info;
            try { owner.startActivityForResult(grant, VPN_PERMISSION_REQUEST); }
            catch (Exception e) { pendingConfig = null; }
        } else {
            startTunnel(owner.getApplicationContext(), info);
        }
    }

    static GoBackend getBackend(Context base) {
        GoBackend result = backend;
        if (result == null) {
            // Double-checked creation on the volatile field means only one GoBackend is ever
            // built; it gets the application context rather than an activity.
            synchronized (VpnManager.class) {
                if (backend == null) backend = new GoBackend(base.getApplicationContext());
                result = backend;
            }
        }
        return result;
    }

    /**
     * Same pattern; every caller shares one TugaTunnel.
     */
    static Tunnel getTunnel() {
        TugaTunnel result = tunnel;
        if (result == null) {
            synchronized (VpnManager.class) {
                if (tunnel == null) tunnel = new TugaTunnel();
                result = tunnel;
            }
        }
        return result;
    }

    public static boolean isVpnActive(Context base) {
        String address = activeAddress;
        // No expected address means not active, whatever state says.
        if (address == null || address.isEmpty()) return false;
        // When UP, the exact address must also appear on a live tun or ppp interface.
        if (state == Tunnel.State.UP) return hasTunnelAddress(address);
        // While the tunnel is starting or stopping, look at the interfaces directly.
        long now = System.currentTimeMillis();
        // Example: a start 30 s ago gives 30 000 < 45 000, so recentlyStarted is true; at 50 s
        // both flags are false and the method returns false.
        boolean recentlyStarted = lastStartTime > 0 && now - lastStartTime < TRANSITION_WINDOW_MS;
        boolean recentlyStopped = lastStopTime > 0 && now - lastStopTime < TRANSITION_WINDOW_MS;
        if (!recentlyStarted && !recentlyStopped) return false;
        if (hasTunnelAddress(address)) return true;
        // From here the exact address is missing, and only a pending start, not a stop, may still
        // count as active.
        if (lastStartTime <= 0) return false;
        boolean sameAccount = false;
        try {
            String[] saved = SecureStore.getVpnConfig(base);
            if (saved != null) {
                CatalogSource session = SecureStore.getSession(base);
                sameAccount = session != null && saved[0].equals(session.username);
            }
        } catch (Exception ignored) {}
        // The saved config must belong to the logged-in session user before any private IPv4
        // address on a tunnel interface is accepted.
        if (!sameAccount) return false;
        return hasAllowedTunnelAddress();
    }

    /**
     * Compares the address as text with getHostAddress of each address on up interfaces named tun
     * or ppp; an error on one interface skips that interface, and a failed enumeration yields
     * false.
     */
    private static boolean hasTunnelAddress(String address) {
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces != null && ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                if (iface == null) continue;
                try {
                    if (!iface.isUp()) continue;
                    String name = iface.getName();
                    if (name == null || (!name.startsWith("tun") && !name.startsWith("ppp"))) continue;
                    Enumeration<InetAddress> addrs = iface.getInetAddresses();
                    while (addrs.hasMoreElements()) {
                        if (address.equals(addrs.nextElement().getHostAddress())) return true;
                    }
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Same scan, but any address MediaHelpers.isPrivateIpv4 accepts is enough.
     */
    private static boolean hasAllowedTunnelAddress() {
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces != null && ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                if (iface == null) continue;
                try {
                    if (!iface.isUp()) continue;
                    String name = iface.getName();
                    if (name == null || (!name.startsWith("tun") && !name.startsWith("ppp"))) continue;
                    Enumeration<InetAddress> addrs = iface.getInetAddresses();
                    while (addrs.hasMoreElements()) {
                        String host = addrs.nextElement().getHostAddress();
                        if (MediaHelpers.isPrivateIpv4(host)) return true;
                    }
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return false;
    }

    public static void onVpnResult(Activity owner, boolean granted) {
        WireGuardConfig info = pendingConfig;
        // Cleared before checking granted, so a denied or repeated answer can never start this
        // config later.
        pendingConfig = null;
        if (granted && info != null && owner != null)
            startTunnel(owner.getApplicationContext(), info);
    }

    static void startTunnel(Context base, WireGuardConfig info) {
        // These values are set before the task is queued so isVpnActive sees the start window at
        // once, and zeroing lastStopTime ends any stop window.
        activeAddress = info.interfaceAddress();
        lastStartTime = System.currentTimeMillis();
        lastStopTime = 0;
        executor.execute(new ActionTask(base, info));
    }

    public static void stopTunnel(Context base) {
        if (base == null) return;
        Context app = base.getApplicationContext();
        // Clearing lastStartTime first ends any start window at once.
        lastStartTime = 0;
        // A disable task is queued only when a backend exists and state is not DOWN; otherwise
        // state and address are reset here, with no stop window.
        if (backend != null && state != Tunnel.State.DOWN) {
            lastStopTime = System.currentTimeMillis();
            executor.execute(new DisableTunnelTask(app));
        } else {
            state = Tunnel.State.DOWN;
            activeAddress = "";
        }
    }

    static void clearActiveAddress() {
        // An empty address makes isVpnActive report false at once.
        activeAddress = "";
    }

    static void clearStartTime() {
        lastStartTime = 0;
    }

    static void recordStopTime() {
        lastStopTime = System.currentTimeMillis();
    }

    public static void clearSession(Activity owner) {
        if (owner == null) return;
        Context base = owner.getApplicationContext();
        // Removes the same saved-config key that fallbackConfig drops on a hard failure, so no
        // later fallback can reuse it.
        base.getSharedPreferences("tugapro_store", Context.MODE_PRIVATE)
                .edit().remove("vpn_enc").apply();
        // Dropping pendingConfig means a permission answer that arrives afterwards starts nothing.
        pendingConfig = null;
        stopTunnel(base);
    }

    public static void refreshConfig(Activity owner, String username, String password) {
        if (owner == null || username == null || username.isEmpty() || password == null) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
        long now = System.currentTimeMillis();
        // Example: a call 100 s after the last refresh is skipped because 100 000 < 180 000; the
        // first call ever passes because lastRefreshTime is 0.
        if (lastRefreshTime > 0 && now - lastRefreshTime < REFRESH_INTERVAL_MS) return;
        if (!refreshing.compareAndSet(false, true)) return;
        // The time is stamped only after winning the flag, so a caller that loses the race does
        // not move the interval.
        lastRefreshTime = now;
        Context base = owner.getApplicationContext();
        // Unlike register, this uses the class's own executor, so the task queues behind any
        // pending start or stop.
        executor.execute(new ConnectTunnelTask(base, username, password, owner));
    }
}
