package app.core;

/** One guide entry. */
public final class Programme {
    public String title = "";
    public String subtitle = "";
    public String name = "";
    public String note = "";
    /**
     * Milliseconds; NowNext treats 0 or less as an unset start.
     */
    public long startTime;
    public long endTime;
}
