package standin;

import android.content.Context;
import java.io.File;
import java.io.IOException;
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
}
