/*
 * Drives HomeActivity under Robolectric while a PanelServer from StandIn.start() runs and the demo
 * session sits in SecureStore, checking the card grid and dock, the history rows, the header, the
 * renewal reminder, the list refresh and the redirect when no session exists. Each test first
 * writes state through SecureStore or the app's shared preferences, then builds the activity and
 * reads its view tree with the helpers at the end. Those helpers find views by exact shown text
 * and by fixed child positions, so renaming a label or changing how the layout nests breaks them.
 * The static helpers can be imported by other test classes.
 */
package pt.ixravel.tugapro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIn.await;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import app.core.HistoryEntry;
import app.store.CatalogRepository;
import app.store.SecureStore;
import standin.PanelServer;
import standin.StandIn;

/** Home screen, logged in to the stand-in panel as demo (a saved session as the app keeps it). */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in logIn and stopped in stop, so each test runs against its own server.
     */
    PanelServer server;

    @Before
    public void logIn() throws Exception {
        server = startLoggedIn();
        // Thirty days lies outside the window where the renewal test expects any strip or dialog
        // (four days already shows none), so by default neither appears; tests needing another
        // expiry call expiresIn again.
        expiresIn(30);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void gridAndDockOpenEveryScreenAndTheFirstCardTakesFocus() {
        // Leaving touch mode lets views take focus as they would on a remote-driven device, which
        // the next focus check depends on.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The text view sits inside the card, so focus is checked on its parent rather than on the
        // label.
        assertTrue(((View) find(home, "TV").getParent()).isFocused());
        // Each row holds the card label, the simple name of the activity it must start and the
        // expected "mode" extra, where null means the intent carries no mode.
        String[][] cards = {{"TV", "BrowseActivity", "live"}, {"Filmes", "BrowseActivity", "vod"},
                {"Séries", "BrowseActivity", "series"}, {"Rádios", "BrowseActivity", "radio"},
                {"Favoritos", "BrowseActivity", "favorites"}, {"Pesquisa", "SearchActivity", null},
                {"Alterar Acesso", "AccountActivity", null}, {"Definições", "SettingsActivity", null}};
        for (String[] c : cards) {
            click(find(home, c[0]));
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent from its own click.
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(c[0], "pt.ixravel.tugapro." + c[1], next.getComponent().getClassName());
            assertEquals(c[0], c[2], next.getStringExtra("mode"));
        }

        // The new qualifiers apply to activities built after this call, giving the wide landscape
        // layout with the dock checked below.
        RuntimeEnvironment.setQualifiers("w960dp-h540dp-land");
        HomeActivity tv = Robolectric.buildActivity(HomeActivity.class).setup().get();
        click(find(tv, "★  Favoritos"));
        assertEquals("favorites", shadowOf(tv).getNextStartedActivity().getStringExtra("mode"));
        click(find(tv, "Rádios"));
        assertEquals("radio", shadowOf(tv).getNextStartedActivity().getStringExtra("mode"));
        // Climbs three parents from the "Alterar Acesso" label to the container holding it, then
        // takes that container's second child; its first child is the clickable settings icon.
        View settingsIcon = ((ViewGroup) find(tv, "Alterar Acesso").getParent().getParent().getParent()).getChildAt(1);
        click(((ViewGroup) settingsIcon).getChildAt(0));
        assertEquals(SettingsActivity.class.getName(), shadowOf(tv).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void continueWatchingKeepsPartlyPlayedVodAndRecentKeepsTwelve() {
        // Fourteen live entries with no position or duration fill the recent history beyond what
        // the row shows.
        for (int i = 0; i < 14; i++) history("live", "c" + i, "Canal " + i, 0, 0);
        history("series", "4011", "Casa do Rio S01 E01", 2_600_000, 2_700_000); // 96 %: watched
        history("vod", "303", "O Farol", 5_000, 5_400_000);                      // under 10 s
        history("vod", "301", "A Ultima Mare", 1_800_000, 5_820_000);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        ViewGroup continueRow = row(home, "Continuar a ver");
        // Of the three on-demand entries only one has a resumable position, so the row holds
        // exactly one card.
        assertEquals(1, continueRow.getChildCount());
        assertTrue(text(continueRow).contains("A Ultima Mare"));
        // The remaining time is 5_820_000 − 1_800_000 = 4_020_000 ms, which is 67 minutes, shown
        // as 1:07:00.
        assertTrue(text(continueRow).contains("Faltam 1:07:00"));
        // Seventeen entries were saved, yet the row keeps only twelve.
        assertEquals(12, row(home, "Recentes").getChildCount());

        click(continueRow.getChildAt(0));
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The URL must be built from demo's credentials and id 301 with an .mp4 ending, even
        // though the history entry stores no extension.
        assertTrue(play.getStringExtra("url"), play.getStringExtra("url").endsWith("/movie/demo/demo123/301.mp4"));
        assertEquals("A Ultima Mare", play.getStringExtra("title"));
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land")
    public void headerShowsNoticeUserExpiryAndVersionAndThePosterSlideshowRuns() {
        // The config is written before the activity is built, so the header reads the notice from
        // the "notice" key of this JSON.
        app.getSharedPreferences("tugapro_store", 0).edit().putString("app_config",
                "{\"notice\":\"Bem-vindo ao servidor de teste.\",\"timeout\":9}").commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String all = text(home.getWindow().getDecorView());
        assertTrue(all, all.contains("Aviso:") && all.contains("Bem-vindo ao servidor de teste."));
        // The date comes from date(30), matching the account saved in logIn.
        assertTrue(all, all.contains("Utilizador: demo · Expira a " + date(30)));
        assertTrue(all, all.contains("v2.4"));
        assertFalse(all, all.contains("Nova versão"));
        // No dialog appears here, neither an update prompt nor a renewal reminder at thirty days
        // left.
        assertNull(ShadowDialog.getLatestDialog());

        // Waits for the poster pool, then for the first slide's name to show, before counting
        // slides.
        await(() -> home.poolDone, 0);
        await(() -> text(home.getWindow().getDecorView()).contains(home.slides.get(0).item.name), 0);
        assertTrue(home.slides.size() >= 4);
        // Six seconds of main-looper time move the slideshow from its first slide to its second,
        // so slideIndex goes from 0 to 1.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertEquals(1, home.slideIndex);
    }

    @Test
    public void renewalStripAndDailyDialogFollowTheDaysLeft() {
        // Each case is days left, the expected strip text (null when nothing shows) and whether
        // the dialog offers "Lembrar mais tarde"; at 3 and 1 days it does, once expired it does
        // not.
        Object[][] cases = {{4, null, false}, {3, "A tua linha expira em 3 dias", true},
                {1, "A tua linha expira amanhã", true}, {-1, "A tua linha expirou", false}};
        for (Object[] c : cases) {
            expiresIn((Integer) c[0]);
            // Resetting makes getLatestDialog report only dialogs from this pass.
            ShadowDialog.reset();
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            String all = text(home.getWindow().getDecorView());
            Dialog d = ShadowDialog.getLatestDialog();
            if (c[1] == null) {
                assertFalse(all, all.contains("A tua linha"));
                assertNull(d);
                continue;
            }
            assertTrue(all, all.contains((String) c[1]));
            assertTrue(d.isShowing());
            assertEquals(c[0].toString(), c[2], text(d.getWindow().getDecorView()).contains("Lembrar mais tarde"));
            // The renew button must open a browser intent whose URL ends with the logged-in user
            // as a query parameter.
            click(find(d.getWindow().getDecorView(), "Renovar agora"));
            Intent pay = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, pay.getAction());
            assertTrue(pay.getDataString().endsWith("?user=demo"));
        }
        // the same day, state and expiry: no second dialog
        ShadowDialog.reset();
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void refreshRefetchesTheM3uListAndRebuildsHome() {
        // Replaces demo's session with an "m3u" session for user lista, so refresh fetches a
        // playlist instead of the panel catalogue.
        SecureStore.saveSession(app, "lista", "lista123", "m3u");
        ActivityController<HomeActivity> ctl = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity first = ctl.get();
        click(find(first, "Atualizar"));
        assertEquals("A atualizar...", ShadowToast.getTextOfLatestToast());
        // The controller's activity changes when home rebuilds, so the wait ends once get()
        // returns a new instance.
        await(() -> ctl.get() != first, 0);
        // The refetched playlist is cached, and a cached playlist starts with the #EXTM3U header.
        assertTrue(SecureStore.readM3uCache(app).startsWith("#EXTM3U"));
        assertTrue(text(ctl.get().getWindow().getDecorView()).contains("Utilizador: lista"));
    }

    @Test
    public void withoutASessionHomeSendsToLogin() {
        // Any Activity serves as the context for clearing the session.
        SecureStore.clearSession(Robolectric.buildActivity(Activity.class).get());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With no session, home finishes at once and starts MainActivity.
        assertTrue(home.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------------------------------------------------------------- helpers

    /** Starts the stand-in with empty catalogue caches and demo's session saved; stop the returned server in @After. */
    static PanelServer startLoggedIn() throws IOException {
        PanelServer started = StandIn.start();
        // Clearing the catalogue caches keeps an earlier test's catalogue from carrying into this
        // one.
        CatalogRepository.clearCaches();
        SecureStore.saveSession(RuntimeEnvironment.getApplication(), "demo", "demo123", "xtream");
        return started;
    }

    void expiresIn(int days) {
        // The expiry is saved as text ending in a dd/MM/yyyy date, which home parses to show
        // "Expira a" and count days left.
        SecureStore.saveAccount(app, "válida até " + date(days), "xtream");
    }

    static String date(int days) {
        // Counts from the current day, so date(-1) is yesterday and date(30) is thirty days ahead,
        // formatted dd/MM/yyyy with Locale.US digits.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(c.getTime());
    }

    static void history(String kind, String id, String name, long pos, long dur) {
        HistoryEntry e = new HistoryEntry();
        // pos and dur are milliseconds; zero for both is how live entries are recorded here.
        e.kind = kind; e.id = id; e.name = name; e.pos = pos; e.dur = dur;
        SecureStore.saveHistoryItem(RuntimeEnvironment.getApplication(), e);
    }

    static ViewGroup row(Activity a, String title) {
        // The title's parent is the whole row block, which must be visible.
        ViewGroup block = (ViewGroup) find(a, title).getParent();
        assertEquals(View.VISIBLE, block.getVisibility());
        // The cards sit in the first child of the block's second child, so getChildCount counts
        // cards.
        return (ViewGroup) ((ViewGroup) block.getChildAt(1)).getChildAt(0);
    }

    static View find(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text);
    }

    /** The view that shows exactly this text, or fails. */
    static View find(View v, String text) {
        View hit = search(v, text);
        assertNotNull("no view shows " + text, hit);
        return hit;
    }

    /** The view that shows exactly this text, or null. */
    static View search(View v, String text) {
        // Depth-first in child order, so the first exact match wins; a view showing the text plus
        // anything else does not match.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = search(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Clicks the nearest clickable view that holds v, as a tap on it would. */
    static void click(View v) {
        while (!v.isClickable()) v = (View) v.getParent();
        // performClick returns true only when a click listener ran; idling the main looper then
        // runs whatever the click posted.
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every shown text under v, one per line. */
    static String text(View v) {
        StringBuilder sb = new StringBuilder();
        // The list works as a queue, so texts come out level by level rather than in depth-first
        // order.
        ArrayList<View> stack = new ArrayList<>();
        stack.add(v);
        while (!stack.isEmpty()) {
            View x = stack.remove(0);
            // A hidden view is skipped together with everything under it, because its children are
            // never queued.
            if (x.getVisibility() != View.VISIBLE) continue;
            if (x instanceof TextView) sb.append(((TextView) x).getText()).append('\n');
            if (x instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) x).getChildCount(); i++) stack.add(((ViewGroup) x).getChildAt(i));
        }
        return sb.toString();
    }
}
