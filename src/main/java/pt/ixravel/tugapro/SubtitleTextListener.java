package pt.ixravel.tugapro;

import android.media.MediaPlayer;
import android.media.TimedText;
import android.view.View;

/** Shows the native player's timed text when no own subtitle track is in use. */
final class SubtitleTextListener implements MediaPlayer.OnTimedTextListener {
  final PlayerActivity activity;

  SubtitleTextListener(PlayerActivity a) {
    this.activity = a;
  }

  @Override
  public final void onTimedText(MediaPlayer mp, TimedText text) {
    // Native timed text is ignored once the player has its own tracks or has produced its own
    // cues, so the two sources never overwrite each other.
    if (!this.activity.ownHasTracks && !this.activity.ownCuesProduced) {
      if (this.activity.subView == null) return;
      String cue;
      if (text == null) { cue = null; }
      else { cue = text.getText(); }
      // A negative subCurrent means subtitles are off. A null or blank cue hides the view rather
      // than showing an empty line.
      if (this.activity.subCurrent >= 0 && cue != null && !cue.trim().isEmpty()) {
        this.activity.subView.setText(cue.trim());
        this.activity.subView.setVisibility(View.VISIBLE);
      } else {
        this.activity.subView.setVisibility(View.GONE);
      }
    }
  }
}
