/*
 * Handles a tap on one row of the preview's track panel: it selects the audio or subtitle track at
 * trackIndex on the preview player, shows a toast built from the tapped view's text, and closes
 * the panel.
 */
package pt.ixravel.tugapro;

import android.view.View;
import android.widget.Toast;

final class TrackSelectListener implements View.OnClickListener {
    final BrowseActivity activity;
    final boolean isSubtitle;
    final int trackIndex;

    TrackSelectListener(BrowseActivity activity, int trackIndex, boolean isSubtitle) {
        this.activity = activity;
        this.isSubtitle = isSubtitle;
        this.trackIndex = trackIndex;
    }

    @Override
    public void onClick(View v) {
        BrowseActivity host = activity;
        // With no preview the tap does nothing and the panel stays open.
        if (host.preview == null) return;
        String name;
        if (isSubtitle) {
            host.preview.selectSubtitleTrack(trackIndex);
            // Index -1 is passed to the player unchanged and gives the subtitles-off toast instead
            // of the row text.
            name = trackIndex == -1 ? "Legendas desligadas"
                    : "Legendas: " + BrowseActivity.vText(v);
        } else {
            host.preview.selectAudioTrack(trackIndex);
            name = "Áudio: " + BrowseActivity.vText(v);
        }
        Toast.makeText(host, name, Toast.LENGTH_SHORT).show();
        host.closeTrackPanel();
    }
}
