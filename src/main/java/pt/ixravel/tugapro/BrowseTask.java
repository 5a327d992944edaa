/*
 * Runs one catalog-screen job for BrowseActivity, chosen by the action code, and hands any result
 * to the activity's UI thread through DispatchTask or BackgroundTask. Action 0 hides the expand
 * controls, 1 refreshes the cached M3U playlist and clears repository caches, 2 puts focus back on
 * a card, and any other value builds the category list with per-category item counts. All inputs
 * come from the activity's fields: playlist, mode, the shown list and its focus state.
 */
package pt.ixravel.tugapro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import api.ApiClient;
import api.StatusInfo;
import app.core.MediaHelpers;
import app.core.ResponseParser;
import app.store.CatalogItem;
import app.store.CatalogRepository;
import app.store.SecureStore;

final class BrowseTask implements Runnable {
  /**
   * Picks the branch of run(); any value other than 0, 1 and 2 falls into the category-loading
   * branch.
   */
  public final int action;
  final BrowseActivity activity;

  public BrowseTask(BrowseActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public final void run() {
    boolean isVodSeries = false;
    switch (action) {
      case 0:
        activity.setExpandControlsVisible(false);
        return;
      case 1:
        // Only M3U playlists are refetched; a failed fetch is swallowed so the caches are still
        // cleared and the UI is still notified.
        if (CatalogRepository.isM3u(activity.playlist)) {
          try {
            ApiClient client = new ApiClient(activity.playlist);
            StatusInfo status = client.fetchPlaylist();
            // The stored copy is replaced only when the response parses as M3U; any other response
            // leaves the previous cache in place.
            if (ResponseParser.isM3u(status.message))
              SecureStore.saveM3uCache(activity, status.message);
          } catch (Exception ignored) {
          }
        }
        CatalogRepository.clearCaches();
        activity.runOnUiThread(new DispatchTask(this, 0));
        return;
      case 2:
        // Nothing is focused when the list is missing or no rows are shown.
        if (activity.channelList != null && !activity.shown.isEmpty()) {
          boolean fresh = activity.freshEntry;
          boolean focused = activity.initialFocusDone;
          // Se já existe foco dentro das listas laterais, não toca no foco dos cards.
          if (activity.focusInLiveLists()) {
            return;
          }
          int idx = -1;
          // If previewItem is null or no longer in shown, idx stays -1 and the first row is used.
          // For example, with 5 rows shown and previewItem absent, idx becomes 0.
          if (activity.previewItem != null) idx = activity.shown.indexOf(activity.previewItem);
          int n = activity.shown.size();
          if (n > 0) {
            if (idx < 0 || idx >= n) idx = 0;
          } else {
            idx = -1;
          }
          if (idx >= 0) activity.deliverRowFocusAfterLayout(idx, false);
          else activity.channelList.requestFocus();
        }
        return;
      default:
        try {
          List<CatalogItem> categories = new ArrayList<>();
          // Todas has an empty id and stays at index 0.
          categories.add(new CatalogItem(activity.mode, "", "Todas", ""));
          Set<String> hidden = SecureStore.getHiddenStreamIds(activity, activity.dataKind());
          for (CatalogItem category : (List<CatalogItem>) CatalogRepository.loadCategories(activity, activity.playlist, activity.dataKind())) {
            // In radio mode only radio categories are kept; hidden ids are dropped in every mode.
            if (activity.radioMode() && !MediaHelpers.isRadioCategory(category.name)) continue;
            if (hidden.contains(category.id)) continue;
            categories.add(category);
          }
          if ("vod".equals(activity.mode) || "series".equals(activity.mode))
            isVodSeries = true;
          // Novidades goes to index 1, right after Todas, and only for vod and series.
          if (isVodSeries)
            categories.add(1, new CatalogItem(activity.mode, "__novidades__", "Novidades", ""));

          Map<String, Integer> counts = new HashMap<>();
          if ("vod".equals(activity.mode) || "series".equals(activity.mode) || "live".equals(activity.mode)) {
            // Counts are best effort: a failure leaves the map without them and the list is still
            // delivered.
            try { counts.putAll(CatalogRepository.countByCategory(activity, activity.playlist, activity.mode)); } catch (Exception ignored) {}
          }
          if (isVodSeries) {
            // The Novidades count is the size of the recently-added list for this mode.
            try { counts.put("__novidades__", CatalogRepository.loadRecentlyAdded(activity, activity.playlist, activity.mode).size()); } catch (Exception ignored) {}
          }
          activity.runOnUiThread(new BackgroundTask(this, categories, counts, 1));
        } catch (Exception error) {
          // Only failures while building the list reach fail(); count failures are swallowed
          // above.
          activity.fail(error);
        }
    }
  }
}
