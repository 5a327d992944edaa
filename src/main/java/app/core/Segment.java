package app.core;

/** One entry of a media playlist. */
public final class Segment {
    /**
     * Seconds; durationUntil multiplies by 1000 for milliseconds.
     */
    public double duration;
    public String uri = "";
}
