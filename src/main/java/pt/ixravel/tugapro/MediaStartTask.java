/*
 * Starts a preview stream on a given LibVLC player at most once, after checking that the request
 * is still current. The shared started flag, the controller's generation and the controller's
 * current player must all still match. It then builds a Media for the URI, adds options from
 * buildVlcOptions with the controller's subtitle size and colour, sets it on the player and plays.
 */
package pt.ixravel.tugapro;

import android.net.Uri;

import java.util.concurrent.atomic.AtomicBoolean;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import app.core.MediaHelpers;

final class MediaStartTask implements Runnable {
    final AtomicBoolean started;
    final String uri;
    final int generation;
    final MediaPlayer player;
    final LibVLC libVlc;
    final PlaybackController controller;

    MediaStartTask(PlaybackController previewPlayer, AtomicBoolean started, int generation, MediaPlayer mediaPlayer, LibVLC libVLC, String uri) {
        this.controller = previewPlayer;
        this.started = started;
        this.generation = generation;
        this.player = mediaPlayer;
        this.libVlc = libVLC;
        this.uri = uri;
    }

    @Override
    public final void run() {
        // compareAndSet lets only the first run among all holders of this flag go on, and any
        // later run returns.
        if (!started.compareAndSet(false, true)) {
            return;
        }
        if (generation != controller.generation.get()) {
            return;
        }
        if (controller.mediaPlayer != player) {
            return;
        }
        try {
            Media media = new Media(libVlc, Uri.parse(uri));
            String subtitleSize = controller.subSize;
            String subtitleColor = controller.subColor;
            MediaHelpers.isM3u8Url(uri);
            String[] options = MediaHelpers.buildVlcOptions(4000, subtitleSize, subtitleColor, true);
            for (String str : options) {
                media.addOption(str);
            }
            player.setMedia(media);
            media.release();
            player.play();
        } catch (Exception ignored) {
        }
    }
}
