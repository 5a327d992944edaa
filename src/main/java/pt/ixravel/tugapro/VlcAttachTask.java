/*
 * Attaches a libVLC player's video output to the activity's video and subtitle surfaces, detaching
 * a different previous player's views first. It returns early if the activity is finishing or if
 * the activity's current player is no longer this one. Exceptions are swallowed, and the finish
 * action runs in every case, including both early returns.
 */
package pt.ixravel.tugapro;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

final class VlcAttachTask implements Runnable {
        final PlayerActivity activity;
        final MediaPlayer player;
        final MediaPlayer previousPlayer;
        final Runnable finishAction;

        VlcAttachTask(PlayerActivity playerActivity, MediaPlayer mp, MediaPlayer previous, Runnable finish) {
            this.activity = playerActivity;
            this.player = mp;
            this.previousPlayer = previous;
            this.finishAction = finish;
        }

        @Override
        public final void run() {
            Runnable finish = finishAction;
            PlayerActivity act = activity;
            try {
                if (act.isFinishing()) return;
                // Checking identity against vlcPlayer skips a player that a newer start has
                // already replaced.
                if (act.vlcPlayer != this.player) return;
                // The previous player is detached only when it is a different object, so
                // reattaching the same player does not detach it first.
                if (previousPlayer != null && previousPlayer != this.player) {
                    try { previousPlayer.getVLCVout().detachViews(); } catch (Throwable ignored) {}
                }
                IVLCVout vout = this.player.getVLCVout();
                vout.setVideoView(act.vlcVideoSurface);
                vout.setSubtitlesView(act.vlcSubSurface);
                vout.attachViews(act.vlcLayoutListener);
                // Fitting runs only after a successful attach, because an exception above skips
                // it.
                act.fitVlcSurfaces();
            } catch (Exception ignored) {
            } finally {
                if (finish != null) finish.run();
            }
        }
    }
