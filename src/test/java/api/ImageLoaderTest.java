/*
 * Checks ImageLoader against a local panel server under Robolectric, using the logo URL of the
 * first live item in category "2". The test covers the placeholder shown before the bitmap, memory
 * reuse by a second view, failure and empty-URL handling, and reading back from disk. setUp starts
 * the server and clears the repository caches before each test, and tearDown stops the server. The
 * helper methods drain the main looper between short sleeps so that the loader's posted work
 * reaches the views.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import app.store.CatalogItem;
import app.store.CatalogRepository;
import app.store.SecureStore;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.ixravel.tugapro.R;
import standin.PanelServer;
import standin.StandIn;

/** Logos as the channel lists show them: placeholder first, then the image, kept in memory and on disk. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    PanelServer server;
    Context ctx;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        ctx = RuntimeEnvironment.getApplication();
        CatalogRepository.clearCaches();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Makes up to 100 rounds of idle then sleep 50 ms, so it waits about 5 s at most, and returns
     * null if the view still shows the placeholder.
     */
    static Bitmap awaitBitmap(ImageView v) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!isPlaceholder(v)) return ((BitmapDrawable) v.getDrawable()).getBitmap();
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Uses the drawable's shadow, which records the resource it was built from; a bitmap-backed
     * drawable does not match R.drawable.unknown.
     */
    static boolean isPlaceholder(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.unknown;
    }

    @Test
    public void logoLoadsAfterThePlaceholderIsCachedAndAFailureKeepsThePlaceholder() throws Exception {
        // A saved session is needed before the repository can list category items.
        SecureStore.saveSession(ctx, "demo", "demo123", "xtream");
        CatalogItem ch = (CatalogItem) CatalogRepository.loadItemsInCategory(ctx, SecureStore.getSession(ctx), "live", "2").get(0);
        ImageView first = new ImageView(ctx);
        ImageLoader.load(ch.icon, first);
        assertTrue(isPlaceholder(first));
        Bitmap bmp = awaitBitmap(first);
        assertNotNull(bmp);
        File[] disk = new File(ctx.getCacheDir(), "imgcache").listFiles();
        // Exactly one file shows the single logo was written to the disk cache once.
        assertEquals(1, disk.length);

        // a second view of the same logo is served from memory at once
        ImageView second = new ImageView(ctx);
        ImageLoader.load(ch.icon, second);
        assertSame(bmp, ((BitmapDrawable) second.getDrawable()).getBitmap());

        // an image that can't be had leaves the placeholder, as does an empty URL
        ImageView missing = new ImageView(ctx);
        ImageLoader.load(server.baseUrl() + "/images/none.png", missing);
        // Failure gives no signal to wait on, so the loop allows about 500 ms of looper work
        // before the placeholder is checked.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(isPlaceholder(missing));
        ImageView empty = new ImageView(ctx);
        ImageLoader.load("", empty);
        assertTrue(isPlaceholder(empty));

        // a fresh process reads the disk copy without the server
        ImageLoader.memoryCache.evictAll();
        // With the server down, a non-null result cannot have come over the network.
        server.stop();
        assertNotNull(ImageLoader.loadBitmap(ctx, ch.icon));
    }

}
