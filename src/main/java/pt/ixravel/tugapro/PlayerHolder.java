package pt.ixravel.tugapro;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

/**
 * A running libVLC session handed between the live preview and PlayerActivity (kept by
 * PlayerLauncher.setLiveSession): the engine and player, the requested URL (mediaUrl), the URL
 * actually played after the format rewrite (currentUrl), the player state and the channel it shows.
 */
final class PlayerHolder {
    LibVLC libVlc;
    MediaPlayer mediaPlayer;
    String mediaUrl;
    String currentUrl;
    int state;
    String title;
    String mediaId;
    String icon;
    int navIndex;
}
