/*
 * Handles android.media.MediaPlayer errors for either the preview controller or the full-screen
 * player. Both branches return true, which tells the framework the error was handled so the
 * completion listener is not called.
 */
package pt.ixravel.tugapro;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.Button;

/**
 * Action 0 casts target to PlaybackController; any other action casts it to PlayerActivity.
 */
final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    public final int action;
    final Object target;

    public PlayerErrorListener(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        switch (action) {
            case 0:
                PlaybackController previewPlayer = (PlaybackController) target;
                // The preview falls back to the next stream format; only when tryNextFormat
                // reports none left is it set to state 6 and released.
                if (!PlaybackController.tryNextFormat(previewPlayer)) {
                    previewPlayer.setState(6);
                    previewPlayer.release();
                }
                return true;
            default:
                PlayerActivity playerActivity = (PlayerActivity) target;
                // The native gate is cancelled first, and the error box is shown only when
                // fbOnNativeError returns false; the retry button is focused only if it exists.
                playerActivity.cancelNativeGate();
                if (!playerActivity.fbOnNativeError()) {
                    playerActivity.loading.setVisibility(View.GONE);
                    playerActivity.errorText.setText("Nao foi possivel reproduzir este conteudo.");
                    playerActivity.errorBox.setVisibility(View.VISIBLE);
                    playerActivity.setControlsVisible(true);
                    Button button = playerActivity.retryBtn;
                    if (button != null) {
                        button.requestFocus();
                    }
                }
                return true;
        }
    }
}
