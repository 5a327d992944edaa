/*
 * One listener class serves every player control: the integer given at construction selects which
 * PlayerActivity action a click runs. The choices are closing, stepping the channel, toggling
 * playback, the subtitle panel, retry, and the track selectors.
 */
package pt.ixravel.tugapro;

import android.view.View;

import app.core.MediaHelpers;

final class PlayerControlClickListener implements View.OnClickListener {
    final PlayerActivity activity;
    public final int action;

    public PlayerControlClickListener(PlayerActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Codes 0 to 8 have their own case. Any other code, 9 or higher included, reaches default
        // and calls selectNativeTrack.
        int i = action;
        PlayerActivity p = activity;
        switch (i) {
            case 0:
                p.finish();
                return;
            case 1:
                p.switchChannel(-1);
                return;
            case 2:
                p.togglePlay();
                return;
            case 3:
                p.switchChannel(1);
                return;
            case 4:
                p.toggleSubPanel();
                return;
            case 5:
                // On retry, a live category already on a fallback attempt restarts from attempt 0.
                // Otherwise the error box is hidden, the loading view is shown and p.url is played
                // again.
                if (MediaHelpers.isLiveCategory(p.kind) && p.fbAttempt > 0) {
                    p.fbRestartWithAttempt(0);
                    return;
                } else {
                    p.errorBox.setVisibility(View.GONE);
                    p.loading.setVisibility(View.VISIBLE);
                    p.startPlayback(p.url);
                    return;
                }
            case 6:
                p.closeSubPanel();
                return;
            case 7:
                p.selectVlcTrack(-1, null);
                return;
            case 8:
                p.selectOwnTrack(-1);
                return;
            default:
                p.selectNativeTrack(-1);
                return;
        }
    }
}
