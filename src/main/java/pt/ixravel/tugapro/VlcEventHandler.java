/*
 * Passes LibVLC player events straight to PlayerActivity.onVlcEvent. On each video layout change
 * it stores the frame size and display aspect on the activity, then posts a DispatchTask to the
 * activity's ui handler.
 */
package pt.ixravel.tugapro;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Forwards LibVLC player events and video layout changes to PlayerActivity.
 */
final class VlcEventHandler implements MediaPlayer.EventListener, IVLCVout.OnNewVideoLayoutListener {
    final PlayerActivity activity;
public VlcEventHandler(PlayerActivity host) { activity = host; }
    // ---- MediaPlayer.EventListener (onEvent) ---------------------------------
    @Override public final void onEvent(MediaPlayer.Event event) { activity.onVlcEvent(event); }
    // ---- IVLCVout.OnNewVideoLayoutListener (onNewVideoLayout) ----------------
    @Override public final void onNewVideoLayout(IVLCVout vlcVout,
                                                 int width,
                                                 int height,
                                                 int visibleWidth,
                                                 int visibleHeight,
                                                 int sarNum,
                                                 int sarDen) {
        // Events without a real frame size leave the earlier values and noVideoVideoSeen
        // unchanged.
        if (width <= 0 || height <= 0) return;
        activity.noVideoVideoSeen = true;
        // Example: a visible 720x576 with SAR 16:15 gives 11520/8640 ≈ 1.333. Without a usable SAR
        // the aspect falls back to width/height, e.g. 1920/1080 ≈ 1.778.
        double decodedAspect = (double) width / (double) height;
        // display aspect corrected by the sample aspect ratio
        double correctedAspect = (sarNum > 0 && sarDen > 0 && visibleWidth > 0 && visibleHeight > 0)
            ? (visibleWidth * (double) sarNum) / ((double) visibleHeight * sarDen)
            : decodedAspect;
        // The fields are written before the post so the queued task reads the new values.
        activity.vlcVideoW = width;
        activity.vlcVideoH = height;
        activity.vlcVideoAspect = correctedAspect;
        activity.ui.post(new DispatchTask(this, 6));
    }
}
