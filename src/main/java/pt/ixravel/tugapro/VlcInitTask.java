/*
 * Replaces the activity's LibVLC instance and its player. run() releases the pair it was given,
 * builds a new pair from currentLibvlcOptions(), and hands it to the UI thread through
 * attachVlcPairOnUi. generation ties the task to the vlcGeneration value it was created for. A new
 * pair that arrives after a newer request, or after the activity starts finishing, is released
 * instead of installed.
 */
package pt.ixravel.tugapro;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

final class VlcInitTask implements Runnable {
    final PlayerActivity activity;
    final LibVLC vlc;
    final MediaPlayer player;
    final int generation;
    final long resumeMs;
    final String source;

    VlcInitTask(PlayerActivity activity, MediaPlayer player, LibVLC vlc, int generation, long resumeMs, String source) {
        this.activity = activity;
        this.player = player;
        this.vlc = vlc;
        this.generation = generation;
        this.resumeMs = resumeMs;
        this.source = source;
    }

    @Override
    public final void run() {
        LibVLC oldVlc = this.vlc;
        MediaPlayer oldPlayer = this.player;
        // The old pair is released before the new one is built, so this task never holds two live
        // instances.
        PlayerActivity.releaseVlcPair(oldPlayer, oldVlc);
        LibVLC newVlc;
        MediaPlayer newPlayer;
        try {
            ArrayList<String> options = new ArrayList<>();
            for (String option : activity.currentLibvlcOptions()) options.add(option);
            newVlc = new LibVLC(activity, options);
            newPlayer = new MediaPlayer(newVlc);
            newPlayer.setEventListener(activity.vlcEventListener);
        } catch (Throwable t) {
            activity.noVideoRetryInFlight = false;
            activity.noVideoStepPending = false;
            activity.noVideoDisarmed = true;
            activity.ui.post(new PlaybackRetryRunnable(this, 0));
            return;
        }
        // For example, a task created with generation 3, while vlcGeneration is now 4, releases
        // its new pair and returns.
        if (this.generation != activity.vlcGeneration.get() || activity.isFinishing()) {
            PlayerActivity.releaseVlcPair(newPlayer, newVlc);
            activity.noVideoRetryInFlight = false;
            return;
        }
        // The fields are assigned on this thread before the UI-thread attach, which receives
        // PlaybackRetryRunnable 1.
        activity.libVlc = newVlc;
        activity.vlcPlayer = newPlayer;
        activity.attachVlcPairOnUi(newPlayer, oldPlayer, this.generation, new PlaybackRetryRunnable(this, 1));
    }
}
