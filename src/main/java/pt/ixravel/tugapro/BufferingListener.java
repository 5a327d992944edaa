package pt.ixravel.tugapro;

import android.media.MediaPlayer;

/**
 * Stores the latest buffering percent (0 to 100). Mode 0 writes it to a PlaybackController and any
 * other mode to a PlayerActivity.
 */
final class BufferingListener implements MediaPlayer.OnBufferingUpdateListener {
    public final int mode;
    final Object target;

    public BufferingListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onBufferingUpdate(MediaPlayer mp, int percent) {
        switch (this.mode) {
            case 0:
                ((PlaybackController) this.target).lastBufferPercent = percent;
                return;
            default:
                ((PlayerActivity) this.target).nativeGatePct = percent;
                return;
        }
    }
}
