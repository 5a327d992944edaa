package app.core;

/** One display mode offered by the screen: its id, physical size and refresh rate (Hz). */
public final class DisplayModeOption {
    public final int modeId;
    public final int width;
    public final int height;
    public final float refreshRate;

    public DisplayModeOption(int modeId, int width, int height, float refreshRate) {
        this.modeId = modeId;
        this.width = width;
        this.height = height;
        this.refreshRate = refreshRate;
    }
}
