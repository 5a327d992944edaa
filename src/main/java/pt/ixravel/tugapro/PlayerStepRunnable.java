/*
 * Runnable tied to a VlcStartTask: mode 0 shows the owner activity's playback error, and any other
 * mode submits a DispatchTask to its engine.
 */
package pt.ixravel.tugapro;

final class PlayerStepRunnable implements Runnable {
    public final int mode;
    final VlcStartTask owner;
public PlayerStepRunnable(VlcStartTask o, int mode) { this.mode = mode; owner = o; }
    public final void run() {
        VlcStartTask o = owner;
        switch (mode) {
            case 0: o.activity.showPlaybackError(); break;
            default: o.activity.engineSubmit(new DispatchTask(this, 7));
        }
    }
}
