/*
 * Carries one movie's already-extracted strings from DetailLoader to the UI thread and writes them
 * into the DetailActivity reached through holder.
 */
package pt.ixravel.tugapro;

import android.widget.TextView;

import api.ImageLoader;

final class DetailUiUpdater implements Runnable {
    final DetailLoader holder;
    final String releaseDate;
    final String rating;
    final String duration;
    final String genre;
    final String plot;
    final String cast;
    final String director;
    final String backdropUrl;

    DetailUiUpdater(DetailLoader holder, String releaseDate, String rating, String duration, String genre, String plot, String cast, String director, String backdropUrl) {
        this.holder = holder;
        this.releaseDate = releaseDate;
        this.rating = rating;
        this.duration = duration;
        this.genre = genre;
        this.plot = plot;
        this.cast = cast;
        this.director = director;
        this.backdropUrl = backdropUrl;
    }

    @Override
    public final void run() {
        holder.activity.updateMeta(this.releaseDate, this.rating, this.duration, this.genre);
        TextView plotView = holder.activity.plotView;
        // An empty plot shows a fixed placeholder sentence instead of leaving the view blank.
        plotView.setText(this.plot.isEmpty() ? "Sem sinopse disponivel para este titulo." : this.plot);
        holder.activity.showCredits(this.cast, this.director);
        // An empty URL skips the load, leaving whatever image the backdrop view already shows.
        if (!this.backdropUrl.isEmpty()) {
            ImageLoader.loadThumbnail(this.backdropUrl, holder.activity.backdrop);
        }
        // playBtn can be null, so the label from playLabel() is refreshed only when the button
        // exists.
        if (holder.activity.playBtn != null) {
            holder.activity.playBtn.setText(holder.activity.playLabel());
        }
    }
}
