/*
 * Loads categories, items and per-category counts for one account, either from a JSON API through
 * ApiClient or from a single M3U playlist parsed into entries. API results are cached in three
 * static maps keyed by account key plus kind. M3U mode keeps one parsed entry list for the last
 * account key and derives every answer from it on each call. The loaders are synchronized on the
 * class, so the shared caches change under one lock, and clearCaches empties all of them. The year
 * and recency helpers build on these loaders, and some of them swallow failures into partial or
 * fallback lists.
 */
package app.store;

import android.content.Context;

import api.ApiClient;
import api.HttpUtil;
import api.StatusInfo;

import app.core.M3uEntry;
import app.core.MediaHelpers;
import app.core.ResponseParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.ixravel.tugapro.BrowseActivity;

/**
 * Loads catalog categories, items and per-category counts from Xtream or M3U sources,
 * caching results per account key.
 *
 * All entry points are synchronized; clearCaches() drops every cache.
 */
public abstract class CatalogRepository {
    /**
     * Parsed item lists per cacheKey (account key plus "|" plus kind); filled only in API mode, by
     * loadItems.
     */
    private static final HashMap listCache = new HashMap();
    /**
     * Category lists per cacheKey; filled only in API mode, by loadCategories.
     */
    private static final HashMap categoryCache = new HashMap();
    /**
     * Count maps per cacheKey; filled only in API mode, by countByCategory.
     */
    private static final HashMap countCache = new HashMap();
    /**
     * Parsed M3U entries for the account key held in cachedKey; the two are always set and cleared
     * together.
     */
    private static ArrayList cachedEntries;
    private static String cachedKey;

    // Item list for one kind across all categories.
    public static synchronized List loadItems(Context ctx, CatalogSource src, String kind) throws IOException, JSONException {
        // M3U mode has no per-kind cache: each call refilters the shared entry list and builds
        // fresh CatalogItems.
        if (isM3u(src)) {
            ArrayList items = new ArrayList();
            for (M3uEntry e : (ArrayList<M3uEntry>) MediaHelpers.filterEntries(loadEntries(ctx, src), normalizeKind(kind), null))
                items.add(toItem(e));
            return items;
        }
        String key = cacheKey(src, kind);
        List cached = (List) listCache.get(key);
        if (cached != null) return cached;
        // Each network path in this class calls this first with the account's server.
        HttpUtil.updateUrlHost(ctx, src.server);
        // A null category fetches every stream of the kind. The same list object is cached and
        // returned to later callers, so changing it changes the cache.
        ArrayList items = parseItems(kind, new ApiClient(src).fetchStreams(kind, null), src);
        listCache.put(key, items);
        return items;
    }

    // Category list for one kind.
    public static synchronized List loadCategories(Context ctx, CatalogSource src, String kind) throws IOException, JSONException {
        if (isM3u(src)) {
            ArrayList cats = new ArrayList();
            List entries = loadEntries(ctx, src);
            for (String cat : (ArrayList<String>) MediaHelpers.distinctGroupTitles(normalizeKind(kind), entries))
                cats.add(new CatalogItem(kind, cat, cat, ""));
            return cats;
        }
        String key = cacheKey(src, kind);
        List cached = (List) categoryCache.get(key);
        if (cached != null) return cached;
        HttpUtil.updateUrlHost(ctx, src.server);
        JSONArray arr = new ApiClient(src).fetchCategories(kind);
        ArrayList cats = new ArrayList();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject c = arr.getJSONObject(i);
            // A missing category_name gives a placeholder name, and a missing category_id gives an
            // empty id, which loadByCategoryYear skips.
            cats.add(new CatalogItem(kind, c.optString("category_id"), c.optString("category_name", "Sem nome"), ""));
        }
        categoryCache.put(key, cats);
        return cats;
    }

    // Per-category item counts; the "" key holds the total.
    public static synchronized Map countByCategory(BrowseActivity activity, CatalogSource src, String kind) throws IOException, JSONException {
        if (isM3u(src)) {
            HashMap counts = new HashMap();
            String mkind = normalizeKind(kind);
            // Séries: conta séries distintas (por título limpo) em cada grupo, não episódios.
            if ("series".equals(kind)) {
                HashMap series = new HashMap();
                HashSet seen = new HashSet();
                for (M3uEntry e : (List<M3uEntry>) loadEntries(activity, src)) {
                    if (!mkind.equals(e.kind)) continue;
                    String grp = (e.group == null) ? "" : e.group;
                    String entryKey = MediaHelpers.cleanEpisodeTitle(e.name);
                    HashSet s = (HashSet) series.get(grp);
                    if (s == null) { s = new HashSet(); series.put(grp, s); }
                    s.add(entryKey);
                    // The total counts distinct group and title pairs joined by a newline. Two
                    // episodes whose cleaned titles match in one group count once, but the same
                    // title in two groups counts twice.
                    seen.add(grp + "\n" + entryKey);
                }
                for (Map.Entry en : (Set<Map.Entry>) series.entrySet())
                    if (!((String) en.getKey()).isEmpty())
                        counts.put((String) en.getKey(), ((HashSet) en.getValue()).size());
                counts.put("", seen.size());
                return counts;
            }
            int total = 0;
            for (M3uEntry e : (List<M3uEntry>) loadEntries(activity, src)) {
                if (!mkind.equals(e.kind)) continue;
                total++;
                String g = e.group == null ? "" : e.group;
                // Entries without a group add to the total but to no group count.
                if (g.isEmpty()) continue;
                Integer prev = (Integer) counts.get(g);
                counts.put(g, prev == null ? 1 : prev + 1);
            }
            counts.put("", total);
            return counts;
        }
        String key = cacheKey(src, kind);
        Map cached = (Map) countCache.get(key);
        // Counts come from their own full stream fetch, separate from loadItems's cached list.
        if (cached != null) return cached;
        HttpUtil.updateUrlHost(activity, src.server);
        JSONArray arr = new ApiClient(src).fetchStreams(kind, null);
        HashMap counts = new HashMap();
        for (int i = 0; i < arr.length(); i++) {
            String cid = arr.getJSONObject(i).optString("category_id", "");
            if (cid == null || cid.isEmpty()) continue;
            Integer prev = (Integer) counts.get(cid);
            counts.put(cid, prev == null ? 1 : prev + 1);
        }
        // The total includes streams without a category_id. For example, 10 streams with 2 lacking
        // an id give a total of 10 while the per-category counts sum to 8.
        counts.put("", arr.length());
        countCache.put(key, counts);
        return counts;
    }

    // ── shared parsing ────────────────────────────────────────────────────────

    private static ArrayList parseItems(String kind, JSONArray arr, CatalogSource src) throws JSONException {
        // Icon and cover URLs pass through swapHost with the server's extracted host and
        // HttpUtil's resolved URL, as M3U URLs do in loadEntries.
        String oldHost = MediaHelpers.extractHost(src.server);
        String newHost = HttpUtil.resolveUrl(src.server);
        ArrayList items = new ArrayList();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            CatalogItem item;
            if ("series".equals(kind)) {
                item = new CatalogItem("series", o.optString("series_id"), o.optString("name", "Sem nome"),
                        MediaHelpers.swapHost(o.optString("cover", ""), oldHost, newHost));
                item.rating = o.optString("rating", "");
                // Series prefer releaseDate over year; the value is trimmed and cut to four
                // characters, so "2019-05-03" becomes "2019".
                String rd = o.optString("releaseDate", o.optString("year", ""));
                item.year = (rd == null) ? "" : (rd.trim().length() > 4 ? rd.trim().substring(0, 4) : rd.trim());
                // Falls back to last_modified, so the recency helpers still get a value when added
                // is absent.
                item.added = o.optString("added", o.optString("last_modified", ""));
            } else if ("vod".equals(kind)) {
                item = new CatalogItem("vod", o.optString("stream_id"), o.optString("name", "Sem nome"),
                        MediaHelpers.swapHost(o.optString("stream_icon", ""), oldHost, newHost));
                // VOD items default to the mp4 container when container_extension is missing.
                item.ext = o.optString("container_extension", "mp4");
                item.rating = o.optString("rating", "");
                String y = o.optString("year", "");
                item.year = (y == null) ? "" : (y.trim().length() > 4 ? y.trim().substring(0, 4) : y.trim());
                item.added = o.optString("added", "");
            } else {
                // Any other kind is built as live, with only id, name and icon filled.
                item = new CatalogItem("live", o.optString("stream_id"), o.optString("name", "Sem nome"),
                        MediaHelpers.swapHost(o.optString("stream_icon", ""), oldHost, newHost));
            }
            items.add(item);
        }
        return items;
    }

    public static synchronized List loadEntries(Context ctx, CatalogSource src) throws IOException, JSONException {
        // The key combines username, server and type, so changing any of them reloads the entries
        // instead of reusing the cached list.
        String key = MediaHelpers.buildAccountKey(src == null ? "" : src.username, src == null ? "" : src.server, src == null ? "" : src.type);
        if (cachedEntries != null && key.equals(cachedKey)) return cachedEntries;
        // Cleared first so that an exception below leaves no list tied to the old key.
        cachedEntries = null;
        cachedKey = null;
        HttpUtil.updateUrlHost(ctx, src.server);
        String fmtKey = "catalogFmtV";
        String wantFmt = "453";
        // If the stored format marker differs from the expected value, the on-disk playlist is
        // discarded and the marker is rewritten, which forces a download on this call.
        if (!wantFmt.equals(SecureStore.getPrefString(ctx, fmtKey, ""))) {
            SecureStore.clearM3uCache(ctx);
            SecureStore.setPrefString(ctx, fmtKey, wantFmt);
        }
        String content = SecureStore.readM3uCache(ctx);
        // The playlist is downloaded only when the disk cache is empty, and saved only if the
        // response passes isM3u. Otherwise the empty content is parsed and cached under the key,
        // so no new fetch happens until the key changes or clearCaches runs.
        if (content.isEmpty()) {
            StatusInfo r = new ApiClient(src).fetchPlaylist();
            if (ResponseParser.isM3u(r.message)) {
                content = r.message;
                SecureStore.saveM3uCache(ctx, content);
            }
        }
        cachedEntries = MediaHelpers.parseM3uEntries(content == null ? "" : content);
        cachedKey = key;
        String oldHost = MediaHelpers.extractHost(src.server);
        String newHost = HttpUtil.resolveUrl(src.server);
        // Hosts are swapped once, here on the cached entries, so the other loaders use the URLs as
        // stored.
        for (M3uEntry e : (ArrayList<M3uEntry>) cachedEntries) {
            e.url = MediaHelpers.swapHost(e.url, oldHost, newHost);
            if (e.logo != null && !e.logo.isEmpty()) e.logo = MediaHelpers.swapHost(e.logo, oldHost, newHost);
        }
        return cachedEntries;
    }

    private static CatalogItem toItem(M3uEntry e) {
        String itemKind = "live";
        if ("vod".equals(e.kind)) itemKind = "vod";
        else if ("series".equals(e.kind)) itemKind = "series";
        // The entry's URL becomes both id and url, its logo the icon.
        // added is never set, so M3U items keep "".
        CatalogItem item = new CatalogItem(itemKind, e.url, e.name, e.logo == null ? "" : e.logo);
        item.url = e.url;
        item.group = e.group;
        return item;
    }

    /**
     * Clears the in-memory caches only; the on-disk playlist and its format marker stay.
     */
    public static synchronized void clearCaches() {
        cachedEntries = null;
        cachedKey = null;
        listCache.clear();
        categoryCache.clear();
        countCache.clear();
    }

    public static boolean isM3u(CatalogSource src) {
        // A null source counts as API mode.
        return src != null && "m3u".equals(src.type);
    }

    public static synchronized List loadItemsInCategory(Context ctx, CatalogSource src,
                                                        String kind, String categoryId) throws IOException, JSONException {
        // A null or empty category means all items of the kind, served through loadItems and its
        // cache.
        if (categoryId == null || categoryId.isEmpty()) return loadItems(ctx, src, kind);
        if (isM3u(src)) {
            ArrayList items = new ArrayList();
            for (M3uEntry e : (ArrayList<M3uEntry>) MediaHelpers.filterEntries(loadEntries(ctx, src), normalizeKind(kind), categoryId))
                items.add(toItem(e));
            return items;
        }
        HttpUtil.updateUrlHost(ctx, src.server);
        // Per-category API results are fetched on every call and never stored in listCache.
        JSONArray arr = new ApiClient(src).fetchStreams(kind, categoryId);
        return parseItems(kind, arr, src);
    }

    private static String cacheKey(CatalogSource src, String kind) {
        // With kind vod, the key is the account key followed by "|vod"; a null source contributes
        // empty parts.
        return MediaHelpers.buildAccountKey(src == null ? "" : src.username, src == null ? "" : src.server, src == null ? "" : src.type) + "|" + kind;
    }

    // ── VOD selection & recency helpers ──

    public static synchronized ArrayList loadByCategoryYear(Context ctx, CatalogSource src, int year) {
        // Collects VOD items that have an icon, preferring categories whose names
        // filterMatchingNames matches for the year.
        ArrayList out = new ArrayList();
        try {
            // M3U entries are kept only with a logo, which toItem turns into the icon.
            if (isM3u(src)) {
                List entries = loadEntries(ctx, src);
                // Groups whose names match year are tried first; if they yield nothing, all VOD
                // entries are used.
                ArrayList groups = MediaHelpers.filterMatchingNames(year,
                        MediaHelpers.distinctGroupTitles("vod", entries));
                if (!groups.isEmpty()) {
                    for (Object g : groups)
                        for (M3uEntry e : (ArrayList<M3uEntry>) MediaHelpers.filterEntries(entries, "vod", (String) g))
                            if (e.logo != null && !e.logo.isEmpty()) out.add(toItem(e));
                }
                if (out.isEmpty())
                    for (M3uEntry e : (ArrayList<M3uEntry>) MediaHelpers.filterEntries(entries, "vod", null))
                        if (e.logo != null && !e.logo.isEmpty()) out.add(toItem(e));
                return out;
            }
            // API mode follows the same plan with category names, mapping each matched name back
            // to its id.
            List cats = loadCategories(ctx, src, "vod");
            ArrayList catNames = new ArrayList();
            HashMap catIds = new HashMap();
            for (Object o : cats) {
                CatalogItem c = (CatalogItem) o;
                catNames.add(c.name);
                // When names repeat, the last id seen wins.
                catIds.put(c.name, c.id);
            }
            ArrayList matching = MediaHelpers.filterMatchingNames(year, catNames);
            if (!matching.isEmpty()) {
                for (Object pn : matching) {
                    String cid = (String) catIds.get((String) pn);
                    if (cid == null || cid.isEmpty()) continue;
                    for (Object o : loadItemsInCategory(ctx, src, "vod", cid)) {
                        CatalogItem it = (CatalogItem) o;
                        if (it.icon != null && !it.icon.isEmpty()) out.add(it);
                    }
                }
            }
            // If no matched category yields an item with an icon, all VOD items are taken in the
            // order sortedIndices gives for their added values.
            if (out.isEmpty()) {
                List all = loadItems(ctx, src, "vod");
                String[] added = new String[all.size()];
                for (int k = 0; k < all.size(); k++) added[k] = ((CatalogItem) all.get(k)).added;
                ArrayList order = MediaHelpers.sortedIndices(added);
                for (Object ix : order) {
                    CatalogItem it = (CatalogItem) all.get((Integer) ix);
                    if (it.icon != null && !it.icon.isEmpty()) out.add(it);
                }
            }
        } catch (Exception ignored) {}
        // An exception at any step ends the search and returns whatever was collected before it.
        return out;
    }

    /**
     * Orders items with recentIndicesSorted over their added values against the current Unix time
     * in seconds, the unit CatalogItem.added holds.
     */
    public static synchronized ArrayList loadRecentlyAdded(BrowseActivity activity, CatalogSource src, String kind) throws IOException, JSONException {
        List all = loadItems(activity, src, kind);
        long now = System.currentTimeMillis() / 1000L;
        String[] added = new String[all.size()];
        for (int k = 0; k < all.size(); k++) added[k] = ((CatalogItem) all.get(k)).added;
        ArrayList order = MediaHelpers.recentIndicesSorted(added, now);
        ArrayList out = new ArrayList();
        for (Object ix : order) out.add((CatalogItem) all.get((Integer) ix));
        // M3U items have empty added values. When the recency order yields nothing, items are
        // picked by whether looksLikeNewRelease accepts their group for the current calendar year.
        if (out.isEmpty() && isM3u(src)) {
            int yr = Calendar.getInstance().get(Calendar.YEAR);
            for (Object o : all) {
                CatalogItem it = (CatalogItem) o;
                if (MediaHelpers.looksLikeNewRelease(yr, it.group)) out.add(it);
            }
        }
        return out;
    }

    /**
     * Maps any kind except vod and series, including null, to live; this is the kind used to
     * filter M3U entries.
     */
    private static String normalizeKind(String kind) {
        if ("vod".equals(kind)) return "vod";
        if ("series".equals(kind)) return "series";
        return "live";
    }

    /**
     * Keeps VOD items with an icon whose year, trimmed and cut to four characters, equals the
     * requested year. For example, 2021 matches "2021" and "2021-07-01", and a year of 0 or less
     * matches nothing.
     */
    public static synchronized ArrayList loadByYear(Context ctx, CatalogSource src, int year) {
        ArrayList out = new ArrayList();
        try {
            List all = loadItems(ctx, src, "vod");
            ArrayList matching = new ArrayList();
            for (Object o : all) {
                CatalogItem it = (CatalogItem) o;
                if (it.icon == null || it.icon.isEmpty()) continue;
                boolean match = false;
                if (it.year != null && year > 0) {
                    String y0 = it.year.trim();
                    if (y0.length() > 4) y0 = y0.substring(0, 4);
                    match = y0.equals(String.valueOf(year));
                }
                if (match) matching.add(it);
            }
            String[] added = new String[matching.size()];
            for (int k = 0; k < matching.size(); k++) added[k] = ((CatalogItem) matching.get(k)).added;
            // Matches are ordered by sortedIndices over their added values.
            ArrayList order = MediaHelpers.sortedIndices(added);
            for (Object ix : order) out.add((CatalogItem) matching.get((Integer) ix));
        } catch (Exception ignored) {}
        // No match and a swallowed exception both end here, falling back to loadByCategoryYear.
        if (out.isEmpty()) out = loadByCategoryYear(ctx, src, year);
        return out;
    }
}
