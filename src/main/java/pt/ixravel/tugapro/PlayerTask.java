/*
 * Runs one of three jobs picked by mode: 0 starts VLC media, 1 loads a bitmap and posts it to the
 * ui handler in a UiTask, and any other mode submits a DispatchTask.
 */
package pt.ixravel.tugapro;

import android.graphics.Bitmap;

import api.ImageLoader;

// Worker task for PlayerActivity: restarts VLC media, loads a bitmap, or forwards to the engine.
final class PlayerTask implements Runnable {
    public final int mode;
    final PlayerActivity activity;
    final int generation;
    final String source;
public PlayerTask(int gen, int mode, String src, PlayerActivity a) {
        this.mode = mode;
        activity = a;
        generation = gen;
        source = src;
    }
    public PlayerTask(PlayerActivity a, String src, int gen) { mode = 1; activity = a; source = src; generation = gen; }
    public final void run() {
        switch (mode) {
            case 0: try {
                // The start happens only if the current generation still equals the one captured
                // at construction; the finally clears recoveryInFlight even when the start is
                // skipped or fails.
                if (generation == activity.vlcGeneration.get()) activity.vlcStartMediaOnWorker(source, generation);
            } finally { activity.recoveryInFlight.set(false); }
            break;
            case 1: Bitmap b = ImageLoader.loadBitmap(activity, source); activity.ui.post(new UiTask(15, this, b)); break;
            default: activity.engineSubmit(new DispatchTask(this, 9)); break;
        }
    }
}
