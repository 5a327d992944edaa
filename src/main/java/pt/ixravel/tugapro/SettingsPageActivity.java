/*
 * Builds one settings screen, chosen by the "page" intent extra, as rows inside a scrolling
 * column, and wires each row to a listener that stores a preference. onCreate applies the saved
 * language and loads the session before build() draws the header, runs one page builder and then
 * passes focus to a remembered or first row. Rows are registered under string keys, so after a
 * rebuild the static pendingRowKey can point the new instance back at the same row. Category lists
 * for the hide pages load on a single background thread, and PIN checks go through SecureStore and
 * MediaHelpers.
 */
package pt.ixravel.tugapro;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.core.Localizer;
import app.core.MediaHelpers;
import app.store.CatalogItem;
import app.store.CatalogRepository;
import app.store.CatalogSource;
import app.store.SecureStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SettingsPageActivity extends Activity {

    /**
     * Page key from the intent. A null extra falls back to "account", and any unrecognised key
     * also ends in the account page through build()'s final else.
     */
    private String page;
    /**
     * Stored login, null when there is no session. The hide and account pages show a caption for
     * that case instead of loading data.
     */
    CatalogSource session;
    /**
     * Column that every page builder, section, note and row appends to. It is created in build()
     * before dispatch, so builders must not run earlier.
     */
    LinearLayout content;
    /**
     * One worker thread, so category loads run one after another in submission order. It is shut
     * down in onDestroy.
     */
    private final ExecutorService bg = Executors.newSingleThreadExecutor();
    /**
     * First row registered with markFirstForPage. Action buttons never set it, so a page holding
     * only buttons leaves it null.
     */
    private View firstOptionRow;
    /**
     * Makes sure focus is handed over at most once per activity instance, even if deliverPageFocus
     * is called again.
     */
    private boolean focusDelivered;
    /**
     * True only for the external-player page on a tablet. It switches the header and the player
     * rows to a compact layout with smaller text.
     */
    private boolean playerWide;
    /**
     * Maps a row key to its view and is filled by registerRow. put overwrites, so when two rows
     * share a key only the later one stays reachable.
     */
    private final Map rowsByKey = new HashMap();
    /**
     * Static, so it outlives an instance. A key set before recreate() is still visible to the new
     * instance, whose deliverPageFocus reads and clears it.
     */
    static String pendingRowKey;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // The language is applied before build() so that titleFor and the account header translate
        // into the saved language, which is "pt" when nothing is stored.
        Localizer.setLanguage(SecureStore.getPrefString(this, "lang", "pt"));
        page = getIntent().getStringExtra("page");
        if(page==null) page="account";
        session = SecureStore.getSession(this);
        // Computed before build() because the header sizes read it: for example, the back arrow is
        // 24 instead of 34 and the title 13.5 instead of 23.
        playerWide = "player_ext".equals(page) && UiStyles.isTablet(this);
        build();
    }

    private void build(){
        // The whole page scrolls because root sits inside a ScrollView. The header and then
        // content are added to root.
        ScrollView sv=new ScrollView(this); ViewGroup root=UiStyles.createPageLayout(this); sv.addView(root); setContentView(sv);
        LinearLayout top=new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL); root.addView(top);
        TextView back=new TextView(this); back.setText("‹"); back.setTextColor(UiStyles.colorText); back.setTextSize(playerWide?24:34); back.setGravity(Gravity.CENTER);
        // Focusable for key or D-pad navigation but not in touch mode, so a tap clicks at once
        // instead of only taking focus.
        back.setFocusable(true); back.setFocusableInTouchMode(false); back.setClickable(true); back.setBackground(UiStyles.buttonBackground(this,UiStyles.colorCard));
        back.setPadding(UiStyles.dpToPx(this,14),UiStyles.dpToPx(this,2),UiStyles.dpToPx(this,14),UiStyles.dpToPx(this,6)); back.setOnClickListener(v -> finish()); top.addView(back);
        TextView tt=UiStyles.createTitle(this,titleFor(page),playerWide?13.5f:23); tt.setTextColor(UiStyles.colorAccent);
        LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(-2,-2); tp.leftMargin=UiStyles.dpToPx(this,16); top.addView(tt,tp);
        content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); root.addView(content,UiStyles.topMarginParams(this,14));
        // Exactly one builder runs. The three hide pages share pageHide and differ only by the
        // type string passed in.
        if("parental".equals(page)) pageParental();
        else if("language".equals(page)) pageLanguage();
        else if("layout".equals(page)) pageLayout();
        else if("hide_live".equals(page)) pageHide("live");
        else if("hide_vod".equals(page)) pageHide("vod");
        else if("hide_series".equals(page)) pageHide("series");
        else if("sort_live".equals(page)) pageSort();
        else if("format_live".equals(page)) pageFormat();
        else if("player_ext".equals(page)) pagePlayer();
        else if("autoplay".equals(page)) pageAutoplay();
        else if("hour".equals(page)) pageHour();
        else if("subs".equals(page)) pageSubs();
        else pageAccount();
        // Runs after the builder so that its rows are registered. pageHide adds only a status
        // caption synchronously, so no category rows exist yet when this runs on those pages.
        deliverPageFocus();
    }

    /**
     * Picks the row stored under pendingRowKey if that key is registered, and otherwise
     * firstOptionRow. For example, with "opt:Nome Z–A" pending, the rebuilt sort page targets that
     * row instead of the first sort option.
     */
    final void deliverPageFocus(){
        View target = pendingRowKey != null ? (View) rowsByKey.get(pendingRowKey) : null;
        // Cleared before the lookup result is used, so a stale key cannot redirect focus on a
        // later build.
        pendingRowKey = null;
        if(target == null) target = firstOptionRow;
        // With no target (no registered rows and no match), nothing is posted and focusDelivered
        // stays false.
        if(target != null && !focusDelivered){
            focusDelivered = true;
            // Posting defers the UiTask to the view's message queue, so it runs after the current
            // build has returned.
            target.post(new UiTask(20, this, target));
        }
    }

    /**
     * Tags the view with its key and indexes it. markFirstForPage lets option rows, but not action
     * buttons, become the default focus target.
     */
    private void registerRow(String key, View row, boolean markFirstForPage){
        row.setTag(key);
        rowsByKey.put(key, row);
        if(markFirstForPage && firstOptionRow == null) firstOptionRow = row;
    }

    /**
     * Every registered row and button click goes through a PendingRowClickListener built from the
     * row's key and the real action.
     */
    private View.OnClickListener remembering(final String key, final View.OnClickListener action){
        return new PendingRowClickListener(key, action);
    }

    private String titleFor(String p){
        // Maps each page key to its translation key. Unknown or null pages get "set_account",
        // which matches build()'s fallback.
        return Localizer.translate("parental".equals(p) ? "set_parental" : "language".equals(p) ? "set_language" : "layout".equals(p) ? "set_layout" : "hide_live".equals(p) ? "set_hide_live" : "hide_vod".equals(p) ? "set_hide_vod" : "hide_series".equals(p) ? "set_hide_series" : "sort_live".equals(p) ? "set_sort" : "format_live".equals(p) ? "set_format" : "player_ext".equals(p) ? "set_ext_player" : "autoplay".equals(p) ? "set_autoplay" : "hour".equals(p) ? "set_hour" : "subs".equals(p) ? "set_subs" : "set_account");
    }
    private void section(String t){ TextView x=UiStyles.createTitle(this,t,17); x.setTextColor(UiStyles.colorAccent); content.addView(x,UiStyles.topMarginParams(this,16)); }
    /**
     * The default key is "opt:" plus the label, so labels must be unique within a page to keep
     * keys distinct.
     */
    private void optionRow(String label,boolean active,View.OnClickListener click){ optionRow(label, active, "opt:" + label, click); }
    /**
     * The label takes the remaining width (weight 1), and the check mark is appended only for the
     * active choice.
     */
    private void optionRow(String label,boolean active,String key,View.OnClickListener click){ LinearLayout r=new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL); r.setFocusable(true); r.setFocusableInTouchMode(false); r.setClickable(true); r.setBackground(UiStyles.buttonBackground(this,UiStyles.colorCard)); r.setPadding(UiStyles.dpToPx(this,16),UiStyles.dpToPx(this,14),UiStyles.dpToPx(this,16),UiStyles.dpToPx(this,14)); r.setOnFocusChangeListener(new FocusHighlightListener()); TextView t=new TextView(this); t.setText(label); t.setTextColor(UiStyles.colorText); t.setTextSize(16); r.addView(t,new LinearLayout.LayoutParams(0,-2,1)); if(active){TextView ck=new TextView(this);ck.setText("✓");ck.setTextColor(UiStyles.colorAccent);ck.setTextSize(19);ck.setTypeface(Typeface.DEFAULT_BOLD);r.addView(ck);} r.setOnClickListener(remembering(key, click)); registerRow(key, r, true); content.addView(r,UiStyles.topMarginParams(this,8)); }
    final void note(String t){ content.addView(UiStyles.createCaption(this,t),UiStyles.topMarginParams(this,10)); }
    /**
     * Keyed as "act:" plus the label but registered without first-row marking, so a button gets
     * focus only when pendingRowKey names it.
     */
    private void actionButton(String label,View.OnClickListener click){ View b=UiStyles.createButton(this,label); String key = "act:" + label; b.setOnClickListener(remembering(key, click)); registerRow(key, b, false); content.addView(b,UiStyles.topMarginParams(this,10)); }

    private void pageParental(){
        // A PIN counts as present when the stored pinHash is non-empty. This is separate from the
        // lock flag, which gives three states for the note below.
        boolean hasPin = !SecureStore.getPrefs(this).optString("pinHash", "").isEmpty();
        boolean enabled = SecureStore.isPinLockEnabled(this);
        note(hasPin ? enabled ? "Controlo dos pais ATIVO: as categorias de adultos pedem PIN para abrir."
                : "Ha um PIN definido, mas o controlo esta DESLIGADO."
                : "Sem PIN definido. Cria um PIN de 4 digitos para proteger as categorias de adultos (nomes com 18, adult, xxx, porn, erotic, hot ou sex).");
        // Without a PIN only the create button is offered, so this page has no option row and no
        // default focus target.
        if (!hasPin) {
            actionButton("Criar PIN", new SettingsClickListener(this, 6));
        } else {
            // The toggle row's check mark mirrors the lock flag. The row is keyed by its full
            // label, so its key changes between "Ligado" and "Desligado".
            optionRow("Controlo dos pais: " + (enabled ? "Ligado" : "Desligado"), enabled, new SettingsClickListener(this, 7));
            actionButton("Alterar PIN", new SettingsClickListener(this, 8));
            actionButton("Remover PIN", new SettingsClickListener(this, 9));
        }
    }

    /**
     * Each option pair is the label followed by the stored value. The row whose value equals the
     * saved language ("pt" by default) is marked.
     */
    private void pageLanguage(){ String current=SecureStore.getPrefString(this,"lang","pt"); String[][] options={ {"Portugu\u00eas","pt"},{"English","en"},{"Espa\u00f1ol","es"}}; for(String[] o:options) optionRow(o[0],o[1].equals(current),new SettingsOptionClickListener(this,o,2)); note("Aplica-se aos rotulos principais (inicio, seccoes e definicoes). Os nomes dos canais, filmes e series vem do servidor e nao mudam."); }

    /**
     * Two rows over the "layout" preference, which defaults to "grid". A stored value other than
     * "grid" or "list" leaves neither row checked.
     */
    private void pageLayout(){ String current=SecureStore.getPrefString(this,"layout","grid"); optionRow("Grelha de capas","grid".equals(current),new SettingsClickListener(this,13)); optionRow("Lista (linhas com imagem pequena)","list".equals(current),new SettingsClickListener(this,14)); note("Muda a apresentacao de Filmes, Series e Favoritos. O Direto ja e uma lista de canais."); }

    /**
     * Adds a status caption first. When there is no session it stays the only view and no
     * background work is queued.
     */
    private void pageHide(String type){
        TextView status = UiStyles.createCaption(this, "A carregar categorias...");
        content.addView(status, UiStyles.topMarginParams(this, 6));
        if (session == null) {
            status.setText("Sem sessao iniciada.");
            return;
        }
        // As categorias sao carregadas em segundo plano
        bg.execute(new BackgroundTask(this, type, status, 6));
    }

    /**
     * Builds one category row whose checkbox shows whether item.id is in the hidden set. The row
     * key is "hide:" plus type, a colon and the id, for example "hide:vod:42".
     */
    final void hideRow(CatalogItem item, Set hidden, String type){
        LinearLayout r=new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL); r.setFocusable(true); r.setFocusableInTouchMode(false); r.setClickable(true); r.setBackground(UiStyles.buttonBackground(this,UiStyles.colorCard)); r.setPadding(UiStyles.dpToPx(this,16),UiStyles.dpToPx(this,12),UiStyles.dpToPx(this,16),UiStyles.dpToPx(this,12)); r.setOnFocusChangeListener(new FocusHighlightListener());
        TextView t=new TextView(this); t.setText(item.name); t.setTextColor(UiStyles.colorText); t.setTextSize(16); t.setMaxLines(1); t.setEllipsize(TextUtils.TruncateAt.END); r.addView(t,new LinearLayout.LayoutParams(0,-2,1));
        // The checkbox takes neither focus nor clicks, so the whole row is the single focus and
        // click target. The box itself is handed to the toggle listener.
        CheckBox box=new CheckBox(this); box.setFocusable(false); box.setClickable(false); box.setChecked(hidden.contains(item.id)); r.addView(box);
        // The same key is used for the click listener and for registerRow, so a remembered key can
        // be matched back to this row after a rebuild.
        r.setOnClickListener(remembering("hide:" + type + ":" + item.id, new CategoryToggleListener(this, type, item, box)));
        registerRow("hide:" + type + ":" + item.id, r, true);
        content.addView(r,UiStyles.topMarginParams(this,8));
    }

    /**
     * One boolean, "hour24" (default true), drives two rows, so exactly one of them is checked.
     */
    private void pageHour(){ boolean on=SecureStore.getPrefBoolean(this,"hour24",true); optionRow("24 horas (20:30)",on,new SettingsClickListener(this,2)); optionRow("12 horas (8:30 PM)",!on,new SettingsClickListener(this,3)); note("Aplica-se as horas dos programas (EPG) no Direto."); }

    /**
     * m records whether the session is an M3U source and is passed to both format listeners. The
     * stored format defaults to "ts".
     */
    private void pageFormat(){ String current=SecureStore.getPrefString(this,"liveFormat","ts"); boolean m=CatalogRepository.isM3u(session); optionRow("HLS (.m3u8)","m3u8".equals(current),new LiveFormatListener(this,m,0)); optionRow("TS (.ts)","ts".equals(current),new LiveFormatListener(this,m,1)); note("Aplica-se de imediato aos enderecos dos canais quando abrem. Filmes e series abrem sempre do ficheiro original, com as suas faixas."); }

    /**
     * Returns early when the value matches the stored one (default "ts"), so choosing the current
     * format neither shows a toast nor rebuilds the page.
     */
    final void setLiveFormat(String value,boolean server){ if(value.equals(SecureStore.getPrefString(this,"liveFormat","ts")))return; SecureStore.setPrefString(this,"liveFormat",value); toast("Formato dos canais: "+("ts".equals(value)?"TS (.ts)":"HLS (.m3u8)")); recreate(); }

    private void pagePlayer(){
        if(playerWide){
            int dw = getResources().getDisplayMetrics().widthPixels;
            // The content column is narrowed to 62% of the screen width: 1920 px gives
            // round(1190.4) = 1190 px, and a width reading of zero or less gives 0.
            int w = dw <= 0 ? 0 : Math.round(dw * 0.62f);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, -2);
            p.topMargin = UiStyles.dpToPx(this, 14);
            // Replaces the layout params set in build() while keeping the same 14 dp top margin.
            content.setLayoutParams(p);
            // Only the first group passes true, so only its heading has no top gap.
            engineGroupWide("live", "Leitor \u2014 TV", true);
            engineGroupWide("vod", "Leitor \u2014 Filmes", false);
            engineGroupWide("series", "Leitor \u2014 S\u00e9ries", false);
            // Returns before the explanatory note, so the compact page leaves the note out.
            return;
        }
        engineGroup("live","Leitor \u2014 TV"); engineGroup("vod","Leitor \u2014 Filmes"); engineGroup("series","Leitor \u2014 S\u00e9ries");
        note("Cada tipo tem o seu motor e a escolha de um nao muda os outros. VLC incorporado: o motor do VLC vive DENTRO da app \u2014 reproduz aqui, com os codecs e as legendas do VLC (incluindo legendas de imagem), sem sair da app nem precisar da app VLC instalada. Interno (Android): o leitor de sistema de sempre, como alternativa. VLC (app externa): abre o conteudo na app VLC instalada no aparelho \u2014 sem ela, a app pede para a instalar primeiro.");
    }

    /** Grupo compacto de motores para o painel estreito do ecr\u00e3 largo. */
    private void engineGroupWide(String type, String title, boolean first){
        // The engine is resolved from the per-type preference, then the older shared keys and the
        // extPlayer flag. These are the same inputs engineGroup uses.
        String engine = MediaHelpers.chooseEngine(
                SecureStore.getPrefString(this, MediaHelpers.enginePreferenceKey(type), null),
                SecureStore.getPrefString(this, "playerEngine", null),
                SecureStore.getPrefString(this, "playerMode", null),
                SecureStore.getPrefBoolean(this, "extPlayer", false),
                type);
        playerSection(title, first);
        // The compact rows pass listener codes 0 to 2, where engineGroup passes 3 to 5 for the
        // same three engines.
        playerOptionRow("VLC incorporado", "embedded".equals(engine), "eng:" + type + ":embedded", new PlayerEngineListener(this, type, 0));
        playerOptionRow("Interno (Android)", "android".equals(engine), "eng:" + type + ":android", new PlayerEngineListener(this, type, 1));
        playerOptionRow("VLC (app externa)", "extapp".equals(engine), "eng:" + type + ":extapp", new PlayerEngineListener(this, type, 2));
    }

    /** Linha compacta para o painel estreito do ecr\u00e3 largo. */
    private void playerOptionRow(String label,boolean active,View.OnClickListener click){ playerOptionRow(label, active, "opt:" + label, click); }
    /**
     * Fixed 28 dp row height with no vertical padding, smaller text and a 4 dp gap below each row.
     * The rows are still registered, so they can take the default focus.
     */
    private void playerOptionRow(String label,boolean active,String key,View.OnClickListener click){ LinearLayout r=new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL); r.setFocusable(true); r.setFocusableInTouchMode(false); r.setClickable(true); r.setBackground(UiStyles.buttonBackground(this,UiStyles.colorCard)); r.setPadding(UiStyles.dpToPx(this,12),0,UiStyles.dpToPx(this,12),0); r.setOnFocusChangeListener(new FocusHighlightListener()); TextView t=new TextView(this); t.setText(label); t.setTextColor(UiStyles.colorText); t.setTextSize(9.5f); r.addView(t,new LinearLayout.LayoutParams(0,-2,1)); if(active){TextView ck=new TextView(this);ck.setText("✓");ck.setTextColor(UiStyles.colorAccent);ck.setTextSize(12);ck.setTypeface(Typeface.DEFAULT_BOLD);r.addView(ck);} r.setOnClickListener(remembering(key, click)); registerRow(key, r, true); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,UiStyles.dpToPx(this,28)); p.bottomMargin=UiStyles.dpToPx(this,4); content.addView(r,p); }
    /**
     * Bold heading; the top gap is skipped when first is true.
     */
    private void playerSection(String t, boolean first){ TextView x=new TextView(this); x.setText(t); x.setTextColor(UiStyles.colorAccent); x.setTextSize(9.5f); x.setTypeface(Typeface.DEFAULT_BOLD); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); if(!first) p.topMargin=UiStyles.dpToPx(this,10); p.bottomMargin=UiStyles.dpToPx(this,4); content.addView(x,p); }

    private void engineGroup(final String type,String title){
        String current=SecureStore.getPrefString(this,MediaHelpers.enginePreferenceKey(type),null);
        String legacy=SecureStore.getPrefString(this,"playerEngine",null);
        String oe=SecureStore.getPrefString(this,"playerMode",null);
        // The per-type value is read first, with the older "playerEngine" and "playerMode" keys
        // and the extPlayer flag passed alongside it.
        String engine=MediaHelpers.chooseEngine(current,legacy,oe,SecureStore.getPrefBoolean(this,"extPlayer",false),type);
        section(title);
        optionRow("VLC incorporado","embedded".equals(engine),"eng:" + type + ":embedded",new PlayerEngineListener(this,type,3));
        optionRow("Interno (Android)","android".equals(engine),"eng:" + type + ":android",new PlayerEngineListener(this,type,4));
        optionRow("VLC (app externa)","extapp".equals(engine),"eng:" + type + ":extapp",new PlayerEngineListener(this,type,5));
    }

    /**
     * Writes only the per-type key, leaving other types and the older shared keys unchanged.
     * recreate() then rebuilds the page so the check marks follow the new choice.
     */
    final void setPlayerEngine(String type,String engine){
        SecureStore.setPrefString(this,MediaHelpers.enginePreferenceKey(type),engine);
        recreate();
    }

    /**
     * Two rows over "autoplayNext", which defaults to on; exactly one of them is checked.
     */
    private void pageAutoplay(){ boolean onm=SecureStore.getPrefBoolean(this,"autoplayNext",true); optionRow("Episodio seguinte automatico: Ligado",onm,new SettingsClickListener(this,0)); optionRow("Episodio seguinte automatico: Desligado",!onm,new SettingsClickListener(this,1)); note("Ligado: quando um episodio de serie acaba, o seguinte comeca sozinho (se existir)."); }

    /**
     * The stored sort value defaults to "server". A value matching none of the three pairs leaves
     * every row unchecked.
     */
    private void pageSort(){ String current=SecureStore.getPrefString(this,"liveSort","server"); String[][] options={ {"Ordem do servidor","server"},{"Nome A–Z","az"},{"Nome Z–A","za"}}; for(String[] o:options) optionRow(o[0],o[1].equals(current),new SettingsOptionClickListener(this,o,3)); note("Ordena os canais dentro de cada categoria do Direto."); }

    /**
     * When logged in, the account card shows the user name, expiry and entry mode, and an empty
     * expiry string gets a fallback caption. The logout button is added either way and is not
     * registered, so it never receives default focus.
     */
    private void pageAccount(){ LinearLayout card=new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setBackground(UiStyles.buttonBackground(this,UiStyles.colorCard)); card.setPadding(UiStyles.dpToPx(this,18),UiStyles.dpToPx(this,16),UiStyles.dpToPx(this,18),UiStyles.dpToPx(this,16)); content.addView(card,UiStyles.topMarginParams(this,4)); TextView h=UiStyles.createTitle(this,Localizer.translate("set_account"),17); h.setTextColor(UiStyles.colorAccent); card.addView(h); if(session==null){card.addView(UiStyles.createCaption(this,"Sem sessao iniciada."),UiStyles.topMarginParams(this,8));}else{card.addView(UiStyles.createTitle(this,session.username,19),UiStyles.topMarginParams(this,8)); String exp=SecureStore.getAccountExpiry(this); card.addView(UiStyles.createCaption(this,exp.isEmpty()?"Validade: nao indicada pelo servidor":"Conta "+exp),UiStyles.topMarginParams(this,4)); card.addView(UiStyles.createCaption(this,"m3u".equals(session.type)?"Modo de entrada: lista do servidor":"Modo de entrada: aplicacao (Xtream)"),UiStyles.topMarginParams(this,4)); card.addView(UiStyles.createCaption(this,"O servidor esta incorporado na app e nao e visivel."),UiStyles.topMarginParams(this,4));} View out=UiStyles.createButton(this,"Sair (terminar sessao)"); out.setOnClickListener(new SettingsClickListener(this,10)); content.addView(out,UiStyles.topMarginParams(this,14)); note("Motor de v\u00eddeo: VLC (libVLC) \u00b7 \u00a9 VideoLAN \u00b7 LGPLv2.1"); actionButton("Ver licen\u00e7a do libVLC",new SettingsClickListener(this,11)); note("\nTuga PRO v2.4 (versionCode 9)\nPlayer proprio: TV em direto, filmes e series, com grelhas de capas, continuar a ver e controlos de reproducao.\nEntrada so com utilizador e senha — o servidor esta oculto na app.\nAs credenciais, os favoritos, o historico e as definicoes ficam guardados encriptados neste aparelho."); }

    /**
     * Starts with a short fallback text, which is replaced by the bundled asset read fully as
     * UTF-8. Any exception while opening or reading the asset leaves the fallback in place.
     */
    final void showLibVlcLicense(){
        String text = "Motor de v\u00eddeo: VLC (libVLC) \u00b7 \u00a9 VideoLAN \u00b7 LGPLv2.1\n" + "https://www.videolan.org/vlc/libvlc.html";
        try {
            InputStream in = getAssets().open("licenses/libvlc-lgpl.txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int read;
            while ((read = in.read(buf)) > 0) out.write(buf, 0, read);
            in.close();
            text = new String(out.toByteArray(), "UTF-8");
        } catch (Exception ignored) {}
        TextView body = new TextView(this);
        body.setText(text);
        body.setTextSize(12);
        body.setPadding(UiStyles.dpToPx(this, 20), UiStyles.dpToPx(this, 12), UiStyles.dpToPx(this, 20), UiStyles.dpToPx(this, 12));
        ScrollView sv = new ScrollView(this);
        sv.addView(body);
        // The body sits inside a ScrollView so long text scrolls within the dialog. The close
        // button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(this).setTitle("Licen\u00e7a \u2014 libVLC (LGPLv2.1)").setView(sv).setPositiveButton("Fechar", null).show();
    }

    private void pageSubs(){
        // Default subtitle state is on. Sections then follow in a fixed order: state, size,
        // language and colour.
        boolean on = SecureStore.getPrefBoolean(this, "subDefault", true);
        section("Legendas por defeito");
        optionRow("Ligadas", on, new SettingsClickListener(this, 4));
        optionRow("Desligadas", !on, new SettingsClickListener(this, 5));
        String size = SecureStore.getPrefString(this, "subSize", "medium");
        section("Tamanho");
        String[][] sizes = { {"Pequeno", "small"}, {"M\u00e9dio", "medium"}, {"Grande", "large"} };
        for (String[] s : sizes) optionRow(s[0], s[1].equals(size), new SettingsOptionClickListener(this, s, 0));
        // The stored preference ("por" by default) passes through normalizeLanguage before it is
        // compared with each code.
        String pref = MediaHelpers.normalizeLanguage(SecureStore.getPrefString(this, "subLangPref", "por"));
        section("L\u00edngua preferida");
        // Reads six entries from languageCodes and languageNames, paired by index, so both arrays
        // need at least six elements.
        for (int i = 0; i < 6; i++) {
            String code = MediaHelpers.languageCodes[i];
            // The language code is passed where other PlayerEngineListener uses pass a player
            // type, together with code 6.
            optionRow(MediaHelpers.languageNames[i], code.equals(pref), new PlayerEngineListener(this, code, 6));
        }
        // Colour defaults to "white"; each pair is the label followed by the stored value.
        String color = SecureStore.getPrefString(this, "subColor", "white");
        section("Cor");
        String[][] colors = { {"Branco", "white"}, {"Amarelo", "yellow"}, {"Ciano", "cyan"} };
        for (String[] c : colors) optionRow(c[0], c[1].equals(color), new SettingsOptionClickListener(this, c, 1));
        note("As legendas suportadas sao as EMBUTIDAS no proprio ficheiro do filme/episodio (remuxadas no contentor). Com \"Ligadas\", ao abrir um filme ou episodio a app liga-as sozinha e escolhe automaticamente a faixa da lingua preferida quando a lingua esta identificada (senao, a primeira faixa). No leitor, o botao Legendas troca de faixa ou desliga \u2014 e a lingua da faixa que escolheres passa a ser a preferida para os filmes seguintes. Ficheiros de legenda separados/externos nao sao suportados, e a leitura das faixas embutidas depende do aparelho.");
    }
    /**
     * Uses a long duration so messages such as the format confirmation stay visible before
     * recreate() rebuilds the page.
     */
    final void toast(String s){ Toast.makeText(this,s,Toast.LENGTH_LONG).show(); }

    /**
     * All PIN prompts go through PlayerLauncher.showPinDialog, with the callback deciding what
     * happens with the entry.
     */
    final void askPin(String title, SelectionListener callback){ PlayerLauncher.showPinDialog(this, title, callback); }
    final void createPinFlow(){ newPinFlow("Escolhe um PIN de 4 digitos"); }
    /**
     * Creating a PIN and choosing a new one share the same callback code 5 and differ only in the
     * dialog title.
     */
    final void newPinFlow(String title){ askPin(title, new PinGateCallback(this, 5)); }
    /**
     * Returns false when no record is stored. Otherwise it passes the entered PIN with record
     * element 1 and then element 0 to verifyHashMatches.
     */
    final boolean verifyPin(String pin){
        String[] record = SecureStore.getPinHashAndSalt(this);
        return record != null && MediaHelpers.verifyHashMatches(pin, record[1], record[0]);
    }

    /**
     * shutdown lets an already queued category load finish but rejects new tasks; it does not
     * interrupt running work.
     */
    @Override protected void onDestroy(){bg.shutdown(); super.onDestroy();}
}
