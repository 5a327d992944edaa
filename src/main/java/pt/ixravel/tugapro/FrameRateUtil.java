package pt.ixravel.tugapro;

import android.view.Surface;

/** Helper for Surface.setFrameRate (API 30), kept in its own class. */
public abstract class FrameRateUtil {
    /**
     * Surface.setFrameRate exists only from API 30; callers must check the SDK level first.
     */
    public static void setFrameRate(Surface s, float fps) {
        // The content has a fixed source frame rate.
        s.setFrameRate(fps, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
    }
}
