/*
 * Click handler for a track entry in the player. Mode 0 passes the stored index to selectOwnTrack,
 * and any other mode passes it to selectNativeTrack.
 */
package pt.ixravel.tugapro;

import android.view.View;

final class PlayerTrackClickListener implements View.OnClickListener {
  final int index;
  final PlayerActivity activity;
  public final int mode;
  public PlayerTrackClickListener(PlayerActivity a, int i, int m) {
    this.mode = m; this.activity = a; this.index = i;
  }
  @Override
  public final void onClick(View v) {
    switch (mode) {
      case 0: activity.selectOwnTrack(index); break;
      default: activity.selectNativeTrack(index); break;
    }
  }
}
