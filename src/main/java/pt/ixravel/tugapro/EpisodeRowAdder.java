/*
 * Holds one episode's fields, captured when the object is built. When run, it reaches the activity
 * through the DetailLoader it holds and passes the six values to addEpisodeRow in the order they
 * were stored.
 */
package pt.ixravel.tugapro;

/** Adds one episode row to the detail screen on the UI thread. */
final class EpisodeRowAdder implements Runnable {
  final DetailLoader holder;
  final String season;
  final String id;
  final String ext;
  final String title;
  final int episodeNum;
  final String duration;

  EpisodeRowAdder(DetailLoader r, String s, String i, String n, String e, int q, String u) {
    this.holder = r;
    this.season = s;
    this.id = i;
    this.ext = n;
    this.title = e;
    this.episodeNum = q;
    this.duration = u;
  }

  @Override
  public final void run() {
    this.holder.activity.addEpisodeRow(this.season, this.id, this.ext, this.title, this.episodeNum, this.duration);
  }
}
