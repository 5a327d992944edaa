package app.core;

import java.util.ArrayList;

/**
 * One parsed WebVTT document: its cues, and the X-TIMESTAMP-MAP header as LOCAL in ms
 * (startTime) and MPEGTS / 90 in ms (endTime), each -1 when absent.
 */
public final class RetryState {
    public final ArrayList items = new ArrayList();
    public long startTime = -1;
    public long endTime = -1;
}
