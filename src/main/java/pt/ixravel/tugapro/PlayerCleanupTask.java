/*
 * Reads its inputs from a shared BackgroundTask holder rather than from its own fields. Mode 0
 * reads arg and extra, and either of them may be null. Other modes read target, which must be a
 * PreviewPlayerTask.
 */
package pt.ixravel.tugapro;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

/**
 * Mode 0 tears down the player and LibVLC held in state.arg and state.extra. Any other mode
 * reruns the preview task held in state.target.
 */
final class PlayerCleanupTask implements Runnable {
    final BackgroundTask state;
    public final int mode;

    public PlayerCleanupTask(BackgroundTask state, int mode) {
        this.mode = mode;
        this.state = state;
    }

    @Override
    public final void run() {
        switch(this.mode) {
            case 0:
                MediaPlayer player = (MediaPlayer) this.state.arg;
                LibVLC vlc = (LibVLC) this.state.extra;
                // Order matters. The listener goes first, the player is released before LibVLC,
                // and each call is wrapped alone so a failing step does not stop the steps after
                // it.
                if (player != null) {
                    try {
                        player.setEventListener(null);
                    } catch (Exception exception) {}
                    try {
                        player.stop();
                    } catch (Exception exception) {}
                    try {
                        player.getVLCVout().detachViews();
                    } catch (Exception exception) {}
                    try {
                        player.release();
                    } catch (Exception exception) {}
                }
                if (vlc != null) {
                    try {
                        vlc.release();
                    } catch (Exception exception) {}
                }
                return;
            default:
                PreviewPlayerTask playerTask;
                // The recovering flag is cleared in the finally, so it is reset even when
                // loadMedia throws.
                try {
                    playerTask = (PreviewPlayerTask) this.state.target;
                    PlaybackController previewPlayer = playerTask.player;
                    PlaybackController.loadMedia(playerTask.generation, playerTask.url, previewPlayer);
                } finally {
                    ((PreviewPlayerTask) this.state.target).player.recovering.set(false);
                }
                return;
        }
    }
}
