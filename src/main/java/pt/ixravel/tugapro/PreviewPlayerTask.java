/*
 * Carries one step of preview playback for a PlaybackController, together with the generation
 * number and URL it was created with, and passes them on to loadMedia or to the next task.
 * Loading, and every step that stops early, clears the controller's recovering flag.
 */
package pt.ixravel.tugapro;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

import api.HttpUtil;

/**
 * Runs one of four jobs picked by action: 0 loads the URL, 1 schedules engine work, 2 builds
 * the VLC player, and 3 or any other value resolves a URL redirect.
 */
final class PreviewPlayerTask implements Runnable {
  public final int action;
  final PlaybackController player;
  final String url;
  final int generation;

  public PreviewPlayerTask(PlaybackController player, int generation, String url, int action) {
    this.action = action;
    this.player = player;
    this.generation = generation;
    this.url = url;
  }

  /**
   * Used for redirect resolution; action is fixed at 3.
   */
  public PreviewPlayerTask(int generation, String url, PlaybackController player) {
    this.action = 3;
    this.player = player;
    this.url = url;
    this.generation = generation;
  }

  @Override
  public final void run() {
    switch (action) {
      case 0:
        try {
          PlaybackController.loadMedia(generation, url, player);
        } finally {
          player.recovering.set(false);
        }
        return;
      case 1:
        // A hidden player skips the engine step.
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
        // The new player and its LibVLC instance go to the UI thread in one task.
        player.activity.runOnUiThread(new BackgroundTask(this, mediaPlayer, libVLC, 4));
        return;
      default:
        // Only the resolved URL is posted to the UI thread, in a UiTask.
        String finalUrl = HttpUtil.resolveRedirect(url);
        player.activity.runOnUiThread(new UiTask(10, this, finalUrl));
    }
  }
}
