/*
 * Holds a title's metadata and, when run, writes it into the detail screen through the activity
 * reached via its DetailLoader. Release date, rating and genre go in first, then the plot text and
 * the credits, and last the backdrop image.
 */
package pt.ixravel.tugapro;

import android.widget.TextView;

import api.ImageLoader;

/** Fills in the detail screen's metadata on the UI thread. */
final class MetaUpdater implements Runnable {
  final DetailLoader holder;
  final String releaseDate;
  final String rating;
  final String genre;
  final boolean noInfo;
  final String plot;
  final String cast;
  final String director;
  final String backdrop;

  MetaUpdater(DetailLoader r, String t, String m, String s, boolean w, String c, String ca, String d, String b) {
    this.holder = r;
    this.releaseDate = t;
    this.rating = m;
    this.genre = s;
    this.noInfo = w;
    this.plot = c;
    this.cast = ca;
    this.director = d;
    this.backdrop = b;
  }

  @Override
  public final void run() {
    this.holder.activity.updateMeta(this.releaseDate, this.rating, "", this.genre);
    TextView plotView = this.holder.activity.plotView;
    String msg;
    // The no-info flag wins over any plot text. Otherwise an empty plot falls back to a prompt to
    // pick an episode, so the plot view is never set to an empty string.
    if (this.noInfo) {
      msg = "Sem informa\u00e7\u00e3o dispon\u00edvel para este t\u00edtulo.";
    } else {
      msg = this.plot;
      if (msg.isEmpty()) {
        msg = "Escolhe um episodio:";
      }
    }
    plotView.setText(msg);
    this.holder.activity.showCredits(this.cast, this.director);
    // An empty backdrop URL skips the image load and leaves whatever the backdrop view already
    // shows.
    if (!this.backdrop.isEmpty())
      ImageLoader.loadThumbnail(this.backdrop, this.holder.activity.backdrop);
  }
}
