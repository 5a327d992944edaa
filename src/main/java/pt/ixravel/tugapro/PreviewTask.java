/*
 * Runnables posted on PlaybackController's main handler. Modes 1 and 2 may repost themselves to
 * check again later.
 */
package pt.ixravel.tugapro;

import app.core.MediaHelpers;

/** Timed tasks of PlaybackController: activity stamp (mode 0), resume after suspend (mode 1), start watchdog (mode 2). */
final class PreviewTask implements Runnable {
    final PlaybackController controller;
    public final int mode;
    public PreviewTask(PlaybackController controller, int mode) { this.mode = mode; this.controller = controller; }
    @Override
    public void run() {
        // Only records when activity last happened.
        if (mode == 0) { controller.lastActivity = System.currentTimeMillis();
        return; }
        if (mode == 1) {
        // A run after the suspension was already cleared does nothing.
        if (!controller.suspended) return;
        // The generation check drops resumes for a stream replaced since suspending; those only
        // clear the suspended flag.
        if (controller.active && controller.suspendGeneration == controller.generation.get()) {
            if (!MediaHelpers.isBufferReady(controller.lastBufferPercent, controller.suspendedAt
                    , System.currentTimeMillis())) {
                // not ready yet: check again shortly
                controller.mainHandler.postDelayed(this, 200);
                return;
            }
            PlaybackController.clearSuspended(controller);
            if (controller.videoView != null) {
                // Sets state 3 before starting, and a start that throws is ignored.
                controller.setState(3);
                try { controller.videoView.start(); } catch (Exception ignored) {}
            }
        } else {
            PlaybackController.clearSuspended(controller);
        }
        return; }
        // mode 2
        if (controller.active && !controller.visible && !controller.playbackStarted) {
            int decision;
            if (controller.playbackStarted) {
                decision = 0;
            } else if (controller.switchTried && !controller.fallbackTried) {
                decision = 1;
            } else {
                decision = 2;
            }
            // When a switch was tried but no fallback yet, it marks the fallback and checks again
            // in 3.5 s. Otherwise, state 6 is set only if tryNextFormat returns false.
            if (decision == 1) {
                PlaybackController.markFallbackTried(controller);
                controller.mainHandler.postDelayed(this, 3500);
            } else if (decision != 2 || !PlaybackController.tryNextFormat(controller)) {
                controller.setState(6);
            }
        }
    }
}
