/*
 * When the channel list or the show grid gains focus while its focus state in BrowseActivity is
 * still 0, asks the activity to apply the stored anchor position; losing focus does nothing.
 */
package pt.ixravel.tugapro;

import android.view.View;

final class FocusAnchorListener implements View.OnFocusChangeListener {
    final BrowseActivity activity;
    final boolean isChannel; // true=channel, false=grid

    FocusAnchorListener(BrowseActivity activity, boolean isChannel) {
        this.activity = activity;
        this.isChannel = isChannel;
    }

    @Override
    public void onFocusChange(View v, boolean f) {
        if (isChannel) {
            if (f && activity.channelFocusState == 0) activity.applyChannelAnchor();
        } else {
            if (f && activity.gridFocusState == 0) activity.applyGridAnchor();
        }
    }
}
