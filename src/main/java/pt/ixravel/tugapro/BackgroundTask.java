/*
 * Runs one of several background or UI jobs chosen by an integer action code, with the three
 * untyped fields cast differently in each branch. Case 0 moves focus into a layout, and case 1
 * installs a reordered category list and count map into a BrowseActivity, then picks its starting
 * category. Case 2 fetches programme guide data for up to 40 channels, case 3 runs a runnable and
 * releases a latch, case 4 adopts a freshly built VLC player, and case 5 tears one down. Any other
 * code loads settings categories and posts them back. The creator must pair the action with
 * objects of the matching types, or run throws ClassCastException.
 */
package pt.ixravel.tugapro;

import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

import app.core.MediaHelpers;
import app.core.NowNext;
import app.store.CatalogItem;
import app.store.CatalogRepository;
import app.store.SecureStore;
import api.ApiClient;

final class BackgroundTask implements Runnable {
    /**
     * Chooses the branch in run: 0 to 5 have their own cases, and every other value falls to the
     * default that loads categories for SettingsPageActivity.
     */
    public final int action;
    final Object target;
    final Object arg;
    final Object extra;

    public BackgroundTask(Object target, Object arg, Object extra, int action) {
        this.action = action;
        this.target = target;
        this.arg = arg;
        this.extra = extra;
    }

    @Override
    public final void run() {
        // Used only by case 2, as the channel loop counter.
        int index = 0;
        switch (action) {
            case 0:
                // Children are scanned in index order and the first focusable one gets focus; only
                // when none is focusable does the Button in extra get it, and a null extra leaves
                // focus where it was.
                int childIndex = 0;
                while (true) {
                    if (childIndex >= ((LayoutHolder) arg).secondaryLayout.getChildCount()) {
                        Button button = (Button) extra;
                        if (button != null) {
                            button.requestFocus();
                            return;
                        }
                        return;
                    }
                    View childAt = ((LayoutHolder) arg).secondaryLayout.getChildAt(childIndex);
                    if (childAt.isFocusable()) {
                        childAt.requestFocus();
                        return;
                    }
                    childIndex++;
                }
            case 1:
                // Names are index-aligned with items, so the order list below can hold positions
                // back into the original items list.
                ArrayList names = new ArrayList();
                List items = (List) arg;
                for (CatalogItem item : (List<CatalogItem>) items) {
                    names.add(item.name);
                }
                ArrayList sorted = new ArrayList();
                ArrayList order = new ArrayList();
                // adult categories are moved to the end of the list
                for (int k = 0; k < names.size(); k++) {
                    String name = (String) names.get(k);
                    // Two passes keep the original order inside each group: names A, XXX B, C give
                    // order 0, 2, 1. A null name matches neither test and stays in the first
                    // group, and Locale.ROOT keeps the upper-casing free of device-locale rules.
                    if (!((name == null ? false : name.toUpperCase(Locale.ROOT).contains("XXX")) || (name != null ? name.toUpperCase(Locale.ROOT).contains("ADULTO") : false))) {
                        order.add(Integer.valueOf(k));
                    }
                }
                for (int k = 0; k < names.size(); k++) {
                    String name = (String) names.get(k);
                    if ((name == null ? false : name.toUpperCase(Locale.ROOT).contains("XXX")) || (name != null ? name.toUpperCase(Locale.ROOT).contains("ADULTO") : false)) {
                        order.add(Integer.valueOf(k));
                    }
                }
                Iterator it = order.iterator();
                while (it.hasNext()) {
                    sorted.add((CatalogItem) items.get(((Integer) it.next()).intValue()));
                }
                // The activity's list is cleared and refilled in place rather than replaced, and
                // the adapters are notified further down.
                List categories = ((BrowseTask) target).activity.categories;
                categories.clear();
                categories.addAll(sorted);
                BrowseActivity browseActivity = ((BrowseTask) target).activity;
                browseActivity.categoryCounts.clear();
                browseActivity.categoryCounts.putAll((Map) extra);
                Integer total = (Integer) ((Map) extra).get("");
                // The count map's entry under the empty key is the section total; a missing entry
                // gives -1, which skips the heading update below.
                browseActivity.sectionTotal = total == null ? -1 : total.intValue();
                if (browseActivity.sectionTotal >= 0 && browseActivity.heading != null && ("vod".equals(browseActivity.mode) || "series".equals(browseActivity.mode))) {
                    if (browseActivity.headingTotal != null) {
                        TextView textView = browseActivity.headingTotal;
                        int count = browseActivity.sectionTotal;
                        String formatCount = MediaHelpers.formatCount(count);
                        String titleForMode = browseActivity.titleForMode();
                        // If formatCount returns "120" and the mode title is "Filmes", the text
                        // becomes "120 filmes"; a null or empty count clears the text, and an
                        // empty title leaves just the count.
                        if (formatCount != null && !formatCount.isEmpty()) {
                            String lowerCase = titleForMode == null ? "" : titleForMode.toLowerCase(Locale.ROOT);
                            if (!lowerCase.isEmpty()) {
                                formatCount = formatCount + " " + lowerCase;
                            }
                        } else {
                            formatCount = "";
                        }
                        textView.setText(formatCount);
                    } else {
                        // Without a separate total view, the mode title and the formatted count
                        // are joined into the main heading with a middle dot.
                        browseActivity.heading.setText(browseActivity.titleForMode() + " · " + MediaHelpers.formatCount(browseActivity.sectionTotal));
                    }
                }
                if (browseActivity.categoryAdapter != null) {
                    browseActivity.categoryAdapter.notifyDataSetChanged();
                }
                if (browseActivity.folderAdapter != null) {
                    browseActivity.folderAdapter.notifyDataSetChanged();
                }
                browseActivity.rebuildSidebar();
                // Stays empty when no rule below finds a match, and selectCategory is then called
                // with the empty string.
                String selected = "";
                // Priority order: a preset category id, used only if some category has that id;
                // otherwise on a fresh live entry with no preset query, the category named
                // portugal; otherwise on a fresh vod or series entry, the first eligible category.
                if (browseActivity.presetCategory != null) {
                    Iterator presetIt = browseActivity.categories.iterator();
                    while (presetIt.hasNext()) {
                        CatalogItem category = (CatalogItem) presetIt.next();
                        if (browseActivity.presetCategory.equals(category.id)) {
                            selected = category.id;
                            break;
                        }
                    }
                } else if (browseActivity.freshEntry && "live".equals(browseActivity.mode) && browseActivity.presetQuery == null) {
                    ArrayList liveNames = new ArrayList();
                    Iterator liveIt = browseActivity.categories.iterator();
                    while (liveIt.hasNext()) {
                        liveNames.add(((CatalogItem) liveIt.next()).name);
                    }
                    int portugalIndex = -1;
                    for (int k = 0; k < liveNames.size(); k++) {
                        String liveName = (String) liveNames.get(k);
                        // Names are trimmed and passed through foldAccents before the equality
                        // test, and the first match wins.
                        if (MediaHelpers.foldAccents(liveName == null ? "" : liveName.trim()).equals("portugal")) {
                            portugalIndex = k;
                            break;
                        }
                    }
                    if (portugalIndex >= 0) {
                        String portugalId = ((CatalogItem) browseActivity.categories.get(portugalIndex)).id;
                        browseActivity.autoPortugalPending = true;
                        // Blocked is true only when the PIN lock is on, this category id is not in
                        // unlockedCats, and its name counts as an adult title.
                        browseActivity.autoPortugalBlocked = SecureStore.isPinLockEnabled(browseActivity) && !browseActivity.unlockedCats.contains(portugalId)
                                && MediaHelpers.isAdultTitle(((CatalogItem) browseActivity.categories.get(portugalIndex)).name);
                        selected = portugalId;
                    }
                } else if (browseActivity.freshEntry && ("vod".equals(browseActivity.mode) || "series".equals(browseActivity.mode)) && browseActivity.presetQuery == null) {
                    ArrayList ids = new ArrayList();
                    ArrayList titles = new ArrayList();
                    for (CatalogItem category : (List<CatalogItem>) browseActivity.categories) {
                        // The "__novidades__" entry is left out so it is never the automatic pick;
                        // ids and titles are filled together and stay index-aligned.
                        if (!"__novidades__".equals(category.id)) {
                            ids.add(category.id);
                            titles.add(category.name);
                        }
                    }
                    boolean pinLocked = SecureStore.isPinLockEnabled(browseActivity);
                    String firstId = null;
                    // Null or empty ids are skipped, and under PIN lock so are adult titles, so
                    // firstId ends as the first remaining id or null when none qualifies.
                    for (int k = 0; k < ids.size(); k++) {
                        String id = (String) ids.get(k);
                        if (id != null && !id.isEmpty()) {
                            if (pinLocked) {
                                String title = k < titles.size() ? (String) titles.get(k) : null;
                                if (title == null) {
                                    title = "";
                                }
                                if (MediaHelpers.isAdultTitle(title)) {
                                    continue;
                                }
                            }
                            firstId = id;
                            break;
                        }
                    }
                    if (firstId != null) {
                        selected = firstId;
                    }
                }
                browseActivity.selectCategory(selected);
                return;
            case 2:
                List channels = (List) arg;
                // At most the first 40 channels are fetched: a list of 100 covers indexes 0 to 39,
                // a list of 5 covers all five.
                int min = Math.min(channels.size(), 40);
                // Read once for the whole loop, defaulting to true when the preference is absent.
                boolean hour24 = SecureStore.getPrefBoolean((BrowseActivity) target, "hour24", true);
                while (index < min) {
                    String channelId = ((CatalogItem) channels.get(index)).id;
                    NowNext fetchEpg = ((ApiClient) extra).fetchEpg(channelId, hour24);
                    String summary = fetchEpg.summary();
                    // When the guide lookup finds nothing, the summary comes from fetchText for
                    // the same channel instead.
                    if (!fetchEpg.found) {
                        summary = ((ApiClient) extra).fetchText(channelId, hour24);
                    }
                    boolean hasGuide = fetchEpg.current != null;
                    if (hasGuide) {
                        ((BrowseActivity) target).epgGuideById.put(channelId, fetchEpg);
                    }
                    if (!summary.isEmpty()) {
                        ((BrowseActivity) target).epgById.put(channelId, summary);
                    }
                    // The maps are written from this thread, and a UI task is posted per channel
                    // only when it yielded a summary or a current programme.
                    if (!summary.isEmpty() || hasGuide) {
                        ((BrowseActivity) target).runOnUiThread(new UiTask(1, this, channelId));
                    }
                    index++;
                }
                return;
            case 3:
                try {
                    ((Runnable) arg).run();
                    return;
                } finally {
                    ((CountDownLatch) extra).countDown();
                }
            // The new VLC player is adopted only if its generation is still the current one,
            // the player is visible, and none is attached. Otherwise it goes to cleanup action 0
            // and recovering is cleared.
            case 4:
                PreviewPlayerTask task = (PreviewPlayerTask) target;
                // A generation mismatch means the player's counter moved on after this task was
                // created.
                if (task.generation == task.player.generation.get() && task.player.visible && task.player.mediaPlayer == null) {
                    // The engine and player are stored before surface setup, so they stay held by
                    // the controller even if that setup throws.
                    task.player.libVlc = (LibVLC) extra;
                    task.player.mediaPlayer = (MediaPlayer) arg;
                    try {
                        // The SurfaceView is created only once and reused; inserted at index 0
                        // with both sizes -1 (MATCH_PARENT), it fills the container and sits
                        // beneath the other children.
                        if (task.player.surfaceView == null) {
                            task.player.surfaceView = new SurfaceView(task.player.activity);
                            task.player.attachSurfaceCallback(task.player.surfaceView);
                            task.player.container.addView(task.player.surfaceView, 0, new FrameLayout.LayoutParams(-1, -1));
                        }
                        IVLCVout vLCVout = ((MediaPlayer) arg).getVLCVout();
                        vLCVout.setVideoView(task.player.surfaceView);
                        vLCVout.attachViews(task.player.videoLayoutListener);
                    } catch (Throwable ignored) {
                    }
                    // Surface setup errors are swallowed, and applyVideoSize runs regardless.
                    task.player.applyVideoSize();
                    // On adoption the engine is handed PlayerCleanupTask with action 1, and
                    // recovering is left as it is.
                    task.player.runOnEngine(new PlayerCleanupTask(this, 1));
                    return;
                }
                task.player.runOnEngine(new PlayerCleanupTask(this, 0));
                task.player.recovering.set(false);
                return;
            case 5:
                // Teardown order is listener removal, stop, view detach, then player release, each
                // step in its own try so one failure does not skip the rest; a null player or null
                // engine just skips that part.
                if (((MediaPlayer) arg) != null) {
                    try {
                        ((MediaPlayer) arg).setEventListener(null);
                    } catch (Exception ignored) {
                    }
                    try {
                        ((MediaPlayer) arg).stop();
                    } catch (Exception ignored) {
                    }
                    try {
                        ((MediaPlayer) arg).getVLCVout().detachViews();
                    } catch (Exception ignored) {
                    }
                    try {
                        ((MediaPlayer) arg).release();
                    } catch (Exception ignored) {
                    }
                }
                if (((LibVLC) extra) != null) {
                    try {
                        ((LibVLC) extra).release();
                        return;
                    } catch (Exception ignored) {
                        return;
                    }
                }
                return;
            default:
                // Starts as an empty list, so a failed load still posts UiTask 21 with an empty
                // list rather than null.
                List loaded = new ArrayList();
                try {
                    loaded = CatalogRepository.loadCategories((SettingsPageActivity) target, ((SettingsPageActivity) target).session, (String) arg);
                } catch (Exception ignored) {
                }
                ((SettingsPageActivity) target).runOnUiThread(new UiTask(21, this, loaded));
                return;
        }
    }
}
