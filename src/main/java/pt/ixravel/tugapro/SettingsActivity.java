/*
 * Settings menu built in code as a scrolling grid of focusable cards, one per setting page or
 * action. onCreate applies the saved language, reads the session and calls build. onResume calls
 * build again only when the saved language differs from the one last built. build remembers which
 * card had focus, replaces every view and hands focus back to the same card. onCard maps an action
 * string to a screen, a confirmation dialog or a background update.
 */
package pt.ixravel.tugapro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.Localizer;
import app.core.MediaHelpers;
import app.store.CatalogSource;
import app.store.SecureStore;

public class SettingsActivity extends Activity {
  /**
   * builtLang is the language the current views were built with, and onResume compares against it.
   * pendingCardAction carries the focused card's tag across a rebuild and is cleared before build
   * returns.
   */
  private String builtLang = "pt", pendingCardAction;
  /**
   * builtOnce stops later rebuilds from forcing focus onto the first card. gridWide is true for a
   * 4-column grid; it must be set before the header and cards are created, because both read it to
   * pick smaller sizes.
   */
  private boolean builtOnce, gridWide;
  /**
   * Maps each action tag to its card in the current build. It is cleared at the start of build, so
   * it holds views from the newest layout only.
   */
  private final Map<String, View> cardsByAction = new HashMap<>();
  /**
   * The first card added in the current build, used as the focus target on the first build.
   */
  private View firstCard;
  CatalogSource session;
  /**
   * A single thread, so list refreshes queued by refreshList run one after another. It is shut
   * down in onDestroy.
   */
  private final ExecutorService bg = Executors.newSingleThreadExecutor();

  /** Adds one tappable card (icon + label) to the grid for a setting page. */
  private void addCard(GridLayout grid, int iconRes, String label, String action) {
    // Each card is a horizontal row, and every size in it depends on gridWide. A wide grid gets a
    // 15dp icon, 10sp text and a 52dp height, while a narrow one gets 30dp, 15sp and 78dp.
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.HORIZONTAL);
    card.setGravity(Gravity.CENTER_VERTICAL);
    // The card is focusable but not focusable in touch mode. D-pad navigation can therefore land
    // on it, while a touch tap clicks without taking focus first.
    card.setFocusable(true); card.setFocusableInTouchMode(false); card.setClickable(true);
    card.setBackground(cardBg());
    card.setPadding(UiStyles.dpToPx(this, gridWide ? 12 : 16), UiStyles.dpToPx(this, gridWide ? 0 : 12), UiStyles.dpToPx(this, 12), UiStyles.dpToPx(this, gridWide ? 0 : 12));
    card.setOnFocusChangeListener(new FocusHighlightListener());

    ImageView icon = new ImageView(this);
    icon.setImageResource(iconRes);
    icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
    card.addView(icon, new LinearLayout.LayoutParams(UiStyles.dpToPx(this, gridWide ? 15 : 30), UiStyles.dpToPx(this, gridWide ? 15 : 30)));

    TextView text = new TextView(this);
    text.setText(label);
    text.setTextColor(Color.WHITE);
    text.setTextSize(gridWide ? 10f : 15f);
    text.setMaxLines(2);
    text.setEllipsize(TextUtils.TruncateAt.END);
    // Zero width with weight 1 lets the label fill the width left after the icon. Two lines at
    // most, with an end ellipsis, keep long translations inside the fixed card height.
    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    tp.leftMargin = UiStyles.dpToPx(this, gridWide ? 8 : 14);
    card.addView(text, tp);

    GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
    // Zero width plus a column weight of 1 makes the cards in a row share its width equally,
    // whether the grid has 2 or 4 columns.
    lp.width = 0;
    lp.height = UiStyles.dpToPx(this, gridWide ? 52 : 78);
    lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
    lp.setMargins(UiStyles.dpToPx(this, gridWide ? 5 : 6), UiStyles.dpToPx(this, gridWide ? 5 : 6), UiStyles.dpToPx(this, gridWide ? 5 : 6),
        UiStyles.dpToPx(this, gridWide ? 5 : 6));
    card.setLayoutParams(lp);
    // The action string doubles as the view tag. build reads the focused view's tag before a
    // rebuild, then looks it up in cardsByAction to find the matching new card.
    card.setTag(action);
    // A repeated action would replace the earlier card in the map. Only the first card added is
    // kept as firstCard.
    cardsByAction.put(action, card);
    if (firstCard == null) firstCard = card;
    card.setOnClickListener(new ClickHandler(5, this, action));
    grid.addView(card);
  }

  /** Builds (or rebuilds) the whole settings screen as a grid of cards. */
  private void build() {
    // Focus is read before setContentView swaps the layout. Only views tagged with a String, which
    // are the cards, are remembered, so focus on the untagged back arrow is not restored.
    View focused = getCurrentFocus();
    if (focused != null && focused.getTag() instanceof String) pendingCardAction = (String) focused.getTag();
    cardsByAction.clear(); firstCard = null;
    ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(0xFF000000);
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setBackgroundColor(0xFF000000);
    col.setPadding(UiStyles.dpToPx(this, 18), UiStyles.dpToPx(this, 14), UiStyles.dpToPx(this, 18), UiStyles.dpToPx(this, 18));
    scroll.addView(col);
    setContentView(scroll);

    /* Landscape (or tablet) -> 4 columns; portrait phones -> 2 columns. */
    DisplayMetrics dm = getResources().getDisplayMetrics();
    // Wider than tall, or a tablet, gives 4 columns. For example, a 1920x1080 screen gets 4, and a
    // 1080x2400 phone gets 2.
    boolean land = dm.widthPixels > dm.heightPixels;
    int cols = (land || UiStyles.isTablet(this)) ? 4 : 2;
    gridWide = cols == 4;

    /* Header: back arrow + big centered title. */
    LinearLayout header = new LinearLayout(this);
    header.setOrientation(LinearLayout.HORIZONTAL);
    header.setGravity(Gravity.CENTER_VERTICAL);
    col.addView(header);

    TextView back = new TextView(this);
    back.setText("\u2039");
    back.setTextColor(Color.WHITE);
    back.setTextSize(gridWide ? 28f : 36f);
    back.setGravity(Gravity.CENTER);
    back.setFocusable(true); back.setFocusableInTouchMode(false); back.setClickable(true);
    back.setBackground(cardBg());
    back.setPadding(UiStyles.dpToPx(this, 16), 0, UiStyles.dpToPx(this, 16), UiStyles.dpToPx(this, 4));
    back.setOnClickListener(new AccountDialogClickListener(this, 1));
    header.addView(back);

    TextView title = new TextView(this);
    title.setText(Localizer.translate("settings"));
    title.setTextColor(Color.WHITE);
    title.setTextSize(gridWide ? 16f : 21f);
    title.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    hp.rightMargin = UiStyles.dpToPx(this, 56);
    header.addView(title, hp);

    /* Card grid: 4 columns in landscape / tablet, 2 in portrait. */
    GridLayout grid = new GridLayout(this);
    grid.setColumnCount(cols);
    grid.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
    LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
    gp.topMargin = UiStyles.dpToPx(this, gridWide ? 18 : 14);
    col.addView(grid, gp);

    addCard(grid, R.drawable.ic_set_parental, Localizer.translate("set_parental"), "parental");
    addCard(grid, R.drawable.ic_set_account,  Localizer.translate("access"), "access");
    addCard(grid, R.drawable.ic_set_lang,     Localizer.translate("set_language"), "language");
    addCard(grid, R.drawable.ic_set_layout,   Localizer.translate("set_layout"), "layout");
    addCard(grid, R.drawable.ic_set_eyeoff,   Localizer.translate("set_hide_live"), "hide_live");
    addCard(grid, R.drawable.ic_set_eyeoff,   Localizer.translate("set_hide_vod"), "hide_vod");
    addCard(grid, R.drawable.ic_set_eyeoff,   Localizer.translate("set_hide_series"), "hide_series");
    addCard(grid, R.drawable.ic_set_trash,    Localizer.translate("set_clear_live"), "clear_live");
    addCard(grid, R.drawable.ic_set_trash,    Localizer.translate("set_clear_movies"), "clear_movies");
    addCard(grid, R.drawable.ic_set_trash,    Localizer.translate("set_clear_series"), "clear_series");
    addCard(grid, R.drawable.ic_set_sort,     Localizer.translate("set_sort"), "sort_live");
    addCard(grid, R.drawable.ic_dock_live,    Localizer.translate("set_format"), "format_live");
    addCard(grid, R.drawable.ic_set_player,   Localizer.translate("set_ext_player"), "player_ext");
    addCard(grid, R.drawable.ic_set_auto,     Localizer.translate("set_autoplay"), "autoplay");
    addCard(grid, R.drawable.ic_set_clock,    Localizer.translate("set_hour"), "hour");
    addCard(grid, R.drawable.ic_set_subs,     Localizer.translate("set_subs"), "subs");
    // The list update card is added only for an M3U session, and it is left out when there is no
    // session. The app update card below is always added.
    if (session != null && "m3u".equals(session.type))
      addCard(grid, R.drawable.ic_dock_refresh, Localizer.translate("set_update"), "update");
    addCard(grid, R.drawable.ic_dock_refresh, Localizer.translate("set_update_app"), "app_update");
    addCard(grid, R.drawable.ic_set_info,      Localizer.translate("set_account"), "account");
    /* WhatsApp card. */
    addCard(grid, R.drawable.ic_whatsapp, Localizer.translate("set_whatsapp"), "whatsapp");

    /* Installed version. */
    TextView verInfo = new TextView(this);
    verInfo.setText(Localizer.translate("version_current") + MediaHelpers.getAppVersionName(this));
    verInfo.setTextColor(Color.parseColor("#99FFFFFF"));
    verInfo.setTextSize(12f);
    verInfo.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(-1, -2);
    vp.topMargin = UiStyles.dpToPx(this, 16);
    col.addView(verInfo, vp);

    /* Focus: restore the previously focused card, else the first one on the first build. */
    View restore = pendingCardAction != null ? cardsByAction.get(pendingCardAction) : null;
    // The tag is cleared here, so the next rebuild restores focus only from what is focused at
    // that time.
    pendingCardAction = null;
    // A remembered card wins. Without one, focus goes to the first card only on the first build,
    // and later rebuilds leave focus to the framework.
    View focusTarget = restore != null ? restore : (builtOnce ? null : firstCard);
    builtOnce = true;
    if (focusTarget != null) focusTarget.post(new UiTask(18, this, focusTarget));
  }

  /** Card background with a highlighted border when focused, selected or pressed. */
  private StateListDrawable cardBg() {
    // A new drawable is created on each call, so every card and the back arrow get their own
    // instance.
    StateListDrawable sl = new StateListDrawable();
    GradientDrawable focused = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[]{Color.parseColor("#3d3d46"), Color.parseColor("#26262c")});
    focused.setCornerRadius(UiStyles.dpToPx(this, 6));
    focused.setStroke(UiStyles.dpToPx(this, 2), UiStyles.colorAccent);
    // Focused, selected and pressed share one highlighted drawable. StateListDrawable uses the
    // first state set that matches, so these states come before the fallback.
    sl.addState(new int[]{android.R.attr.state_focused}, focused);
    sl.addState(new int[]{android.R.attr.state_selected}, focused);
    sl.addState(new int[]{android.R.attr.state_pressed}, focused);
    GradientDrawable normal = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[]{Color.parseColor("#2a2a31"), Color.parseColor("#17171b")});
    normal.setCornerRadius(UiStyles.dpToPx(this, 6));
    normal.setStroke(UiStyles.dpToPx(this, 1), Color.parseColor("#22FFFFFF"));
    // The empty state set matches any state, so it has to be added last as the default look.
    sl.addState(new int[]{}, normal);
    return sl;
  }

  /** Handles a card click: opens its page, confirms a clear or runs its action. */
  final void onCard(String action) {
    // Access, the three clear actions, the list update, the app update and WhatsApp are handled
    // here. Any other action string opens SettingsPageActivity with that string as the page extra.
    if ("access".equals(action)) {
      startActivity(new Intent(SettingsActivity.this, AccountActivity.class));
    } else if ("clear_live".equals(action)) {
      confirmClear("live", "Limpar o historico de canais? Os canais recentes desaparecem.");
    } else if ("clear_movies".equals(action)) {
      // The three clear actions map to the history kinds live, vod and series, which confirmClear
      // hands to ClearHistoryListener.
      confirmClear("vod", "Limpar o historico de filmes? O \"Continuar a ver\" dos filmes e as posicoes guardadas desaparecem.");
    } else if ("clear_series".equals(action)) {
      confirmClear("series", "Limpar o historico de series? O \"Continuar a ver\" dos episodios e as posicoes guardadas desaparecem.");
    } else if ("update".equals(action)) {
      refreshList();
    } else if ("app_update".equals(action)) {
      MediaHelpers.checkForUpdates(SettingsActivity.this);
    } else if ("whatsapp".equals(action)) {
      openWhatsApp();
    } else {
      Intent it = new Intent(SettingsActivity.this, SettingsPageActivity.class);
      it.putExtra("page", action);
      startActivity(it);
    }
  }

  /** Opens a WhatsApp chat through the wa.me link. */
  private void openWhatsApp() {
    // startActivity throws when no app can open the link. The exception is caught and shown as a
    // toast instead of escaping the click.
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/351000000000")));
    } catch (Exception ex) {
      Toast.makeText(this, "Nao foi possivel abrir o WhatsApp.", Toast.LENGTH_LONG).show();
    }
  }

  /** Asks for confirmation before clearing a history category. */
  private void confirmClear(final String kind, String desc) {
    // Nothing is cleared here; only the positive button's ClearHistoryListener acts on the kind.
    // Cancel has no listener, so it just dismisses the dialog.
    new AlertDialog.Builder(this)
        .setTitle("Limpar historico")
        .setMessage(desc)
        .setPositiveButton("Limpar", new ClearHistoryListener(this, kind))
        .setNegativeButton("Cancelar", null)
        .show();
  }

  /** Reloads the list in the background. */
  private void refreshList() {
    // Without a session there is nothing to reload, so no toast is shown and no task is queued.
    if (session == null) return;
    Toast.makeText(this, "A atualizar a lista...", Toast.LENGTH_SHORT).show();
    bg.execute(new DispatchTask(this, 11));
  }

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    String site = SecureStore.getPrefString(this, "lang", "pt");
    Localizer.setLanguage(site);
    // The value Localizer reports after setting the language is stored, and onResume later
    // compares the saved preference against it.
    builtLang = Localizer.getLanguage();
    // The session must be read before build, which uses it to decide whether to show the list
    // update card.
    session = SecureStore.getSession(this);
    build();
  }

  @Override protected void onDestroy() {
    bg.shutdown();
    super.onDestroy();
  }

  @Override protected void onResume() {
    super.onResume();
    /* Rebuild if the language changed since the last build. */
    String now = SecureStore.getPrefString(this, "lang", "pt");
    // A language change made on another settings page is applied when returning here. The rebuild
    // relabels every card and keeps focus on the card that had it.
    if (!now.equals(builtLang)) { Localizer.setLanguage(now); builtLang = Localizer.getLanguage(); build(); }
  }
}
