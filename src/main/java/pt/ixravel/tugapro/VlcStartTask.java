/*
 * Runnable with two modes. Mode 0 builds a LibVLC instance and MediaPlayer from the activity's
 * current options, drops them if their generation is no longer current, otherwise publishes them
 * on the activity and hands them to attachVlcPairOnUi. Mode 1 asks the activity to start a media
 * path on the worker for a generation, then runs a completion callback. The extra field holds a
 * MediaPlayer in mode 0 and a Runnable in mode 1, so each constructor fixes both the mode and what
 * extra holds.
 */
package pt.ixravel.tugapro;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

final class VlcStartTask implements Runnable {
        public final int mode;
        final PlayerActivity activity;
        final int generation;
        final Object extra;
        final String mediaPath;

        /**
         * Mode 0 constructor. mp is kept in extra and later passed to attachVlcPairOnUi beside the
         * new player.
         */
        public VlcStartTask(PlayerActivity playerActivity, int genExpected, MediaPlayer mp, String path) {
            this.mode = 0;
            this.activity = playerActivity;
            this.generation = genExpected;
            this.extra = mp;
            this.mediaPath = path;
        }

        /**
         * Mode 1 constructor. done may be null, and is then skipped.
         */
        public VlcStartTask(PlayerActivity playerActivity, String path, int genExpected, Runnable done) {
            this.mode = 1;
            this.activity = playerActivity;
            this.mediaPath = path;
            this.generation = genExpected;
            this.extra = done;
        }

        @Override
        public final void run() {
            switch (this.mode) {
                case 0: {
                    LibVLC lv = null;
                    MediaPlayer mp = null;
                    int genExpected = generation;
                    PlayerActivity playerActivity = activity;
                    MediaPlayer attachIfActivePlayer = (MediaPlayer) extra;
                    try {
                        ArrayList<String> options = new ArrayList<>();
                        // A null option array would throw in this loop and take the failure path
                        // below.
                        String[] optionArray = playerActivity.currentLibvlcOptions();
                        for (String o : optionArray) options.add(o);
                        lv = new LibVLC(playerActivity, options);
                        mp = new MediaPlayer(lv);
                        mp.setEventListener(playerActivity.vlcEventListener);
                        // a newer start or the activity finishing makes this pair obsolete
                        boolean stale = genExpected != playerActivity.vlcGeneration.get() || playerActivity.isFinishing();
                        if (stale) {
                            // The listener is cleared before release so the dropped player stops
                            // reporting to the activity. Each release is guarded separately, so
                            // one failure doesn't skip the rest, and recoveryInFlight is reset as
                            // on the failure path.
                            try { mp.setEventListener(null); } catch (Exception ignored) {}
                            try { mp.release(); } catch (Exception ignored) {}
                            try { lv.release(); } catch (Exception ignored) {}
                            playerActivity.recoveryInFlight.set(false);
                            return;
                        }
                        // The pair is published and vlcSwitching set before attachVlcPairOnUi is
                        // called, so the activity already holds mp as its current player when
                        // attachment runs.
                        playerActivity.libVlc = lv;
                        playerActivity.vlcPlayer = mp;
                        playerActivity.vlcSwitching = true;
                    } catch (Throwable t) {
                        playerActivity.recoveryInFlight.set(false);
                        playerActivity.ui.post(new PlayerStepRunnable(this, 0));
                        return;
                    }
                    // On success, the attach receives the new player, the player from extra, the
                    // generation and step 1 as its follow-up.
                    playerActivity.attachVlcPairOnUi(mp, attachIfActivePlayer, genExpected, new PlayerStepRunnable(this, 1));
                    return;
                }
                default:
                    try {
                        // The finally block runs done even when the worker start throws, while the
                        // exception still propagates.
                        activity.vlcStartMediaOnWorker(mediaPath, generation);
                    } finally {
                        Runnable done = (Runnable) extra;
                        if (done != null) done.run();
                    }
            }
        }
    }
