/*
 * Releases a VLC player and its LibVLC instance. The listener is detached, playback stopped, views
 * detached and the player released, and then LibVLC is released. Either one may be null and is
 * then skipped.
 */
package pt.ixravel.tugapro;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

// Every mode releases the player and the LibVLC instance the same way.
final class PlayerReleaseTask implements Runnable {
    public final int mode;
    final MediaPlayer player;
    final LibVLC vlc;

    public PlayerReleaseTask(MediaPlayer player, LibVLC vlc, int mode) {
        this.mode = mode;
        this.player = player;
        this.vlc = vlc;
    }

    @Override
    public final void run() {
            // Each step has its own try, so an exception in stop or detachViews still lets release
            // run.
            if (this.player != null) {
                try {
                    this.player.setEventListener(null);
                } catch (Exception exception) {}
                try {
                    this.player.stop();
                } catch (Exception exception) {}
                try {
                    this.player.getVLCVout().detachViews();
                } catch (Exception exception) {}
                try {
                    this.player.release();
                } catch (Exception exception) {}
            }
            if (this.vlc != null) {
                try {
                    this.vlc.release();
                } catch (Exception exception) {}
            }
    }
}
