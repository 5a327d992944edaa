/*
 * Runnable acting on a VlcInitTask's activity. Mode 0 shows the playback error, and any other mode
 * submits a DispatchTask with code 8 through engineSubmit.
 */
package pt.ixravel.tugapro;

final class PlaybackRetryRunnable implements Runnable {
    public final int mode;
    final VlcInitTask owner;

    public PlaybackRetryRunnable(VlcInitTask vlcInitTask, int i) {
        mode = i;
        owner = vlcInitTask;
    }

    public final void run() {
        switch (mode) {
            case 0:
                owner.activity.showPlaybackError();
                return;
            default:
                owner.activity.engineSubmit(new DispatchTask(this, 8));
                return;
        }
    }
}
