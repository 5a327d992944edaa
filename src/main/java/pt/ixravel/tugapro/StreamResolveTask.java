package pt.ixravel.tugapro;

import api.HttpUtil;

/** Resolves the URL off the UI thread, then hands the result back to the player. */
final class StreamResolveTask implements Runnable {
  final PlayerActivity activity;
  final String url;
  final int seq;
  final int generation;

  /**
   * The arguments arrive as (seq, generation, url, activity), which is not the field order.
   */
  StreamResolveTask(int seq, int generation, String url, PlayerActivity activity) {
    this.activity = activity;
    this.url = url;
    this.seq = seq;
    this.generation = generation;
  }

  @Override
  public final void run() {
    // Runs on the calling worker thread; only the posted UiTask touches the player.
    String resolved = HttpUtil.resolveRedirect(this.url);
    // The task carries this object, so seq and generation reach the UI side together with the
    // resolved URL.
    this.activity.ui.post(new UiTask(16, this, resolved));
  }
}
