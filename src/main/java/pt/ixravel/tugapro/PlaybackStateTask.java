/*
 * Applies a player state number in one of three ways chosen by mode. Mode 0 updates a
 * BrowseActivity preview. Mode 1 passes the state to PlaybackController.runVigil. Any other mode
 * treats the number as a player generation and restarts PlayerActivity.
 */
package pt.ixravel.tugapro;

import android.content.Intent;
import android.view.View;

final class PlaybackStateTask implements Runnable {
    public final int mode;
    final Object target;
    final int state;

    public PlaybackStateTask(Object target, int state, int mode) {
        this.mode = mode;
        this.target = target;
        this.state = state;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                BrowseActivity browser = (BrowseActivity) ((PinGateCallback) this.target).target;
                browser.previewPlaybackState = this.state;
                browser.updateKeepScreenOn();
                browser.updatePipParams();
                // Outside the expanded view, state 6 shows the preview error and states 3 and 1
                // hide it. Other states leave it unchanged.
                if (!browser.liveExpanded) {
                    if (this.state == 6) {
                        browser.showPreviewError(true);
                    } else if (this.state == 3 || this.state == 1) {
                        browser.showPreviewError(false);
                    }
                }
                if (browser.liveExpanded) {
                    LayoutHolder layoutHolder = browser.activeExpandUi();
                    if (layoutHolder != null) {
                        layoutHolder.progressBar.setVisibility(browser.preview.isStarting() ? View.VISIBLE : View.GONE);
                        // State 3 hides the bottom bar and then syncs the play button. State 4
                        // only syncs it. Any other state returns before the sync.
                        if (this.state == 3) {
                            layoutHolder.bottomLayout.setVisibility(View.GONE);
                        } else if (this.state != 4) {
                            return;
                        }
                        browser.syncExpandPlayBtn();
                    }
                }
                return;
            case 1:
                PlaybackController.runVigil((PlaybackController) this.target, this.state);
                return;
            default:
                ((PlayerActivity) this.target).recoveryInFlight.set(false);
                if (this.state == ((PlayerActivity) this.target).vlcGeneration.get() && !((PlayerActivity) this.target).isFinishing()) {
                    ((PlayerActivity) this.target).restartInProgress = true;
                    try {
                        Intent intent = new Intent((PlayerActivity) this.target, PlayerActivity.class);
                        Intent currentIntent = ((PlayerActivity) this.target).getIntent();
                        if (currentIntent != null) {
                            intent.putExtras(currentIntent);
                        }
                        intent.putExtra("stallRestarts", ((PlayerActivity) this.target).stallRestarts);
                        ((PlayerActivity) this.target).startActivity(intent);
                    } catch (Exception exception) {}
                    ((PlayerActivity) this.target).finish();
                }
                return;
        }
    }
}
