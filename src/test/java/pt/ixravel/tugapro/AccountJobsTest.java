/*
 * Drives the login, session resume, account-check and update flows of the app end to end under
 * Robolectric against a local PanelServer, which setUp starts fresh for each test and tearDown
 * stops. Most tests build MainActivity, fill the form through the field, view and login helpers,
 * and then check three things: which activity was started, the latest toast or status text, and
 * what SecureStore holds afterwards. serve restarts the server on a copied data directory with one
 * file replaced, so a test can shape the users or config the panel returns. Other tests call
 * AuthCallback, LicenseChecker, HttpUtil and MediaHelpers directly to check their verdicts and the
 * screens they lead to.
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
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import api.HttpUtil;
import app.core.AppConfig;
import app.core.MediaHelpers;
import app.store.CatalogSource;
import app.store.SecureStore;
import standin.PanelServer;
import standin.StandIn;

/** The account jobs from the start, against the stand-in server's sample data. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Exact status text expected after a wrong password; both the refused-login test and the
     * refused-resume test compare against it.
     */
    private static final String INVALID = "Utilizador ou senha invalidos. Verifica os dados e tenta outra vez.";
    /**
     * SharedPreferences, SecureStore and the started-activity queue all go through this
     * application, so state written in one step of a test is seen by activities built later in the
     * same test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reassigned by serve, so tearDown always stops whichever server is current.
     */
    private PanelServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Drains the started-intent queue until one targets cls; intents for other classes are
     * consumed and dropped, so a later call cannot find them. found is a one-element array because
     * the lambda may only capture effectively final locals, and found[0] stays null if no matching
     * intent appears.
     */
    private Intent started(Class<?> cls) throws InterruptedException {
        Intent[] found = new Intent[1];
        await(() -> {
            Intent it;
            // Stops at the first match, which leaves any intents queued after it for the next
            // call.
            while (found[0] == null && (it = shadowOf(app).getNextStartedActivity()) != null) {
                if (it.getComponent() != null && it.getComponent().getClassName().equals(cls.getName())) found[0] = it;
            }
            return found[0] != null;
        }, 0);
        return found[0];
    }

    /**
     * Depth-first search for the first EditText whose hint equals hint; the username box is found
     * this way because the activity exposes no field for it, unlike passIn.
     */
    private static EditText field(View v, String hint) {
        if (v instanceof EditText && hint.contentEquals(((EditText) v).getHint())) return (EditText) v;
        // The instanceof check in the loop condition makes leaf views end the loop at once, so
        // only groups are descended.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = field(((ViewGroup) v).getChildAt(i), hint);
            if (e != null) return e;
        }
        return null;
    }

    /** The first clickable view whose text or content description is text. */
    private static View view(Activity a, String text) {
        // findViewsWithText matches by case-insensitive containment, so a label such as Entrar
        // also matches longer texts that contain it; a clickable match is preferred and the first
        // match of any kind is the fallback.
        ArrayList<View> out = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(out, text,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View v : out) if (v.isClickable()) return v;
        return out.isEmpty() ? null : out.get(0);
    }

    /**
     * passIn becoming non-null is taken as the sign that the login form has been built; login
     * writes to it directly.
     */
    private MainActivity loginForm() throws InterruptedException {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> a.passIn != null, 0);
        return a;
    }

    /**
     * Fills both fields, taps Entrar and returns the status line once the request has finished,
     * whether it was refused or accepted.
     */
    private String login(MainActivity a, String user, String pass) throws InterruptedException {
        field(a.getWindow().getDecorView(), "Utilizador").setText(user);
        a.passIn.setText(pass);
        view(a, "Entrar").performClick();
        // Waiting on loginInFlight rather than on the status text lets the helper return after a
        // successful login too, where the status may not change.
        await(() -> !a.loginInFlight, 0);
        return a.status.getText().toString();
    }

    /** Restarts the stand-in on a copy of the sample data whose file name holds content. */
    private void serve(String name, String content) throws Exception {
        server.stop();
        File dir = Files.createTempDirectory("data").toFile();
        Path from = StandIn.sampleData().toPath();
        // Files.walk yields each directory before its contents, and copying a directory creates
        // only an empty directory, so parents exist before their files arrive; REPLACE_EXISTING
        // lets the root, which resolves to dir itself, overwrite the empty temp directory.
        for (Path p : (Iterable<Path>) Files.walk(from)::iterator) {
            Files.copy(p, dir.toPath().resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        // Written after the copy so it replaces the sample file of the same name; getBytes uses
        // the platform default charset.
        Files.write(new File(dir, name).toPath(), content.getBytes());
        server = StandIn.start(dir);
    }

    @Test
    public void xtreamLoginGoesHomeWithTheExpiry() throws Exception {
        MainActivity a = loginForm();
        login(a, "demo", "demo123");
        assertNotNull(started(HomeActivity.class));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Conta ativa, válida até "));
        assertEquals("xtream", SecureStore.getSession(app).type);
    }

    @Test
    public void aServerOnAnotherHostDoesNotTakeTheAddressResolvedForTheLastOne() throws Exception {
        // Keeps the colon with the port, so a base URL ending in :8080 yields :8080, which is then
        // appended to other host names.
        String port = server.baseUrl().substring(server.baseUrl().lastIndexOf(':'));
        app.getSharedPreferences("tugapro_store", 0).edit().putString("server_url", "http://localhost" + port).commit();
        login(loginForm(), "demo", "demo123");
        assertNotNull(started(HomeActivity.class));
        // A host under the reserved .invalid domain never resolves, and resolveUrl must return it
        // unchanged both before and after updateUrlHost; so the address cached for localhost by
        // the login is not carried over to a different host.
        String moved = "http://painel.invalid" + port;
        assertEquals(moved, HttpUtil.resolveUrl(moved));
        HttpUtil.updateUrlHost(app, moved);
        assertEquals(moved, HttpUtil.resolveUrl(moved));
    }

    @Test
    public void refusedLoginsShowTheirReasonOnTheForm() throws Exception {
        MainActivity a = loginForm();
        assertEquals(INVALID, login(a, "demo", "errada"));
        assertTrue(a.detail.getText().toString().startsWith("Detalhe: player_api"));
        assertEquals("A tua conta esta expirada. Fala com quem te vendeu a linha para renovar.", login(a, "expirado", "exp123"));
        assertEquals("A tua conta esta desativada. Fala com quem te vendeu a linha.", login(a, "inativo", "ina123"));
        assertEquals("Preenche o utilizador e a senha.", login(a, "demo", "   "));
        assertNull(SecureStore.getSession(app));
    }

    @Test
    public void accountWithoutExpiryOrBannedFollowsItsStatus() throws Exception {
        // Replaces users.json with two users: an Active one without exp_date, and a Banned one
        // whose exp_date is in the future. The banned account must be refused despite that expiry,
        // and the account without an expiry must log in with the no-expiry toast.
        serve("users.json", "[{\"username\": \"sem\", \"password\": \"p\", \"status\": \"Active\"},"
                + " {\"username\": \"ban\", \"password\": \"p\", \"status\": \"Banned\", \"exp_date\": \"+9d\"}]");
        MainActivity a = loginForm();
        assertEquals("A tua conta esta desativada. Fala com quem te vendeu a linha.", login(a, "ban", "p"));
        login(a, "sem", "p");
        assertNotNull(started(HomeActivity.class));
        assertEquals("Conta ativa, sem data de expiração.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingServerSettingIsToldAndTheButtonStillWorks() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("tugapro_store", 0);
        // With server_url removed, login must show the configuration error instead of attempting a
        // request.
        prefs.edit().remove("server_url").commit();
        MainActivity a = loginForm();
        assertEquals("Configuracao da app em falta. Contacta quem te forneceu a app.", login(a, "demo", "demo123"));
        prefs.edit().putString("server_url", server.baseUrl()).commit();
        // Clicked directly rather than through login so the fields keep the values typed before;
        // reaching Home proves the button was not left disabled by the failed attempt.
        view(a, "Entrar").performClick();
        assertNotNull(started(HomeActivity.class));
    }

    @Test
    public void m3uLineLogsInWithItsPlaylist() throws Exception {
        login(loginForm(), "lista", "lista123");
        assertNotNull(started(HomeActivity.class));
        assertEquals("m3u", SecureStore.getSession(app).type);
        // An m3u login must leave the fetched playlist in the cache, recognised here by its
        // #EXTM3U header.
        assertTrue(SecureStore.readM3uCache(app).contains("#EXTM3U"));
    }

    @Test
    public void savedSessionIsResumedRefusedOrKeptOffline() throws Exception {
        // Three phases share one test. A valid saved session opens Home straight away. A saved
        // session with a wrong password lands on the form with INVALID and is cleared. A valid
        // saved session opens Home even when the server is down.
        SecureStore.saveSession(app, "demo", "demo123", "xtream");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(started(HomeActivity.class));

        SecureStore.saveSession(app, "demo", "errada", "xtream");
        MainActivity a = loginForm();
        assertEquals(INVALID, a.status.getText().toString());
        assertTrue(a.detail.getText().toString().startsWith("Detalhe: "));
        assertNull(SecureStore.getSession(app));

        SecureStore.saveSession(app, "demo", "demo123", "xtream");
        // With the panel unreachable the resume cannot be verified, and the saved session is still
        // expected to open Home.
        server.stop();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(started(HomeActivity.class));
    }

    @Test
    public void blockedConfigShowsTheBlockedScreen() throws Exception {
        // A config with secure true must route startup to BlockedActivity with block_kind 1, which
        // shows the token text as its message.
        serve("config.json", "{\"secure\": true, \"token\": \"Servico suspenso.\"}");
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent it = started(BlockedActivity.class);
        assertEquals(1, it.getIntExtra("block_kind", 0));
        BlockedActivity b = Robolectric.buildActivity(BlockedActivity.class, it).setup().get();
        assertNotNull(view(b, "Servico suspenso."));
    }

    @Test
    public void blockKindFollowsTheMinimumVersion() throws Exception {
        MainActivity a = loginForm();
        AppConfig cfg = new AppConfig();
        // One above the installed version code must block with block_kind 2, whose Atualizar
        // button opens a dialog; an equal minimum must let the activity continue without
        // finishing.
        cfg.minVersionCode = MediaHelpers.getAppVersionCode(a) + 1;
        new AuthCallback(1, a, null).onLoaded(cfg, true);
        Intent it = started(BlockedActivity.class);
        assertEquals(2, it.getIntExtra("block_kind", 0));
        BlockedActivity b = Robolectric.buildActivity(BlockedActivity.class, it).setup().get();
        view(b, "Atualizar").performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        MainActivity same = loginForm();
        cfg.minVersionCode = MediaHelpers.getAppVersionCode(a);
        new AuthCallback(1, same, null).onLoaded(cfg, true);
        assertFalse(same.isFinishing());
    }

    @Test
    public void accountCheckSignsOutAnExpiredAccount() throws Exception {
        SecureStore.saveSession(app, "expirado", "exp123", "xtream");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Advances the main looper by one poll period so LicenseChecker runs its check once; for
        // the expired account that must clear the session, return to MainActivity with a toast and
        // finish Home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LicenseChecker.POLL_MS));
        assertNotNull(started(MainActivity.class));
        assertEquals("A tua sessao terminou. Entra outra vez com os teus dados.", ShadowToast.getTextOfLatestToast());
        assertNull(SecureStore.getSession(app));
        assertTrue(home.isFinishing());
    }

    /**
     * Server base URL read by signsOut; accountCheckVerdicts sets it before the first call.
     */
    private String base;

    /**
     * Builds a CatalogSource for the given account and asks LicenseChecker for its sign-out
     * verdict on it directly.
     */
    private boolean signsOut(String user, String pass, String type) {
        CatalogSource s = new CatalogSource();
        s.server = base;
        s.username = user;
        s.password = pass;
        s.type = type;
        return LicenseChecker.shouldSignOut(new LicenseChecker(null, null), s);
    }

    @Test
    public void accountCheckVerdicts() {
        base = server.baseUrl();
        assertFalse(signsOut("demo", "demo123", "xtream"));
        assertTrue(signsOut("expirado", "exp123", "xtream"));
        assertTrue(signsOut("inativo", "ina123", "xtream"));
        assertTrue(signsOut("demo", "errada", "xtream"));
        assertFalse(signsOut("lista", "lista123", "m3u"));
        assertTrue(signsOut("lista", "errada", "m3u"));
        // After the stop the panel is unreachable, and a valid account must not be signed out for
        // that alone.
        server.stop();
        assertFalse(signsOut("demo", "demo123", "xtream"));
    }

    @Test
    public void updateDialogIsSnoozedForADay() throws Exception {
        // With this config.json served, HomeActivity is expected to show the update dialog after
        // login.
        serve("config.json", "{\"timeout\": 99}");
        login(loginForm(), "demo", "demo123");
        Robolectric.buildActivity(HomeActivity.class, started(HomeActivity.class)).setup();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 0);
        // Taken before the click, so the snooze deadline must fall in a one-minute window starting
        // 86,400,000 ms (24 h) after it.
        long now = System.currentTimeMillis();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        long until = Long.parseLong(SecureStore.getPrefString(app, "updateSnoozeUntil", "0"));
        assertTrue(until >= now + 24 * 3600_000L && until < now + 24 * 3600_000L + 60_000L);
        // Clears the recorded dialog, so the null check below only sees dialogs opened by the
        // second HomeActivity.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void updateDownloadsAndInstalls() throws Exception {
        MainActivity a = loginForm();
        // The first tap on Atualizar, made without install permission, must ask for it by toast.
        // The second tap, with permission granted, must open an installer session after
        // downloading a file as long as the sample APK. A failure status broadcast must then
        // produce the error toast.
        MediaHelpers.showUpdateDialog(a, MediaHelpers.getConfig(a));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Permite instalar atualizações e volta a tocar em Atualizar.".equals(ShadowToast.getTextOfLatestToast()), 0);

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        await(() -> !installer.getAllSessions().isEmpty(), 0);
        assertEquals(new File(StandIn.sampleData(), "media/update.apk").length(), UpdateFileProvider.updateFile(app).length());
        // setClass makes the broadcast explicit, so it reaches UpdateInstallReceiver.
        app.sendBroadcast(new Intent(UpdateInstallReceiver.ACTION_INSTALL_STATUS).setClass(app, UpdateInstallReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        await(() -> "Não foi possível atualizar. Tenta mais tarde.".equals(ShadowToast.getTextOfLatestToast()), 0);
    }

    @Test
    public void whatsAppTabOpensItsLink() throws Exception {
        MainActivity a = loginForm();
        // The WhatsApp tab must start an activity whose data is the configured contact link.
        view(a, "WhatsApp").performClick();
        assertEquals("https://wa.me/351900000000", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
