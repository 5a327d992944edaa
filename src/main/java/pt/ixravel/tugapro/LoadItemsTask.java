/*
 * Runs background work for two flows, chosen by kind. Kind 0 loads the items of one BrowseActivity
 * category off the UI thread and posts them back through a UiTask of kind 0, which checks
 * generation against loadGen before using them. Any other kind applies subtitle tracks found by a
 * SubtitleLoader to its PlayerActivity, reusing the fields: categoryKey carries language codes,
 * extra track names, extraMore forced flags and generation the auto-pick index.
 */
package pt.ixravel.tugapro;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import app.store.CatalogRepository;

final class LoadItemsTask implements Runnable {
    final Object extra;
    final Object extraMore;
    final int generation;
    final Object owner;
    public final int kind;
    final Serializable categoryKey;

    public LoadItemsTask(Object owner, Serializable categoryKey, Object extra, Object extraMore, int generation, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.categoryKey = categoryKey;
        this.extra = extra;
        this.extraMore = extraMore;
        this.generation = generation;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0: {
                try {

                    List list;

                    // Special keys are tested first: favourites and recent come from live lists on
                    // the activity and __novidades__ from the repository's recently added; only
                    // after them do radio mode and a plain category load apply.
                    if ("__fav".equals(categoryKey)) {
                        list = ((BrowseActivity) owner).liveFavorites();
                    } else if ("__recent".equals(categoryKey)) {
                        list = ((BrowseActivity) owner).liveRecent();
                    } else if ("__novidades__".equals(categoryKey)) {
                        list = CatalogRepository.loadRecentlyAdded((BrowseActivity) owner, ((BrowseActivity) owner).playlist, ((BrowseActivity) owner).mode);
                    } else if (((BrowseActivity) owner).radioMode()) {
                        // In radio mode extra and extraMore are handed to radioItems as a list and
                        // a map.
                        list = ((BrowseActivity) owner).radioItems((String) categoryKey, (List) extra, (Map) extraMore);
                    } else {
                        list = CatalogRepository.loadItemsInCategory((BrowseActivity) owner, ((BrowseActivity) owner).playlist, ((BrowseActivity) owner).mode, (String) categoryKey);
                    }
                    ((BrowseActivity) owner).runOnUiThread(new UiTask(0, this, list));
                } catch (Exception e) {
                    BrowseActivity activity = (BrowseActivity) owner;
                    // The error is shown only if no newer load has started since this task was
                    // made.
                    if (generation == activity.loadGen) {
                        activity.fail(e);
                    }
                }
                return;
            }
            default: {
                // In this branch generation holds the track index to pick automatically, not a
                // load counter.
                int autoPick = generation;
                Object langs = categoryKey;
                Object names = extra;
                Object forced = extraMore;
                TrackSelectionCallback callback = (TrackSelectionCallback) (((SubtitleLoader) owner).listener);
                PlayerActivity activity = callback.activity;
                // Tracks from an older subtitle request (generation differs from subGeneration) are
                // ignored.
                if (callback.generation == activity.subGeneration) {
                    activity.ownProbing = false;
                    activity.ownHasTracks = true;
                    activity.ownLangs = (String[]) langs;
                    activity.ownNames = (String[]) names;
                    // A null forced array becomes an empty one, so ownForced is never null.
                    activity.ownForced = forced != null ? (boolean[]) forced : new boolean[0];
                    activity.ownAutoPick = autoPick;
                    // The auto-picked track becomes current when subDefaultOn or ownWanted is set,
                    // and ownWanted is cleared so it acts once.
                    if (activity.subDefaultOn || activity.ownWanted) {
                        activity.ownCurrent = autoPick;
                        activity.ownWanted = false;
                    }
                    // When subCurrent is 0 or more, applySubTrack(-1) is called before the panel
                    // is refreshed.
                    if (activity.subCurrent >= 0) {
                        activity.applySubTrack(-1);
                    }
                    if (callback.loaderBox[0] != null) {
                        activity.lastOwnStatus = callback.loaderBox[0].getState();
                    }
                    activity.updateSubButton();
                    activity.refreshSubPanel();
                }
            }
        }
    }
}
