/*
 * Stand-in for the IPTV panel's and the backend's data side: reads the tester's data folder
 * (users, categories, live, vod, series, epg, config, vpn JSON files) on every call and computes
 * the panel's answers from it. Used by PanelServer.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PanelData {
    private static final Pattern RELATIVE = Pattern.compile("[+-](\\d+[smhd])+");
    private static final Pattern PART = Pattern.compile("(\\d+)([smhd])");

    final File dir;

    PanelData(File dir) {
        this.dir = dir;
    }

    // ── files ────────────────────────────────────────────────────────────────

    Object read(String name, Object fallback) throws IOException, JSONException {
        File f = new File(dir, name);
        if (!f.isFile()) {
            return fallback;
        }
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
        return text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
    }

    JSONArray list(String name) throws IOException, JSONException {
        return (JSONArray) read(name, new JSONArray());
    }

    JSONObject object(String name) throws IOException, JSONException {
        return (JSONObject) read(name, new JSONObject());
    }

    /** A file under media/ or images/ of the data folder, or null when it is missing or leaves the folder. */
    File file(String sub, String name) throws IOException {
        if (name == null || name.isEmpty()) {
            return null;
        }
        File base = new File(dir, sub).getCanonicalFile();
        File f = new File(base, name).getCanonicalFile();
        return f.getPath().startsWith(base.getPath() + File.separator) && f.isFile() ? f : null;
    }

    // ── time ─────────────────────────────────────────────────────────────────

    /**
     * A time in the data: epoch seconds (number or digits), or relative to now as "+365d", "-30m",
     * "+1h30m", "now", counted from the start of the current minute so that programme times look
     * like a guide's. Null, "" or "null" give -1 (no time).
     */
    static long time(Object v, long nowSec) {
        if (v == null || v == JSONObject.NULL) {
            return -1;
        }
        String s = String.valueOf(v).trim();
        if (s.isEmpty() || s.equals("null")) {
            return -1;
        }
        nowSec -= nowSec % 60;
        if (s.equals("now")) {
            return nowSec;
        }
        if (s.matches("\\d+")) {
            return Long.parseLong(s);
        }
        if (!RELATIVE.matcher(s).matches()) {
            throw new IllegalArgumentException("not a time: " + s);
        }
        long sign = s.startsWith("-") ? -1 : 1;
        long t = nowSec;
        Matcher m = PART.matcher(s);
        while (m.find()) {
            long n = Long.parseLong(m.group(1));
            t += sign * n * ("d".equals(m.group(2)) ? 86400L : "h".equals(m.group(2)) ? 3600L : "m".equals(m.group(2)) ? 60L : 1L);
        }
        return t;
    }

    static String clock(long sec) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getDefault());
        return f.format(new Date(sec * 1000L));
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    // ── accounts ─────────────────────────────────────────────────────────────

    JSONObject user(String username) throws IOException, JSONException {
        return first(list("users.json"), "username", username);
    }

    /** The user whose name and password match, or null. */
    JSONObject login(String username, String password) throws IOException, JSONException {
        JSONObject u = username == null ? null : user(username);
        return u != null && u.optString("password").equals(password) ? u : null;
    }

    /** The status a panel reports: the data's status, or "Expired" once exp_date has passed. */
    static String status(JSONObject u) {
        String status = u.optString("status", "Active");
        long exp = time(u.opt("exp_date"), now());
        return "Active".equalsIgnoreCase(status) && exp > 0 && exp < now() ? "Expired" : status;
    }

    static boolean active(JSONObject u) {
        return "Active".equalsIgnoreCase(status(u));
    }

    /** player_api.php with no action: the user_info and server_info a panel answers for a known user. */
    JSONObject account(JSONObject u, String host, int port) throws JSONException {
        long now = now();
        long exp = time(u.opt("exp_date"), now);
        long created = time(u.opt("created_at"), now);
        JSONObject info = new JSONObject();
        info.put("username", u.optString("username"));
        info.put("password", u.optString("password"));
        info.put("message", u.optString("message", ""));
        info.put("auth", 1);
        info.put("status", status(u));
        info.put("exp_date", exp > 0 ? String.valueOf(exp) : JSONObject.NULL);
        info.put("is_trial", u.optBoolean("is_trial") ? "1" : "0");
        // Always "0" here, where a panel reports how many connections the account has open.
        info.put("active_cons", "0");
        info.put("created_at", String.valueOf(created > 0 ? created : now));
        info.put("max_connections", String.valueOf(u.optInt("max_connections", 1)));
        info.put("allowed_output_formats", new JSONArray().put("m3u8").put("ts"));
        JSONObject server = new JSONObject();
        server.put("url", host);
        server.put("port", String.valueOf(port));
        // Fixed to http here; a panel serving over https reports that protocol.
        server.put("server_protocol", "http");
        server.put("timezone", TimeZone.getDefault().getID());
        server.put("timestamp_now", now);
        server.put("time_now", clock(now));
        return new JSONObject().put("user_info", info).put("server_info", server);
    }

    // ── catalog ──────────────────────────────────────────────────────────────

    /** "live", "vod" or "series" → the categories of that kind. */
    JSONArray categories(String kind) throws IOException, JSONException {
        JSONArray src = object("categories.json").optJSONArray(kind);
        JSONArray out = new JSONArray();
        for (int i = 0; src != null && i < src.length(); i++) {
            JSONObject c = src.getJSONObject(i);
            out.put(new JSONObject().put("category_id", c.optString("category_id"))
                    .put("category_name", c.optString("category_name")).put("parent_id", 0));
        }
        return out;
    }

    String categoryName(String kind, String id) throws IOException, JSONException {
        JSONObject c = first(categories(kind), "category_id", id);
        return c == null ? "" : c.optString("category_name");
    }

    static String image(String base, String icon) {
        if (icon == null || icon.isEmpty()) {
            return "";
        }
        return icon.startsWith("http://") || icon.startsWith("https://") ? icon : base + "/images/" + icon;
    }

    /** get_live_streams / get_vod_streams / get_series, all or one category (categoryId null = all). */
    JSONArray streams(String kind, String categoryId, String base) throws IOException, JSONException {
        JSONArray src = list(kind + ".json");
        JSONArray out = new JSONArray();
        long now = now();
        for (int i = 0; i < src.length(); i++) {
            JSONObject s = src.getJSONObject(i);
            String cat = s.optString("category_id");
            if (categoryId != null && !categoryId.equals(cat)) {
                continue;
            }
            JSONObject o = new JSONObject();
            o.put("num", out.length() + 1);
            o.put("name", s.optString("name"));
            long added = time(s.opt("added"), now);
            if ("series".equals(kind)) {
                o.put("series_id", s.optInt("series_id"));
                o.put("cover", image(base, s.optString("cover")));
                copy(s, o, "plot", "genre", "releaseDate", "rating");
                o.put("last_modified", String.valueOf(added > 0 ? added : now));
            } else {
                o.put("stream_type", "vod".equals(kind) ? "movie" : s.optBoolean("radio") ? "radio_streams" : "live");
                o.put("stream_id", s.optInt("stream_id"));
                o.put("stream_icon", image(base, s.optString("icon")));
                if ("vod".equals(kind)) {
                    o.put("rating", s.optString("rating"));
                    o.put("year", s.optString("year"));
                    o.put("container_extension", s.optString("ext", "mp4"));
                } else {
                    o.put("epg_channel_id", s.optString("epg_channel_id", ""));
                    // Always 0 here, so no channel offers catch-up, unlike panel channels that
                    // keep an archive.
                    o.put("tv_archive", 0);
                }
                o.put("added", String.valueOf(added > 0 ? added : now));
            }
            o.put("category_id", cat);
            o.put("category_ids", new JSONArray().put(s.optInt("category_id")));
            out.put(o);
        }
        return out;
    }

    JSONObject find(String kind, String idKey, String id) throws IOException, JSONException {
        return first(list(kind + ".json"), idKey, id);
    }

    /** The episode with this id in any series, or null. */
    JSONObject episode(String id) throws IOException, JSONException {
        JSONArray all = list("series.json");
        for (int i = 0; i < all.length(); i++) {
            JSONObject seasons = all.getJSONObject(i).optJSONObject("seasons");
            for (String season : keys(seasons)) {
                JSONObject e = first(seasons.getJSONArray(season), "id", id);
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /** The first object of a (null: none) whose key, as a string, equals value; or null. */
    private static JSONObject first(JSONArray a, String key, String value) throws JSONException {
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            if (o.optString(key).equals(value)) {
                return o;
            }
        }
        return null;
    }

    /** The keys of o, none for null. */
    static List<String> keys(JSONObject o) {
        List<String> out = new ArrayList<>();
        if (o != null) {
            o.keys().forEachRemaining(out::add);
        }
        return out;
    }

    private static void copy(JSONObject from, JSONObject to, String... keys) throws JSONException {
        for (String k : keys) {
            to.put(k, from.optString(k));
        }
    }

    private static String hms(int secs) {
        return String.format(Locale.US, "%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
    }

    private static JSONArray backdrops(JSONObject s, String base) {
        JSONArray out = new JSONArray();
        if (!s.optString("backdrop").isEmpty()) {
            out.put(image(base, s.optString("backdrop")));
        }
        return out;
    }

    /** get_vod_info: info and movie_data, or an empty info list for an unknown id, as panels do. */
    JSONObject vodInfo(String id, String base) throws IOException, JSONException {
        JSONObject m = find("vod", "stream_id", id);
        if (m == null) {
            return new JSONObject().put("info", new JSONArray()).put("movie_data", new JSONArray());
        }
        int secs = m.optInt("duration_secs");
        JSONObject info = new JSONObject();
        info.put("name", m.optString("name"));
        info.put("movie_image", image(base, m.optString("icon")));
        info.put("backdrop_path", backdrops(m, base));
        info.put("releasedate", m.optString("releasedate", m.optString("year")));
        copy(m, info, "rating", "genre", "plot", "cast", "director");
        info.put("duration_secs", secs);
        info.put("duration", hms(secs));
        JSONObject data = new JSONObject();
        data.put("stream_id", m.optInt("stream_id"));
        data.put("name", m.optString("name"));
        data.put("container_extension", m.optString("ext", "mp4"));
        data.put("category_id", m.optString("category_id"));
        return new JSONObject().put("info", info).put("movie_data", data);
    }

    /** get_series_info: info, seasons and the episodes by season number; empty lists for an unknown id. */
    JSONObject seriesInfo(String id, String base) throws IOException, JSONException {
        JSONObject s = find("series", "series_id", id);
        if (s == null) {
            return new JSONObject().put("seasons", new JSONArray()).put("info", new JSONArray()).put("episodes", new JSONArray());
        }
        JSONObject info = new JSONObject();
        info.put("name", s.optString("name"));
        info.put("cover", image(base, s.optString("cover")));
        copy(s, info, "plot", "cast", "director", "genre", "releaseDate", "rating");
        info.put("backdrop_path", backdrops(s, base));
        info.put("category_id", s.optString("category_id"));
        JSONObject episodes = new JSONObject();
        JSONArray seasonList = new JSONArray();
        JSONObject seasons = s.optJSONObject("seasons");
        for (String season : keys(seasons)) {
            JSONArray src = seasons.getJSONArray(season);
            JSONArray eps = new JSONArray();
            for (int i = 0; i < src.length(); i++) {
                JSONObject e = src.getJSONObject(i);
                int secs = e.optInt("duration_secs");
                JSONObject ep = new JSONObject();
                ep.put("id", e.optString("id"));
                ep.put("episode_num", e.optInt("episode_num", i + 1));
                ep.put("title", e.optString("title"));
                ep.put("container_extension", e.optString("ext", "mp4"));
                ep.put("season", Integer.parseInt(season));
                ep.put("info", new JSONObject().put("duration_secs", secs)
                        .put("duration", hms(secs))
                        .put("plot", e.optString("plot")));
                eps.put(ep);
            }
            episodes.put(season, eps);
            seasonList.put(new JSONObject().put("season_number", Integer.parseInt(season)).put("episode_count", eps.length())
                    .put("name", "Temporada " + season));
        }
        return new JSONObject().put("seasons", seasonList).put("info", info).put("episodes", episodes);
    }

    /**
     * get_short_epg: the channel's programmes (epg.json, keyed by stream_id) that have not ended,
     * in start order, at most limit of them; title and description in Base64.
     */
    JSONObject shortEpg(String streamId, int limit) throws IOException, JSONException {
        JSONArray src = object("epg.json").optJSONArray(streamId);
        long now = now();
        List<long[]> order = new ArrayList<>();
        for (int i = 0; src != null && i < src.length(); i++) {
            JSONObject p = src.getJSONObject(i);
            long start = time(p.opt("start"), now);
            long end = time(p.opt("end"), now);
            if (end > now) {
                order.add(new long[] {start, end, i});
            }
        }
        order.sort((a, b) -> Long.compare(a[0], b[0]));
        JSONArray out = new JSONArray();
        Base64.Encoder b64 = Base64.getEncoder();
        for (long[] o : order) {
            if (limit > 0 && out.length() >= limit) {
                break;
            }
            JSONObject p = src.getJSONObject((int) o[2]);
            JSONObject e = new JSONObject();
            e.put("id", streamId + "-" + o[0]);
            e.put("epg_id", streamId);
            e.put("title", b64.encodeToString(p.optString("title").getBytes(StandardCharsets.UTF_8)));
            e.put("lang", p.optString("lang", "pt"));
            e.put("start", clock(o[0]));
            e.put("end", clock(o[1]));
            e.put("description", b64.encodeToString(p.optString("description").getBytes(StandardCharsets.UTF_8)));
            e.put("channel_id", streamId);
            e.put("start_timestamp", String.valueOf(o[0]));
            e.put("stop_timestamp", String.valueOf(o[1]));
            out.put(e);
        }
        return new JSONObject().put("epg_listings", out);
    }

    /** get.php: an m3u_plus playlist of every live channel, movie and episode, with this user's stream URLs. */
    String m3u(String base, String user, String pass, String output) throws IOException, JSONException {
        String creds = "/" + user + "/" + pass + "/";
        StringBuilder sb = new StringBuilder("#EXTM3U\n");
        JSONArray live = list("live.json");
        for (int i = 0; i < live.length(); i++) {
            JSONObject c = live.getJSONObject(i);
            entry(sb, c.optString("epg_channel_id", ""), c.optString("name"), image(base, c.optString("icon")),
                    categoryName("live", c.optString("category_id")), base + "/live" + creds + c.optInt("stream_id") + "." + output);
        }
        JSONArray vod = list("vod.json");
        for (int i = 0; i < vod.length(); i++) {
            JSONObject m = vod.getJSONObject(i);
            entry(sb, "", m.optString("name"), image(base, m.optString("icon")), categoryName("vod", m.optString("category_id")),
                    base + "/movie" + creds + m.optInt("stream_id") + "." + m.optString("ext", "mp4"));
        }
        JSONArray series = list("series.json");
        for (int i = 0; i < series.length(); i++) {
            JSONObject s = series.getJSONObject(i);
            JSONObject seasons = s.optJSONObject("seasons");
            for (String season : keys(seasons)) {
                JSONArray eps = seasons.getJSONArray(season);
                for (int j = 0; j < eps.length(); j++) {
                    JSONObject e = eps.getJSONObject(j);
                    String name = String.format(Locale.US, "%s S%02d E%02d", s.optString("name"), Integer.parseInt(season), e.optInt("episode_num", j + 1));
                    entry(sb, "", name, image(base, s.optString("cover")), categoryName("series", s.optString("category_id")),
                            base + "/series" + creds + e.optString("id") + "." + e.optString("ext", "mp4"));
                }
            }
        }
        return sb.toString();
    }

    private static void entry(StringBuilder sb, String tvgId, String name, String logo, String group, String url) {
        sb.append("#EXTINF:-1 tvg-id=\"").append(tvgId).append("\" tvg-name=\"").append(name.replace("\"", "'"))
                .append("\" tvg-logo=\"").append(logo).append("\" group-title=\"").append(group.replace("\"", "'"))
                .append("\",").append(name).append('\n').append(url).append('\n');
    }
}
