package app.core;

import java.util.ArrayList;

/**
 * What MediaHelpers.parseMatroska reads from a Matroska file: its tracks (MatroskaTrack), the
 * timecode scale in nanoseconds, and where the clusters start and the segment ends.
 */
public final class MatroskaInfo {
    public final ArrayList tracks = new ArrayList();
    public long timecodeScale = 1000000L;
    public long firstCluster = -1;
    public long segmentEnd = Long.MAX_VALUE;
}
