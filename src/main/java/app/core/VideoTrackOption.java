package app.core;

/** One display mode offered by the screen: its id, physical size and refresh rate (Hz). */
public final class VideoTrackOption {
    public final int modeId;
    public final int width;
    public final int height;
    public final float refreshRate;

    public VideoTrackOption(int modeId, int width, int height, float refreshRate) {
        this.modeId = modeId;
        this.width = width;
        this.height = height;
        this.refreshRate = refreshRate;
    }
}
