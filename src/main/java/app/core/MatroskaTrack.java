package app.core;

/**
 * One Matroska TrackEntry: its number, TrackType (17 = subtitle), CodecID, language, name and
 * FlagForced; encoded is set when the track carries ContentEncodings (compressed or encrypted
 * blocks).
 */
public final class MatroskaTrack {
    public long number;
    public int type;
    public String codecId;
    public String language = "eng";
    public String name = "";
    public boolean forced;
    public boolean encoded;
}
