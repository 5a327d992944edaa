/*
 * Exercises SecureStore's records the way the screens use them, with AndroidKeyStoreStandIn
 * installed before each test. The raw preference file is read alongside to check what is actually
 * stored. Its server_url entry is what getSession needs besides the saved session. Sessions,
 * favourites, watch history, and the preferences JSON with its PIN and hidden-id fields are each
 * written and read back through the public calls. Some calls take an activity (clearSession,
 * removeHistory and the hidden-id pair), while the others take the application context.
 */
package app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.HistoryEntry;
import app.core.MediaHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.ixravel.tugapro.SettingsActivity;
import pt.ixravel.tugapro.SettingsPageActivity;
import standin.AndroidKeyStoreStandIn;

/** The encrypted records as the screens write and read them, under the keystore stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest {
    Context ctx;
    /**
     * Reads the preference file SecureStore writes to, both to inspect stored values and to set
     * server_url directly.
     */
    SharedPreferences raw;

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        ctx = RuntimeEnvironment.getApplication();
        raw = ctx.getSharedPreferences("tugapro_store", Context.MODE_PRIVATE);
        // commit writes synchronously, so the server setting is in place before any test reads the
        // session.
        raw.edit().putString("server_url", "http://127.0.0.1:1").commit();
    }

    @Test
    public void sessionSavedAtLoginIsReadBackEncryptedAndClearedAtSignOut() {
        SecureStore.saveSession(ctx, "ana", "s3cret", "m3u");
        String blob = raw.getString("session_enc", "");
        assertFalse(blob.isEmpty());
        // The stored blob is not empty and does not contain the user name in the clear.
        assertFalse(blob.contains("ana"));
        CatalogSource s = SecureStore.getSession(ctx);
        assertEquals("ana", s.username);
        assertEquals("s3cret", s.password);
        assertEquals("m3u", s.type);
        // The server comes from the server_url preference set in setUp, not from saveSession.
        assertEquals("http://127.0.0.1:1", s.server);

        // without the server setting there is no session to resume
        raw.edit().putString("server_url", "").commit();
        assertNull(SecureStore.getSession(ctx));
        raw.edit().putString("server_url", "http://127.0.0.1:1").commit();

        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).get();
        // clearSession is called with an activity, and afterwards the application context sees no
        // session either.
        SecureStore.clearSession(a);
        assertNull(SecureStore.getSession(ctx));
    }

    @Test
    public void favouriteTogglesOnAndOffByKindAndId() {
        CatalogItem movie = new CatalogItem("vod", "10", "Movie A", "http://127.0.0.1:1/p.png");
        movie.ext = "mkv";
        SecureStore.toggleFavorite(ctx, movie.toJson());
        // The same id "10" under kind live is a favourite separate from the vod one.
        SecureStore.toggleFavorite(ctx, new CatalogItem("live", "10", "Channel", "").toJson());
        assertTrue(SecureStore.isFavorite(ctx, "vod", "10"));
        CatalogItem back = CatalogItem.fromJson(SecureStore.getFavorites(ctx).optJSONObject(0));
        assertEquals("Movie A", back.name);
        // The favourite keeps the item's JSON, so ext survives the round trip.
        assertEquals("mkv", back.ext);

        // Toggling the same movie again removes it, which leaves only the live item.
        SecureStore.toggleFavorite(ctx, movie.toJson());
        assertFalse(SecureStore.isFavorite(ctx, "vod", "10"));
        assertTrue(SecureStore.isFavorite(ctx, "live", "10"));
        assertEquals(1, SecureStore.getFavorites(ctx).length());
    }

    @Test
    public void historyKeepsProgressForResumeAndPutsTheLastPlayFirst() {
        HistoryEntry e = entry("vod", "10", "Movie A");
        SecureStore.saveHistoryItem(ctx, e);
        // Progress of 600000 ms out of 3600000 is one sixth of the way in, and the test expects it
        // back as the resume point.
        SecureStore.upsertWatchProgress(ctx, entry("vod", "10", "Movie A"), 600_000, 3_600_000, true);
        SecureStore.saveHistoryItem(ctx, entry("live", "1", "RTP 1"));

        ArrayList<HistoryEntry> h = SecureStore.getHistory(ctx);
        // The live entry saved last comes first in the history.
        assertEquals("live|1", h.get(0).key());
        HistoryEntry found = SecureStore.findHistoryItem(ctx, "vod", "10", "Movie A");
        assertEquals(600_000, MediaHelpers.getResumePosition(found));

        // replaying from the start (position 0) keeps the saved progress
        SecureStore.saveHistoryItem(ctx, entry("vod", "10", "Movie A"));
        SecureStore.upsertWatchProgress(ctx, entry("vod", "10", "Movie A"), 0, 3_600_000, true);
        // Lookup by kind and id works with a null name.
        assertEquals(600_000, SecureStore.findHistoryItem(ctx, "vod", "10", null).pos);
        // Replaying moves vod|10 back to the front.
        assertEquals("vod|10", SecureStore.getHistory(ctx).get(0).key());

        // watched to the end: no resume point
        SecureStore.addHistoryWithProgress(ctx, "vod", "10", "Movie A", 3_500_000, 3_600_000);
        // 3500000 out of 3600000 is about 97%, and at that point no resume point is offered.
        assertEquals(-1, MediaHelpers.getResumePosition(SecureStore.findHistoryItem(ctx, "vod", "10", null)));

        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).get();
        // removeHistory drops the vod entry and keeps the live one.
        SecureStore.removeHistory(a, "vod");
        assertNull(SecureStore.findHistoryItem(ctx, "vod", "10", "Movie A"));
        assertEquals(1, SecureStore.getHistory(ctx).size());
    }

    @Test
    public void historyIsCappedAtSixtyNewestFirst() {
        for (int i = 0; i < 65; i++) SecureStore.saveHistoryItem(ctx, entry("live", "" + i, "C" + i));
        ArrayList<HistoryEntry> h = SecureStore.getHistory(ctx);
        // There are 65 saves against a cap of 60, so ids 0 to 4 fall off, 64 is first and 5 is
        // last.
        assertEquals(60, h.size());
        assertEquals("64", h.get(0).id);
        assertEquals("5", h.get(59).id);
    }

    @Test
    public void pinAndHiddenCategoriesSurviveInThePreferences() throws Exception {
        assertFalse(SecureStore.isPinLockEnabled(ctx));
        JSONObject prefs = SecureStore.getPrefs(ctx);
        // The hash is made with the same hashWithSalt call and salt that the PIN check uses, so
        // the record verifies for 1234 below.
        prefs.put("pinHash", MediaHelpers.hashWithSalt("1234", "ab"));
        prefs.put("pinSalt", "ab");
        prefs.put("pinEnabled", true);
        SecureStore.savePrefs(ctx, prefs);
        // isPinLockEnabled becomes true once the saved prefs carry pinEnabled along with a hash
        // and salt.
        assertTrue(SecureStore.isPinLockEnabled(ctx));
        // The record comes back as {hash, salt}: index 0 is the hash and index 1 is the salt.
        String[] rec = SecureStore.getPinHashAndSalt(ctx);
        assertTrue(MediaHelpers.verifyHashMatches("1234", rec[1], rec[0]));
        assertFalse(MediaHelpers.verifyHashMatches("4321", rec[1], rec[0]));
        SecureStore.setPrefBoolean(ctx, "pinEnabled", false);
        assertFalse(SecureStore.isPinLockEnabled(ctx));

        SettingsPageActivity page = Robolectric.buildActivity(SettingsPageActivity.class).get();
        SecureStore.setHiddenStreamIds(page, "vod", new LinkedHashSet<>(Arrays.asList("7", "3")));
        // The ids come back in the order they were given, 7 before 3, and only for the kind they
        // were set under.
        assertEquals(Arrays.asList("7", "3"), new ArrayList<>(SecureStore.getHiddenStreamIds(page, "vod")));
        assertTrue(SecureStore.getHiddenStreamIds(page, "live").isEmpty());
    }

    /**
     * Builds an entry with kind, id and name only, so position and duration keep their default
     * values.
     */
    static HistoryEntry entry(String kind, String id, String name) {
        HistoryEntry e = new HistoryEntry();
        e.kind = kind;
        e.id = id;
        e.name = name;
        return e;
    }
}
