/*
 * Runnable that drives a libVLC MediaPlayer. Modes 0 and 1 both call play, and any other mode
 * calls stop.
 */
package pt.ixravel.tugapro;

import org.videolan.libvlc.MediaPlayer;

final class MediaPlayerAction implements Runnable {
        public final int mode;
        final MediaPlayer player;

        public MediaPlayerAction(MediaPlayer mp, int mode) {
            this.mode = mode;
            this.player = mp;
        }

        @Override
        public final void run() {
            switch (this.mode) {
                case 0:
                    // Exceptions from the player are swallowed, so a failed play or stop never
                    // escapes the thread running this task.
                    try { player.play(); } catch (Exception ignored) {}
                    break;
                case 1:
                    try { player.play(); } catch (Exception ignored) {}
                    break;
                default:
                    try { player.stop(); } catch (Exception ignored) {}
                    break;
            }
        }
    }
