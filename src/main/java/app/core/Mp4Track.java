package app.core;

import java.util.ArrayList;

/**
 * One MP4 trak as MediaHelpers.parseMp4Tracks reads it: handler type, sample entry codec,
 * language (ISO 639-2), name, and its samples (Mp4Sample) in decoding order.
 */
public final class Mp4Track {
    public String handler = "";
    public String codec = "";
    public String language = "";
    public String name = "";
    public final ArrayList samples = new ArrayList();

    public boolean isSubtitle() {
        return "sbtl".equals(handler) || "subt".equals(handler) || "text".equals(handler)
                || "tx3g".equals(codec) || "wvtt".equals(codec);
    }
}
