package app.core;

/** One MP4 sample: its byte offset, byte size and its time span in ms. */
public final class Mp4Sample {
    public long offset;
    public long size;
    public long startMs;
    public long endMs;
}
