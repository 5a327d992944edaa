/*
 * Click handler for a track entry in the player. Mode 0 sends the stored index and label to
 * selectVlcTrack, and any other mode sends them to selectVlcAudioTrack.
 */
package pt.ixravel.tugapro;

import android.view.View;

final class VlcTrackClickListener implements View.OnClickListener {
  final int index;
  final String trackLabel;
  final PlayerActivity activity;
  public final int mode;
  public VlcTrackClickListener(int i, int m, String t, PlayerActivity a) {
    this.mode = m; this.activity = a; this.index = i; this.trackLabel = t;
  }
  @Override
  public final void onClick(View v) {
    switch (mode) {
      case 0: activity.selectVlcTrack(index, trackLabel); break;
      default: activity.selectVlcAudioTrack(index, trackLabel); break;
    }
  }
}
