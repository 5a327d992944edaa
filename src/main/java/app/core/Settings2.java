package app.core;

/**
 * One Matroska TrackEntry: height is the TrackType (17 = subtitle), title the CodecID,
 * description the language, poster the track name, hasAudio the FlagForced, and isLive is set
 * when the track carries ContentEncodings (compressed or encrypted blocks).
 */
public final class Settings2 {
    public long number;
    public int height;
    public String title;
    public String description = "eng";
    public String poster = "";
    public boolean hasAudio;
    public boolean isLive;
}
