/*
 * Connects the player's seek bar to PlayerActivity. While a user drags, only the elapsed-time
 * label follows the thumb, and the real seek happens once on release.
 */
package pt.ixravel.tugapro;

import android.widget.SeekBar;

import app.core.MediaHelpers;

final class PlayerSeekListener implements SeekBar.OnSeekBarChangeListener {
    final PlayerActivity activity;

    PlayerSeekListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        PlayerActivity a = activity;
        // Programmatic progress updates, and any change before the player is prepared, leave the
        // label untouched.
        if (!fromUser || !a.prepared) {
            return;
        }
        a.curView.setText(MediaHelpers.formatDuration(progress));
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // seeking stays true for the whole drag and is cleared on release.
        activity.seeking = true;
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        PlayerActivity a = activity;
        a.seeking = false;
        // The seek happens only when prepared with a positive duration, and the pending resume
        // check is cancelled first. scheduleHide runs in every case.
        if (a.prepared && a.wDuration() > 0) {
            a.cancelResumeVerify();
            a.wSeekTo(seekBar.getProgress());
        }
        a.scheduleHide();
    }
}
