/*
 * Drives the settings grid (SettingsActivity), its option pages (SettingsPageActivity, chosen by
 * the "page" extra), the account screen and the search screen under Robolectric. It checks what
 * each one writes to SecureStore, the toasts it shows and the intents it starts. Before each test
 * a PanelServer is started through HomeScreenTest.startLoggedIn and an account line built from
 * date(200) is saved, and after each test the server is stopped. Dialogs are driven through
 * ShadowAlertDialog's latest dialog. Started activities are taken one at a time with next, which
 * removes each intent from Robolectric's queue as it is read. Background loads are waited for with
 * StandIn.await, which runs the main looper until the condition holds.
 */
package pt.ixravel.tugapro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.ixravel.tugapro.HomeScreenTest.click;
import static pt.ixravel.tugapro.HomeScreenTest.date;
import static pt.ixravel.tugapro.HomeScreenTest.find;
import static pt.ixravel.tugapro.HomeScreenTest.history;
import static pt.ixravel.tugapro.HomeScreenTest.text;
import static standin.StandIn.await;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.HistoryEntry;
import app.core.MediaHelpers;
import app.store.SecureStore;
import standin.PanelServer;

/** Settings grid and pages, the account screen and search, logged in to the stand-in panel as demo. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * The context for every SecureStore read and write in these tests.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh server for each test, set in logIn and stopped in stop.
     */
    PanelServer server;

    @Before
    public void logIn() throws Exception {
        server = HomeScreenTest.startLoggedIn();
        // The saved text appears after "Conta " on the account page and screen, and the "xtream"
        // mode is shown as "aplicacao (Xtream)".
        SecureStore.saveAccount(app, "válida até " + date(200), "xtream");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void parentalPinCreateConfirmToggleChangeAndRemove() {
        ActivityController<SettingsPageActivity> page = page("parental");
        // Creating a PIN opens two keypad dialogs, one to enter it and one to confirm it; when the
        // two differ, no hash may be stored.
        click(find(page.get(), "Criar PIN"));
        typePin("1234");
        typePin("9999");
        assertEquals("Os PINs nao coincidem. Tenta outra vez.", ShadowToast.getTextOfLatestToast());
        assertNull(SecureStore.getPinHashAndSalt(app));

        // The second attempt repeats the same digits, so the PIN is stored and the lock is
        // switched on at once.
        click(find(page.get(), "Criar PIN"));
        typePin("1234");
        typePin("1234");
        assertEquals("PIN guardado e controlo dos pais ativo.", ShadowToast.getTextOfLatestToast());
        assertTrue(SecureStore.isPinLockEnabled(app));
        assertTrue(text(page.get().getWindow().getDecorView()).contains("Controlo dos pais ATIVO"));

        // With the lock on, the toggle asks for the PIN: the wrong 0000 leaves the lock on, and
        // the right 1234 turns it off and relabels the button "Desligado".
        click(find(page.get(), "Controlo dos pais: Ligado"));
        typePin("0000");
        assertEquals("PIN incorreto.", ShadowToast.getTextOfLatestToast());
        assertTrue(SecureStore.isPinLockEnabled(app));
        click(find(page.get(), "Controlo dos pais: Ligado"));
        typePin("1234");
        assertFalse(SecureStore.isPinLockEnabled(app));
        assertTrue(text(page.get().getWindow().getDecorView()).contains("Controlo dos pais: Desligado"));

        // Changing the PIN asks for the old one and then the new one twice. After this only 5678
        // is accepted, so the removal with 1234 below is refused.
        click(find(page.get(), "Alterar PIN"));
        typePin("1234");
        typePin("5678");
        typePin("5678");
        click(find(page.get(), "Remover PIN"));
        typePin("1234");
        assertEquals("PIN incorreto.", ShadowToast.getTextOfLatestToast());
        click(find(page.get(), "Remover PIN"));
        typePin("5678");
        assertEquals("PIN removido. Controlo dos pais desligado.", ShadowToast.getTextOfLatestToast());
        assertNull(SecureStore.getPinHashAndSalt(app));
        assertTrue(text(page.get().getWindow().getDecorView()).contains("Sem PIN definido"));
    }

    @Test
    public void languageSwitchesTheTextsAndTheGridOpensItsPages() {
        ActivityController<SettingsActivity> grid = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Each grid cell starts an activity that Robolectric records without launching, and next
        // reads them in the order they were started.
        click(find(grid.get(), "Alterar Acesso"));
        assertEquals(AccountActivity.class.getName(), next(grid.get()).getComponent().getClassName());
        click(find(grid.get(), "Suporte WhatsApp"));
        assertTrue(next(grid.get()).getDataString().startsWith("https://wa.me/"));
        click(find(grid.get(), "Mudar idioma"));
        assertEquals("language", next(grid.get()).getStringExtra("page"));

        // The language page is built here directly, because the click above only recorded its
        // intent.
        ActivityController<SettingsPageActivity> page = page("language");
        click(find(page.get(), "English"));
        assertEquals("Language: English", ShadowToast.getTextOfLatestToast());
        assertTrue(text(page.get().getWindow().getDecorView()).contains("Language"));
        // The grid was built before the language was switched, so it is paused and resumed to
        // redraw its texts; the Portuguese title must then be gone.
        grid.pause().resume();
        String all = text(grid.get().getWindow().getDecorView());
        assertTrue(all, all.contains("Settings") && all.contains("Parental control") && !all.contains("Definições"));
    }

    @Test
    public void optionPagesStoreTheirChoice() {
        // Each row gives the page name, the label of the option to click, the preference key, and
        // the value expected in storage as text. For example, clicking the list option on the
        // layout page must store layout = "list".
        String[][] rows = {{"layout", "Lista (linhas com imagem pequena)", "layout", "list"},
                {"sort_live", "Nome Z–A", "liveSort", "za"}, {"format_live", "HLS (.m3u8)", "liveFormat", "m3u8"},
                {"autoplay", "Episodio seguinte automatico: Desligado", "autoplayNext", "false"},
                {"hour", "12 horas (8:30 PM)", "hour24", "false"}, {"subs", "Desligadas", "subDefault", "false"},
                {"subs", "Grande", "subSize", "large"}, {"subs", "Amarelo", "subColor", "yellow"},
                {"player_ext", "Interno (Android)", MediaHelpers.enginePreferenceKey("live"), "android"}};
        for (String[] r : rows) {
            ActivityController<SettingsPageActivity> page = page(r[0]);
            click(find(page.get(), r[1]));
            // The stored value is compared through toString, so booleans are expected as "false"
            // and the option label serves as the failure message.
            assertEquals(r[1], r[3], SecureStore.getPrefs(app).opt(r[2]).toString());
            // Only the format page is checked for a toast.
            if (r[0].equals("format_live")) assertEquals("Formato dos canais: HLS (.m3u8)", ShadowToast.getTextOfLatestToast());
            // The chosen option shows a check mark on the line below its label.
            assertTrue(r[1], text(page.get().getWindow().getDecorView()).contains(r[1] + "\n✓"));
        }
    }

    @Test
    public void hiddenCategoriesGetACheckboxEachAndAreStoredPerKind() {
        SettingsPageActivity page = page("hide_vod").get();
        // The categories arrive from the server on a background thread, so the looper is run until
        // the label appears.
        await(() -> text(page.getWindow().getDecorView()).contains("Animação"), 0);
        // The clickable row is the label's parent, and its second child is the row's checkbox.
        View row = (View) find(page, "Animação").getParent();
        click(row);
        assertTrue(((CheckBox) ((ViewGroup) row).getChildAt(1)).isChecked());
        // The category's id, 11 in the server's data, is stored under "vod" only.
        assertEquals("[11]", SecureStore.getHiddenStreamIds(page, "vod").toString());
        assertTrue(SecureStore.getHiddenStreamIds(page, "live").isEmpty());
        // A second click on the same row unchecks the box and removes the id again.
        click(row);
        assertFalse(((CheckBox) ((ViewGroup) row).getChildAt(1)).isChecked());
        assertTrue(SecureStore.getHiddenStreamIds(page, "vod").isEmpty());
    }

    @Test
    public void clearHistoryAsksThenClearsOnlyThatKind() {
        // One movie entry and one channel entry, so the clear can be seen to keep the other kind.
        history("vod", "301", "A Ultima Mare", 0, 0);
        history("live", "101", "Canal Um", 0, 0);
        SettingsActivity grid = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(find(grid, "Limpar histórico de filmes"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation dialog is showing and nothing has been cleared yet; only the positive
        // button clears.
        assertEquals(2, SecureStore.getHistory(app).size());
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Historico limpo.", ShadowToast.getTextOfLatestToast());
        ArrayList<HistoryEntry> left = SecureStore.getHistory(app);
        assertEquals(1, left.size());
        assertEquals("live", left.get(0).kind);
    }

    @Test
    public void m3uListUpdateFetchesTheListAgain() {
        // Switches the session to m3u mode, where the grid shows an "Atualizar lista" cell.
        SecureStore.saveSession(app, "lista", "lista123", "m3u");
        SettingsActivity grid = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(find(grid, "Atualizar lista"));
        assertEquals("A atualizar a lista...", ShadowToast.getTextOfLatestToast());
        // The first toast appears at once and is replaced when the background fetch ends.
        await(() -> "Lista atualizada.".equals(ShadowToast.getTextOfLatestToast()), 0);
        assertTrue(SecureStore.readM3uCache(app).startsWith("#EXTM3U"));
    }

    @Test
    public void accountPageSignsOutAndTheAccountScreenShowsTheLine() {
        SettingsPageActivity page = page("account").get();
        String all = text(page.getWindow().getDecorView());
        // The page shows the user name, the saved validity text and the login mode, each on its
        // own line.
        assertTrue(all, all.contains("demo\nConta válida até " + date(200) + "\nModo de entrada: aplicacao (Xtream)"));
        click(find(page, "Ver licen\u00e7a do libVLC"));
        assertTrue(text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Version 2.1, February 1999"));
        // Signing out asks for confirmation; confirming clears the session and starts MainActivity
        // with FLAG_ACTIVITY_CLEAR_TASK set.
        click(find(page, "Sair (terminar sessao)"));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertNull(SecureStore.getSession(app));
        Intent login = next(page);
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The session is restored so that the account screen below shows the line again.
        SecureStore.saveSession(app, "demo", "demo123", "xtream");

        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        all = text(account.getWindow().getDecorView());
        assertTrue(all, all.startsWith("Alterar Acesso\n") && all.contains("demo\nConta válida até " + date(200) + "\nModo de entrada: aplicacao (Xtream)"));
        assertTrue(((View) find(account, "Sair / Trocar de conta")).isEnabled());
        // Once the session is cleared, a newly built screen must show the sign-out button
        // disabled.
        SecureStore.clearSession(account);
        AccountActivity signedOut = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertFalse(((View) find(signedOut, "Sair / Trocar de conta")).isEnabled());
    }

    @Test
    public void searchFiltersAsOneTypesAndOpensOrPlays() {
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The test reads the screen's loaded, all and status fields directly and waits for the
        // background load to set loaded.
        await(() -> s.loaded, 0);
        assertEquals("Escreve para pesquisar em " + s.all.size() + " titulos.", s.status.getText().toString());
        // The query field is the third child of the status view's parent, and the result grid is
        // the fourth child of that same parent.
        EditText q = (EditText) ((ViewGroup) s.status.getParent()).getChildAt(2);
        // The status changes within setText itself, so no looper run is needed between typing and
        // checking.
        q.setText("zzz");
        assertEquals("Sem resultados para \"zzz\".", s.status.getText().toString());
        // Matching ignores case: "FAROL" finds exactly one title, the movie with id 303.
        q.setText("FAROL");
        assertEquals("1 resultado(s)", s.status.getText().toString());
        GridView grid = (GridView) ((ViewGroup) q.getParent()).getChildAt(3);
        assertEquals(1, grid.getAdapter().getCount());
        // A movie result opens DetailActivity with the title's id and kind.
        grid.performItemClick(null, 0, 0);
        Intent detail = next(s);
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("303", detail.getStringExtra("id"));
        assertEquals("vod", detail.getStringExtra("kind"));

        // A channel result plays at once: PlayerActivity gets a url ending in the channel's id and
        // ".ts".
        q.setText("canal um");
        grid.performItemClick(null, 0, 0);
        Intent play = next(s);
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("url"), play.getStringExtra("url").endsWith("101.ts"));
    }

    // ---------------------------------------------------------------- helpers

    ActivityController<SettingsPageActivity> page(String name) {
        // The page to show is chosen by the "page" extra, the same extra the grid puts on its
        // intent.
        Intent i = new Intent(app, SettingsPageActivity.class).putExtra("page", name);
        return Robolectric.buildActivity(SettingsPageActivity.class, i).setup();
    }

    /** Types a PIN on the keypad of the PIN dialog that is showing. */
    static void typePin(String pin) {
        // Works on the most recent dialog, so each PIN dialog must have closed before the next one
        // opens. The digit buttons are found by their text, and the dialog must dismiss itself
        // after the last digit.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        for (char c : pin.toCharArray()) click(find(d.getWindow().getDecorView(), String.valueOf(c)));
        assertFalse(d.isShowing());
    }

    static Intent next(Activity a) {
        // Returns null when nothing more was started.
        return shadowOf(a).getNextStartedActivity();
    }
}
