/*
 * Handles taps for several screens through one listener whose action code chooses the handler and
 * the casts applied to target and arg. Code 0 switches the browse mode, code 1 reacts to a
 * category chip, codes 2 and 3 toggle a favourite through an adapter's activity, code 4 starts
 * playback of an episode from the detail screen, and any other code opens a settings card.
 */
package pt.ixravel.tugapro;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

import app.store.CatalogItem;

final class ClickHandler implements View.OnClickListener {
    public final int action;
    final Object target;
    final Object arg;

    public ClickHandler(int action, Object target, Object arg) {
        this.action = action;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            // A tap on the current mode does nothing; "settings" opens SettingsActivity over this
            // screen without finishing it, while any other mode starts a new BrowseActivity with
            // that mode and finishes this one.
            case 0: {
                String mode = (String) arg;
                BrowseActivity browseActivity = (BrowseActivity) target;
                if (!mode.equals(browseActivity.mode)) {
                    if ("settings".equals(mode)) {
                        browseActivity.startActivity(new Intent(browseActivity, SettingsActivity.class));
                        return;
                    }
                    Intent intent = new Intent(browseActivity, BrowseActivity.class);
                    intent.putExtra("mode", mode);
                    browseActivity.startActivity(intent);
                    browseActivity.finish();
                    return;
                }
                return;
            }
            case 1: {
                BrowseActivity browseActivity = (BrowseActivity) target;
                // In favourites mode the chip becomes a filter and the list is refreshed, instead
                // of selecting a category.
                if ("favorites".equals(browseActivity.mode)) {
                    browseActivity.favFilter = ((CatalogItem) arg).id;
                    browseActivity.rebuildChips();
                    browseActivity.refreshFavorites();
                } else {
                    browseActivity.selectCategory(((CatalogItem) arg).id);
                }
                return;
            }
            case 2:
                ((ItemAdapter) target).activity.toggleFav((CatalogItem) arg);
                return;
            case 3:
                ((RankedListAdapter) target).activity.toggleFav((CatalogItem) arg);
                return;
            case 4: {
                // The queue is a copy of the episode list; if it is empty or lacks the clicked
                // episode it shrinks to just that episode, so indexOf gives 0. A click on the
                // third of five listed episodes passes index 2.
                ArrayList episodes = new ArrayList(((DetailActivity) target).episodesInOrder);
                if (episodes.isEmpty() || !episodes.contains((CatalogItem) arg)) {
                    episodes.clear();
                    episodes.add((CatalogItem) arg);
                }
                DetailActivity detailActivity = (DetailActivity) target;
                // The two URL arrays and the id array are passed alongside the episodes, with ids
                // built in the same order so index k refers to the same episode.
                String[][] urls = PlayerLauncher.buildUrls(detailActivity, detailActivity.playlist, episodes);
                String[] ids = new String[episodes.size()];
                for (int k = 0; k < episodes.size(); k++) {
                    ids[k] = ((CatalogItem) episodes.get(k)).id;
                }
                PlayerLauncher.launchFromDetail(detailActivity, detailActivity.playlist, (CatalogItem) arg, urls[0], urls[1], ids, episodes.indexOf((CatalogItem) arg));
                return;
            }
            default:
                ((SettingsActivity) target).onCard((String) arg);
                return;
        }
    }
}
