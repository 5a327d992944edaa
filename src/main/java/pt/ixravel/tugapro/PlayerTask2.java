package pt.ixravel.tugapro;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

import api.HttpUtil;

/**
 * Runs one of four jobs picked by action: 0 applies an input, 1 schedules engine work, 2 builds
 * the VLC player, and 3 or any other value resolves a URL redirect.
 */
final class PlayerTask2 implements Runnable {
  public final int action;
  final PlaybackController player;
  final String input;
  final int slot;

  public PlayerTask2(PlaybackController player, int slot, String input, int action) {
    this.action = action;
    this.player = player;
    this.slot = slot;
    this.input = input;
  }

  /**
   * Fixes action to 3, so run() resolves the redirect of url.
   */
  public PlayerTask2(int slot, String url, PlaybackController player) {
    this.action = 3;
    this.player = player;
    this.input = url;
    this.slot = slot;
  }

  @Override
  public final void run() {
    int action = this.action;
    final String input = this.input;
    final PlaybackController player = this.player;
    switch (action) {
      case 0:
        try {
          PlaybackController.loadMedia(slot, input, player);
        } finally {
          player.recovering.set(false);
        }
        return;
      case 1:
        // When the player is not visible, recovery ends here and no engine work is queued.
        if (!player.visible) {
          player.recovering.set(false);
          return;
        }
        player.runOnEngine(new DispatchTask(this, 4));
        return;
      case 2:
        LibVLC libVLC;
        MediaPlayer mediaPlayer;
        try {
          ArrayList<String> options = new ArrayList<>();
          String[] defaultOptions = {"--no-video-title-show", "--no-spdif"};
          for (int i = 0; i < defaultOptions.length; i++) options.add(defaultOptions[i]);
          libVLC = new LibVLC(player.activity, options);
          mediaPlayer = new MediaPlayer(libVLC);
          mediaPlayer.setEventListener(player.eventListener);
        } catch (Throwable e) {
          player.recovering.set(false);
          player.notifyError();
          return;
        }
        player.activity.runOnUiThread(new BackgroundTask(this, mediaPlayer, libVLC, 4));
        return;
      default:
        // The redirect is resolved on this thread, and only the final URL is handed to the UI
        // thread.
        String finalUrl = HttpUtil.resolveRedirect(input);
        player.activity.runOnUiThread(new UiTask(10, this, finalUrl));
    }
  }
}
