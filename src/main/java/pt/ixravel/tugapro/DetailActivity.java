/*
 * Shows a detail page for one item described by the launching intent: a dimmed backdrop, poster,
 * title, meta line, credits, plot and action buttons, all built in code. It finishes at once
 * without a stored session. A "vod" item gets a play button labelled with any resume position, and
 * every item gets a favourite toggle. Info is fetched by DetailLoader on one background thread
 * unless the playlist is m3u or the item has a direct URL. Episode rows come in through
 * addEpisodeRow.
 */
package pt.ixravel.tugapro;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiClient;
import api.ImageLoader;
import app.core.Localizer;
import app.core.MediaHelpers;
import app.store.SecureStore;
import app.store.CatalogSource;
import app.store.CatalogItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DetailActivity extends Activity {
    LinearLayout content;
    ImageView backdrop;
    TextView plotView;
    private TextView metaView, creditsView;
    Button playBtn, favBtn;

    /**
     * Both are set only after a session is found; onCreate finishes early without one.
     */
    CatalogSource playlist; ApiClient client;
    String id, year, rating;
    private String kind, name, icon, ext, directUrl, group;
    private boolean m3uMode;
    // episodes in page order
    final List episodesInOrder = new ArrayList();

    /**
     * A single thread, so info loads run one at a time off the UI thread; it is shut down in
     * onDestroy.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        kind = getIntent().getStringExtra("kind"); id = getIntent().getStringExtra("id");
        name = getIntent().getStringExtra("name"); icon = getIntent().getStringExtra("icon");
        ext = getIntent().getStringExtra("ext");   directUrl = getIntent().getStringExtra("directUrl");
        group = getIntent().getStringExtra("group"); year = getIntent().getStringExtra("year");
        rating = getIntent().getStringExtra("rating");
        playlist = SecureStore.getSession(this);
        // Returning right after finish keeps the rest of setup from running without a playlist or
        // client.
        if (playlist == null) { finish(); return; }
        Localizer.setLanguage(SecureStore.getPrefString(this, "lang", "pt"));
        client = new ApiClient(playlist);
        m3uMode = "m3u".equals(playlist.type);

        FrameLayout root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{UiStyles.colorSurface, UiStyles.colorDeep, 0xFF000000}));
        setContentView(root);

        backdrop = new ImageView(this); backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backdrop.setAlpha(0.55f);
        // The backdrop covers the top 300dp at full width (-1 is MATCH_PARENT) at 55% opacity; the
        // shade added over it darkens from faint to nearly opaque toward its bottom.
        root.addView(backdrop, new FrameLayout.LayoutParams(-1, UiStyles.dpToPx(this, 300), Gravity.TOP));
        View shade = new View(this);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x40000000, 0x990D0D10, 0xF20D0D10}));
        root.addView(shade, new FrameLayout.LayoutParams(-1, UiStyles.dpToPx(this, 300), Gravity.TOP));
        // The backdrop is loaded only for a non-empty icon, while the poster below is always
        // handed to ImageLoader.
        if (icon != null && !icon.isEmpty()) ImageLoader.loadThumbnail(icon, backdrop);

        ScrollView scroll = new ScrollView(this);
        // The page layout's own background is removed so the backdrop and the root gradient show
        // through the scroll view.
        content = UiStyles.createPageLayout(this); content.setBackground(null); content.setBackgroundColor(Color.TRANSPARENT);
        scroll.addView(content);
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout hero = new LinearLayout(this); hero.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(hero);

        ImageView poster = new ImageView(this); poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setBackground(UiStyles.layeredBackground(this, UiStyles.colorCard, 10));
        hero.addView(poster, new LinearLayout.LayoutParams(UiStyles.dpToPx(this, 140), UiStyles.dpToPx(this, 200)));
        ImageLoader.load(icon, poster);

        LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 gives the info column the space beside the 140dp poster, 16dp
        // away from it.
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, -2, 1); ip.leftMargin = UiStyles.dpToPx(this, 16);
        hero.addView(info, ip);
        info.addView(UiStyles.createTitle(this, name != null ? name : "", 25));
        metaView = new TextView(this); metaView.setTextColor(UiStyles.colorAccent); metaView.setTextSize(14);
        info.addView(metaView, UiStyles.topMarginParams(this, 8));
        creditsView = new TextView(this); creditsView.setTextColor(UiStyles.colorTextSecondary); creditsView.setTextSize(13);
        creditsView.setVisibility(View.GONE);
        info.addView(creditsView, UiStyles.topMarginParams(this, 4));
        info.addView(UiStyles.createCaption(this, group != null ? group : ""), UiStyles.topMarginParams(this, 4));

        // Only the intent's year and rating are known here, so the last two parts are empty.
        updateMeta(year, rating, "", "");

        plotView = UiStyles.createCaption(this, "");
        plotView.setTextSize(15); plotView.setLineSpacing(0, 1.25f);
        content.addView(plotView, UiStyles.topMarginParams(this, 16));

        LinearLayout actions = new LinearLayout(this); actions.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(actions, UiStyles.topMarginParams(this, 14));
        if ("vod".equals(kind)) {
            playBtn = UiStyles.createButton(this, playLabel());
            playBtn.setOnClickListener(new DetailClickListener(this, 0));
            actions.addView(playBtn, new LinearLayout.LayoutParams(-2, -2));
        }
        favBtn = UiStyles.createButton(this, favLabel());
        favBtn.setOnClickListener(new DetailClickListener(this, 1));
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(-2, -2); fp.leftMargin = UiStyles.dpToPx(this, 10);
        actions.addView(favBtn, fp);
        (playBtn != null ? playBtn : favBtn).post(new UiTask(4, this, playBtn != null ? playBtn : favBtn));

        if ("vod".equals(kind)) {
            // A "vod" item from an m3u playlist or with a direct URL skips the info fetch and
            // shows a fixed text.
            if (m3uMode || (directUrl != null && !directUrl.isEmpty())) {
                // no info lookup for m3u or direct-url items
                plotView.setText("Sem sinopse disponivel para este titulo.");
            } else loadVodInfo();
        } else loadSeriesInfo();
    }

    /**
     * Joins the non-empty parts with a spaced middle dot; the year is cut to four characters and a
     * rating of "0" is left out. Example: "2019-05-01", "7.5", "", "" gives "2019  ·  ★ 7.5", and
     * all-empty input gives empty text.
     */
    void updateMeta(String date, String rating, String duration, String genre) {
        ArrayList parts = new ArrayList();
        if (date != null && !date.isEmpty()) parts.add(date.length() > 4 ? date.substring(0, 4) : date);
        if (rating != null && !rating.isEmpty() && !"0".equals(rating)) parts.add("\u2605 " + rating);
        if (duration != null && !duration.isEmpty()) parts.add(duration);
        if (genre != null && !genre.isEmpty()) parts.add(genre);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) { if (i > 0) sb.append("  \u00b7  "); sb.append(parts.get(i)); }
        metaView.setText(sb.toString());
    }

    /**
     * Puts the actors on the first line and the director on the next, and hides the view when both
     * format to empty; it relies on the formatters returning non-null strings.
     */
    void showCredits(String actors, String director) {
        String a = MediaHelpers.formatActors(actors); String dr = MediaHelpers.formatDirector(director);
        StringBuilder sb = new StringBuilder();
        if (!a.isEmpty()) sb.append(a);
        if (!dr.isEmpty()) { if (sb.length() > 0) sb.append("\n"); sb.append(dr); }
        creditsView.setText(sb.toString());
        creditsView.setVisibility(sb.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * A resume position of 0 or more from the history entry turns the label into a continue label
     * with the formatted time; a negative position gives the play-now label.
     */
    String playLabel() {
        long pos = MediaHelpers.getResumePosition(SecureStore.findHistoryItem(this, "vod", id, name));
        if (pos >= 0) return "\u25B6 " + Localizer.translate("continue_from") + " (" + MediaHelpers.formatDuration(pos) + ")";
        return "\u25B6 " + Localizer.translate("play_now");
    }
    /**
     * Reads storage on each call, so calling it after a toggle shows the new state.
     */
    private String favLabel() { return SecureStore.isFavorite(this, kind, id) ? "\u2605 Nos favoritos" : "\u2606 Adicionar aos favoritos"; }

    // ---- background loading ---------------------------------------------------
    private void loadVodInfo() {
        backgroundExecutor.execute(new DetailLoader(this, 0));
    }

    /**
     * For m3u playlists this shows a fixed message and starts no background fetch.
     */
    private void loadSeriesInfo() {
        if (m3uMode) { plotView.setText("Episodios disponiveis na lista de Séries."); return; }
        backgroundExecutor.execute(new DetailLoader(this, 1));
    }

    // Episode row in the series list.
    void addEpisodeRow(final String sid, final String eid, final String eext, String ename, int ep, String duration) {
        final CatalogItem episode = new CatalogItem("series", eid, ename, icon != null ? icon : "");
        episode.ext = eext; episodesInOrder.add(episode);
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setFocusable(true); row.setFocusableInTouchMode(false); row.setClickable(true);
        row.setBackground(UiStyles.buttonBackground(this, UiStyles.colorCard));
        row.setPadding(UiStyles.dpToPx(this, 14), UiStyles.dpToPx(this, 12), UiStyles.dpToPx(this, 14), UiStyles.dpToPx(this, 12));
        row.setOnFocusChangeListener(new FocusHighlightListener());
        TextView n = new TextView(this); n.setText("E" + ep); n.setTextColor(UiStyles.colorAccent); n.setTextSize(16);
        n.setTypeface(Typeface.DEFAULT_BOLD);
        row.addView(n, new LinearLayout.LayoutParams(UiStyles.dpToPx(this, 52), -2));
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        TextView tt = new TextView(this); tt.setText(ename); tt.setTextColor(UiStyles.colorText); tt.setTextSize(15);
        tt.setMaxLines(1); tt.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(tt);
        long pos = MediaHelpers.getResumePosition(SecureStore.findHistoryItem(this, "series", eid, ename));
        String sub = duration != null ? duration : "";
        // Example: duration "00:42:10" with a saved position gives "00:42:10  ·  Continuar de" plus
        // the formatted time; with no duration and no history, no subtitle view is added.
        if (pos >= 0) sub = (!sub.isEmpty() ? sub + "  \u00b7  " : "") + "Continuar de " + MediaHelpers.formatDuration(pos);
        if (!sub.isEmpty()) { TextView s = new TextView(this); s.setText(sub); s.setTextColor(UiStyles.colorTextMuted); s.setTextSize(12); col.addView(s); }
        row.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
        row.setOnClickListener(new ClickHandler(4, this, episode));
        content.addView(row, UiStyles.topMarginParams(this, 8));
        if (episodesInOrder.size() == 1) row.post(new UiTask(6, this, row));
    }

    // ---- actions --------------------------------------------------------------
    void playSelf() {
        CatalogItem it = new CatalogItem("vod", id, name, icon != null ? icon : "");
        // A missing extension defaults to mp4, and a missing direct URL becomes an empty string.
        it.ext = ext != null ? ext : "mp4"; it.url = directUrl != null ? directUrl : "";
        PlayerLauncher.launch(this, playlist, it);
    }

    void toggleFav() {
        CatalogItem it = new CatalogItem(kind, id, name, icon != null ? icon : "");
        it.ext = ext != null ? ext : ""; it.url = directUrl != null ? directUrl : "";
        it.group = group != null ? group : ""; it.year = year != null ? year : ""; it.rating = rating != null ? rating : "";
        // The state is read before toggling so the toast reports what the toggle did.
        boolean was = SecureStore.isFavorite(this, kind, id);
        // The stored JSON carries the item's group, year and rating as well as its ids.
        SecureStore.toggleFavorite(this, it.toJson());
        favBtn.setText(favLabel());
        Toast.makeText(this, was ? "Removido dos favoritos" : "Adicionado aos favoritos", Toast.LENGTH_SHORT).show();
    }

    @Override protected void onDestroy() { backgroundExecutor.shutdown(); super.onDestroy(); }
}
