package app.core;

/** One MP4 sample: its byte offset (timestamp), byte size (flags) and its time span in ms. */
public final class Stats {
    public long timestamp;
    public long flags;
    public long startMs;
    public long endMs;
}
