package app.core;

/**
 * One watch-history entry, as SecureStore stores it: {kind,id,name,icon,url,ext,pos,dur,ts}.
 * Text fields start as "", and pos, dur (milliseconds) and ts (epoch ms of the last play) as 0.
 */
public final class HistoryEntry {
    public String kind = "";
    public String id = "";
    public String name = "";
    public String icon = "";
    public String url = "";
    public String ext = "";
    public long pos;
    public long dur;
    public long ts;

    /** Identity in the history: kind and id joined by "|", e.g. "vod|42". */
    public final String key() {
        return kind + "|" + id;
    }
}
