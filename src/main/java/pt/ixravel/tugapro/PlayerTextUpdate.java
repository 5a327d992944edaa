package pt.ixravel.tugapro;

import api.HttpUtil;

/** Resolves the URL off the UI thread, then hands the result back to the player. */
final class PlayerTextUpdate implements Runnable {
  final PlayerActivity activity;
  final String url;
  final int index;
  final int kind;

  /**
   * The arguments arrive as (index, kind, url, activity), which is not the field order.
   */
  PlayerTextUpdate(int t, int r, String u, PlayerActivity a) {
    this.activity = a;
    this.url = u;
    this.index = t;
    this.kind = r;
  }

  @Override
  public final void run() {
    // Runs on the calling worker thread; only the posted UiTask touches the player.
    String resolved = HttpUtil.resolveRedirect(this.url);
    // The task carries this object, so index and kind reach the UI side together with the resolved
    // URL.
    this.activity.ui.post(new UiTask(16, this, resolved));
  }
}
