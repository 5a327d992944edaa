package app.core;

import java.util.ArrayList;

/** The parsed contents of one media playlist */
public final class Playlist {
    public final ArrayList segments = new ArrayList();
    public boolean complete;

    /** Milliseconds from the start of the playlist to the start of segment {@code n}. */
    public final long durationUntil(int n) {
        // Each segment is rounded to whole milliseconds separately: durations 4.0 and 2.5 give
        // 6500 for n = 2. An n past the end counts every segment, and n ≤ 0 gives 0.
        long ms = 0;
        for (int i = 0; i < n && i < segments.size(); i++) {
            ms += Math.round(((Segment) segments.get(i)).duration * 1000d);
        }
        return ms;
    }
}
