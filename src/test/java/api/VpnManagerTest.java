/*
 * Runs VpnManager end to end against a local panel server under Robolectric. The tests cover
 * consent-driven registration, refused credentials, network failure with a cached config, refresh
 * throttling and sign-out. VpnManager holds static state (state, activeAddress and a private
 * lastRefreshTime), so setUp resets all three and loads the app config so that vpnEnabled is true
 * before any test runs. Background jobs go to the single-thread executor bg, and Runnable::run is
 * passed so callbacks run inline on whichever thread completes them.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIn.await;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.core.MediaHelpers;
import app.store.SecureStore;

import com.wireguard.android.backend.Tunnel;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import pt.ixravel.tugapro.HomeActivity;
import standin.PanelServer;
import standin.StandIn;

/** The VPN jobs against the stand-in backend's POST /vpnpropria/config (user demo, address 10.66.0.2). */
@RunWith(RobolectricTestRunner.class)
public class VpnManagerTest {
    PanelServer server;
    Context app;
    /**
     * Being single-threaded, bg finishes jobs in submission order, and the refusal test relies on
     * that to wait for register.
     */
    final ExecutorService bg = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        app = RuntimeEnvironment.getApplication();
        VpnManager.state = Tunnel.State.DOWN;
        VpnManager.activeAddress = "";
        // VPN permission already held unless a test asks for the consent screen.
        ShadowVpnService.setPrepareResult(null);
        // The field is private and static, so reflection on a null instance resets it to 0 and the
        // refresh throttle never carries over between tests.
        Field f = VpnManager.class.getDeclaredField("lastRefreshTime");
        f.setAccessible(true);
        f.setLong(null, 0);
        // The app config (its "enabled" turns the VPN on) is loaded as the start screen loads it.
        Activity start = Robolectric.buildActivity(Activity.class).create().get();
        CountDownLatch loaded = new CountDownLatch(1);
        // The latch allows this load up to 10 s; without it the vpnEnabled check below could run
        // before the config arrives.
        MediaHelpers.startUpdateCheck(start, bg, Runnable::run, (cfg, ok) -> loaded.countDown());
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        assertTrue(MediaHelpers.getConfig(app).vpnEnabled);
    }

    @After
    public void tearDown() {
        server.stop();
        bg.shutdownNow();
    }

    @Test
    public void homeRegistersAndBringsTunnelUpAfterConsent() throws Exception {
        // A non-null prepare intent means permission is not yet held, so HomeActivity has to start
        // the consent screen.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        SecureStore.saveSession(app, "demo", "demo123", "xtream");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(home);
        await(() -> shadow.peekNextStartedActivityForResult() != null, 0);
        ShadowActivity.IntentForResult consent = shadow.getNextStartedActivityForResult();
        // The consent screen is started for result under this request code, and the tunnel stays
        // down until a result is delivered.
        assertEquals(44901, consent.requestCode);
        assertEquals(Tunnel.State.DOWN, VpnManager.state);
        // The config came back 200 and is cached for this account.
        String[] cached = SecureStore.getVpnConfig(app);
        assertEquals("demo", cached[0]);
        assertTrue(cached[1].contains("Address = 10.66.0.2/32"));

        // Consent is marked as held before RESULT_OK is delivered, so a repeat permission check
        // passes and the tunnel can come up.
        ShadowVpnService.setPrepareResult(null);
        shadow.receiveResult(consent.intent, Activity.RESULT_OK, null);
        await(() -> VpnManager.state == Tunnel.State.UP, 0);
        assertEquals("10.66.0.2", VpnManager.activeAddress);
    }

    @Test
    public void refusalClearsCachedConfigAndBringsNothingUp() throws Exception {
        assertNotNull(VpnManager.login(app, "demo", "demo123").config);
        assertNotNull(SecureStore.getVpnConfig(app));
        // A 401 returns no config and also removes the config cached by the successful login
        // above, so fallbackConfig has nothing to reuse.
        VpnConfigResult refused = VpnManager.login(app, "demo", "wrong");
        assertEquals(401, refused.status);
        assertNull(refused.config);
        assertNull(VpnManager.fallbackConfig(app, "demo", refused));
        assertNull(SecureStore.getVpnConfig(app));

        Activity owner = Robolectric.buildActivity(Activity.class).setup().get();
        VpnManager.register(owner, "demo", "wrong", bg, Runnable::run);
        // The empty job completes only after register's earlier job on bg, so the state checks
        // below see its outcome.
        bg.submit(() -> { }).get(10, TimeUnit.SECONDS);
        assertEquals(Tunnel.State.DOWN, VpnManager.state);
        assertEquals("", VpnManager.activeAddress);
    }

    @Test
    public void networkFailureReusesCachedConfigOfSameAccount() throws Exception {
        assertNotNull(VpnManager.login(app, "demo", "demo123").config);
        server.stop();
        // With the server stopped, login yields no config but the cached one survives.
        // fallbackConfig returns it only for the account that cached it, so "lista" gets null.
        VpnConfigResult noReply = VpnManager.login(app, "demo", "demo123");
        assertNull(noReply.config);
        assertNull(VpnManager.fallbackConfig(app, "lista", noReply));
        assertEquals("10.66.0.2", VpnManager.fallbackConfig(app, "demo", noReply).interfaceAddress());

        // Permission already held: register brings the cached config up with no consent screen.
        Activity owner = Robolectric.buildActivity(Activity.class).setup().get();
        VpnManager.register(owner, "demo", "demo123", bg, Runnable::run);
        await(() -> VpnManager.state == Tunnel.State.UP, 0);
        assertEquals("10.66.0.2", VpnManager.activeAddress);
    }

    @Test
    public void refreshRunsAtMostOnceEveryThreeMinutes() throws Exception {
        Activity player = Robolectric.buildActivity(Activity.class).setup().get();
        VpnManager.refreshConfig(player, "demo", "demo123");
        // Waiting for refreshing to drop makes sure the first refresh has fully finished before
        // the throttle window is tested.
        await(() -> VpnManager.state == Tunnel.State.UP && !VpnManager.refreshing.get(), 0);

        VpnManager.stopTunnel(player);
        await(() -> VpnManager.state == Tunnel.State.DOWN, 0);
        // This second call falls inside the three-minute window, so refreshing never turns on, and
        // after 300 ms the stopped tunnel is still down.
        VpnManager.refreshConfig(player, "demo", "demo123");
        assertFalse(VpnManager.refreshing.get());
        Thread.sleep(300);
        assertEquals(Tunnel.State.DOWN, VpnManager.state);
    }

    @Test
    public void signOutBringsTunnelDownAndForgetsAddressAndCache() throws Exception {
        Activity owner = Robolectric.buildActivity(Activity.class).setup().get();
        VpnManager.register(owner, "demo", "demo123", bg, Runnable::run);
        await(() -> VpnManager.state == Tunnel.State.UP, 0);
        assertNotNull(SecureStore.getVpnConfig(app));

        // Sign-out must bring the tunnel down, empty activeAddress and delete the cached config,
        // and all three are checked.
        VpnManager.clearSession(owner);
        await(() -> VpnManager.state == Tunnel.State.DOWN && VpnManager.activeAddress.isEmpty(), 0);
        assertNull(SecureStore.getVpnConfig(app));
    }
}
