/*
 * Central entry point for starting playback. The launch variants all funnel into launchInternal,
 * which resolves the stream url and saves a history entry. It then either sends the url to the VLC
 * app or starts PlayerActivity with the item and optional navigation arrays as extras. resolveUrl
 * prefers an item's own url, rewriting the extension for live items, and otherwise builds one
 * through ApiClient. Static synchronized methods guard a shared live PlayerHolder and a one-shot
 * pending key used to hand a player between screens.
 */
package pt.ixravel.tugapro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiClient;
import app.core.HistoryEntry;
import app.core.MediaHelpers;
import app.store.CatalogItem;
import app.store.CatalogSource;
import app.store.SecureStore;

import java.util.List;

/** Resolves stream URLs and launches playback (PlayerActivity or the external VLC app). */
public abstract class PlayerLauncher {
    /** Live player currently held for a handoff between screens. */
    private static PlayerHolder liveSession;
    /** One-shot key of the current handoff; the recipient may consume it once. */
    private static String pendingKey;

    /**
     * Overwrites any earlier key; null effectively clears it, since consumePendingKey rejects
     * null.
     */
    public static synchronized void setPendingKey(String k) {
        pendingKey = k;
    }

    /** Consumes the one-shot handoff key if it matches the pending one. */
    public static synchronized boolean consumePendingKey(String k) {
        // Null or empty keys never match. Example: after setPendingKey("a"), consume("a") returns
        // true, and a second consume("a") returns false because success cleared the key.
        if (k == null || k.isEmpty() || !k.equals(pendingKey)) return false;
        pendingKey = null;
        return true;
    }

    /** Turns a history entry back into a catalog item. */
    public static CatalogItem toCatalogItem(HistoryEntry entry) {
        // Only kind, id, name, icon, url and ext are carried over; every other CatalogItem field
        // keeps whatever the constructor gives it.
        CatalogItem item = new CatalogItem(entry.kind, entry.id, entry.name, entry.icon);
        item.url = entry.url;
        item.ext = entry.ext;
        return item;
    }

    public static synchronized PlayerHolder getLiveSession() { return liveSession; }

    /**
     * Setting the same holder again does not release it, while setting null releases the previous
     * one; the release only starts a thread, so the lock is not held during it.
     */
    public static synchronized void setLiveSession(PlayerHolder h) {
        PlayerHolder prev = liveSession;
        liveSession = h;
        // A replaced holder is released off the main thread.
        if (prev != null && prev != h) releaseAsync(prev);
    }

    /**
     * Unlike setLiveSession(null), this forgets the holder without releasing it.
     */
    public static synchronized void clearLiveSession() { liveSession = null; }

    /** Releases a player on a background daemon thread. */
    public static void releaseAsync(final PlayerHolder h) {
        // DispatchTask mode 3 does the release. As a daemon the thread does not keep the process
        // alive.
        Thread t = new Thread(new DispatchTask(h, 3), "tugapro-live-handoff-release");
        // As a daemon, the thread does not keep the process alive.
        t.setDaemon(true);
        t.start();
    }

    public static void launch(Activity from, CatalogSource ms, CatalogItem item) {
        // Null arrays and a navIndex of -1 mean no navigation extras are added.
        launchInternal(from, ms, item, null, null, null, -1, null, null);
    }

    /** Launch with a channel list for previous/next navigation in the player. */
    public static void launchWithNav(Activity from, CatalogSource ms, CatalogItem item,
                                     String[] navUrls, String[] navTitles, int navIndex,
                                     String backTitle, List<CatalogItem> navItems) {
        launchInternal(from, ms, item, navUrls, navTitles, null, navIndex, backTitle, navItems);
    }

    public static void launchFromDetail(DetailActivity from, CatalogSource ms, CatalogItem item,
                                        String[] navUrls, String[] navTitles, String[] navIds, int navIndex) {
        // Only this variant passes navIds; backTitle and navItems stay null.
        launchInternal(from, ms, item, navUrls, navTitles, navIds, navIndex, null, null);
    }

    private static void launchInternal(Activity from, CatalogSource ms, CatalogItem item,
                                       String[] navUrls, String[] navTitles, String[] navIds,
                                       int navIndex, String backTitle, List<CatalogItem> navItems) {
        // Resolved first, because both the VLC branch and the PlayerActivity branch use this url.
        String url = resolveUrl(from, ms, item);

        // Null icon, url and ext are stored in history as empty strings.
        HistoryEntry he = new HistoryEntry();
        he.kind = item.kind; he.id = item.id; he.name = item.name;
        he.icon = item.icon == null ? "" : item.icon;
        he.url = item.url == null ? "" : item.url; he.ext = item.ext == null ? "" : item.ext;
        SecureStore.saveHistoryItem(from, he);

        // The per-kind engine preference is combined with older global keys; only a chooseEngine
        // result of extapp routes playback to VLC.
        String engPref = SecureStore.getPrefString(from, MediaHelpers.enginePreferenceKey(item.kind), null);
        String legacyLiveEng = SecureStore.getPrefString(from, "playerEngine", null);
        String legacyEng = SecureStore.getPrefString(from, "playerMode", null);
        boolean hadExt = SecureStore.getPrefBoolean(from, "extPlayer", false);
        if ("extapp".equals(MediaHelpers.chooseEngine(engPref, legacyLiveEng, legacyEng, hadExt, item.kind))) {
            boolean vlc;
            // The package lookup throws when VLC is absent; any exception counts as not installed.
            try { from.getPackageManager().getPackageInfo("org.videolan.vlc", 0); vlc = true; } catch (Exception e) { vlc = false; }
            if (!vlc) {
                // Without VLC, an install prompt (DialogClickListener mode 3) is shown and nothing
                // plays, though the history entry is already saved.
                new AlertDialog.Builder(from).setTitle("VLC nao instalado")
                    .setMessage("Para ver com o leitor VLC, \u00e9 preciso instalar a app VLC.")
                    .setPositiveButton("Instalar VLC", new DialogClickListener(from, 3))
                    .setNegativeButton("Cancelar", null).show();
                return;
            }
            boolean ok = false;
            try {
                Intent v = new Intent(Intent.ACTION_VIEW);
                v.setDataAndType(Uri.parse(url), "video/*");
                v.setPackage("org.videolan.vlc");
                if (item.name != null && !item.name.isEmpty()) v.putExtra("title", item.name);
                from.startActivity(v);
                ok = true;
            } catch (Exception e) { ok = false; }
            // A failed VLC start only shows a toast; it does not fall back to PlayerActivity.
            if (!ok) Toast.makeText(from, "Nao foi possivel abrir o VLC.", Toast.LENGTH_LONG).show();
            return;
        }
        Intent i = new Intent(from, PlayerActivity.class);
        i.putExtra("url", url);
        i.putExtra("title", item.name);
        i.putExtra("kind", item.kind);
        i.putExtra("mediaId", item.id);
        i.putExtra("icon", item.icon != null ? item.icon : "");
        i.putExtra("radio", MediaHelpers.isRadioForNonVod(item.kind, item.group));
        // navTitles and navIndex are added only together with navUrls; navIds and navItems are
        // checked independently.
        if (navUrls != null) { i.putExtra("navUrls", navUrls); i.putExtra("navTitles", navTitles); i.putExtra("navIndex", navIndex); }
        if (navIds != null) i.putExtra("navIds", navIds);
        // navIcons and navGroups keep navItems order, so index j in each array describes
        // navItems[j].
        if (navItems != null) { String[][] ia = buildNavArrays(navItems); i.putExtra("navIcons", ia[0]); i.putExtra("navGroups", ia[1]); }
        // The back title travels under the extra name epg.
        if (backTitle != null && !backTitle.isEmpty()) i.putExtra("epg", backTitle);
        from.startActivity(i);
    }

    /** Builds parallel arrays icon+group for nav, same order as the items. */
    public static String[][] buildNavArrays(List<CatalogItem> items) {
        // A null list yields two null arrays rather than empty ones.
        if (items == null) return new String[][]{null, null};
        String[] ni = new String[items.size()], ng = new String[items.size()];
        for (int j = 0; j < items.size(); j++) {
            CatalogItem c = items.get(j);
            // Null icons and groups become empty strings, so the arrays themselves hold no nulls.
            ni[j] = c.icon != null ? c.icon : "";
            ng[j] = c.group != null ? c.group : "";
        }
        return new String[][]{ni, ng};
    }

    /** String[2]: [0]=urls[], [1]=titles[] in item order. */
    public static String[][] buildUrls(Context ctx, CatalogSource ms, List<CatalogItem> items) {
        // Unlike buildNavArrays, this needs a non-null list; each url goes through resolveUrl, so
        // live items get the liveFormat extension.
        String[] u = new String[items.size()], t = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            u[i] = resolveUrl(ctx, ms, items.get(i));
            t[i] = items.get(i).name;
        }
        return new String[][]{u, t};
    }

    /** Shows a numeric keypad dialog for entering a PIN; the result goes to the callback. */
    public static void showPinDialog(Activity activity, String title, SelectionListener callback) {
        // entered is the single PIN buffer shared by the keypad buttons, the hardware key listener
        // and the dot updater.
        StringBuilder entered = new StringBuilder();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(UiStyles.dpToPx(activity, 20), UiStyles.dpToPx(activity, 16), UiStyles.dpToPx(activity, 20), UiStyles.dpToPx(activity, 16));
        TextView dots = new TextView(activity);
        dots.setText("\u25cb \u25cb \u25cb \u25cb");
        dots.setTextColor(UiStyles.colorAccent);
        dots.setTextSize(26.0F);
        dots.setGravity(Gravity.CENTER);
        root.addView(dots);
        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(3);
        LinearLayout.LayoutParams gridLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        gridLp.gravity = Gravity.CENTER_HORIZONTAL;
        gridLp.topMargin = UiStyles.dpToPx(activity, 14);
        root.addView(grid, gridLp);
        // A one-element array lets listeners created before the dialog exists reach it once it is
        // assigned.
        AlertDialog[] dialogHolder = new AlertDialog[1];
        UiTask updateDots = new UiTask(entered, dots);
        // Twelve keys fill the 3-column grid as four rows: 1 to 9, then erase, 0 and C.
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "\u232b", "0", "C"};
        View firstKey = null;
        for (int k = 0; k < keys.length; k++) {
            String key = keys[k];
            Button button = UiStyles.createButton(activity, key);
            button.setTextSize(19.0F);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = UiStyles.dpToPx(activity, 68);
            lp.height = UiStyles.dpToPx(activity, 54);
            lp.setMargins(UiStyles.dpToPx(activity, 4), UiStyles.dpToPx(activity, 4), UiStyles.dpToPx(activity, 4), UiStyles.dpToPx(activity, 4));
            button.setLayoutParams(lp);
            if (firstKey == null) firstKey = button;
            button.setOnClickListener(new PinKeypadClickListener(key, entered, updateDots, dialogHolder, callback));
            grid.addView(button);
        }
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(root)
                .setNegativeButton("Cancelar", new DialogClickListener(callback, 1)).create();
        // Assigned before show, so keypad listeners can reach the dialog as soon as it is visible.
        dialogHolder[0] = dialog;
        // Back or outside cancel reports through DialogCancelListener; the Cancelar button goes
        // through DialogClickListener mode 1.
        dialog.setOnCancelListener(new DialogCancelListener(callback));
        dialog.setOnKeyListener(new PinDialogKeyListener(entered, updateDots, dialog, callback));
        dialog.show();
        // Focus starts on the 1 key so D-pad or remote input lands on the keypad.
        if (firstKey != null) firstKey.requestFocus();
    }

    /** Playback url for a media item (its own url, or one built through the provider). */
    public static String resolveUrl(Context ctx, CatalogSource ms, CatalogItem item) {
        // Any kind other than vod and series, including null, is treated as live.
        boolean live = !"vod".equals(item.kind) && !"series".equals(item.kind);
        // Without a context the live format falls back to ts.
        String liveFmt = ctx != null ? SecureStore.getPrefString(ctx, "liveFormat", "ts") : "ts";
        if (item.url != null && !item.url.isEmpty()) {
            String u = item.url;
            // Only live urls have their extension rewritten; stored vod and series urls are
            // returned unchanged.
            if (live) u = MediaHelpers.rewriteExtension(u, liveFmt);
            return u;
        }
        ApiClient api = new ApiClient(ms);
        // A missing or empty ext defaults to mp4 for vod and series; live urls use liveFmt
        // instead.
        if ("vod".equals(item.kind))
            return api.buildMovieUrl(item.id, item.ext != null && !item.ext.isEmpty() ? item.ext : "mp4");
        if ("series".equals(item.kind))
            return api.buildSeriesUrl(item.id, item.ext != null && !item.ext.isEmpty() ? item.ext : "mp4");
        return api.buildLiveUrl(item.id, liveFmt);
    }
}
