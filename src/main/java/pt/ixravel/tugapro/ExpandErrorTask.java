/*
 * Acts on the BrowseActivity reached through host.target. Mode 0 refreshes the track options, but
 * only while the expanded view and the track panel are both open. Any other mode shows a playback
 * error inside the expanded view.
 */
package pt.ixravel.tugapro;

import android.view.View;

final class ExpandErrorTask implements Runnable {
    public final int mode;
    final PinGateCallback host;

    public ExpandErrorTask(PinGateCallback host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final void run() {
        switch(this.mode) {
            case 0:
                if (((BrowseActivity) this.host.target).liveExpanded && ((BrowseActivity) this.host.target).trackPanelOpen) {
                    ((BrowseActivity) this.host.target).refreshTrackOptions();
                }
                return;
            default:
                if (((BrowseActivity) this.host.target).liveExpanded) {
                    BrowseActivity browser = (BrowseActivity) this.host.target;
                    // activeExpandUi may return null, and then nothing is shown.
                    LayoutHolder holder = browser.activeExpandUi();
                    if (holder != null) {
                        holder.progressBar.setVisibility(View.GONE);
                        holder.statusView.setText("Não foi possível reproduzir este conteúdo.");
                        holder.bottomLayout.setVisibility(View.VISIBLE);
                        browser.setExpandControlsVisible(true);
                        // The pending auto-hide is cancelled so the controls shown with the error
                        // stay on screen.
                        browser.expandUiHandler.removeCallbacks(browser.expandHideRunnable);
                    }
                }
                return;
        }
    }
}
