/*
 * Turns LibVLC player events into PlaybackController state codes: 1 opening, 2 buffering, 3
 * playing, 4 paused, 5 stopped or ended, 6 error. It then does follow-up work for errors and early
 * ends. Layout callbacks compute a display width corrected for pixel aspect and post the size to
 * the UI thread through PreviewSizeRunnable.
 */
package pt.ixravel.tugapro;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

final class PreviewVlcEventHandler implements IVLCVout.OnNewVideoLayoutListener, MediaPlayer.EventListener {
    final PlaybackController controller;

    public PreviewVlcEventHandler(PlaybackController controller) {
        this.controller = controller;
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        switch (event.type) {
            case MediaPlayer.Event.Opening:
                controller.setState(1);
                break;
            case MediaPlayer.Event.Buffering:
                // Any buffering above 0 marks the switch as tried, and state 2 is set only below
                // 100, so a 100 percent event leaves the state unchanged.
                if (event.getBuffering() > 0) PlaybackController.markSwitchTried(controller);
                if (event.getBuffering() < 100) controller.setState(2);
                break;
            case MediaPlayer.Event.Playing:
                // The first frame is marked before state 3 is set.
                PlaybackController.markFirstFrameShown(controller);
                controller.setState(3);
                break;
            case MediaPlayer.Event.Paused:
                controller.setState(4);
                break;
            case MediaPlayer.Event.Stopped:
                controller.setState(5);
                break;
            case MediaPlayer.Event.EndReached:
                controller.setState(5);
                break;
            case MediaPlayer.Event.EncounteredError:
                controller.setState(6);
                break;
            case MediaPlayer.Event.ESAdded:
                // On a new stream track, track preferences are applied only while the preview is
                // visible, and ExpandErrorTask action 0 is posted to the BrowseActivity behind the
                // listener.
                if (controller.visible) {
                    controller.applyTrackPrefs();
                    ListenerTarget cb = controller.listener;
                    if (cb != null) {
                        PinGateCallback pg = (PinGateCallback) cb;
                        BrowseActivity activity = (BrowseActivity) pg.target;
                        activity.runOnUiThread(new ExpandErrorTask(pg, 0));
                    }
                }
                break;
        }
        // After the state update, a visible preview handles the error directly on this callback's
        // thread, while a hidden one posts DispatchTask 5 to the UI thread.
        if (event.type == MediaPlayer.Event.EncounteredError) {
            if (controller.visible) PlaybackController.handleEngineError(controller);
            else controller.activity.runOnUiThread(new DispatchTask(this, 5));
        } else if (event.type == MediaPlayer.Event.EndReached) {
            String url = controller.mediaUrl;
            // An end with a URL, while hidden, before any frame, and more than 10000 ms after
            // startedAt posts UiTask 8 with that URL: 12 s elapsed posts it, 8 s does not.
            long elapsed = System.currentTimeMillis() - controller.startedAt;
            if (url != null && !controller.visible && !controller.firstFrameShown && elapsed > 10000)
                controller.activity.runOnUiThread(new UiTask(8, this, url));
        }
    }

    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sar_num, int sar_den) {
        // Visible dimensions win when positive, and a non-square aspect ratio stretches the width:
        // 720x576 with 16:15 gives round(720*16/15) = 768.
        int vw = visibleWidth > 0 ? visibleWidth : width;
        int vh = visibleHeight > 0 ? visibleHeight : height;
        if (vw > 0 && vh > 0 && sar_num > 0 && sar_den > 0 && sar_num != sar_den)
            vw = (int) Math.round(vw * (double) sar_num / sar_den);
        // Zero or negative sizes are ignored; the fields are written on this callback thread
        // before the UI update is posted.
        if (vw > 0 && vh > 0) {
            controller.videoWidth = vw;
            controller.videoHeight = vh;
            controller.activity.runOnUiThread(new PreviewSizeRunnable(this, vw, vh));
        }
    }
}
