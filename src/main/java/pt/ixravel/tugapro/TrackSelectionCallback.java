package pt.ixravel.tugapro;

/**
 * Keeps the player, the chosen index and the loader array as handed in; the array is held, not
 * copied.
 */
final class TrackSelectionCallback implements ListenerMarker {
  final PlayerActivity activity;
  final int index;
  final SubtitleLoader[] tracks;

  TrackSelectionCallback(PlayerActivity a, int i, SubtitleLoader[] t) {
    this.activity = a;
    this.index = i;
    this.tracks = t;
  }
}
