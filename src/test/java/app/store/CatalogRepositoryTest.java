/*
 * Loads the catalog through CatalogRepository and ApiClient the way the screens do, against the
 * panel server from StandIn.start(). It does this once with an xtream login and once with an m3u
 * login. Each test saves a session with SecureStore and uses the source read back from it, so that
 * round trip is part of every load. The repository's caches are cleared before and after each test
 * so that results from one test do not answer another's.
 */
package app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import api.ApiClient;
import app.core.NowNext;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.ixravel.tugapro.BrowseActivity;
import standin.PanelServer;
import standin.StandIn;

/** The catalog as the browse, detail and home screens load it, from the stand-in panel's sample data. */
@RunWith(RobolectricTestRunner.class)
public class CatalogRepositoryTest {
    PanelServer server;
    Context ctx;
    BrowseActivity browse;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        ctx = RuntimeEnvironment.getApplication();
        // The activity is built but not taken through its lifecycle. It serves as the activity
        // argument of countByCategory and loadRecentlyAdded.
        browse = Robolectric.buildActivity(BrowseActivity.class).get();
        CatalogRepository.clearCaches();
    }

    @After
    public void tearDown() {
        server.stop();
        CatalogRepository.clearCaches();
    }

    /**
     * Saves the credentials and returns the source as SecureStore reads it back, server included.
     */
    CatalogSource login(String user, String pass, String type) {
        SecureStore.saveSession(ctx, user, pass, type);
        return SecureStore.getSession(ctx);
    }

    /**
     * The repository's lists come back as raw List, so each element is cast to CatalogItem.
     */
    static List<String> names(List items) {
        ArrayList<String> out = new ArrayList<>();
        for (Object o : items) out.add(((CatalogItem) o).name);
        return out;
    }

    @Test
    public void xtreamLineGivesCategoriesCountsItemsNewsDetailsAndEpg() throws Exception {
        CatalogSource src = login("demo", "demo123", "xtream");

        List cats = CatalogRepository.loadCategories(ctx, src, "live");
        assertEquals(Arrays.asList("Portugal", "Desporto", "Rádios", "XXX Adultos"), names(cats));
        Map counts = CatalogRepository.countByCategory(browse, src, "live");
        // Counts are keyed by category id as a string: id 1 holds 3 channels, id 3 holds 2, and
        // the empty key holds 8.
        assertEquals(3, counts.get("1"));
        assertEquals(2, counts.get("3"));
        assertEquals(8, counts.get(""));
        List items = CatalogRepository.loadItemsInCategory(ctx, src, "live", "1");
        assertEquals(Arrays.asList("Canal Um", "Canal Dois", "Canal Tres"), names(items));
        // Icon paths are resolved against the server's base URL.
        assertEquals(server.baseUrl() + "/images/canal1.png", ((CatalogItem) items.get(0)).icon);

        // "Novidades": added in the last 30 days, newest first; the 400-day-old movie is left out
        assertEquals(Arrays.asList("A Ultima Mare", "Gato Voador", "Noite em Lisboa", "Filme Privado"),
                names(CatalogRepository.loadRecentlyAdded(browse, src, "vod")));
        // For series, category 20 has a count of 1.
        assertEquals(1, CatalogRepository.countByCategory(browse, src, "series").get("20"));

        ApiClient api = new ApiClient(src);
        JSONObject series = api.fetchSeriesInfo("401");
        // Episodes are grouped under their season number as JSON keys, and season "2" has two.
        assertEquals(2, series.getJSONObject("episodes").getJSONArray("2").length());
        assertEquals("Joana Reis", api.fetchMovieInfo("301").getJSONObject("info").getString("director"));
        NowNext epg = api.fetchEpg("101", true);
        assertEquals("Telejornal", epg.current.name);
        assertEquals("Cinema em Casa", epg.next.name);
        // Movie URLs follow base/movie/user/password/id.extension with the saved credentials.
        assertEquals(server.baseUrl() + "/movie/demo/demo123/302.mkv", api.buildMovieUrl("302", "mkv"));
    }

    @Test
    public void accountCheckReadsStatusAndExpiryAndMarksAnUnreachableServer() {
        // fetchAccount returns the account status in username ("Active") and the expiry, in epoch
        // seconds, in password. The expiry must lie after the current time.
        api.Options active = new ApiClient(login("demo", "demo123", "xtream")).fetchAccount();
        assertTrue(active.enabled);
        assertEquals("Active", active.username);
        assertTrue(Long.parseLong(active.password) > System.currentTimeMillis() / 1000L);
        assertEquals("Disabled", new ApiClient(login("inativo", "ina123", "xtream")).fetchAccount().username);
        // A wrong password gives an account that is not enabled.
        assertFalse(new ApiClient(login("demo", "wrong", "xtream")).fetchAccount().enabled);

        CatalogSource gone = login("demo", "demo123", "xtream");
        server.stop();
        // With the server stopped, the account check sets autoRetry, text fetches answer "", and
        // the EPG comes back with found false rather than throwing.
        api.Options none = new ApiClient(gone).fetchAccount();
        assertTrue(none.autoRetry);
        assertEquals("", new ApiClient(gone).fetchText("101", true));
        assertFalse(new ApiClient(gone).fetchEpg("101", true).found);
    }

    @Test
    public void m3uLineIsParsedByGroupAndKindAndKeptEncryptedOnDisk() throws Exception {
        CatalogSource src = login("lista", "lista123", "m3u");

        // group titles in playlist order, per kind
        assertEquals(Arrays.asList("Portugal", "Desporto", "XXX Adultos", "Rádios"),
                names(CatalogRepository.loadCategories(ctx, src, "live")));
        // For m3u, the category key is the group title itself rather than an id.
        List movies = CatalogRepository.loadItemsInCategory(ctx, src, "vod", "Filmes");
        assertEquals(Arrays.asList("A Ultima Mare", "Noite em Lisboa", "O Farol"), names(movies));
        CatalogItem first = (CatalogItem) movies.get(0);
        assertEquals("vod", first.kind);
        assertEquals("Filmes", first.group);
        assertEquals(server.baseUrl() + "/images/poster1.png", first.icon);
        // The URL carries the m3u login's user and password in its path.
        assertEquals(server.baseUrl() + "/movie/lista/lista123/301.mp4", first.url);
        // series are counted once per show, not per episode
        Map series = CatalogRepository.countByCategory(browse, src, "series");
        assertEquals(1, series.get("Séries"));
        assertEquals(2, series.get(""));
        assertEquals(8, CatalogRepository.countByCategory(browse, src, "live").get(""));

        File cache = new File(ctx.getFilesDir(), "m3u_cache.dat");
        // The copy on disk is not plain playlist text, since "#EXTM3U" does not appear in it.
        assertFalse(new String(Files.readAllBytes(cache.toPath()), "UTF-8").contains("#EXTM3U"));
        server.stop();
        CatalogRepository.clearCaches();
        // With the server down and the memory caches empty, the four live groups still load from
        // the file on disk.
        assertEquals(4, CatalogRepository.loadCategories(ctx, src, "live").size());
    }
}
