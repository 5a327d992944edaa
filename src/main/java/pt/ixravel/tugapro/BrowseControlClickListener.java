package pt.ixravel.tugapro;

/** Click handling for the BrowseActivity live preview controls, selected by mode. */
final class BrowseControlClickListener implements android.view.View.OnClickListener {
    final pt.ixravel.tugapro.BrowseActivity activity;
    public final int mode;
    public BrowseControlClickListener(pt.ixravel.tugapro.BrowseActivity activity, int mode) { this.mode = mode; this.activity = activity; }
    @Override
    public void onClick(android.view.View v) {
        if (mode == 0) { ((pt.ixravel.tugapro.BrowseActivity) activity).showPortraitCategories(); return; }
        if (mode == 1) { ((pt.ixravel.tugapro.BrowseActivity) activity).refreshLive(); return; }
        if (mode == 2) { ((pt.ixravel.tugapro.BrowseActivity) activity).stopPreview(); return; }
        if (mode == 3) { pt.ixravel.tugapro.BrowseActivity act = (pt.ixravel.tugapro.BrowseActivity) activity;
                    // When already expanded this toggles the control overlay instead of expanding
                    // again.
                    if (act.liveExpanded) act.toggleExpandControls(); else act.expandPreview(); return; }
        if (mode == 4) { pt.ixravel.tugapro.BrowseActivity act0 = (pt.ixravel.tugapro.BrowseActivity) activity;
                    if (act0.liveExpanded) act0.toggleExpandControls();
                    else act0.expandWidePreview(); return; }
        if (mode == 5) { ((pt.ixravel.tugapro.BrowseActivity) activity).collapseInPlace(); return; }
        // Modes 6 and 8 zap in opposite directions with -1 and +1.
        if (mode == 6) { ((pt.ixravel.tugapro.BrowseActivity) activity).expandedZap(-1); return; }
        if (mode == 7) { pt.ixravel.tugapro.BrowseActivity act1 = (pt.ixravel.tugapro.BrowseActivity) activity;
                    // With no preview nothing toggles, but the hide timer is still rescheduled.
                    if (act1.preview != null) { act1.preview.togglePause(); act1.syncExpandPlayBtn(); act1.updateKeepScreenOn(); }
                    act1.scheduleExpandHide(); return; }
        if (mode == 8) { ((pt.ixravel.tugapro.BrowseActivity) activity).expandedZap(+1); return; }
        if (mode == 9) { ((pt.ixravel.tugapro.BrowseActivity) activity).openTrackPanel("audio"); return; }
        if (mode == 10) { ((pt.ixravel.tugapro.BrowseActivity) activity).openTrackPanel("subs"); return; }
        if (mode == 11) { pt.ixravel.tugapro.BrowseActivity act2 = (pt.ixravel.tugapro.BrowseActivity) activity;
                    // hide the overlay and play the current preview item again
                    LayoutHolder ui = act2.activeExpandUi();
                    if (ui != null) ui.bottomLayout.setVisibility(android.view.View.GONE);
                    if (act2.preview != null && act2.previewItem != null) {
                        // The URL is resolved again, so a changed live format applies to the
                        // retry.
                        act2.preview.start(PlayerLauncher.resolveUrl(act2, act2.playlist, act2.previewItem));
                        act2.updateKeepScreenOn();
                    }
                    act2.scheduleExpandHide(); return; }
        // any other mode
        ((pt.ixravel.tugapro.BrowseActivity) activity).closeTrackPanel();
    }
}
