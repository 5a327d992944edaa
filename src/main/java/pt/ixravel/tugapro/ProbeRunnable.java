package pt.ixravel.tugapro;

/** Mode 0 loads the subtitle source; mode 1 applies the probe result to PlayerActivity. */
final class ProbeRunnable implements Runnable {
    final pt.ixravel.tugapro.SubtitleLoader probe;
    public final int mode;
    public ProbeRunnable(pt.ixravel.tugapro.SubtitleLoader probe, int mode) { this.mode = mode; this.probe = probe; }
    @Override
    public void run() {
        if (mode == 0) {
        try {
            // Exceptions are caught here so a failed load still reaches the listener through
            // postStateUpdate.
            SubtitleLoader.loadSource(probe);
        } catch (Exception e) {
            // On failure set status 5 unless a status is already set, then publish it.
            if (probe.state.state == 0) probe.state.state = 5;
            probe.postStateUpdate();
        }
        return;
        }
        // mode 1: only applies if the probe still belongs to the current subtitle generation
        pt.ixravel.tugapro.TrackSelectionCallback cb = (pt.ixravel.tugapro.TrackSelectionCallback) probe.listener;
        pt.ixravel.tugapro.PlayerActivity act = cb.activity;
        if (cb.generation != act.subGeneration) return;
        // Both flags are cleared before the UI is refreshed.
        act.ownProbing = false;
        act.ownHasTracks = false;
        // With no loader in the box the previous lastOwnStatus is kept.
        if (cb.loaderBox[0] != null) act.lastOwnStatus = cb.loaderBox[0].getState();
        // Native subtitle setup runs only once a player exists and only until it has been done.
        if (act.playerMp != null && !act.nativeSetupDone) act.setupSubtitles();
        act.updateSubButton();
        act.refreshSubPanel();
    }
}
