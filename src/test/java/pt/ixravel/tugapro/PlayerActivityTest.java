/*
 * Starts PlayerActivity through PlayerLauncher against a PlayerServer-backed session and checks
 * live zapping, the engine and format fallback order, radio artwork, resume and progress saving,
 * seeking, autoplay of the next episode, subtitle cues and track choice, handing off to VLC,
 * picture-in-picture and display-mode switching. launch() plays the caller: it runs a
 * PlayerLauncher call from a plain Activity, takes the intent that call started and builds the
 * player from it. Tests that need the platform engine set playerEngineVod to "android" first and
 * then use prepare() to report the VideoView ready, because that engine does not prepare by itself
 * here. Playback time advances only through idle(), which runs the main looper forward.
 */
package pt.ixravel.tugapro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.ixravel.tugapro.BrowseDetailTest.find;
import static pt.ixravel.tugapro.BrowseDetailTest.setPref;
import static pt.ixravel.tugapro.HomeScreenTest.search;
import static standin.StandIn.await;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;

import app.core.HistoryEntry;
import app.store.CatalogItem;
import app.store.CatalogSource;
import app.store.SecureStore;
import standin.PanelServer;
import standin.StandIn;

/** The full-screen player, started by PlayerLauncher, playing streams of the stand-in panel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class PlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PanelServer server;
    /**
     * Read back from SecureStore after saving, so PlayerLauncher gets the session exactly as
     * stored.
     */
    private CatalogSource session;

    @Before
    public void logIn() throws Exception {
        server = StandIn.start();
        SecureStore.saveSession(app, "demo", "demo123", "xtream");
        session = SecureStore.getSession(app);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void liveChannelPlaysWithTitleAndControlsThatHideAndZapsToTheNextChannel() throws Exception {
        List<CatalogItem> channels = Arrays.asList(new CatalogItem("live", "101", "Canal Um", ""),
                new CatalogItem("live", "104", "Desporto Mais", ""));
        // buildUrls yields two parallel arrays that launchWithNav takes as the navigation list,
        // with index 0 as the starting channel.
        String[][] nav = PlayerLauncher.buildUrls(app, session, channels);
        PlayerActivity p = launch(from -> PlayerLauncher.launchWithNav(from, session, channels.get(0),
                nav[0], nav[1], 0, "Telejornal", channels));
        // Live streams use the embedded engine by default, so readiness is judged by its prepared
        // flag and the loading view going away.
        await(() -> p.prepared && p.loading.getVisibility() == View.GONE, 25);
        assertTrue(p.embedded);
        String screen = text(p);
        assertTrue(screen, screen.contains("Canal Um") && screen.contains("Telejornal") && screen.contains("Legendas"));
        assertTrue(p.controlsVisible);
        // Four seconds with no input hide the controls.
        idle(4000);
        assertFalse(p.controlsVisible);
        // CHANNEL_UP moves to the next entry of the navigation list, here from id 101 to 104.
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        await(() -> p.prepared && "Desporto Mais".equals(p.title), 25);
        assertTrue(text(p).contains("Desporto Mais"));
        assertTrue(p.url.endsWith("/104.ts"));
        // The fallback step relaunches the player with the current URL as mediaId and navIndex 1,
        // so the position in the channel list survives the relaunch.
        p.fbAdvanceOrError();
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(p.url, relaunch.getStringExtra("mediaId"));
        assertEquals(1, relaunch.getIntExtra("navIndex", -1));
    }

    @Test
    public void aFailingLiveStreamTriesBothFormatsOnBothEnginesThenShowsTheErrorAndRetryStartsOver() throws Exception {
        PlayerActivity p = launch(from -> PlayerLauncher.launch(from, session, new CatalogItem("live", "999", "Canal Morto", "")));
        List<String> tried = new ArrayList<>();
        for (int n = 0; n < 6 && p.errorBox.getVisibility() != View.VISIBLE; n++) {
            tried.add(p.url.substring(p.url.lastIndexOf('/') + 1) + (p.embedded ? " vlc" : " android"));
            Intent next = null;
            // Polls up to 800 times at 25 ms of looper time plus 25 ms of real time, since the
            // embedded engine fails on its own thread.
            for (int i = 0; i < 800 && next == null && p.errorBox.getVisibility() != View.VISIBLE; i++) {
                // The platform VideoView never fails by itself, so every 80th poll, about two
                // seconds of looper time, it is made to report an error.
                if (!p.embedded && i % 80 == 79) shadowOf(p.video).getOnErrorListener().onError(null, 1, 0);
                idle(25);
                Thread.sleep(25);
                next = shadowOf(app).getNextStartedActivity();
            }
            // A fallback restarts the player with a new intent, so the next attempt is observed on
            // the activity built from it.
            if (next != null) p = Robolectric.buildActivity(PlayerActivity.class, next).setup().get();
        }
        // Expected order: both formats on the embedded engine, then both on the platform engine,
        // .ts before .m3u8 each time.
        assertEquals(Arrays.asList("999.ts vlc", "999.m3u8 vlc", "999.ts android", "999.m3u8 android"), tried);
        assertTrue(text(p).contains("Nao foi possivel reproduzir este conteudo."));
        p.retryBtn.performClick();
        Intent again = shadowOf(app).getNextStartedActivity();
        // Retry starts the chain over at attempt 0 with the .ts URL.
        assertEquals(0, again.getIntExtra("fbAttempt", -1));
        assertTrue(again.getStringExtra("url").endsWith("/999.ts"));
    }

    @Test
    public void radioStationShowsItsInitialsThenItsLogo() throws Exception {
        CatalogItem radio = new CatalogItem("live", "201", "Rádio Música", server.baseUrl() + "/images/radio.png");
        // Placing a live item in the "Rádios" group makes the player treat it as a radio station.
        radio.group = "Rádios";
        PlayerActivity p = launch(from -> PlayerLauncher.launch(from, session, radio));
        assertTrue(p.radio);
        assertTrue(text(p).contains("Rádio Música"));
        // Initials come from the first letters of the name's words: "Rádio Música" gives "RM".
        assertEquals("RM", p.radioInitials.getText().toString());
        // Once the logo loads from the server it replaces the initials.
        await(() -> p.radioLogo.getVisibility() == View.VISIBLE, 25);
        assertEquals(View.GONE, p.radioInitials.getVisibility());
    }

    @Test
    public void movieResumesFromItsSavedPositionSavesItAsItPlaysAndPauses() throws Exception {
        setPref("playerEngineVod", "android");
        CatalogItem movie = new CatalogItem("vod", "301", "A Ultima Mare", "");
        movie.ext = "mp4";
        HistoryEntry saved = new HistoryEntry();
        saved.kind = "vod";
        saved.id = "301";
        saved.name = "A Ultima Mare";
        // Saves 40 s of a 120 s run as unfinished progress before launching, so the player resumes
        // from it.
        SecureStore.upsertWatchProgress(app, saved, 40000, 120000, true);
        PlayerActivity p = prepare(launch(from -> PlayerLauncher.launch(from, session, movie)), 120000);
        // 40000 ms shows as "0:40".
        assertEquals("A continuar de 0:40", ShadowToast.getTextOfLatestToast());
        assertEquals(40000, p.video.getCurrentPosition());
        assertTrue(p.video.isPlaying());
        p.video.seekTo(65000);
        // Progress is saved while playing, so the history entry follows the seek to 65 s.
        await(() -> SecureStore.findHistoryItem(app, "vod", "301", "A Ultima Mare").pos == 65000, 25);
        // Clicking this control label pauses playback, after which the other label must appear.
        click(p, "\u275a\u275a");
        assertFalse(p.video.isPlaying());
        assertNotNull(search(p.getWindow().getDecorView(), "\u25b6"));
    }

    @Test
    public void seekingMovesThirtySecondsAndTheSeekBarJumps() throws Exception {
        setPref("playerEngineVod", "android");
        // Ten minutes of duration leave room for the seeks below.
        PlayerActivity p = prepare(launch(from -> PlayerLauncher.launch(from, session, new CatalogItem("vod", "303", "O Farol", ""))), 600000);
        p.video.seekTo(100000);
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // One step right adds 30 s: 100000 + 30000 = 130000.
        assertEquals(130000, p.video.getCurrentPosition());
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // Two steps left from 130000 give 130000 − 60000 = 70000.
        assertEquals(70000, p.video.getCurrentPosition());
        android.widget.SeekBar.OnSeekBarChangeListener drag = shadowOf(p.seek).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(p.seek);
        p.seek.setProgress(300000);
        // While dragging, the time label follows the thumb (300000 ms shows as "5:00") but the
        // video does not seek until the drag stops.
        drag.onProgressChanged(p.seek, 300000, true);
        assertEquals("5:00", p.curView.getText().toString());
        drag.onStopTrackingTouch(p.seek);
        assertEquals(300000, p.video.getCurrentPosition());
    }

    @Test
    public void attheEndOfAnEpisodeTheNextOneStartsWhenAutoplayIsOn() throws Exception {
        List<CatalogItem> eps = Arrays.asList(new CatalogItem("series", "4011", "Episodio 1", ""),
                new CatalogItem("series", "4012", "Episodio 2", ""));
        for (CatalogItem e : eps) e.ext = "mkv";
        String[][] nav = PlayerLauncher.buildUrls(app, session, eps);
        DetailActivity d = Robolectric.buildActivity(DetailActivity.class).get();
        // The id array names the episodes in order, and index 0 starts the first one.
        PlayerLauncher.launchFromDetail(d, session, eps.get(0), nav[0], nav[1], new String[]{"4011", "4012"}, 0);
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The max reaching 2_700_000 ms means the engine reported the 45-minute duration; dropping
        // the thumb at 2_699_000 leaves one second.
        await(() -> p.seek.getMax() == 2_700_000, 25); // the episode lasts its 45 min: the user drags to its end
        p.seek.setProgress(2_699_000);
        shadowOf(p.seek).getOnSeekBarChangeListener().onStopTrackingTouch(p.seek);
        await(() -> "4012".equals(p.mediaId), 25);
        assertTrue(text(p).contains("Episodio 2"));
        HistoryEntry first = SecureStore.findHistoryItem(app, "series", "4011", "Episodio 1");
        // The finished episode is stored with its position equal to its duration, marking it fully
        // watched.
        assertTrue(first.dur > 0 && first.pos == first.dur);
    }

    @Test
    public void mkvSubtitlesAreReadOverRangesInThePreferredLanguageAndAnotherTrackIsPickedInThePanel() throws Exception {
        setPref("playerEngineVod", "android");
        // The .mkv file is served at a direct URL, so subtitle tracks are read from the container
        // rather than from a side file.
        PlayerActivity p = prepare(launch(from -> PlayerLauncher.launch(from, session, media("vod", "subs.mkv"))), 6000);
        p.video.seekTo(1500);
        await(() -> "Olá mundo".equals(shownCue(p)), 25);
        click(p, "Legendas: por");
        String panel = text(p);
        // The panel names the engine and the tracks found and marks the current language with a
        // check.
        assertTrue(panel, panel.contains("Motor: MKV \u00b7 Faixas: EN (SRT), PT (SRT)") && panel.contains("\u2713 por"));
        click(p, "eng");
        assertEquals("Legendas: eng", ShadowToast.getTextOfLatestToast());
        await(() -> "Hello there".equals(shownCue(p)), 25);
        // Choosing a track also saves its language as the preferred one for later playback.
        assertEquals("eng", SecureStore.getPrefString(app, "subLangPref", ""));
    }

    @Test
    public void mp4AndHlsWebVttSubtitlesShowEachCueAtItsTime() throws Exception {
        setPref("playerEngineVod", "android");
        PlayerActivity mp4 = prepare(launch(from -> PlayerLauncher.launch(from, session, media("vod", "subs.mp4"))), 6000);
        mp4.video.seekTo(4500);
        await(() -> "Segunda fala".equals(shownCue(mp4)), 25);
        // The HLS stream needs a longer duration so its cue at six seconds lies within it.
        PlayerActivity hls = prepare(launch(from -> PlayerLauncher.launch(from, session, media("vod", "subs.m3u8"))), 20000);
        hls.video.seekTo(1500);
        await(() -> "Ola, bem-vindos.".equals(shownCue(hls)), 25);
        hls.video.seekTo(6000);
        await(() -> "Vamos comecar.".equals(shownCue(hls)), 25);
    }

    @Test
    public void externalPlayerEngineHandsTheStreamToVlcOrOffersToInstallIt() throws Exception {
        // "extapp" sends playback to an outside app instead of PlayerActivity.
        setPref("playerEngineVod", "extapp");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        CatalogItem movie = new CatalogItem("vod", "301", "A Ultima Mare", "");
        PlayerLauncher.launch(from, session, movie);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("VLC nao instalado", shadowOf(d).getTitle().toString());
        // The dialog's positive button opens the store page for VLC.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith("details?id=org.videolan.vlc"));
        PackageInfo vlc = new PackageInfo();
        vlc.packageName = "org.videolan.vlc";
        // Once the package is installed, the same launch targets it directly with the title and
        // the stream URL.
        shadowOf(app.getPackageManager()).installPackage(vlc);
        PlayerLauncher.launch(from, session, movie);
        Intent v = shadowOf(app).getNextStartedActivity();
        assertEquals("org.videolan.vlc", v.getPackage());
        assertEquals("A Ultima Mare", v.getStringExtra("title"));
        assertEquals(server.baseUrl() + "/movie/demo/demo123/301.mp4", v.getDataString());
    }

    @Test
    public void leavingWhileALiveStreamPlaysEntersPictureInPictureWithTheControlsHidden() throws Exception {
        // Picture-in-picture is entered only when the device reports the feature.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        PlayerActivity p = launch(from -> PlayerLauncher.launch(from, session, new CatalogItem("live", "101", "Canal Um", "")));
        await(() -> p.prepared, 25);
        p.onUserLeaveHint();
        assertTrue(p.isInPictureInPictureMode());
        // The mode-change callback is invoked directly, and it is the callback that hides the
        // controls.
        p.onPictureInPictureModeChanged(true, new Configuration());
        assertTrue(p.pipActive);
        assertFalse(p.controlsVisible);
    }

    @Test
    public void liveVideoSwitchesTheScreenToA50HzModeOfItsSizeUntilPictureInPicture() throws Exception {
        Display.Mode now = ShadowDisplay.getDefaultDisplay().getMode();
        int id = now.getModeId(), w = now.getPhysicalWidth(), h = now.getPhysicalHeight();
        // Offers 60, 50 and 120 Hz at the current size and 100 Hz at half size, so only id + 1 is
        // a 50 Hz mode of matching size.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(id, w, h, 60f),
                new Display.Mode(id + 1, w, h, 50f), new Display.Mode(id + 2, w, h, 120f), new Display.Mode(id + 3, w / 2, h / 2, 100f));
        PlayerActivity p = launch(from -> PlayerLauncher.launch(from, session, new CatalogItem("live", "101", "Canal Um", "")));
        SurfaceView surface = find(p.getWindow().getDecorView(), SurfaceView.class);
        // Creating the surface is what triggers the mode switch, so each registered callback is
        // fired by hand.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(surface.getHolder());
        assertEquals(id + 1, p.getWindow().getAttributes().preferredDisplayModeId);
        p.onPictureInPictureModeChanged(true, new Configuration());
        // Entering picture-in-picture puts back the mode that was active before.
        assertEquals(id, p.getWindow().getAttributes().preferredDisplayModeId);
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    interface Launch {
        /**
         * Lets a lambda passed to launch throw checked exceptions.
         */
        void from(Activity a) throws Exception;
    }

    private PlayerActivity launch(Launch l) throws Exception {
        // The caller is a plain Activity, so the test runs no screen of the app before the player.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        l.from(from);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertNotNull(i);
        // The intent must exist; the player is then built from it exactly as the launcher prepared
        // it.
        return Robolectric.buildActivity(PlayerActivity.class, i).setup().get();
    }

    /** The platform engine (Robolectric's VideoView) reports the stream prepared with this duration. */
    private static PlayerActivity prepare(PlayerActivity p, int durationMs) {
        // Only the platform engine exposes a VideoView whose shadow can set a duration and fire
        // onPrepared.
        assertFalse(p.embedded);
        shadowOf(p.video).setDuration(durationMs);
        shadowOf(p.video).getOnPreparedListener().onPrepared(new android.media.MediaPlayer());
        // A further 1.1 s of looper time lets work posted after preparing, such as resuming and
        // starting, run.
        idle(1100);
        return p;
    }

    private CatalogItem media(String kind, String file) {
        CatalogItem m = new CatalogItem(kind, file, file, "");
        // Setting the URL directly points playback at a server file instead of a URL built from
        // the session.
        m.url = server.baseUrl() + "/media/" + file;
        return m;
    }

    private static String shownCue(PlayerActivity p) {
        // A hidden subtitle view counts as no cue, so waits match only text actually on screen.
        return p.subView.getVisibility() == View.VISIBLE ? p.subView.getText().toString() : "";
    }

    private static void click(Activity a, String label) {
        View v = search(a.getWindow().getDecorView(), label);
        assertNotNull(label, v);
        // Clicks the matched view itself without climbing to a clickable parent, then gives posted
        // work 100 ms.
        v.performClick();
        idle(100);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Activity a) {
        return text(a.getWindow().getDecorView());
    }

    private static String text(View v) {
        StringBuilder b = new StringBuilder();
        // Unlike the home test's text, this one is depth-first and also skips the root when it is
        // hidden.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}
