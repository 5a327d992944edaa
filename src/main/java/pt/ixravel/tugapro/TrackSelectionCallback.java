package pt.ixravel.tugapro;

/**
 * Keeps the player, the subtitle generation and the one-slot box of the loader as handed in; the
 * box is held, not copied.
 */
final class TrackSelectionCallback implements ListenerMarker {
  final PlayerActivity activity;
  final int generation;
  final SubtitleLoader[] loaderBox;

  TrackSelectionCallback(PlayerActivity activity, int generation, SubtitleLoader[] loaderBox) {
    this.activity = activity;
    this.generation = generation;
    this.loaderBox = loaderBox;
  }
}
