package app.core;

import java.util.ArrayList;

/**
 * One parsed WebVTT document: its cues, and the X-TIMESTAMP-MAP header as LOCAL in ms
 * (localMs) and MPEGTS / 90 in ms (mpegTsMs), each -1 when absent.
 */
public final class WebVttDocument {
    public final ArrayList cues = new ArrayList();
    public long localMs = -1;
    public long mpegTsMs = -1;
}
