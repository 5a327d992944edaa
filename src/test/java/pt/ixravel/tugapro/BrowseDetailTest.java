/*
 * Exercises BrowseActivity and DetailActivity on a landscape TV-sized configuration; one test
 * overrides it to portrait. Before each test a PanelServer is started and an xtream session for
 * demo is saved. Each test builds an activity through browse or detail, waits with await on the
 * activity's own fields such as shown, selectedCategory and preview.playbackStarted, then drives
 * clicks, keys and dialogs and checks lists, started intents and toasts. Preferences written with
 * setPref before the activity is built steer hidden categories, sort order and the PIN. The find,
 * text and listShowing helpers, and search from HomeScreenTest, walk the view tree to reach the
 * widgets.
 */
package pt.ixravel.tugapro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.ixravel.tugapro.HomeScreenTest.search;
import static standin.StandIn.await;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.MediaHelpers;
import app.store.CatalogItem;
import app.store.SecureStore;
import standin.PanelServer;
import standin.StandIn;

/** Browse and detail screens on a TV-sized screen, logged in to the stand-in panel as demo. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class BrowseDetailTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PanelServer server;

    @Before
    public void logIn() throws Exception {
        server = StandIn.start();
        // Saved before any activity is built, so every screen opens as logged in to the panel as
        // demo.
        SecureStore.saveSession(app, "demo", "demo123", "xtream");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void moviesListCategoriesWithCountsNovidadesAndNoHiddenOnes() throws Exception {
        // Hides vod category 11, so it must be missing from the category list while the remaining
        // ones keep their order.
        setPref("hidden_vod", new JSONArray().put("11"));
        BrowseActivity a = browse("vod");
        await(() -> !a.shown.isEmpty(), 25);
        assertEquals(Arrays.asList("Todas", "Novidades", "Filmes", "Adultos XXX"), names(a.categories));
        assertEquals(3, a.categoryCounts.get("10"));
        assertEquals("10", a.selectedCategory);
        assertEquals(Arrays.asList("A Ultima Mare", "Noite em Lisboa", "O Farol"), names(a.shown));
        // Status joins the selected category name and its item count with a middle dot, for
        // example Filmes with 3 items gives Filmes · 3.
        assertEquals("Filmes \u00b7 3", a.status.getText().toString());
    }

    @Test
    public void adultCategoriesGoLastAndLiveEntryShowsPortugalWithEpgPlaying() throws Exception {
        BrowseActivity a = browse("live");
        // Waits for both the preview playback and the EPG entry of stream 101, since the channel
        // list text is checked for a programme title next.
        await(() -> a.preview.playbackStarted && a.epgById.containsKey("101"), 25);
        assertEquals(Arrays.asList("Todas", "Portugal", "Desporto", "Rádios", "XXX Adultos"), names(a.categories));
        assertEquals("1", a.selectedCategory);
        assertEquals("Canal Um", a.previewItem.name);
        assertTrue(text(a.channelList).contains("Telejornal"));
        // Feeds an unordered category list where the adult category is second; the result must
        // move XXX Adultos to the end while keeping Todas first.
        List<CatalogItem> cats = new ArrayList<>(Arrays.asList(new CatalogItem("live", "", "Todas", ""),
                new CatalogItem("live", "4", "XXX Adultos", ""), new CatalogItem("live", "2", "Desporto", "")));
        new BackgroundTask(new BrowseTask(a, 3), cats, new HashMap<>(), 1).run();
        assertEquals(Arrays.asList("Todas", "Desporto", "XXX Adultos"), names(a.categories));
    }

    @Test
    public void liveChannelsFollowTheSortAndTheSearchFilter() throws Exception {
        // Sort za orders names descending: Um, Tres, Dois.
        setPref("liveSort", "za");
        BrowseActivity a = browse("live");
        await(() -> a.shown.size() == 3, 25);
        assertEquals(Arrays.asList("Canal Um", "Canal Tres", "Canal Dois"), names(a.shown));
        // Uppercase DOIS still matches Canal Dois, and the list is checked right after setText
        // without waiting, so filtering is case-insensitive and synchronous.
        a.searchBox.setText("DOIS");
        assertEquals(Arrays.asList("Canal Dois"), names(a.shown));
    }

    @Test
    public void dpadMovesBetweenCategoryAndChannelColumns() throws Exception {
        BrowseActivity a = browse("live");
        await(() -> a.preview.playbackStarted, 25);
        ListView categories = listShowing(a, "Portugal");
        categories.requestFocus();
        press(categories, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(a.channelList.hasFocus());
        press(a.channelList, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(categories.hasFocus());
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-port-mdpi")
    public void portraitLivePlaysTheClickedChannelInThePreviewBox() throws Exception {
        BrowseActivity a = browse("live");
        // In portrait, clicking row 1 must swap the preview to Canal Dois in the same screen
        // rather than opening a player.
        await(() -> "1".equals(a.selectedCategory) && a.shown.size() == 3 && a.preview.playbackStarted, 25);
        a.channelList.performItemClick(null, 1, 1);
        await(() -> "Canal Dois".equals(a.previewItem.name) && a.preview.playbackStarted, 25);
        assertTrue(text(a.getWindow().getDecorView()).contains("Canal Dois"));
    }

    @Test
    public void favouriteToggledByLongPressIsListedUnderItsKind() throws Exception {
        BrowseActivity a = browse("vod");
        await(() -> !a.shown.isEmpty(), 25);
        GridView grid = find(a.getWindow().getDecorView(), GridView.class);
        // Long press on position 2 of the vod grid, O Farol in the sorted list, adds it to
        // favourites.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 2, 2);
        assertEquals("Adicionado aos favoritos", ShadowToast.getTextOfLatestToast());
        BrowseActivity f = browse("favorites");
        assertEquals(Arrays.asList("Todos", "Direto", "Filmes", "Séries"), names(f.categories));
        assertEquals(Arrays.asList("O Farol"), names(f.shown));
        click(f, "Direto");
        assertTrue(f.shown.isEmpty());
        click(f, "Filmes");
        assertEquals(Arrays.asList("O Farol"), names(f.shown));
        // Removing a favourite from the favourites screen must empty the shown list immediately.
        f.toggleFav((CatalogItem) f.shown.get(0));
        assertEquals("Removido dos favoritos", ShadowToast.getTextOfLatestToast());
        assertTrue(f.shown.isEmpty());
    }

    @Test
    public void lockedAdultCategoryOpensOnlyWithTheRightPin() throws Exception {
        setPref("pinSalt", "00ff");
        // Stores a salted hash of 1234, so only that PIN unlocks; the live categories run Todas,
        // Portugal, Desporto, Rádios, XXX Adultos, so the adult one is position 4.
        setPref("pinHash", MediaHelpers.hashWithSalt("1234", "00ff"));
        BrowseActivity a = browse("live");
        await(() -> "1".equals(a.selectedCategory) && !a.shown.isEmpty(), 25);
        ListView categories = listShowing(a, "XXX Adultos");
        categories.performItemClick(null, 4, 4);
        typePin("1111");
        assertEquals("PIN incorreto.", ShadowToast.getTextOfLatestToast());
        // A wrong PIN leaves the previous category selected.
        assertEquals("1", a.selectedCategory);
        categories.performItemClick(null, 4, 4);
        typePin("1234");
        await(() -> "4".equals(a.selectedCategory) && names(a.shown).contains("Canal Privado"), 25);
    }

    @Test
    public void playingFromAListStartsThePlayerWithZappingOrOpensTheDetail() throws Exception {
        BrowseActivity r = browse("radio");
        await(() -> r.shown.size() == 2, 25);
        // Radio position 1 must start the player with its title, both stream URLs for zapping,
        // index 1 and the radio flag; a series click instead opens its detail screen.
        find(r.getWindow().getDecorView(), GridView.class).performItemClick(null, 1, 1);
        Intent p = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), p.getComponent().getClassName());
        assertEquals("Rádio Notícias", p.getStringExtra("title"));
        assertEquals(2, p.getStringArrayExtra("navUrls").length);
        assertEquals(1, p.getIntExtra("navIndex", -1));
        assertTrue(p.getBooleanExtra("radio", false));
        BrowseActivity s = browse("series");
        await(() -> !s.shown.isEmpty(), 25);
        find(s.getWindow().getDecorView(), GridView.class).performItemClick(null, 0, 0);
        Intent d = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), d.getComponent().getClassName());
        assertEquals("series", d.getStringExtra("kind"));
        assertEquals("401", d.getStringExtra("id"));
    }

    @Test
    public void movieDetailShowsMetaPlotResumeAndFavourite() throws Exception {
        // Without history the play button offers a fresh start.
        DetailActivity fresh = detail("vod", "303", "O Farol");
        assertEquals("\u25B6 Ver agora", fresh.playBtn.getText().toString());
        // Progress 600000 ms of 5820000 ms is 10 minutes into a 97-minute film, so the button must
        // offer to resume at 10:00.
        SecureStore.addHistoryWithProgress(app, "vod", "301", "A Ultima Mare", 600000, 5820000);
        DetailActivity d = detail("vod", "301", "A Ultima Mare");
        await(() -> d.plotView.getText().toString().startsWith("Uma pescadora"), 25);
        String t = text(d.content);
        assertTrue(t, t.contains("2025") && t.contains("\u2605 7.4") && t.contains("Drama") && t.contains("Joana Reis"));
        assertEquals("\u25B6 Continuar (10:00)", d.playBtn.getText().toString());
        d.favBtn.performClick();
        assertEquals("\u2605 Nos favoritos", d.favBtn.getText().toString());
        assertTrue(SecureStore.isFavorite(app, "vod", "301"));
        d.playBtn.performClick();
        Intent p = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), p.getComponent().getClassName());
        assertTrue(p.getStringExtra("url"), p.getStringExtra("url").endsWith("/movie/demo/demo123/301.mp4"));
    }

    @Test
    public void seriesDetailListsSeasonsAndPlaysAnEpisodeWithTheEpisodeList() throws Exception {
        DetailActivity d = detail("series", "401", "Casa do Rio");
        // Four episodes across two seasons must be flattened in season then episode order, which
        // is also the player's navIds order.
        await(() -> d.episodesInOrder.size() == 4, 25);
        String t = text(d.content);
        assertTrue(t, t.contains("Temporada 1") && t.contains("Temporada 2") && t.contains("Casa do Rio S02 E02 - A cheia"));
        View row = search(d.content, "Casa do Rio S01 E02 - A vindima");
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
        Intent p = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), p.getComponent().getClassName());
        assertEquals(Arrays.asList("4011", "4012", "4021", "4022"), Arrays.asList(p.getStringArrayExtra("navIds")));
        assertEquals(1, p.getIntExtra("navIndex", -1));
        assertTrue(p.getStringExtra("url"), p.getStringExtra("url").endsWith("/series/demo/demo123/4012.mkv"));
    }

    @Test
    public void livePreviewStartsExpandsZapsPausesPicksSubtitlesAndCollapses() throws Exception {
        BrowseActivity a = browse("live");
        await(() -> a.preview.playbackStarted, 25);
        a.channelList.performItemClick(null, 1, 1);
        // Right after the click the preview still shows Canal Um; the switch to Canal Dois happens
        // asynchronously and is awaited next.
        assertEquals("Canal Um", a.previewItem.name);
        await(() -> "Canal Dois".equals(a.previewItem.name) && a.preview.playbackStarted, 25);
        // A second click on the channel already previewed expands the preview instead of
        // switching.
        a.channelList.performItemClick(null, 1, 1);
        assertTrue(a.liveExpanded);
        click(a, "Seguinte \u25b6");
        assertEquals("Canal Tres", a.previewItem.name);
        await(() -> a.preview.playbackStarted, 25);
        click(a, "\u275a\u275a");
        assertTrue(a.preview.isPaused());
        click(a, "Legendas");
        assertTrue(a.trackPanelOpen);
        click(a, "Desligadas");
        assertEquals("Legendas desligadas", ShadowToast.getTextOfLatestToast());
        assertFalse(a.trackPanelOpen);
        // Back while expanded must collapse the preview rather than leave the activity.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(a.liveExpanded);
    }

    @Test
    public void livePreviewOfAStreamThatFailsShowsItsError() throws Exception {
        BrowseActivity a = browse("live");
        await(() -> a.preview.playbackStarted, 25);
        // With the server stopped, the next stream cannot load; the test waits for
        // previewPlaybackState to reach 6, and the error text must then be visible.
        server.stop();
        a.channelList.performItemClick(null, 2, 2);
        await(() -> "Canal Tres".equals(a.previewItem.name) && a.previewPlaybackState == 6, 25);
        View error = search(a.getWindow().getDecorView(), "\u26a0 N\u00e3o foi poss\u00edvel reproduzir este canal");
        assertEquals(View.VISIBLE, error.getVisibility());
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private BrowseActivity browse(String mode) {
        // setup runs the activity through create, start and resume, so the mode extra is read
        // before the test touches the screen.
        return Robolectric.buildActivity(BrowseActivity.class,
                new Intent(app, BrowseActivity.class).putExtra("mode", mode)).setup().get();
    }

    private DetailActivity detail(String kind, String id, String name) {
        return Robolectric.buildActivity(DetailActivity.class, new Intent(app, DetailActivity.class)
                .putExtra("kind", kind).putExtra("id", id).putExtra("name", name)).setup().get();
    }

    /**
     * Read-modify-write of the SecureStore preferences object; it must run before the activity is
     * built for that activity to see the value.
     */
    static void setPref(String key, Object value) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject prefs = SecureStore.getPrefs(app);
        prefs.put(key, value);
        SecureStore.savePrefs(app, prefs);
    }

    /**
     * Expects the PIN dialog to be the latest one and showing, taps one keypad view per digit
     * found by its text, then idles the looper so the PIN is checked.
     */
    private static void typePin(String pin) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        for (char c : pin.toCharArray()) search(dialog.getWindow().getDecorView(), String.valueOf(c)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(View v, int keyCode) {
        // Only ACTION_DOWN is sent; the idle lets any focus change posted by the handler take
        // effect before the test checks focus.
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity a, String label) {
        search(a.getWindow().getDecorView(), label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Climbs from the view showing label to the ListView that holds it, which gives the category
     * column from one of its entries.
     */
    private static ListView listShowing(Activity a, String label) {
        View v = search(a.getWindow().getDecorView(), label);
        while (!(v instanceof ListView)) v = (View) v.getParent();
        return (ListView) v;
    }

    /**
     * Assumes every element is a CatalogItem; the cast fails otherwise.
     */
    private static List<String> names(List<?> items) {
        List<String> out = new ArrayList<>();
        for (Object o : items) out.add(((CatalogItem) o).name);
        return out;
    }

    /** The first view of this type under v, or null. */
    static <T extends View> T find(View v, Class<T> type) {
        // Pre-order depth-first search, so v itself wins when it already has the type.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Concatenates the text of every TextView, buttons included, in pre-order with one line each,
     * so assertions can use contains on a whole screen.
     */
    private static String text(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }
}
