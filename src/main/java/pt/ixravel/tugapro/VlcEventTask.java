package pt.ixravel.tugapro;

import android.view.View;
import android.widget.AbsListView;
import android.widget.Toast;

import java.util.List;

import app.core.MediaHelpers;
import org.videolan.libvlc.MediaPlayer;

// Runnable whose body is picked by 'mode': list selection, VLC engine recycle,
// VLC player event handling, and delivery of loaded subtitle cues.
final class VlcEventTask implements Runnable {
    /**
     * Which body runs, and so what owner, payload and what hold, is fixed for the task's lifetime.
     */
    public final int mode; // selects which body run() executes
    final Object owner;
    final Object payload;
    final int what;

    public VlcEventTask(Object owner, int what, Object payload, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.what = what;
        this.payload = payload;
    }

    /**
     * List-selection form: always mode 0, with the position carried in 'what'.
     */
    public VlcEventTask(BrowseActivity activity, AbsListView listView, int position) {
        this.mode = 0;
        this.owner = activity;
        this.payload = listView;
        this.what = position;
    }

    @Override
    public void run() {
        switch (mode) {
            // Select a list position.
            case 0: {
                AbsListView listView = (AbsListView) payload;
                listView.setSelection(what);
                break;
            }
            // Recycle the VLC engine, unless a newer generation has started meanwhile.
            case 1: {
                PlaybackTicker ticker = (PlaybackTicker) owner;
                String urlSnapshot = (String) payload;
                int myGen = what;
                // A generation bumped after this task was posted means a newer engine is active,
                // so this older request does nothing.
                boolean isCurrentGeneration = (myGen == ticker.player.vlcGeneration.get());
                if (isCurrentGeneration) {
                    ticker.player.vlcRecycleEngine(myGen, urlSnapshot);
                }
                break;
            }
            // VLC player event: dispatch on the event type.
            case 2: {
                PlayerActivity activity = (PlayerActivity) owner;
                int type = what;
                // Events that are still queued after the player was released are dropped.
                if (activity.vlcPlayer == null) {
                    break;
                }
                switch (type) {
                    // Opening: spinner visibility as decided by the spinner logic
                    case MediaPlayer.Event.Opening:
                        activity.loading.setVisibility(
                            activity.spinnerLogic.isRunning()
                                ? View.VISIBLE : View.GONE);
                        break;
                    // Buffering: spinner visibility from the buffering percentage
                    case MediaPlayer.Event.Buffering:
                        activity.loading.setVisibility(
                            activity.spinnerLogic.canReport(((MediaPlayer.Event) payload).getBuffering())
                                ? View.VISIBLE : View.GONE);
                        break;
                    // Playing: reset switching/error state, hide overlays, apply pending
                    // resume seek and kick sub+audio auto-select
                    case MediaPlayer.Event.Playing: {
                        activity.vlcSwitching = false;       // reset switching flag
                        activity.stallErrorShown = false;    // allow future stall panel
                        activity.fbMarkPrepared();
                        long now = System.currentTimeMillis();
                        // Example: a last recovery 90 s ago gives now - last = 90000 ≥ 60000, so
                        // the retry budget starts fresh. A value ≤ 0 means no recovery was
                        // recorded.
                        long last = activity.vlcLastRecoveryMs;
                        if (last <= 0 || now - last >= 60000L) activity.vlcRecoverCount = 0; // no recovery in the last minute: reset the count
                        activity.vlcErrorRetryPending = false; // no retry in flight
                        activity.ui.removeCallbacks(activity.vlcErrorRetry); // cancel pending retry
                        activity.prepared = true;        // mark stream as prepared
                        activity.updatePipParams();      // update PiP params now that the stream is prepared
                        activity.spinnerLogic.stop();
                        activity.loading.setVisibility(View.GONE);
                        activity.hideAdoptCover();
                        activity.errorBox.setVisibility(View.GONE);
                        // Apply pending resume seek on first Playing
                        if (!activity.vlcResumeDone) {
                            // Set before the seek so no later Playing event seeks again, even if
                            // setTime throws.
                            activity.vlcResumeDone = true;
                            if (activity.vlcResumeMs > 0) {
                                // A failed seek is swallowed; the toast and the verify step still
                                // run.
                                try { ((PlayerActivity)owner).vlcPlayer.setTime(((PlayerActivity)owner).vlcResumeMs); }
                                catch (Exception ignored) {}
                                activity.rearmNoVideoAfterResumeSeek();
                                Toast.makeText(activity, "A continuar de " + MediaHelpers.formatDuration(activity.vlcResumeMs),
                                    Toast.LENGTH_SHORT).show();
                                activity.armResumeVerify(activity.vlcResumeMs);
                            }
                        }
                        // Auto-select sub+audio: extend deadlines to at least 12 s from now + post tick
                        long subAutoDeadline = System.currentTimeMillis() + 12_000;
                        // max only moves a deadline forward. An existing now+20 s stays, and an
                        // existing now+5 s becomes now+12 s.
                        activity.vlcSubAutoDeadline = Math.max(activity.vlcSubAutoDeadline, subAutoDeadline);
                        long audioAutoDeadline = System.currentTimeMillis() + 12_000;
                        activity.vlcAudioAutoDeadline = Math.max(activity.vlcAudioAutoDeadline, audioAutoDeadline);
                        // Removing before posting leaves exactly one queued tick from this path.
                        activity.ui.removeCallbacks(activity.vlcSubAutoTick);
                        activity.ui.post(activity.vlcSubAutoTick);
                        activity.updatePlayBtn();            // play button state sync
                        activity.scheduleHide();
                        break;
                    }
                    // Paused: updatePlayBtn only
                    case MediaPlayer.Event.Paused:
                        activity.updatePlayBtn();
                        break;
                    // EndReached: ignored while a stream switch is in progress
                    case MediaPlayer.Event.EndReached:
                        // The cover is hidden even when the end event itself is ignored.
                        activity.hideAdoptCoverNow();
                        if (!activity.vlcSwitching) {
                            activity.onContentEnded();
                        }
                        break;
                    // EncounteredError: fbOnVlcError first, then retries (2 max), then recycles (3 per session)
                    case MediaPlayer.Event.EncounteredError:
                        activity.hideAdoptCoverNow();
                        if (!activity.fbOnVlcError()) {
                            // Delayed retry while fewer than 2 retries have been made.
                            if (activity.vlcRecoverCount >= 0 && activity.vlcRecoverCount < 2
                                    && !activity.vlcErrorRetryPending && !activity.vlcRecyclePending
                                    && !activity.recoveryInFlight.get()) {
                                // Counted before scheduling, so the first retry waits
                                // retryDelayMs(1) and the second retryDelayMs(2).
                                activity.vlcRecoverCount++;
                                activity.vlcLastRecoveryMs = System.currentTimeMillis();
                                activity.vlcErrorRetryPending = true;
                                activity.errorBox.setVisibility(View.GONE);
                                activity.loading.setVisibility(View.VISIBLE);
                                activity.ui.postDelayed(activity.vlcErrorRetry, MediaHelpers.retryDelayMs(activity.vlcRecoverCount));
                            }
                            // Full recycle once the fast retries are exhausted,
                            // at most 3 per session.
                            else if (activity.vlcSessionRecycles >= 0 && activity.vlcSessionRecycles < 3
                                    && !activity.vlcErrorRetryPending && !activity.vlcRecyclePending
                                    && !activity.recoveryInFlight.get()) {
                                activity.vlcSessionRecycles++;
                                // Reset so the two fast retries are available again after this
                                // recycle.
                                activity.vlcRecoverCount = 0;
                                activity.vlcLastRecoveryMs = System.currentTimeMillis();
                                // Hide the error panel and show the spinner while recycling.
                                activity.errorBox.setVisibility(View.GONE);
                                activity.loading.setVisibility(View.VISIBLE);
                                activity.vlcRecyclePending = true;
                                activity.ui.postDelayed(activity.vlcRecycleRetry, MediaHelpers.retryDelayMs(1));
                            }
                            // Budget exhausted -- the only path that shows the user-visible error.
                            else if (!activity.vlcErrorRetryPending && !activity.vlcRecyclePending
                                    && !activity.recoveryInFlight.get()) {
                                activity.showPlaybackError();
                            }
                        }
                        break;
                    // ESAdded: audio (type 0) + subtitle (type 2) auto-select
                    case MediaPlayer.Event.ESAdded: {
                        MediaPlayer.Event event = (MediaPlayer.Event) payload;
                        if (event.getEsChangedType() == 0) {
                            activity.tryVlcAudioAuto();
                        } else if (event.getEsChangedType() == 2) {
                            activity.tryVlcSubAuto();
                            // Only subtitle additions refresh the panel; audio additions do not.
                            activity.refreshSubPanel();
                        }
                        break;
                    }
                    // ESDeleted: refresh sub panel
                    case MediaPlayer.Event.ESDeleted:
                        activity.refreshSubPanel();
                        break;
                    default:
                        break;
                }
                break;
            }
            // Cues delivered by a subtitle loader: keep them if they belong to the
            // current subtitle generation and the current own track.
            default: {
                SubtitleLoader loader = (SubtitleLoader) owner;
                List cues = (List) payload;
                TrackSelectionCallback callback = (TrackSelectionCallback) loader.listener;
                PlayerActivity playerCtx = callback.activity;
                int currentGen = playerCtx.subGeneration;
                // Cues from a loader of an older subtitle generation are dropped without touching
                // the panel.
                if (callback.generation != currentGen) break;
                // Cues for another track still update the status and the panel below, but do not
                // replace ownCues.
                if (what == playerCtx.ownCurrent) {
                    playerCtx.ownCues = cues;
                    // Only ever set here, never cleared. A later null or empty list leaves it
                    // true.
                    if (cues != null && !cues.isEmpty()) playerCtx.ownCuesProduced = true;
                }
                SubtitleLoader trackLoader = callback.loaderBox[0];
                // The status always comes from the loader itself, whichever track 'what' named.
                if (trackLoader != null) playerCtx.lastOwnStatus = trackLoader.getState();
                playerCtx.refreshSubPanel();
                break;
            }
        }
    }
}
