/*
 * Holds one catalog entry as public string fields and converts it to and from a flat JSONObject.
 * Both constructors leave every field non-null, and toJson also writes an empty string for any
 * optional field later set to null. The id travels under the key streamId. The added field is
 * neither written nor read, so it is empty after a round trip through toJson and fromJson.
 */
package app.store;

import org.json.JSONObject;

/**
 * A single catalog entry (live / vod / series). Serializes to a flat JSONObject.
 */
public final class CatalogItem {
    public String kind;
    public String id;
    public String name;
    public String icon;
    public String ext;
    public String group;
    public String url;
    public String year;
    public String rating;
    public String added;   // unix seconds as string

    public CatalogItem() {
        kind = "live"; id = ""; name = ""; icon = ""; ext = "";
        group = ""; url = ""; year = ""; rating = ""; added = "";
    }

    public CatalogItem(String kind, String id, String name, String icon) {
        this.ext = ""; this.group = ""; this.url = ""; this.year = ""; this.rating = ""; this.added = "";
        this.kind = kind; this.id = id; this.name = name; this.icon = icon;
    }

    /** Portuguese display label for the item kind. */
    public final String kindLabel() {
        // Any kind other than vod or series, including null, gets the live label.
        if ("vod".equals(this.kind)) return "Filmes";
        if ("series".equals(this.kind)) return "Séries";
        return "Direto";
    }

    /** Serializes this item to a flat JSONObject; returns an empty one on failure. */
    public final JSONObject toJson() {
        // JSONObject.put declares JSONException, so the failure is caught here and callers get an
        // empty object instead.
        try {
            JSONObject o = new JSONObject();
            o.put("kind", this.kind);
            o.put("streamId", this.id);
            o.put("name", this.name);
            // Only the optional fields are null-guarded; kind, id and name are put as they are.
            o.put("icon", this.icon == null ? "" : this.icon);
            o.put("ext", this.ext == null ? "" : this.ext);
            o.put("url", this.url == null ? "" : this.url);
            o.put("group", this.group == null ? "" : this.group);
            o.put("year", this.year == null ? "" : this.year);
            o.put("rating", this.rating == null ? "" : this.rating);
            return o;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** Builds a CatalogItem from a flat JSONObject. */
    public static CatalogItem fromJson(JSONObject o) {
        CatalogItem it = new CatalogItem();
        it.kind = o.optString("kind", "live");
        it.id = o.optString("streamId", "");
        // A missing name becomes a placeholder instead of the empty string that the other keys
        // get.
        it.name = o.optString("name", "Sem nome");
        it.icon = o.optString("icon", "");
        it.ext = o.optString("ext", "");
        it.url = o.optString("url", "");
        it.group = o.optString("group", "");
        it.year = o.optString("year", "");
        it.rating = o.optString("rating", "");
        return it;
    }
}
