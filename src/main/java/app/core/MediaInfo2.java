package app.core;

/**
 * Unlike the other records, these fields start as null.
 */
public final class MediaInfo2 {
    public String name;
    public String streamUrl;
    public String logo;
    public String group;
    public String epgId;
}
