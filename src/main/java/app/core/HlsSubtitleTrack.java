package app.core;

/** One SUBTITLES rendition of an HLS master playlist (#EXT-X-MEDIA). */
public final class HlsSubtitleTrack {
    /**
     * The strings start empty, so they are never null at construction.
     */
    public boolean forced;
    public String groupId = "";
    public String name = "";
    public String language = "";
    public String uri = "";
}
