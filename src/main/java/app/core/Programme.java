package app.core;

/** One guide entry. */
public final class Programme {
    public String startClock = "";
    public String stopClock = "";
    public String name = "";
    public String note = "";
    /**
     * Epoch seconds; NowNext treats 0 or less as an unset start.
     */
    public long startTime;
    public long endTime;
}
