package pt.ixravel.tugapro;

import android.view.KeyEvent;
import android.view.View;

final class AnchorKeyListener implements View.OnKeyListener {
    /** Whether this listener is for the channel list (true) or show grid (false). */
    final boolean isChannel;
    final BrowseActivity activity;
    AnchorKeyListener(BrowseActivity activity, boolean isChannel) {
        this.activity = activity;
        this.isChannel = isChannel;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // UP/DOWN key press: make sure the anchor has been applied.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // The anchor is set and false is returned, so the list's own UP/DOWN handling then
            // moves from the anchored row.
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (isChannel) {
                    // No channel focus yet? Apply the anchor position first.
                    if (this.activity.channelFocusState == 0) this.activity.applyChannelAnchor();
                } else {
                    // No grid focus yet? Apply the anchor position first.
                    if (this.activity.gridFocusState == 0) this.activity.applyGridAnchor();
                }
            }
        }

        // LEFT/RIGHT key press: let the activity move focus across columns.
        if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && activity.handleColumnCross(v, keyCode)) {
            // Consumed only when handleColumnCross returns true; otherwise default key handling
            // runs.
            return true;
        }
        return false;
    }
}
