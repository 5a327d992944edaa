/*
 * Login screen. On start it restores settings and the saved session, draws a scrolling page with a
 * WhatsApp tab pinned to its right edge, and starts an update check whose AuthCallback carries the
 * saved session. Credentials are checked off the UI thread: validateSession and doLogin queue an
 * AuthTask on the single-thread executor bg. checkAuth decides the outcome by querying the account
 * first and the playlist endpoint second. onLoginSuccess persists the session, clears history and
 * caches when the account owner changes, then opens HomeActivity. buildShell replaces the whole
 * content view, so status and detail always point at the latest screen's views.
 */
package pt.ixravel.tugapro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import api.ApiClient;
import api.Options;
import api.StatusInfo;
import app.core.Localizer;
import app.core.MediaHelpers;
import app.core.NetworkGuard;
import app.core.ResponseParser;
import app.store.CatalogRepository;
import app.store.CatalogSource;
import app.store.SecureStore;

public class MainActivity extends Activity {

    private EditText userIn;
    EditText passIn;
    private CheckBox showPass;
    TextView status, detail;
    private LinearLayout root;

    /**
     * A single worker thread, so the queued auth tasks and the update check run one after another,
     * never in parallel. It is shut down in onDestroy.
     */
    private final ExecutorService bg = Executors.newSingleThreadExecutor();
    private final Executor mainExec = new MainThreadExecutor();
    
    /**
     * Set by doLogin just before queuing a login. While it is true, doLogin returns at once, so
     * repeated clicks do not queue duplicate AuthTasks.
     */
    boolean loginInFlight;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Network, HTTP context, storage migration, language and config are set up before any view
        // is built. The saved session is read before the shell exists and is passed only to the
        // update check inside AuthCallback; nothing here validates it directly.
        NetworkGuard.requestEvaluation();
        api.HttpUtil.setContext(this);
        SecureStore.migrateLegacyData(this);
        Localizer.setLanguage(SecureStore.getPrefString(this, "lang", "pt"));
        MediaHelpers.getConfig(this);

        final CatalogSource saved = SecureStore.getSession(this);
        buildShell();
        status.setText("A verificar...");

        MediaHelpers.startUpdateCheck(this, bg, mainExec, new AuthCallback(1, this, saved));
    }

    final void buildLogin(String msg, String detailMsg) {
        // buildShell replaces the content view and recreates status and detail, so the messages
        // below must be applied after it. A null or empty message leaves the shell's default,
        // which is "" for status.
        buildShell();
        TextView acc = UiStyles.createTitle(this, Localizer.translate("login_title"), 20);
        root.addView(acc, UiStyles.topMarginParams(this, 20));

        root.addView(UiStyles.createCaption(this, "Escreve o utilizador e a senha da tua linha."), UiStyles.topMarginParams(this, 6));

        userIn = UiStyles.createInputField(this, Localizer.translate("user"), false);
        root.addView(userIn, UiStyles.topMarginParams(this, 14));

        passIn = UiStyles.createInputField(this, Localizer.translate("password"), true);
        root.addView(passIn, UiStyles.topMarginParams(this, 10));

        showPass = new CheckBox(this);
        showPass.setText(Localizer.translate("show_password"));
        showPass.setTextColor(UiStyles.colorTextSecondary);
        showPass.setTextSize(14);
        showPass.setFocusable(true);
        // Reachable by remote or D-pad focus, but not focusable in touch mode, so a tap toggles it
        // without first taking focus.
        showPass.setFocusableInTouchMode(false);
        showPass.setOnCheckedChangeListener(new PasswordVisibilityListener(this));
        root.addView(showPass, UiStyles.topMarginParams(this, 4));

        if (msg != null && !msg.isEmpty()) { status.setText(msg); }
        if (detailMsg != null && !detailMsg.isEmpty()) { detail.setText(detailMsg); }

        View loginBtn = UiStyles.createOptionButton(this, Localizer.translate("login_title"));
        loginBtn.setOnClickListener(new ClickDispatcher(this, 1));
        root.addView(loginBtn, UiStyles.topMarginParams(this, 14));
        // Focus starts in the user field, so input and D-pad navigation begin there.
        userIn.requestFocus();
    }

    private void buildShell() {
        // The FrameLayout stacks the scrolling page and the WhatsApp tab. The tab is added second,
        // so it draws over the page.
        FrameLayout content = new FrameLayout(this);
        ScrollView scroll = new ScrollView(this);
        root = UiStyles.createPageLayout(this);
        scroll.addView(root);
        content.addView(scroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(buildWhatsAppTab(), whatsAppTabLp());
        setContentView(content);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo_login);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setFocusable(false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                UiStyles.dpToPx(this, 176), UiStyles.dpToPx(this, 176));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(logo, lp);

        TextView title = UiStyles.createTitle(this, "Tuga PRO", 30);
        title.setTextColor(UiStyles.colorAccent);
        root.addView(title);
        root.addView(UiStyles.createCaption(this, "O teu player \u2014 TV em direto, filmes e series"));

        // status and detail are reassigned on every call, so any older reference points at a view
        // that is no longer shown.
        status = UiStyles.createCaption(this, "");
        root.addView(status, UiStyles.topMarginParams(this, 16));

        detail = new TextView(this);
        detail.setTextColor(Color.parseColor("#888888"));
        detail.setTextSize(11);
        root.addView(detail, UiStyles.topMarginParams(this, 4));
    }

    private View buildWhatsAppTab() {
        LinearLayout b = new LinearLayout(this);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setGravity(Gravity.CENTER_HORIZONTAL);
        b.setFocusable(true);
        b.setFocusableInTouchMode(false);
        b.setClickable(true);
        b.setContentDescription("WhatsApp");
        b.setPadding(UiStyles.dpToPx(this, 5), UiStyles.dpToPx(this, 12),
                UiStyles.dpToPx(this, 5), UiStyles.dpToPx(this, 12));

        float r = UiStyles.dpToPx(this, 14);
        // Corner radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left.
        // Only the two left corners are rounded, which suits a tab that sits against the right
        // edge.
        float[] radii = new float[] { r, r, 0, 0, 0, 0, r, r };
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(Color.parseColor("#25D366"));
        normal.setCornerRadii(radii);
        GradientDrawable focus = new GradientDrawable();
        focus.setColor(Color.parseColor("#1DA851"));
        focus.setCornerRadii(radii);
        focus.setStroke(UiStyles.dpToPx(this, 2), UiStyles.colorAccent);
        // This local bg shadows the executor field of the same name inside this method. States are
        // matched in the order added, so the empty default entry must come last, after the focused
        // and pressed entries.
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[] { android.R.attr.state_focused }, focus);
        bg.addState(new int[] { android.R.attr.state_pressed }, focus);
        bg.addState(new int[] {}, normal);
        b.setBackground(bg);

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_whatsapp);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
                UiStyles.dpToPx(this, 22), UiStyles.dpToPx(this, 22));
        b.addView(icon, ilp);

        // O texto fica rodado 270 graus (lido de baixo para cima) dentro de uma
        // caixa fixa de 24 x 76, centrada no botao.
        android.widget.FrameLayout textBox = new android.widget.FrameLayout(this);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                UiStyles.dpToPx(this, 24), UiStyles.dpToPx(this, 76));
        tlp.topMargin = UiStyles.dpToPx(this, 6);
        b.addView(textBox, tlp);

        TextView txt = new TextView(this);
        txt.setText("WhatsApp");
        txt.setTextColor(Color.WHITE);
        txt.setTextSize(11);
        txt.setTypeface(Typeface.DEFAULT_BOLD);
        txt.setSingleLine(true);
        txt.setGravity(Gravity.CENTER);
        txt.setRotation(270);
        android.widget.FrameLayout.LayoutParams trp = new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        trp.gravity = Gravity.CENTER;
        textBox.addView(txt, trp);
        b.setOnClickListener(new ClickDispatcher(this, 0));
        return b;
    }

    private FrameLayout.LayoutParams whatsAppTabLp() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Pins the tab to the right edge, centred vertically, over the scrolling page.
        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        return lp;
    }

    final void validateSession(final CatalogSource src) {
        // Queues validation of an already stored source on bg, with mode 0; doLogin uses 1 for
        // fresh credentials.
        bg.execute(new AuthTask(this, src, 0));
    }

    final void doLogin() {
        if (loginInFlight) {
            return;
        }

        // Both values are trimmed, so a password of only spaces counts as empty and surrounding
        // spaces are never sent.
        String u = userIn.getText().toString().trim();
        String p = passIn.getText().toString().trim();
        if (u.isEmpty() || p.isEmpty()) {
            status.setText("Preenche o utilizador e a senha.");
            return;
        }

        String server = MediaHelpers.getServerUrl(this);
        // The server comes from app config, not from user input. Without it no request is made,
        // and loginInFlight stays false.
        if (server == null || server.isEmpty()) {
            status.setText("Configuracao da app em falta. Contacta quem te forneceu a app.");
            return;
        }
        // Set only after every check has passed, so each early return above leaves the guard clear
        // for another attempt.
        loginInFlight = true;
        CatalogSource src = new CatalogSource();
        src.server = server;
        src.username = u;
        src.password = p;
        status.setText("A entrar...");
        detail.setText("");
        bg.execute(new AuthTask(this, src, 1));
    }

    final void goHome() {
        Intent it = new Intent(this, HomeActivity.class);
        startActivity(it);
        finish();
    }

    final void onLoginSuccess(CatalogSource cfg, AuthResult res) {
        String curUser = cfg.username;
        if (curUser == null) curUser = "";
        
        String lastHistOwner = getSharedPreferences("tugapro_store", MODE_PRIVATE).getString("history_owner", "");
        if (lastHistOwner == null) lastHistOwner = "";
        
        boolean accountChanged = false;
        // The stored history owner decides what is kept. If the owner is "a" and the new user is
        // "b", history_enc is removed, "b" is recorded and the catalog caches are cleared. If the
        // owner is "" (first login), the user is only recorded and history is kept. If the owner
        // and user match, nothing changes.
        if (!lastHistOwner.isEmpty() && !lastHistOwner.equals(curUser)) {
            getSharedPreferences("tugapro_store", MODE_PRIVATE).edit().remove("history_enc").apply();
            getSharedPreferences("tugapro_store", MODE_PRIVATE).edit().putString("history_owner", curUser).apply();
            accountChanged = true;
        } else if (!lastHistOwner.equals(curUser)) {
            getSharedPreferences("tugapro_store", MODE_PRIVATE).edit().putString("history_owner", curUser).apply();
        }
        
        if (accountChanged) {
            CatalogRepository.clearCaches();
        }

        // The M3U list is cached only for the m3u profile with a non-empty url. checkAuth leaves
        // url as "" when no playlist body was found.
        SecureStore.saveSession(this, cfg.username, cfg.password, res.profile);
        SecureStore.saveAccount(this, res.userId, res.profile);
        if ("m3u".equals(res.profile) && res.url != null && !res.url.isEmpty()) {
            SecureStore.saveM3uCache(this, res.url);
        }
        // token holds the status text built by checkAuth, such as "Conta ativa.", and it is shown
        // as a long toast before leaving.
        if (res.token != null && !res.token.isEmpty()) {
            Toast.makeText(this, res.token, Toast.LENGTH_LONG).show();
        }
        // goHome also finishes this activity, so going back from the home screen does not return
        // to login.
        goHome();
    }

    final void openWhatsApp() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://wa.me/351900000000")));
        } catch (Exception e) {
            // startActivity throws when no app can handle the link, and the toast is shown instead
            // of a crash.
            Toast.makeText(this, "Nao foi possivel abrir o WhatsApp.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes blocking requests and returns an AuthResult. Any message it sets ends the attempt, and
     * a filled profile means the account is usable.
     */
    final AuthResult checkAuth(CatalogSource req) {
        AuthResult res = new AuthResult();
        api.HttpUtil.updateUrlHost(getApplicationContext(), req.server);
        ApiClient api = new ApiClient(req);
        Options options = api.fetchAccount();

        if (options.enabled) {
            String status = options.username;
            if (status == null) {
                status = "";
            }
            // Status words are compared ignoring case, so "EXPIRED" also rejects.
            if ("Expired".equalsIgnoreCase(status)) {
                res.message = "A tua conta esta expirada. Fala com quem te vendeu a linha para renovar.";
                res.success = true;
                return res;
            }
            if ("Banned".equalsIgnoreCase(status) || "Disabled".equalsIgnoreCase(status)) {
                res.message = "A tua conta esta desativada. Fala com quem te vendeu a linha.";
                res.success = true;
                return res;
            }
            String expInfo = "sem data de expiração";
            try {
                String expRaw = options.password;
                // A missing or non-numeric value makes parseLong throw, and a value of 0 or less
                // skips the block; both keep "sem data de expiração". The value is in seconds: it
                // is compared with currentTimeMillis()/1000 and multiplied by 1000 for Date.
                long expSec = Long.parseLong(expRaw != null ? expRaw : "");
                if (expSec > 0L) {
                    if (expSec < System.currentTimeMillis() / 1000L) {
                        res.message = "A tua conta esta expirada. Fala com quem te vendeu a linha para renovar.";
                        res.success = true;
                        return res;
                    }
                    SimpleDateFormat expFmt = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                    expInfo = "válida até " + expFmt.format(new Date(expSec * 1000L));
                }
            } catch (Exception ignored) {
            }
            // The expiry text is stored in userId and the toast text in token. onLoginSuccess
            // saves the first and shows the second.
            res.profile = "xtream";
            res.userId = expInfo;
            res.token = "Conta ativa, " + expInfo + ".";
            return res;
        }

        StatusInfo m3uStatus;
        // Stays true only when fetchPlaylist throws. A returned status with a null message still
        // counts as a response.
        boolean httpNoResp = true;
        try {
            m3uStatus = api.fetchPlaylist();
            httpNoResp = false;
        } catch (Exception e) {
            m3uStatus = null;
        }

        String apiMsg = m3uStatus == null ? null : m3uStatus.message;
        boolean autoRetri = options.autoRetry;

        // A body that is M3U, or that carries a true login flag, means m3u. A failure marker means
        // invalid. Any other body is error. With no body, the result is network only when the
        // request threw and autoRetry is set; otherwise it is error.
        String via;
        if (apiMsg != null) {
            if (ResponseParser.isM3u(apiMsg)) { via = "m3u"; }
            else if (Boolean.TRUE.equals(ResponseParser.parseLoginFlag(apiMsg))) { via = "m3u"; }
            else if (ResponseParser.isLoginFailed(apiMsg)) { via = "invalid"; }
            else { via = "error"; }
        } else if (httpNoResp && autoRetri) { via = "network"; }
        else { via = "error"; }

        if ("m3u".equals(via)) {
            String body = apiMsg;
            // When m3u was chosen by the login flag rather than by an M3U body, the playlist is
            // fetched once more. If that still is not M3U, url becomes "" and only the profile is
            // stored.
            if (!ResponseParser.isM3u(body)) {
                try {
                    StatusInfo list = api.fetchPlaylist();
                    if (ResponseParser.isM3u(list.message)) body = list.message;
                } catch (Exception ignored) {
                }
            }
            res.profile = "m3u";
            res.url = ResponseParser.isM3u(body) ? body : "";
            res.userId = "";
            res.token = "Conta ativa.";
            return res;
        }

        String apiDetail;
        // With autoRetry, the account detail is a fixed network text. Otherwise it is built from
        // options.port as the HTTP code and options.server as the body. For example, 401 with
        // {"error":"x"} gives "player_api HTTP 401 x", and 0 with a blank body gives "player_api
        // sem resposta".
        if (autoRetri) {
            apiDetail = "player_api sem resposta (rede)";
        } else {
            int httpCode = options.port;
            String reason = options.server;
            String apiError = ResponseParser.extractJsonString(reason, "error");
            StringBuilder sb = new StringBuilder("player_api");
            if (httpCode > 0) {
                sb.append(" HTTP ").append(httpCode);
            }
            if (!apiError.isEmpty()) {
                sb.append(' ').append(apiError);
            } else if (reason == null || reason.trim().isEmpty()) {
                sb.append(" sem resposta");
            }
            apiDetail = sb.toString();
        }

        String phpDetail;
        if (httpNoResp) {
            phpDetail = "get.php sem resposta (rede)";
        } else {
            int code = (m3uStatus == null) ? 0 : m3uStatus.code;
            String body = apiMsg;
            // Precedence for the playlist detail: the message field, then the error field, then an
            // explicit false login flag, then the HTTP code, then the no-response text.
            String fail = ResponseParser.extractJsonString(body, "message");
            if (fail.isEmpty()) { fail = ResponseParser.extractJsonString(body, "error"); }
            if (!fail.isEmpty()) { phpDetail = "get.php: " + fail; }
            else if (Boolean.FALSE.equals(ResponseParser.parseLoginFlag(body))) { phpDetail = "get.php: login recusado"; }
            else if (code > 0) { phpDetail = "get.php HTTP " + code; }
            else { phpDetail = "get.php: sem resposta"; }
        }

        // Joins both diagnostics with a middle dot, for example "Detalhe: player_api HTTP 401 x ·
        // get.php HTTP 404".
        res.name = "Detalhe: " + apiDetail + " \u00b7 " + phpDetail;

        // invalid always counts as an account error. error counts as one unless autoRetry is set
        // and no status came back. For example, with autoRetry set and fetchPlaylist returning
        // null, the result is error without being an account error, so it falls through to the
        // retry message.
        boolean accountError = "invalid".equals(via)
                || ("error".equals(via) && (!autoRetri || m3uStatus != null));

        if (accountError) {
            res.message = "invalid".equals(via)
                    ? "Utilizador ou senha invalidos. Verifica os dados e tenta outra vez."
                    : "Nao foi possivel validar a tua conta. Entra outra vez com os teus dados.";
            res.success = true;
            return res;
        }

        // Only network and that remaining error case reach here, and both set success false, while
        // the rejections above set it true.
        res.message = "network".equals(via)
                ? "Nao foi possivel contactar o servidor. Verifica a ligacao a internet e tenta outra vez."
                : "Nao foi possivel entrar. Tenta outra vez dentro de momentos.";
        res.success = false;
        return res;
    }

    @Override
    protected void onDestroy() {
        // shutdown accepts no new tasks but lets queued and running ones finish, without
        // interrupting them.
        bg.shutdown();
        super.onDestroy();
    }

}
