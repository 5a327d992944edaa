/*
 * Dispatches clicks from the BrowseActivity preview and expanded-player controls by mode. Modes 0
 * to 11 each call one BrowseActivity operation, and any other mode closes the track panel. Several
 * overlay modes end with scheduleExpandHide, which restarts the auto-hide so the controls stay
 * visible after a press.
 */
package pt.ixravel.tugapro;

/** Click handling for the BrowseActivity live preview controls, selected by mode. */
final class BrowseControlClickListener implements android.view.View.OnClickListener {
    final pt.ixravel.tugapro.BrowseActivity activity;
    public final int mode;
    public BrowseControlClickListener(pt.ixravel.tugapro.BrowseActivity activity, int mode) { this.mode = mode; this.activity = activity; }
    @Override
    public void onClick(android.view.View v) {
        if (mode == 0) { activity.showPortraitCategories(); return; }
        if (mode == 1) { activity.refreshLive(); return; }
        if (mode == 2) { activity.stopPreview(); return; }
        if (mode == 3) {
                    // When the preview is already expanded, this button toggles the control
                    // overlay instead of expanding again; mode 4 follows the same rule with the
                    // wide expansion.
                    if (activity.liveExpanded) activity.toggleExpandControls(); else activity.expandPreview(); return; }
        if (mode == 4) {
                    if (activity.liveExpanded) activity.toggleExpandControls();
                    else activity.expandWidePreview(); return; }
        if (mode == 5) { activity.collapseInPlace(); return; }
        if (mode == 6) { activity.expandedZap(-1); return; }
        if (mode == 7) {
                    // Pausing needs a preview; after the toggle, the play button and the
                    // keep-screen-on state are resynced with the new playing state.
                    if (activity.preview != null) { activity.preview.togglePause(); activity.syncExpandPlayBtn(); activity.updateKeepScreenOn(); }
                    // Runs even with no preview, so the hide timer restarts on every press.
                    activity.scheduleExpandHide(); return; }
        if (mode == 8) { activity.expandedZap(+1); return; }
        if (mode == 9) { activity.openTrackPanel("audio"); return; }
        if (mode == 10) { activity.openTrackPanel("subs"); return; }
        if (mode == 11) {
                    // hide the overlay and play the current preview item again
                    LayoutHolder ui = activity.activeExpandUi();
                    if (ui != null) ui.bottomLayout.setVisibility(android.view.View.GONE);
                    if (activity.preview != null && activity.previewItem != null) {
                        // The url is resolved again through PlayerLauncher.resolveUrl, so a
                        // changed liveFormat preference applies to the replay.
                        activity.preview.start(PlayerLauncher.resolveUrl(activity, activity.playlist, activity.previewItem));
                        activity.updateKeepScreenOn();
                    }
                    activity.scheduleExpandHide(); return; }
        // any other mode
        activity.closeTrackPanel();
    }
}
