package standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;

/**
 * Test fixture: installs the keystore stand-in, starts the panel/backend stand-in on a free
 * loopback port and points the app's settings server_url and backend_url at it.
 */
public final class StandIn {
    private StandIn() {
    }

    /** The sample data folder, stubs/standin/data of the project. */
    public static File sampleData() {
        return new File(System.getProperty("basedir", System.getProperty("user.dir")), "stubs/standin/data");
    }

    /** On the sample data. Call from @Before; stop the returned server in @After. */
    public static PanelServer start() throws IOException {
        return start(sampleData());
    }

    /** On another data folder (e.g. a copy of the sample data with an edited file). */
    public static PanelServer start(File dataDir) throws IOException {
        AndroidKeyStoreStandIn.install();
        PanelServer server = new PanelServer(dataDir, 0);
        server.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("tugapro_store", Context.MODE_PRIVATE).edit()
                .putString("server_url", server.baseUrl())
                .putString("backend_url", server.baseUrl())
                .commit();
        return server;
    }

    /**
     * Runs the main looper until ok holds (at most 20 s), while the app's background threads go on
     * and post back to it. With stepMs 0 each step runs what is due now (idle) and sleeps 20 ms;
     * otherwise each step moves the looper's clock on by stepMs (idleFor) and sleeps as long.
     */
    public static void await(BooleanSupplier ok, long stepMs) {
        long end = System.currentTimeMillis() + 20_000;
        boolean done = ok.getAsBoolean();
        while (!done && System.currentTimeMillis() < end) {
            if (stepMs == 0) {
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            }
            try {
                Thread.sleep(stepMs == 0 ? 20 : stepMs);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            done = ok.getAsBoolean();
        }
        assertTrue("timed out", done);
    }
}
