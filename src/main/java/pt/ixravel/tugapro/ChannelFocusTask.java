package pt.ixravel.tugapro;

import android.view.View;

/**
 * Moves selection and focus to a channel row. With entryFocus it acts only until entryFocusApplied
 * is set.
 */
final class ChannelFocusTask implements Runnable {
    final BrowseActivity activity;
    final int position;
    final boolean entryFocus;
    ChannelFocusTask(BrowseActivity activity, int position, boolean entryFocus) {
        this.activity = activity;
        this.position = position;
        this.entryFocus = entryFocus;
    }

    @Override
    public void run() {
        // channelList must exist and position must be within the shown items.
        if (activity.channelList == null || activity.shown.isEmpty() || position >= activity.shown.size()) return;
        if (entryFocus) {
            // One-shot entry focus: only on a fresh "live" entry the user has not navigated yet.
            boolean canApply = activity.freshEntry
                    && "live".equals(activity.mode)
                    && !activity.entryFocusUserNavigated
                    && !activity.entryFocusApplied
                    && activity.shown.size() > 0;
            if (!canApply) return;
            // Apply the 1-shot focus.
            activity.entryFocusApplied = true;
        }
        // Apply focus to the channel ListView and sync the anchor.
        activity.channelList.setSelection(position);
        activity.channelAnchor = position;
        // State 1 marks the anchor as applied, so the focus and key listeners stop re-applying it.
        activity.channelFocusState = 1;
        activity.channelList.requestFocus();

        // Request focus on the rendered child item; if it's off-screen, skip.
        int childIdx = position - activity.channelList.getFirstVisiblePosition();
        if (childIdx >= 0 && childIdx < activity.channelList.getChildCount()) {
            View itemView = activity.channelList.getChildAt(childIdx);
            if (itemView != null && itemView.isFocusable()) itemView.requestFocus();
        }
    }
}
