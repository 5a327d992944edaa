/*
 * Search screen that filters an in-memory list. onCreate needs a saved session and closes at once
 * without one; it lays out the title, status caption, query field and result grid, then queues a
 * background task on a three-thread pool. applyFilter rebuilds shown from all but finds nothing
 * until loaded is true. onClicked sends an item either to the detail screen or straight to the
 * player. onDestroy shuts the pool down.
 */
package pt.ixravel.tugapro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.Localizer;
import app.core.MediaHelpers;
import app.store.CatalogItem;
import app.store.CatalogRepository;
import app.store.CatalogSource;
import app.store.SecureStore;

/** Global title search over the loaded catalog (client-side filter). */
public class SearchActivity extends Activity {

  CatalogSource playlist;
  /**
   * Cached once in onCreate so that onClicked can tell which series must open the detail screen.
   */
  private boolean m3uMode;
  /**
   * Holds every title that can be searched. shown below is the subset for the current query and is
   * cleared at the start of each applyFilter call.
   */
  final List<CatalogItem> all = new ArrayList<>();
  final List<CatalogItem> shown = new ArrayList<>();
  TextView status;
  /**
   * While this is false, applyFilter leaves shown empty and does not change the status caption.
   */
  boolean loaded = false;
  private final ExecutorService bg = Executors.newFixedThreadPool(3);
  private SearchResultsAdapter adapter;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    playlist = SecureStore.getSession(this);
    if (playlist == null) { finish(); return; }
    Localizer.setLanguage(SecureStore.getPrefString(this, "lang", "pt"));
    m3uMode = CatalogRepository.isM3u(playlist);
    ViewGroup root = UiStyles.createPageLayout(this);
    setContentView(root);

    TextView title = UiStyles.createTitle(this, Localizer.translate("search"), 24);
    title.setTextColor(UiStyles.colorAccent);
    root.addView(title);

    status = UiStyles.createCaption(this, "A carregar o catalogo...");
    root.addView(status, UiStyles.topMarginParams(this, 4));

    EditText q = UiStyles.createInputField(this, "Escreve para pesquisar em Direto, Filmes e S\u00e9ries...", false);
    q.addTextChangedListener(new FilterTextWatcher(this, 2));
    root.addView(q, UiStyles.topMarginParams(this, 10));
    q.requestFocus();

    GridView grid = new GridView(this);
    // Screen width in dp divided by 130, clamped to 3..7. For example, 600dp gives 4 columns,
    // 300dp gives 2 and is raised to 3, and 1200dp gives 9 and is capped at 7.
    int cols = Math.max(3, Math.min(7, getResources().getConfiguration().screenWidthDp / 130));
    grid.setNumColumns(cols);
    grid.setHorizontalSpacing(UiStyles.dpToPx(this, 10));
    grid.setVerticalSpacing(UiStyles.dpToPx(this, 12));
    grid.setFocusable(true);
    grid.setSelector(UiStyles.accentSelector(this));
    adapter = new SearchResultsAdapter(this);
    grid.setAdapter(adapter);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, 0, 1f);
    lp.topMargin = UiStyles.dpToPx(this, 8);
    root.addView(grid, lp);

    grid.setOnItemClickListener(new ItemClickListener(this, 7));

    /* Build the combined list in the background. */
    bg.execute(new DispatchTask(this, 10));
  }

  final void applyFilter(String query) {
    shown.clear();
    // A null or blank query, or a catalog that has not finished loading, shows no results. Once
    // the catalog is loaded, the caption instead reports how many titles can be searched.
    if (!loaded || query == null || query.trim().isEmpty()) {
      if (loaded) status.setText("Escreve para pesquisar em " + all.size() + " titulos.");
      adapter.notifyDataSetChanged();
      return;
    }
    String t = query.trim().toLowerCase();
    for (CatalogItem c : all) if (MediaHelpers.containsIgnoreCase(c.name, t)) shown.add(c);
    status.setText(shown.isEmpty() ? "Sem resultados para \"" + query.trim() + "\"."
        : (shown.size() + " resultado(s)"));
    adapter.notifyDataSetChanged();
  }

  final void onClicked(CatalogItem c) {
    boolean vod = "vod".equals(c.kind);
    // A series opens the detail screen only outside M3U mode and only when it has no direct URL.
    // Any other series is played directly, like a live channel.
    boolean seriesXtream = "series".equals(c.kind) && !m3uMode && (c.url == null || c.url.isEmpty());
    if (vod || seriesXtream) {
      Intent it = new Intent(this, DetailActivity.class);
      it.putExtra("kind", c.kind);
      it.putExtra("id", c.id);
      it.putExtra("name", c.name);
      it.putExtra("icon", c.icon);
      it.putExtra("ext", c.ext);
      // Null optional fields are sent as empty strings, so these four extras are never null.
      it.putExtra("directUrl", c.url == null ? "" : c.url);
      it.putExtra("group", c.group == null ? "" : c.group);
      it.putExtra("year", c.year == null ? "" : c.year);
      it.putExtra("rating", c.rating == null ? "" : c.rating);
      startActivity(it);
    } else {
      PlayerLauncher.launch(this, playlist, c);
    }
  }

  @Override protected void onDestroy() {
    bg.shutdown();
    super.onDestroy();
  }
}
