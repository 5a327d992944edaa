package pt.ixravel.tugapro;

import android.view.ViewTreeObserver;

/** One-shot GlobalLayoutListener: removes itself then posts the deferred action. */
final class LayoutPostListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final BrowseActivity activity;        // the enclosing BrowseActivity
    final Runnable       action;  // posted to the channel list after layout

    LayoutPostListener(BrowseActivity activity, Runnable action) {
        this.activity = activity;
        this.action       = action;
    }

    @Override
    public void onGlobalLayout() {
        // Removed first so later layout passes do not post the action again.
        activity.channelList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // Posting runs the action after the current layout pass has finished.
        activity.channelList.post(action);
    }
}
