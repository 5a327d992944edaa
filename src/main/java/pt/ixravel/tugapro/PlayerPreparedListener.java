/*
 * Reacts to android.media.MediaPlayer finishing preparation. The preview branch marks the switch
 * as tried, attaches its buffering listener and hands off to suspendPlayback. The full-player
 * branch records the prepared state and video size, wires subtitles and the native-gate buffering
 * listener, and resumes non-live media from history. It then either begins the native gate or
 * starts playback directly.
 */
package pt.ixravel.tugapro;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.Toast;

import app.core.MediaHelpers;
import app.store.SecureStore;

/**
 * One listener serves two hosts. Action 0 casts target to PlaybackController and any other action casts
 * it to PlayerActivity, so a mismatched pair throws ClassCastException on prepare.
 */
final class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
    public final int action;
    final Object target;

    public PlayerPreparedListener(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        switch (action) {
            case 0:
                PlaybackController previewPlayer = (PlaybackController) target;
                PlaybackController.markSwitchTried(previewPlayer);
                try {
                    // The buffering listener is attached only once the player is prepared. A
                    // failure here is swallowed so suspendPlayback still runs.
                    mediaPlayer.setOnBufferingUpdateListener(((PlaybackController) target).bufferingListener);
                } catch (Exception ignored) {
                }
                PlaybackController.suspendPlayback(previewPlayer);
                return;
            default:
                PlayerActivity playerActivity = (PlayerActivity) target;
                // Prepared is recorded before any of the steps below, so a later failure does not
                // leave the activity thinking preparation is pending.
                playerActivity.prepared = true;
                playerActivity.fbMarkPrepared();
                // If reading the size throws, the previous pipVideoW and pipVideoH stay and
                // updatePipParams still runs with them.
                try {
                    ((PlayerActivity) target).pipVideoW = mediaPlayer.getVideoWidth();
                    ((PlayerActivity) target).pipVideoH = mediaPlayer.getVideoHeight();
                } catch (Exception ignored) {
                }
                playerActivity.updatePipParams();
                playerActivity.playerMp = mediaPlayer;
                playerActivity.attachSubtitleListener(mediaPlayer);
                playerActivity.onPreparedSubtitles();
                try {
                    mediaPlayer.setOnBufferingUpdateListener(((PlayerActivity) target).nativeGateBufferingListener);
                } catch (Exception ignored) {
                }
                // Resume applies only to non-live items with a media id; a position below 0 means
                // no seek. A position of 90000 ms seeks there, shows formatDuration(90000) in the
                // toast and arms verification with the same value.
                if (!"live".equals(playerActivity.kind) && playerActivity.mediaId != null) {
                    long resumePosition = MediaHelpers.getResumePosition(SecureStore.findHistoryItem(playerActivity, playerActivity.kind, playerActivity.mediaId, playerActivity.title));
                    if (resumePosition >= 0) {
                        playerActivity.video.seekTo((int) resumePosition);
                        Toast.makeText(playerActivity, "A continuar de " + MediaHelpers.formatDuration(resumePosition), Toast.LENGTH_SHORT).show();
                        playerActivity.armResumeVerify(resumePosition);
                    }
                }
                // live streams outside picture-in-picture go through the native buffering gate
                boolean useNativeGate = false;
                if ("live".equals(playerActivity.kind) && !playerActivity.pipActive) {
                    useNativeGate = true;
                }
                // The gate path returns without hiding the loading view, starting video or
                // scheduling hide; only the direct path hides loading and error, starts playback
                // and schedules the controls to hide.
                if (useNativeGate) {
                    playerActivity.beginNativeGate();
                    playerActivity.updatePlayBtn();
                    return;
                }
                playerActivity.loading.setVisibility(View.GONE);
                playerActivity.errorBox.setVisibility(View.GONE);
                playerActivity.video.start();
                playerActivity.updatePlayBtn();
                playerActivity.scheduleHide();
                return;
        }
    }
}
