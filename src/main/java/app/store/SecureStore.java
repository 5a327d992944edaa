/*
 * Keeps the app's saved state in one private SharedPreferences file: the session, panel,
 * preferences, favorites, watch history, DNS entry, VPN and account records. A playlist cache
 * is kept as a separate file instead. Every value is turned into JSON, encrypted with AES-GCM
 * under a single Android Keystore key, and stored as Base64, and decrypt reverses this when the
 * value is read. Readers swallow failures and fall back to an empty value, null or the caller's
 * default. Each writer reads the whole record, changes it and writes it back, so a caller never
 * edits a stored value in place.
 */
package app.store;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import app.core.HistoryEntry;
import app.core.MediaHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.ixravel.tugapro.SettingsActivity;
import pt.ixravel.tugapro.SettingsPageActivity;

/**
 * Has only static members and is never instantiated here; all state lives in the preferences file
 * and the keystore, not in fields.
 */
public abstract class SecureStore {

    /**
     * Opened everywhere with MODE_PRIVATE, so all readers and writers below share one
     * preferences file.
     */
    private static final String STORE_NAME = "tugapro_store";

    private static final String MASTER_KEY_ALIAS = "tugapro_master_key";

    private static final String SESSION_KEY = "session_enc";

    private static final String HISTORY_KEY = "history_enc";

    private static final String PANEL_KEY = "panel_enc";

    /**
     * Used as a file name under getFilesDir, not as a preferences key.
     */
    private static final String M3U_CACHE_KEY = "m3u_cache.dat";

    private static final String PREFS_KEY = "prefs_enc";

    private static final String FAVORITES_KEY = "favorites_enc";

    private static final String DNS_KEY = "res_enc";

    private static final String VPN_KEY = "vpn_enc";

    /**
     * A null playlist is stored as an encrypted empty string, so readM3uCache later returns "" for
     * it.
     */
    public static void saveM3uCache(Context ctx, String m3u) {
        if (m3u == null) {
            m3u = "";
        }
        try {
            String blob = encrypt(m3u);
            // encrypt returns "" only on failure, so this stops a failed encryption of real
            // content from overwriting a good cache file with nothing.
            if (blob.isEmpty() && !m3u.isEmpty()) {
                return;
            }
            try (FileOutputStream fos = new FileOutputStream(new File(ctx.getFilesDir(), M3U_CACHE_KEY))) {
                fos.write(blob.getBytes("UTF-8"));
            }
        } catch (Exception e) {
        }
    }

    public static void savePanel(Context ctx, String panel) {
        ctx.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE).edit().putString(PANEL_KEY, encrypt(panel)).apply();
    }

    public static void savePrefs(Context ctx, JSONObject prefs) {
        ctx.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE).edit().putString(PREFS_KEY, encrypt(prefs.toString())).apply();
    }

    /**
     * Keeps a single DNS entry (host, address, expiry in ms) under short keys "h", "a" and "e";
     * each call replaces the previous one, and getDnsEntry reads it back.
     */
    public static void saveDnsEntry(Context ctx, String host, String address, long expiryMs) {
        try {
            JSONObject rec = new JSONObject();
            rec.put("h", host);
            rec.put("a", address);
            rec.put("e", expiryMs);
            ctx.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE).edit().putString(DNS_KEY, encrypt(rec.toString())).apply();
        } catch (Exception e) {
        }
    }

    /**
     * The one-time legacy cleanup runs before the write so that it can never remove data written
     * after it.
     */
    public static void saveSession(Context ctx, String username, String password, String mode) {
        migrateLegacyData(ctx);
        try {
            JSONObject session = new JSONObject();
            session.put("username", username);
            session.put("password", password);
            session.put("mode", mode == null ? "xtream" : mode);
            ctx.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE).edit().putString(SESSION_KEY, encrypt(session.toString())).apply();
        } catch (Exception e) {
        }
    }

    /**
     * An empty config returns early, so any VPN record already stored stays as it is; a null
     * user is stored as "".
     */
    public static void saveVpn(Context ctx, String user, String config) {
        if (config == null || config.isEmpty()) {
            return;
        }
        try {
            JSONObject o = new JSONObject();
            o.put("user", user == null ? "" : user);
            o.put("cfg", config);
            ctx.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE).edit().putString(VPN_KEY, encrypt(o.toString())).apply();
        } catch (Exception e) {
        }
    }

    /**
     * Reloads the full prefs object, sets one key and re-encrypts the whole object; a null value
     * is stored as "", which getPrefString then treats as absent.
     */
    public static void setPrefString(Context ctx, String key, String val) {
        try {
            JSONObject p = getPrefs(ctx);
            p.put(key, val == null ? "" : val);
            savePrefs(ctx, p);
        } catch (Exception e) {
        }
    }

    public static void setPrefBoolean(Context ctx, String key, boolean val) {
        try {
            JSONObject p = getPrefs(ctx);
            p.put(key, val);
            savePrefs(ctx, p);
        } catch (Exception e) {
        }
    }

    /**
     * Removes every stored item that matches both kind and streamId, and appends the item only
     * when none matched. Example: with [{kind:"live",streamId:"5"}], toggling that pair gives [],
     * and toggling it again appends it back at the end.
     */
    public static void toggleFavorite(Context ctx, JSONObject item) {
        JSONArray arr = getFavorites(ctx);
        String kind = item.optString("kind");
        String sid = item.optString("streamId");
        JSONArray next = new JSONArray();
        boolean found = false;
        for (int i = 0; i < arr.length(); ++i) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null && kind.equals(o.optString("kind")) && sid.equals(o.optString("streamId"))) {
                found = true;
                continue;
            }
            next.put(o);
        }
        if (!found) {
            next.put(item);
        }
        ctx.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE).edit().putString(FAVORITES_KEY, encrypt(next.toString())).apply();
    }

    /**
     * Updates an existing history entry in place, found by key and then by name, without
     * reordering it; only an entry with no match is pushed through addToRecents. An empty id
     * returns before the history is read at all.
     */
    public static void upsertWatchProgress(Context ctx, HistoryEntry progressEntry, long positionMs, long durationMs, boolean sync) {
        if (progressEntry.id == null || progressEntry.id.isEmpty()) {
            return;
        }
        ArrayList<HistoryEntry> history = getHistory(ctx);
        long now = System.currentTimeMillis();
        // This lookup feeds only the zero-position guard below; the update path searches the list
        // again.
        HistoryEntry match = MediaHelpers.findEntryByKey(history, progressEntry.kind, progressEntry.id);
        if (match == null && progressEntry.name != null && !progressEntry.name.isEmpty()) {
            match = MediaHelpers.findEntryByName(history, progressEntry.kind, progressEntry.name);
        }
        // a zero position must not wipe stored progress that is not near the end
        boolean hasProgress = match != null && positionMs <= 0 && match.pos > 0 && !MediaHelpers.isNearEnd(match.pos, match.dur);
        boolean shouldSave = !hasProgress;
        if (!hasProgress) {
            // Matches on entry.key() against kind + "|" + id, so the kind has to be equal as well
            // as the id.
            String targetKey = progressEntry.kind + "|" + progressEntry.id;
            boolean updated = false;
            for (HistoryEntry entry : history) {
                if (!entry.key().equals(targetKey)) {
                    continue;
                }
                entry.pos = positionMs;
                // A zero or negative duration keeps the stored duration, while the position is
                // always overwritten.
                if (durationMs > 0) {
                    entry.dur = durationMs;
                }
                entry.ts = now;
                updated = true;
                break;
            }
            if (!updated && progressEntry.name != null && !progressEntry.name.isEmpty()) {
                HistoryEntry nameMatch = MediaHelpers.findEntryByName(history, progressEntry.kind, progressEntry.name);
                if (nameMatch != null) {
                    nameMatch.pos = positionMs;
                    if (durationMs > 0) {
                        nameMatch.dur = durationMs;
                    }
                    nameMatch.ts = now;
                    updated = true;
                }
            }
            if (!updated && progressEntry.id != null && !progressEntry.id.isEmpty()) {
                // Null text fields become "" so that saveHistory writes strings and not missing
                // JSON values.
                HistoryEntry created = new HistoryEntry();
                created.kind = progressEntry.kind == null ? "" : progressEntry.kind;
                created.id = progressEntry.id;
                created.name = progressEntry.name == null ? "" : progressEntry.name;
                created.icon = progressEntry.icon == null ? "" : progressEntry.icon;
                created.url = progressEntry.url == null ? "" : progressEntry.url;
                created.ext = progressEntry.ext == null ? "" : progressEntry.ext;
                created.pos = positionMs;
                created.dur = durationMs;
                created.ts = now;
                // The order of the new list comes from addToRecents; it is copied back into
                // history because saveHistory writes that list.
                ArrayList<HistoryEntry> recentFirst = MediaHelpers.addToRecents(history, created);
                history.clear();
                history.addAll(recentFirst);
            } else if (!updated) {
                shouldSave = false;
            }
        }
        if (shouldSave) {
            saveHistory(ctx, history, sync);
        }
    }

    /**
     * Passes position 0, so an entry that already has progress short of the end keeps it; it is
     * saved with apply.
     */
    public static void addHistory(Context ctx, String kind, String streamId, String name, long millis) {
        HistoryEntry progressEntry = new HistoryEntry();
        progressEntry.kind = kind == null ? "" : kind;
        progressEntry.id = streamId == null ? "" : streamId;
        progressEntry.name = name == null ? "" : name;
        upsertWatchProgress(ctx, progressEntry, 0, millis, false);
    }

    /**
     * Passes sync as true, which saveHistory uses to choose commit, so the progress is
     * on disk before this returns.
     */
    public static void addHistoryWithProgress(Context ctx, String kind, String streamId, String name, long positionMs, long durationMs) {
        HistoryEntry progressEntry = new HistoryEntry();
        progressEntry.kind = kind == null ? "" : kind;
        progressEntry.id = streamId == null ? "" : streamId;
        progressEntry.name = name == null ? "" : name;
        upsertWatchProgress(ctx, progressEntry, positionMs, durationMs, true);
    }

    /**
     * A null kind keeps every entry, so the history is written back unchanged; otherwise only
     * entries whose kind differs are kept.
     */
    public static void removeHistory(SettingsActivity ctx, String kind) {
        ArrayList<HistoryEntry> next = new ArrayList<>();
        for (HistoryEntry it : getHistory(ctx)) {
            if (kind == null || !kind.equals(it.kind)) {
                next.add(it);
            }
        }
        saveHistory(ctx, next, false);
    }

    public static void clearM3uCache(Context ctx) {
        try {
            File file = new File(ctx.getFilesDir(), M3U_CACHE_KEY);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Removes the session, the playlist keys, the DNS entry and VPN records, then deletes the cache
     * file. Prefs, history, favorites, panel and account data are left as they are.
     */
    public static void clearSession(Activity a) {
        a.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE).edit().remove(SESSION_KEY).remove("playlists_enc").remove("active_id").remove(DNS_KEY).remove(VPN_KEY).apply();
        clearM3uCache(a);
    }

    /**
     * Loads the AndroidKeyStore and returns the existing key under the alias, or on first use
     * creates an AES-256 key for GCM with no padding, to encrypt and decrypt. Every
     * encrypt and decrypt call goes through here, so all blobs depend on this one key.
     */
    private static SecretKey getMasterKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(MASTER_KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) ks.getEntry(MASTER_KEY_ALIAS, null)).getSecretKey();
        }
        KeyGenerator keyGen = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        keyGen.init(new KeyGenParameterSpec.Builder(MASTER_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build());
        return keyGen.generateKey();
    }

    /**
     * Any missing, undecryptable or unparsable record gives "", so callers cannot tell "no
     * account" from "unreadable".
     */
    public static String getAccountExpiry(Context ctx) {
        try {
            String json = decrypt(ctx.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE).getString("account_enc", ""));
            if (json.isEmpty()) {
                return "";
            }
            JSONObject o = new JSONObject(json);
            return o.optString("exp", "");
        } catch (Exception e) {
            return "";
        }
    }

    public static JSONArray getFavorites(Context ctx) {
        try {
            String json = decrypt(ctx.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE).getString(FAVORITES_KEY, ""));
            return json.isEmpty() ? new JSONArray() : new JSONArray(json);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Any kind other than "vod" or "series", null included, maps to "hidden_live". The set drops
     * empty ids and duplicates and keeps the stored order.
     */
    public static LinkedHashSet<String> getHiddenStreamIds(Activity ctx, String kind) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        try {
            JSONObject p = getPrefs(ctx);
            String key = "vod".equals(kind) ? "hidden_vod" : ("series".equals(kind) ? "hidden_series" : "hidden_live");
            JSONArray arr = p.optJSONArray(key);
            if (arr != null) {
                for (int i = 0; i < arr.length(); ++i) {
                    String sid = arr.optString(i, "");
                    if (!sid.isEmpty()) {
                        out.add(sid);
                    }
                }
            }
        } catch (Exception e) {
        }
        return out;
    }

    /**
     * Entries with an empty id are skipped and a missing kind becomes "live". If an element is not
     * an object, parsing stops there and the entries read so far are returned.
     */
    public static ArrayList<HistoryEntry> getHistory(Context ctx) {
        ArrayList<HistoryEntry> items = new ArrayList<>();
        try {
            String json = decrypt(ctx.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE).getString(HISTORY_KEY, ""));
            if (json.isEmpty()) {
                return items;
            }
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); ++i) {
                JSONObject o = arr.getJSONObject(i);
                HistoryEntry it = new HistoryEntry();
                it.kind = o.optString("kind", "live");
                it.id = o.optString("id", "");
                it.name = o.optString("name", "");
                it.icon = o.optString("icon", "");
                it.url = o.optString("url", "");
                it.ext = o.optString("ext", "");
                it.pos = o.optLong("pos", 0L);
                it.dur = o.optLong("dur", 0L);
                it.ts = o.optLong("ts", 0L);
                if (!it.id.isEmpty()) {
                    items.add(it);
                }
            }
        } catch (Exception e) {
        }
        return items;
    }

    /**
     * Reads the file in 8 KB chunks until read returns 0 or less, then trims and decrypts; a
     * missing file or any failure gives "".
     */
    public static String readM3uCache(Context ctx) {
        try {
            File file = new File(ctx.getFilesDir(), M3U_CACHE_KEY);
            if (!file.exists()) {
                return "";
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (FileInputStream fis = new FileInputStream(file)) {
                byte[] buf = new byte[8192];
                while (true) {
                    int n = fis.read(buf);
                    if (n <= 0) {
                        break;
                    }
                    bos.write(buf, 0, n);
                }
            }
            return decrypt(new String(bos.toByteArray(), "UTF-8").trim());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getPanel(Context ctx) {
        try {
            return decrypt(ctx.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE).getString(PANEL_KEY, ""));
        } catch (Exception e) {
            return "";
        }
    }

    public static JSONObject getPrefs(Context ctx) {
        try {
            String json = decrypt(ctx.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE).getString(PREFS_KEY, ""));
            return json.isEmpty() ? new JSONObject() : new JSONObject(json);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Returns [address, expiry in ms as a decimal string, host], or null when there is no record
     * or its address is empty.
     */
    public static String[] getDnsEntry(Context ctx) {
        try {
            String json = decrypt(ctx.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE).getString(DNS_KEY, ""));
            if (json.isEmpty()) {
                return null;
            }
            JSONObject o = new JSONObject(json);
            String a = o.optString("a", "");
            if (a.isEmpty()) {
                return null;
            }
            return new String[]{a, String.valueOf(o.optLong("e", 0L)), o.optString("h", "")};
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns a session only when both a username and a non-empty server URL from MediaHelpers
     * exist; the password may be empty and the mode defaults to "xtream".
     */
    public static CatalogSource getSession(Context ctx) {
        migrateLegacyData(ctx);
        try {
            String json = decrypt(ctx.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE).getString(SESSION_KEY, ""));
            if (json.isEmpty()) {
                return null;
            }
            JSONObject o = new JSONObject(json);
            String username = o.optString("username", "");
            String password = o.optString("password", "");
            if (username.isEmpty()) {
                return null;
            }
            String server = MediaHelpers.getServerUrl(ctx);
            if (server != null && !server.isEmpty()) {
                CatalogSource session = new CatalogSource();
                session.server = server;
                session.username = username;
                session.password = password;
                session.type = o.optString("mode", "xtream");
                return session;
            }
        } catch (Exception e) {
        }
        return null;
    }

    // stored blob is Base64 of the 12-byte IV followed by the GCM ciphertext
    private static String decrypt(String blob) {
        if (blob == null || blob.isEmpty()) {
            return "";
        }
        try {
            byte[] data = Base64.decode(blob, Base64.NO_WRAP);
            byte[] iv = new byte[12];
            System.arraycopy(data, 0, iv, 0, 12);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, getMasterKey(), new GCMParameterSpec(128, iv));
            byte[] plain = cipher.doFinal(data, 12, data.length - 12);
            return new String(plain, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * sync selects commit, which writes before returning, over apply, which writes in the
     * background.
     */
    private static void saveHistory(Context ctx, ArrayList<HistoryEntry> items, boolean sync) {
        try {
            JSONArray arr = new JSONArray();
            for (HistoryEntry it : items) {
                JSONObject o = new JSONObject();
                o.put("kind", it.kind);
                o.put("id", it.id);
                o.put("name", it.name);
                o.put("icon", it.icon);
                o.put("url", it.url);
                o.put("ext", it.ext);
                o.put("pos", it.pos);
                o.put("dur", it.dur);
                o.put("ts", it.ts);
                arr.put(o);
            }
            SharedPreferences.Editor editor = ctx.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE).edit().putString(HISTORY_KEY, encrypt(arr.toString()));
            if (sync) {
                editor.commit();
            } else {
                editor.apply();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The cipher chooses the IV itself, and the IV is written before the
     * ciphertext so decrypt can split them at byte 12. Any failure returns "", which the readers
     * treat as no data.
     */
    private static String encrypt(String plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getMasterKey());
            byte[] iv = cipher.getIV();
            byte[] enc = cipher.doFinal(plain.getBytes("UTF-8"));
            byte[] out = new byte[iv.length + enc.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(enc, 0, out, iv.length, enc.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Looks up by kind and id first, and falls back to kind and name only when a non-empty name is
     * given; null means no match.
     */
    public static HistoryEntry findHistoryItem(Context ctx, String kind, String streamId, String name) {
        ArrayList<HistoryEntry> history = getHistory(ctx);
        HistoryEntry match = MediaHelpers.findEntryByKey(history, kind, streamId);
        if (match == null && name != null && !name.isEmpty()) {
            match = MediaHelpers.findEntryByName(history, kind, name);
        }
        return match;
    }

    public static boolean isFavorite(Context ctx, String kind, String streamId) {
        JSONArray arr = getFavorites(ctx);
        for (int i = 0; i < arr.length(); ++i) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null && kind.equals(o.optString("kind")) && streamId.equals(o.optString("streamId"))) {
                return true;
            }
        }
        return false;
    }

    public static String[] getVpnConfig(Context ctx) {
        try {
            String json = decrypt(ctx.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE).getString(VPN_KEY, ""));
            if (json.isEmpty()) {
                return null;
            }
            JSONObject o = new JSONObject(json);
            String cfg = o.optString("cfg", "");
            return cfg.isEmpty() ? null : new String[]{o.optString("user", ""), cfg};
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs at most once per install: the two legacy keys are removed and the flag is set in the
     * same edit, so later calls return at the first check.
     */
    public static void migrateLegacyData(Context ctx) {
        SharedPreferences store = ctx.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        if (store.getBoolean("migrated_v11", false)) {
            return;
        }
        store.edit().remove("playlists_enc").remove("active_id").putBoolean("migrated_v11", true).apply();
    }

    /**
     * The lock counts as on only when a PIN hash is stored and "pinEnabled" is not set to false;
     * if that flag is missing it is treated as true.
     */
    public static boolean isPinLockEnabled(Context ctx) {
        JSONObject prefs = getPrefs(ctx);
        String hash = prefs.optString("pinHash", "");
        return !hash.isEmpty() && getPrefBoolean(ctx, "pinEnabled", true);
    }

    /**
     * Returns [hash, salt], with the salt "" if missing, or null when no hash is stored.
     */
    public static String[] getPinHashAndSalt(Context ctx) {
        JSONObject prefs = getPrefs(ctx);
        String hash = prefs.optString("pinHash", "");
        if (hash.isEmpty()) {
            return null;
        }
        return new String[]{hash, prefs.optString("pinSalt", "")};
    }

    /**
     * A missing key returns the default; a value that is present but cannot be read as a boolean
     * also falls back to it through optBoolean.
     */
    public static boolean getPrefBoolean(Context ctx, String key, boolean def) {
        JSONObject p = getPrefs(ctx);
        if (!p.has(key)) {
            return def;
        }
        return p.optBoolean(key, def);
    }

    /**
     * A stored empty string counts as unset. Example: "theme" stored as "" with def "dark" returns
     * "dark".
     */
    public static String getPrefString(Context ctx, String key, String def) {
        String val = getPrefs(ctx).optString(key, "");
        return val.isEmpty() ? def : val;
    }

    /**
     * Sets the caller's entry timestamp as a side effect. A zero position takes the position and
     * duration of the matching stored entry, so reopening an item keeps its progress. The list is
     * saved with commit.
     */
    public static void saveHistoryItem(Context ctx, HistoryEntry entry) {
        entry.ts = System.currentTimeMillis();
        ArrayList<HistoryEntry> items = getHistory(ctx);
        HistoryEntry existing = MediaHelpers.findEntryByKey(items, entry.kind, entry.id);
        if (existing == null) {
            existing = MediaHelpers.findEntryByName(items, entry.kind, entry.name);
        }
        if (existing != null && entry.pos == 0) {
            entry.pos = existing.pos;
            entry.dur = existing.dur;
        }
        ArrayList<HistoryEntry> next = MediaHelpers.addToRecents(items, entry);
        saveHistory(ctx, next, true);
    }

    public static void saveAccount(Context ctx, String exp, String mode) {
        try {
            JSONObject o = new JSONObject();
            o.put("exp", exp == null ? "" : exp);
            o.put("mode", mode == null ? "" : mode);
            ctx.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE).edit().putString("account_enc", encrypt(o.toString())).apply();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the whole hidden list for the kind, using the same kind-to-key mapping as
     * getHiddenStreamIds, and keeps the set's order.
     */
    public static void setHiddenStreamIds(SettingsPageActivity ctx, String kind, LinkedHashSet<String> ids) {
        try {
            JSONObject p = getPrefs(ctx);
            JSONArray arr = new JSONArray();
            Iterator<String> it = ids.iterator();
            while (it.hasNext()) {
                arr.put(it.next());
            }
            String key = "vod".equals(kind) ? "hidden_vod" : ("series".equals(kind) ? "hidden_series" : "hidden_live");
            p.put(key, arr);
            savePrefs(ctx, p);
        } catch (Exception e) {
        }
    }
}
