/*
 * Checks the pure helpers of MediaHelpers with one behaviour per test, plus the update check
 * against the panel server started by StandIn.start(). The config test calls startUpdateCheck
 * three times on the same activity, so each later step depends on what the earlier loads stored.
 * The first load uses a live backend, the second gets the cached result after the server is
 * stopped, and the third gets defaults after the preference file is wiped. The other tests feed
 * fixed inputs and compare exact outputs for versions, PIN hashing, live URL formats, engine
 * choice, M3U parsing, history and HLS track selection.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.PanelServer;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class MediaHelpersTest {
    /**
     * Only the config test sets this. That test nulls it after stopping the server itself, so
     * tearDown stops it only when it is non-null.
     */
    private PanelServer server;
    /**
     * One background thread runs startUpdateCheck's work, and shutdownNow in tearDown interrupts
     * whatever is still running on it.
     */
    private final ExecutorService bg = Executors.newSingleThreadExecutor();

    @After public void tearDown() {
        bg.shutdownNow();
        if (server != null) server.stop();
    }

    /** Runs startUpdateCheck and returns {cfg, success} as the listener got them. */
    private Object[] loadConfig(Activity act) throws Exception {
        // A lambda cannot assign captured locals, so the listener writes into this two-slot array.
        // Counting down the latch makes those writes visible to this thread once await returns.
        final Object[] got = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        // Runnable::run runs whatever it is handed on the calling thread, so nothing passed
        // through it waits on the main looper.
        MediaHelpers.startUpdateCheck(act, bg, Runnable::run, (cfg, ok) -> {
            got[0] = cfg;
            got[1] = ok;
            done.countDown();
        });
        // The test fails after ten seconds instead of hanging when the listener is never called.
        assertTrue("onLoaded was never called", done.await(10, TimeUnit.SECONDS));
        return got;
    }

    @Test public void configComesFromTheBackendAndDefaultsWhenItIsDown() throws Exception {
        server = StandIn.start();
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        Object[] got = loadConfig(act);
        AppConfig cfg = (AppConfig) got[0];
        assertEquals(true, got[1]);
        assertEquals(9, cfg.latestVersionCode);
        assertTrue(cfg.vpnEnabled);
        assertEquals("Bem-vindo ao servidor de teste.", cfg.notice);
        // Only the start and end of the download URL are pinned, so the base URL and the file name
        // are checked but the path between them is not.
        assertTrue(cfg.url, cfg.url.startsWith(server.baseUrl()) && cfg.url.endsWith("/update.apk"));
        // getConfig answers 9 as well, so after a successful load it returns the config that was
        // just loaded.
        assertEquals(9, MediaHelpers.getConfig(act).latestVersionCode);

        // The backend goes away: the last known config still answers, flagged as not loaded.
        server.stop();
        // Nulled so that tearDown does not stop the server a second time.
        server = null;
        got = loadConfig(act);
        assertEquals(false, got[1]);
        assertEquals(9, ((AppConfig) got[0]).latestVersionCode);

        // No backend setting at all: defaults, never null.
        act.getSharedPreferences("tugapro_store", 0).edit().clear().commit();
        // The preference file was cleared with commit, which writes synchronously, so this load
        // already finds no stored setting.
        got = loadConfig(act);
        assertEquals(false, got[1]);
        AppConfig def = (AppConfig) got[0];
        assertFalse(def.blocked || def.vpnEnabled);
        assertEquals(0, def.latestVersionCode);
        // getConfig agrees with the listener: with nothing stored, minVersionCode is 0.
        assertEquals(0, MediaHelpers.getConfig(act).minVersionCode);
    }

    /**
     * isUpdateAvailable is a strict comparison. A latest version of 120 against an installed 119
     * offers an update, but 120 against 120 does not. A fresh AppConfig has latest 0, so even
     * version 1 gets no offer, and a null config gives false instead of throwing.
     */
    @Test public void updateIsOfferedOnlyForANewerVersion() {
        AppConfig cfg = new AppConfig();
        cfg.latestVersionCode = 120;
        assertTrue(MediaHelpers.isUpdateAvailable(cfg, 119));
        assertFalse(MediaHelpers.isUpdateAvailable(cfg, 120));
        assertFalse(MediaHelpers.isUpdateAvailable(new AppConfig(), 1));
        assertFalse(MediaHelpers.isUpdateAvailable(null, 0));
    }

    @Test public void pinIsHashedWithItsSaltAndVerified() {
        // toHex writes each byte as two lowercase digits with a leading zero: 0 gives 00, 15 gives
        // 0f and 16 gives 10. (byte) 255, which is -1 in Java, still gives ff rather than a
        // sign-extended value.
        String salt = MediaHelpers.toHex(new byte[]{0, 1, 15, 16, (byte) 255});
        assertEquals("00010f10ff", salt);
        String hash = MediaHelpers.hashWithSalt("1234", salt);
        assertTrue(MediaHelpers.verifyHashMatches("1234", salt, hash));
        assertFalse(MediaHelpers.verifyHashMatches("1235", salt, hash));
        // The same PIN and hash with another salt fails, so the salt takes part in the hash.
        assertFalse(MediaHelpers.verifyHashMatches("1234", "aa", hash));
        // An older record without a salt.
        assertTrue(MediaHelpers.verifyHashMatches("0000", "", MediaHelpers.hashWithSalt("0000", "")));
        // An empty stored hash does not match, even with the empty salt.
        assertFalse(MediaHelpers.verifyHashMatches("0000", "", ""));
    }

    @Test public void liveFormatAlternatesBetweenTsAndM3u8() {
        // The query also ends in ".ts", so these cases show that only the extension before "?" is
        // swapped.
        String url = "http://127.0.0.1/live/u/p/7.ts?token=a.ts";
        // With "ts" as the stream format, even attempt numbers give ts and odd ones give m3u8: 0
        // gives ts, 1 gives m3u8 and 2 gives ts again.
        assertEquals("http://127.0.0.1/live/u/p/7.ts?token=a.ts", MediaHelpers.buildFormatUrl(0, url, "ts"));
        assertEquals("http://127.0.0.1/live/u/p/7.m3u8?token=a.ts", MediaHelpers.buildFormatUrl(1, url, "ts"));
        assertEquals("http://127.0.0.1/live/u/p/7.ts?token=a.ts", MediaHelpers.buildFormatUrl(2, url, "ts"));
        // With "m3u8" the cycle starts on m3u8 instead: attempt 0 gives m3u8, and attempt 3, being
        // odd, gives ts.
        assertEquals("http://127.0.0.1/live/u/p/7.m3u8?token=a.ts", MediaHelpers.buildFormatUrl(0, url, "m3u8"));
        assertEquals("http://127.0.0.1/live/u/p/7.ts?token=a.ts", MediaHelpers.buildFormatUrl(3, url, "m3u8"));
        assertEquals("ts", MediaHelpers.extensionForFormat("mpegts"));
        // Only the extension of the path counts, so ".m3u8" inside the query does not make a URL
        // HLS.
        assertTrue(MediaHelpers.isM3u8Url("http://h/a.m3u8?x=1"));
        assertFalse(MediaHelpers.isM3u8Url("http://h/a.ts?x=.m3u8"));
        // sameStream ignores the extension but not the stream id, so 1.ts and 1.m3u8 match while
        // 1.ts and 2.ts do not.
        assertTrue(MediaHelpers.sameStream("http://h/live/u/p/1.ts", "http://h/live/u/p/1.m3u8"));
        assertFalse(MediaHelpers.sameStream("http://h/live/u/p/1.ts", "http://h/live/u/p/2.ts"));
    }

    @Test public void engineFollowsThePerKindChoiceThenTheOlderKeys() {
        assertEquals("playerEngineLive", MediaHelpers.enginePreferenceKey("live"));
        assertFalse(MediaHelpers.enginePreferenceKey("vod").equals(MediaHelpers.enginePreferenceKey("series")));
        // The first argument wins when it names a known engine. When it is null the second is
        // used, and the unknown "bogus" is skipped in favour of the third.
        assertEquals("android", MediaHelpers.chooseEngine("android", "embedded", null, true, "vod"));
        assertEquals("embedded", MediaHelpers.chooseEngine(null, "embedded", "android", true, "live"));
        assertEquals("android", MediaHelpers.chooseEngine("bogus", null, "android", false, "live"));
        assertEquals("embedded", MediaHelpers.chooseEngine(null, "android", null, false, "vod"));
        // With no key set, the boolean picks the fallback: true gives extapp and false gives
        // embedded.
        assertEquals("extapp", MediaHelpers.chooseEngine(null, null, null, true, "series"));
        assertEquals("embedded", MediaHelpers.chooseEngine(null, null, null, false, "vod"));
    }

    @Test public void m3uEntriesCarryKindGroupAndLogo() {
        // The input mixes CRLF and LF line ends, a quoted attribute that contains a comma, and a
        // display name that itself contains a comma.
        ArrayList<M3uEntry> e = MediaHelpers.parseM3uEntries("#EXTM3U\r\n"
                + "#EXTINF:-1 tvg-id=\"rtp1\" tvg-logo=\"http://h/l.png\" group-title=\"Portugal, HD\",RTP 1, Lisboa\r\n"
                + "http://h/live/u/p/1.ts\r\n"
                + "#EXTINF:-1 group-title=\"Filmes 2025\",Movie A\n#EXTVLCOPT:http-user-agent=x\nhttp://h/movie/u/p/10.mp4\n"
                + "#EXTINF:-1 group-title=\"Series\",Show S01 E02\nhttp://h/series/u/p/100.mkv\n"
                + "http://h/orphan.ts\n");
        // There are only three entries. The #EXTVLCOPT line between an #EXTINF and its URL is
        // passed over, and the last URL has no #EXTINF before it and yields no entry.
        assertEquals(3, e.size());
        // The name starts after the comma that ends the attributes, so the quoted "Portugal, HD"
        // does not split it and the comma inside the name is kept.
        assertEquals("RTP 1, Lisboa", e.get(0).name);
        assertEquals("http://h/live/u/p/1.ts", e.get(0).url);
        assertEquals("http://h/l.png", e.get(0).logo);
        assertEquals("Portugal, HD", e.get(0).group);
        // The expected kinds live, vod and series line up with the /live/, /movie/ and /series/
        // paths of the three URLs.
        assertEquals("live", e.get(0).kind);
        assertEquals("vod", e.get(1).kind);
        assertEquals("series", e.get(2).kind);
        // cleanEpisodeTitle drops the season and episode marker, so "Show S01 E02" becomes "Show".
        assertEquals("Show", MediaHelpers.cleanEpisodeTitle(e.get(2).name));
        // distinctGroupTitles gives the group titles of the vod entries, and of those
        // filterMatchingNames keeps only "Filmes 2025" for the year 2025.
        assertEquals("[Filmes 2025]", MediaHelpers.filterMatchingNames(2025, MediaHelpers.distinctGroupTitles("vod", e)).toString());
        assertEquals(1, MediaHelpers.filterEntries(e, "live", "Portugal, HD").size());
    }

    /**
     * Builds a history entry whose name is "n" plus the id, with the given position and duration.
     */
    private static HistoryEntry entry(String kind, String id, long pos, long dur) {
        HistoryEntry c = new HistoryEntry();
        c.kind = kind;
        c.id = id;
        c.name = "n" + id;
        c.pos = pos;
        c.dur = dur;
        return c;
    }

    @Test public void historyResumesAndKeepsOneEntryPerItem() {
        // At 9% and at 95% of a 100000 ms item there is no resume point (-1), while at 50% the
        // position itself is returned. A null entry also gives -1.
        assertEquals(-1, MediaHelpers.getResumePosition(entry("vod", "1", 9000, 100000)));
        assertEquals(50000, MediaHelpers.getResumePosition(entry("vod", "1", 50000, 100000)));
        assertEquals(-1, MediaHelpers.getResumePosition(entry("vod", "1", 95000, 100000)));
        assertEquals(-1, MediaHelpers.getResumePosition(null));

        ArrayList<HistoryEntry> list = new ArrayList<>();
        // Seventy live entries, then vod|5 inserted at index 1, give 71 entries before the add.
        for (int i = 0; i < 70; i++) list.add(entry("live", "" + i, 0, 0));
        list.add(1, entry("vod", "5", 0, 0));
        // live|5 moves to the front and its older copy is removed. vod|5 stays because the key
        // includes the kind, and the result is cut to MAX_RECENTS.
        ArrayList<HistoryEntry> next = MediaHelpers.addToRecents(list, entry("live", "5", 0, 0));
        assertEquals("live|5", next.get(0).key());
        assertEquals(MediaHelpers.MAX_RECENTS, next.size());
        int fives = 0;
        for (HistoryEntry c : next) if (c.key().equals("live|5")) fives++;
        assertEquals(1, fives);
        assertEquals("vod|5", MediaHelpers.findEntryByKey(next, "vod", "5").key());
        assertNull(MediaHelpers.findEntryByName(next, "vod", ""));
        // An entry with an empty id has the empty key, not "vod|".
        assertEquals("", MediaHelpers.historyKey(entry("vod", "", 0, 0)));
    }

    @Test public void hlsAttributesAndTracks() {
        String line = "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"Português, BR\",LANGUAGE=\"pt-BR\",URI=\"s/pt.m3u8\",ID=7";
        // GROUP-ID comes out without its quotes. Asking for ID returns 7 rather than the value of
        // GROUP-ID, so only a whole attribute name matches.
        assertEquals("subs", MediaHelpers.extractHeaderAttribute(line, "GROUP-ID"));
        assertEquals("7", MediaHelpers.extractHeaderAttribute(line, "ID"));
        // The comma inside the quoted NAME does not end the value, and an absent attribute gives
        // null.
        assertEquals("Português, BR", MediaHelpers.extractHeaderAttribute(line, "NAME"));
        assertNull(MediaHelpers.extractHeaderAttribute(line, "DEFAULT"));
        // A language tag maps to a three-letter code, so "pt-BR" becomes "por". With no tag the
        // language is taken from the track name, so "[English]" becomes "eng".
        assertEquals("por", MediaHelpers.normalizeLang("pt-BR", null));
        assertEquals("eng", MediaHelpers.normalizeLang(null, "Track 2 - [English]"));
        // Non-forced Portuguese wins over the forced one and over other languages.
        int[] ids = {-1, 3, 4, 5};
        String[] names = {"Disable", "Portuguese forced", "English", "Portuguese"};
        boolean[] forced = {false, true, false, false};
        // pickSubtitleTrack returns the track id, not the array index. For "por" it returns 5, the
        // non-forced Portuguese track rather than the forced one; for "eng" it returns 4; and it
        // returns -1 when no track has the language.
        assertEquals(5, MediaHelpers.pickSubtitleTrack(ids, names, forced, "por"));
        assertEquals(4, MediaHelpers.pickSubtitleTrack(ids, names, forced, "eng"));
        assertEquals(-1, MediaHelpers.pickSubtitleTrack(ids, names, forced, "ita"));
        // The -1 id of the "Disable" entry is not counted, which leaves 3 of the 4.
        assertEquals(3, MediaHelpers.countAccepted(ids));
        // A single track whose language differs from the wanted one still gives index 0, and an
        // empty list gives -1.
        assertEquals(0, MediaHelpers.pickIndexByLanguage(new String[]{"ger"}, new String[]{null}, null, "por"));
        assertEquals(-1, MediaHelpers.pickIndexByLanguage(new String[0], null, null, "por"));
    }
}
