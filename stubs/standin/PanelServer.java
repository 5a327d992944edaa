/*
 * Stand-in for the IPTV line's panel and the app's own backend: a loopback HTTP server
 * (com.sun.net.httpserver) that computes every answer from a data folder (see PanelData) and the
 * request. Panel: player_api.php, get.php, /live|movie|series/U/P/ID.EXT with Range, HLS playlists,
 * images. Backend: the app config (GET /), POST /vpnpropria/config, the update APK under /media/.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests pass through one routing method that dispatches on the raw path, checks the line
 * through PanelData login and active status, and answers with JSON, playlists or file bytes; any
 * exception becomes a 500. A stream marked redirect is sent once to the same path under /lb, which
 * the pattern accepts without redirecting again. A movie or episode asked for as m3u8 with
 * subtitles gets a master playlist whose /hls URLs are resolved again by hlsPart. Registered VPN
 * device ids live only in memory, so a restart forgets them. baseUrl is null until start has run,
 * and a null reply body always turns into an empty 404.
 */
public final class PanelServer {
    private static final Pattern MEDIA = Pattern.compile("/(lb/)?(live|movie|series)/([^/]+)/([^/]+)/([^/.]+)\\.([A-Za-z0-9]+)");
    private static final Pattern HLS = Pattern.compile("/hls/(live|movie|series)/([^/]+)/([^/]+)/([^/]+)/(video|sub(\\d+))\\.m3u8");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final PanelData data;
    private final int port;
    /** VPN devices registered per user (user name → device ids), kept while the server runs. */
    private final Map<String, Set<String>> devices = new ConcurrentHashMap<>();
    private HttpServer http;
    private ExecutorService pool;
    private String rootUrl;

    public PanelServer(File dataDir, int port) {
        this.data = new PanelData(dataDir);
        this.port = port;
    }

    public synchronized void start() throws IOException {
        if (!data.dir.isDirectory()) {
            throw new FileNotFoundException("no data folder " + data.dir);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "panel-standin");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        rootUrl = "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT", the IPv4 loopback address the server listens on. */
    public String baseUrl() {
        return rootUrl;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
            http = null;
        }
    }

    public static void main(String[] args) throws IOException {
        PanelServer s = new PanelServer(new File(args.length > 0 ? args[0] : "stubs/standin/data"), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        s.start();
        System.out.println(s.baseUrl());
    }

    // ── routing ──────────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod();
            Matcher m;
            if (path.equals("/player_api.php")) {
                playerApi(ex, params(ex));
            } else if (path.equals("/get.php")) {
                playlist(ex, params(ex));
            } else if ((m = MEDIA.matcher(path)).matches()) {
                media(ex, m);
            } else if ((m = HLS.matcher(path)).matches()) {
                hlsPart(ex, m);
            } else if (path.startsWith("/media/")) {
                sendFile(ex, data.file("media", decode(path.substring(7))));
            } else if (path.startsWith("/images/")) {
                sendFile(ex, data.file("images", decode(path.substring(8))));
            } else if (path.equals("/vpnpropria/config") && method.equals("POST")) {
                vpnConfig(ex);
            } else if (path.equals("/") && !method.equals("POST")) {
                appConfig(ex);
            } else {
                send(ex, 404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain", String.valueOf(e));
            } catch (IOException headersAlreadySent) {
                // the answer had begun; closing it is all that is left
            }
        } finally {
            ex.close();
        }
    }

    /** The base URL as the client reached it (Host header), so URLs in answers point back here. */
    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null || host.isEmpty() ? baseUrl() : "http://" + host;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** Query parameters, plus form fields of a POST body. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> out = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        String body = ex.getRequestMethod().equals("POST") ? new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8) : "";
        for (String part : ((q == null ? "" : q) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    // ── panel ────────────────────────────────────────────────────────────────

    private void playerApi(HttpExchange ex, Map<String, String> p) throws Exception {
        JSONObject u = data.login(p.get("username"), p.get("password"));
        // Unknown user, wrong password, or a line that is only served as M3U: the API refuses.
        if (u == null || u.optBoolean("m3u_only")) {
            send(ex, 401, "application/json", new JSONObject().put("user_info", new JSONObject().put("auth", 0)).toString());
            return;
        }
        String action = p.get("action");
        String base = base(ex);
        // With no action, or with a line that is not active, the panel answers with the account.
        if (action == null || !PanelData.active(u)) {
            send(ex, 200, "application/json", data.account(u, ex.getLocalAddress().getHostString(), ex.getLocalAddress().getPort()).toString());
            return;
        }
        String category = p.get("category_id");
        Object answer;
        switch (action) {
            case "get_live_categories": answer = data.categories("live"); break;
            case "get_vod_categories": answer = data.categories("vod"); break;
            case "get_series_categories": answer = data.categories("series"); break;
            case "get_live_streams": answer = data.streams("live", category, base); break;
            case "get_vod_streams": answer = data.streams("vod", category, base); break;
            case "get_series": answer = data.streams("series", category, base); break;
            case "get_vod_info": answer = data.vodInfo(String.valueOf(p.get("vod_id")), base); break;
            case "get_series_info": answer = data.seriesInfo(String.valueOf(p.get("series_id")), base); break;
            case "get_short_epg":
                answer = data.shortEpg(String.valueOf(p.get("stream_id")), p.containsKey("limit") ? Integer.parseInt(p.get("limit")) : 4);
                break;
            default: answer = new JSONArray();
        }
        send(ex, 200, "application/json", answer.toString());
    }

    private void playlist(HttpExchange ex, Map<String, String> p) throws Exception {
        JSONObject u = data.login(p.get("username"), p.get("password"));
        if (u == null) {
            send(ex, 401, "application/json", new JSONObject().put("login", false).toString());
            return;
        }
        if (!PanelData.active(u)) {
            send(ex, 403, "application/json", new JSONObject().put("login", false).put("message", "Account " + PanelData.status(u).toLowerCase()).toString());
            return;
        }
        String output = "ts".equals(p.getOrDefault("output", "ts")) ? "ts" : "m3u8";
        String text = data.m3u(base(ex), u.optString("username"), u.optString("password"), output);
        if (!"m3u_plus".equals(p.get("type"))) {
            // Plain m3u: the same entries without the attributes.
            text = text.replaceAll("#EXTINF:-1 [^\\n]*?\",", "#EXTINF:-1,");
        }
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"tv_channels_" + u.optString("username") + ".m3u\"");
        send(ex, 200, "audio/x-mpegurl", text);
    }

    /** The catalog entry (channel, movie or episode) a stream path names, or null. */
    private JSONObject item(String kind, String id) throws Exception {
        switch (kind) {
            case "live": return data.find("live", "stream_id", id);
            case "movie": return data.find("vod", "stream_id", id);
            default: return data.episode(id);
        }
    }

    /** /live|movie|series/U/P/ID.EXT: 401 for a refused line, 404 for an unknown id, a redirect where the data says so, else the media. */
    private void media(HttpExchange ex, Matcher m) throws Exception {
        boolean redirected = m.group(1) != null;
        String kind = m.group(2);
        String user = decode(m.group(3));
        String pass = decode(m.group(4));
        String id = m.group(5);
        String ext = m.group(6);
        JSONObject u = data.login(user, pass);
        if (u == null || !PanelData.active(u)) {
            send(ex, 401, "text/plain", "");
            return;
        }
        JSONObject item = item(kind, id);
        if (item == null) {
            send(ex, 404, "text/plain", "");
            return;
        }
        if (item.optBoolean("redirect") && !redirected) {
            ex.getResponseHeaders().set("Location", base(ex) + "/lb" + ex.getRequestURI().getRawPath());
            send(ex, 302, "text/plain", "");
            return;
        }
        File f = data.file("media", item.optString("file"));
        if (f != null && ext.equals("m3u8")) {
            String prefix = base(ex) + "/hls/" + kind + "/" + m.group(3) + "/" + m.group(4) + "/" + id + "/";
            JSONArray subs = item.optJSONArray("subtitles");
            if (subs == null || subs.length() == 0) {
                send(ex, 200, "application/vnd.apple.mpegurl", mediaPlaylist(ex, kind, item.optString("file"), item.optInt("segment_secs", 10)));
                return;
            }
            StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
            for (int i = 0; i < subs.length(); i++) {
                JSONObject s = subs.getJSONObject(i);
                sb.append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"").append(s.optString("name")).append("\",LANGUAGE=\"")
                        .append(s.optString("language")).append("\",DEFAULT=").append(i == 0 ? "YES" : "NO").append(",AUTOSELECT=YES,FORCED=")
                        .append(s.optBoolean("forced") ? "YES" : "NO").append(",URI=\"").append(prefix).append("sub").append(i).append(".m3u8\"\n");
            }
            sb.append("#EXT-X-STREAM-INF:BANDWIDTH=800000,SUBTITLES=\"subs\"\n").append(prefix).append("video.m3u8\n");
            send(ex, 200, "application/vnd.apple.mpegurl", sb.toString());
            return;
        }
        if (!kind.equals("live") || f == null) {
            // a movie or an episode lasts its duration_secs (the libVLC stand-in reads at that pace)
            if (item.optInt("duration_secs") > 0) ex.getResponseHeaders().set("X-Content-Duration", String.valueOf(item.optInt("duration_secs")));
            sendFile(ex, f);
            return;
        }
        // A panel's live channel is an endless stream: the file over and over, no length, no end.
        byte[] bytes = Files.readAllBytes(f.toPath());
        ex.getResponseHeaders().set("Content-Type", mime(f.getName()));
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            while (true) out.write(bytes);
        } catch (IOException closedByClient) {
            // the player stopped
        }
    }

    /** An HLS media playlist of one segment, the data's media file; live playlists have no end tag. */
    private String mediaPlaylist(HttpExchange ex, String kind, String file, int secs) throws IOException {
        if (data.file("media", file) == null) {
            return null;
        }
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + secs + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:" + secs + ".0,\n"
                + base(ex) + "/media/" + file + "\n" + (kind.equals("live") ? "" : "#EXT-X-ENDLIST\n");
    }

    /** /hls/KIND/U/P/ID/video.m3u8 or subN.m3u8, named by the master playlist. */
    private void hlsPart(HttpExchange ex, Matcher m) throws Exception {
        JSONObject u = data.login(decode(m.group(2)), decode(m.group(3)));
        if (u == null || !PanelData.active(u)) {
            send(ex, 401, "text/plain", "");
            return;
        }
        JSONObject item = item(m.group(1), m.group(4));
        JSONArray subs = item == null ? null : item.optJSONArray("subtitles");
        int sub = subs == null || m.group(6) == null ? -1 : Integer.parseInt(m.group(6));
        String file = item == null ? null : m.group(6) == null ? item.optString("file")
                : sub >= 0 && sub < subs.length() ? subs.getJSONObject(sub).optString("file") : null;
        String text = file == null ? null : mediaPlaylist(ex, m.group(1), file, item.optInt("segment_secs", 10));
        if (text == null) {
            send(ex, 404, "text/plain", "");
        } else {
            send(ex, 200, "application/vnd.apple.mpegurl", text);
        }
    }

    // ── backend ──────────────────────────────────────────────────────────────

    /** The app config from config.json; its "apk" file under media/ becomes the download "url". */
    private void appConfig(HttpExchange ex) throws Exception {
        JSONObject cfg = data.object("config.json");
        String apk = cfg.optString("apk", "");
        cfg.remove("apk");
        if (data.file("media", apk) != null) {
            cfg.put("url", base(ex) + "/media/" + apk);
        }
        send(ex, 200, "application/json", cfg.toString());
    }

    /**
     * {username, password, device_id} → the user's wg-quick config. 401 for a wrong user or
     * password, 403 for a line that is not active, has no VPN, or whose device limit is reached.
     */
    private void vpnConfig(HttpExchange ex) throws Exception {
        JSONObject req;
        try {
            req = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 400, "application/json", new JSONObject().put("error", "bad request").toString());
            return;
        }
        JSONObject u = data.login(req.optString("username", null), req.optString("password", null));
        String device = req.optString("device_id", "");
        if (u == null) {
            send(ex, 401, "application/json", new JSONObject().put("error", "invalid credentials").toString());
            return;
        }
        JSONObject vpn = u.optJSONObject("vpn");
        if (!PanelData.active(u) || vpn == null) {
            send(ex, 403, "application/json", new JSONObject().put("error", vpn == null ? "no vpn for this line" : "account " + PanelData.status(u).toLowerCase()).toString());
            return;
        }
        if (device.isEmpty()) {
            send(ex, 400, "application/json", new JSONObject().put("error", "device_id missing").toString());
            return;
        }
        Set<String> known = devices.computeIfAbsent(u.optString("username"), k -> new LinkedHashSet<>());
        synchronized (known) {
            if (!known.contains(device) && known.size() >= vpn.optInt("max_devices", 1)) {
                send(ex, 403, "application/json", new JSONObject().put("error", "device limit reached").toString());
                return;
            }
            known.add(device);
        }
        JSONObject srv = data.object("vpn.json");
        String text = "[Interface]\nPrivateKey = " + vpn.optString("private_key") + "\nAddress = " + vpn.optString("address")
                + "\nDNS = " + srv.optString("dns") + "\n\n[Peer]\nPublicKey = " + srv.optString("public_key")
                + "\nEndpoint = " + ex.getLocalAddress().getAddress().getHostAddress() + ":" + srv.optInt("port", 51820)
                + "\nAllowedIPs = " + srv.optString("allowed_ips", "0.0.0.0/0") + "\nPersistentKeepalive = " + srv.optInt("keepalive", 25) + "\n";
        send(ex, 200, "text/plain", text);
    }

    // ── replies ──────────────────────────────────────────────────────────────

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        if (body == null) {
            code = 404;
            body = "";
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head || b.length == 0 ? -1 : b.length);
        if (!head && b.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        }
    }

    private static String mime(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "ts": return "video/mp2t";
            case "mp4": return "video/mp4";
            case "mkv": return "video/x-matroska";
            case "mp3": return "audio/mpeg";
            case "aac": return "audio/aac";
            case "vtt": return "text/vtt";
            case "srt": return "application/x-subrip";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "apk": return "application/vnd.android.package-archive";
            default: return "application/octet-stream";
        }
    }

    /** A file, whole (200) or the byte range asked for (206 with Content-Range; 416 if outside it). */
    private static void sendFile(HttpExchange ex, File f) throws IOException {
        if (f == null) {
            send(ex, 404, "text/plain", "");
            return;
        }
        long size = f.length();
        long from = 0;
        long to = size - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                from = Math.max(0, size - Long.parseLong(m.group(2)));
            } else {
                from = Long.parseLong(m.group(1));
                to = m.group(2).isEmpty() ? size - 1 : Math.min(size - 1, Long.parseLong(m.group(2)));
            }
            if (from >= size || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                send(ex, 416, "text/plain", "");
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        ex.getResponseHeaders().set("Content-Type", mime(f.getName()));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long len = to - from + 1;
        if (ex.getRequestMethod().equals("HEAD") || len <= 0) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(Math.max(len, 0)));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, len);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[16384];
            while (len > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, len));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                len -= n;
            }
        } catch (IOException closedByClient) {
            // the player may stop reading part-way
        }
    }
}
