/*
 * Forwards the Android MediaPlayer's completion callback to PlayerActivity.onContentEnded, without
 * checking which player instance finished.
 */
package pt.ixravel.tugapro;

import android.media.MediaPlayer;

final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
        final PlayerActivity activity;

        PlaybackCompletionListener(PlayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onCompletion(MediaPlayer mp) {
            this.activity.onContentEnded();
        }
    }
