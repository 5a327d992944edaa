/*
 * Runs one of many player tasks on the player's ui handler, chosen by a step code fixed at
 * construction. Some steps (0, 1, 4, 8, 10, 16, 19) may re-post this same instance with
 * postDelayed and so form polling loops; the others run once. The steps coordinate only through
 * fields of the shared PlayerActivity, such as the recovery counters, the fallback attempt flags
 * and the subtitle state. Step 4 claims recoveryInFlight and step 13 releases it, and step 4 sets
 * vlcRecyclePending, which step 3 clears.
 */
package pt.ixravel.tugapro;

import android.view.View;

import java.util.List;

import app.core.Cue;
import app.core.MediaHelpers;

final class PlaybackTicker implements Runnable {
    /**
     * The step code picks the branch of run and never changes after construction.
     */
    public final int step;
    final PlayerActivity player;

    public PlaybackTicker(PlayerActivity playerActivity, int i) {
        this.step = i;
        this.player = playerActivity;
    }

    @Override
    public final void run() {
        int i = this.step;
        PlayerActivity playerActivity = this.player;
        switch (i) {
            // Step 0 retries automatic subtitle and audio track choice every 800 ms. Audio is
            // tried only while it is not overridden and before its deadline.
            case 0:
                if (playerActivity.embedded && playerActivity.vlcPlayer != null) {
                    playerActivity.tryVlcSubAuto();
                    long tNow = System.currentTimeMillis();
                    boolean audioAutoOn = !playerActivity.vlcAudioOverride && tNow < playerActivity.vlcAudioAutoDeadline;
                    if (audioAutoOn) {
                        playerActivity.tryVlcAudioAuto();
                    }
                    // The loop ends once subtitle and audio are each overridden or past their
                    // deadline. For example, with both deadlines at 10000 and no overrides, it
                    // re-posts at 9900 but not at 10100.
                    boolean stillBusy = (!playerActivity.vlcSubOverride && tNow < playerActivity.vlcSubAutoDeadline) ||
                        (!playerActivity.vlcAudioOverride && tNow < playerActivity.vlcAudioAutoDeadline);
                    if (stillBusy) {
                        playerActivity.ui.postDelayed(this, 800L);
                        break;
                    }
                }
                break;
            case 1:
                // Step 1 repeats the no-video check every second. Any throwable is dropped so the
                // loop keeps rescheduling.
                try {
                    playerActivity.noVideoTick();
                } catch (Throwable th) {
                }
                playerActivity.ui.postDelayed(this, 1000L);
                break;
            case 2:
                // Step 2 is the queued error retry. The pending flag is cleared first so a new
                // retry can be scheduled, then the media restarts from engineUrl.
                playerActivity.vlcErrorRetryPending = false;
                if (playerActivity.embedded && playerActivity.vlcPlayer != null) {
                    playerActivity.vlcStartMedia(playerActivity.engineUrl());
                    break;
                }
                break;
            case 3:
                // Step 3 is the session recycle. It clears the pending flag and passes the current
                // generation and URL to engineSubmit as a VlcEventTask with code 1.
                playerActivity.vlcRecyclePending = false;
                if (playerActivity.embedded && playerActivity.libVlc != null) {
                    int gen = playerActivity.vlcGeneration.get();
                    String url = playerActivity.engineUrl();
                    playerActivity.engineSubmit(new VlcEventTask(this, gen, url, 1));
                    break;
                }
                break;
            case 4:
                if (playerActivity.embedded && playerActivity.vlcPlayer != null) {
                    long tw = System.currentTimeMillis();
                    long lastNow = playerActivity.vlcLastProgressMs;
                    // A stall means playback is wanted but no progress has been reported for at
                    // least 15 s. For example, last progress at 10000 and now 26000 gives 16000,
                    // which counts as a stall. A lastNow of 0 never counts.
                    boolean decodeStuck = playerActivity.vlcWantPlay && lastNow > 0 && tw - lastNow >= 15000;
                    if (decodeStuck) {
                        boolean withinFull = playerActivity.vlcRecoverCount >= 0 && playerActivity.vlcRecoverCount < 2;
                        // Recovery ladder: first, up to two media restarts, each claimed through
                        // recoveryInFlight so only one runs at a time. Next, up to three session
                        // recycles, each resetting vlcRecoverCount so two more restarts follow.
                        // After that, with nothing pending, the error is shown.
                        if (withinFull && playerActivity.recoveryInFlight.compareAndSet(false, true)) {
                            playerActivity.vlcRecoverCount++;
                            playerActivity.vlcLastRecoveryMs = System.currentTimeMillis();
                            // Dropping the queued error retry keeps it from restarting the media a
                            // second time.
                            playerActivity.ui.removeCallbacks(playerActivity.vlcErrorRetry);
                            playerActivity.vlcErrorRetryPending = false;
                            playerActivity.forceSavePosition();
                            playerActivity.stallTracker.setTime(System.currentTimeMillis());
                            playerActivity.vlcStartMediaTracked(playerActivity.engineUrl());
                        } else if (playerActivity.vlcSessionRecycles >= 0 && playerActivity.vlcSessionRecycles < 3
                                && !playerActivity.vlcRecyclePending && !playerActivity.recoveryInFlight.get()) {
                            playerActivity.vlcSessionRecycles++;
                            playerActivity.vlcRecoverCount = 0;
                            playerActivity.vlcLastRecoveryMs = System.currentTimeMillis();
                            playerActivity.ui.removeCallbacks(playerActivity.vlcErrorRetry);
                            playerActivity.vlcErrorRetryPending = false;
                            playerActivity.forceSavePosition();
                            playerActivity.stallTracker.setTime(System.currentTimeMillis());
                            // This flag blocks another recycle until step 3 runs and clears it.
                            playerActivity.vlcRecyclePending = true;
                            playerActivity.ui.post(playerActivity.vlcRecycleRetry);
                        } else if (!playerActivity.vlcRecyclePending && !playerActivity.recoveryInFlight.get()) {
                            playerActivity.showPlaybackError();
                        }
                    }
                    // The watchdog keeps polling every 2 s while the embedded player exists, and
                    // the loop ends once it is gone.
                    playerActivity.ui.postDelayed(this, 2000L);
                    break;
                }
                break;
            case 5:
                playerActivity.vigilLoop();
                break;
            case 6:
                playerActivity.uiPingAckMs = System.currentTimeMillis();
                break;
            case 7:
                playerActivity.showPlaybackError();
                break;
            case 8:
                // Step 8 draws the app's own subtitles every 250 ms for the non-embedded player.
                // For the embedded player it only reschedules.
                try {
                    if (playerActivity.prepared) {
                        int posForSub = playerActivity.embedded ? 0 : playerActivity.wPosition();
                        if (!playerActivity.embedded) {
                            playerActivity.playPosMs.set(posForSub);
                        }
                        if (!playerActivity.embedded && playerActivity.ownHasTracks && playerActivity.ownCurrent >= 0 && playerActivity.subView != null) {
                            String text = null;
                            List<Cue> cues = playerActivity.ownCues;
                            // The search below assumes ownCues is sorted by startMs. A negative
                            // position shows no text.
                            if (cues != null && !cues.isEmpty() && posForSub >= 0) {
                                int size = cues.size();
                                int bestIdx = -1;
                                int low = 0;
                                int high = size - 1;
                                // binary search for the last cue starting at or before the position
                                while (low <= high) {
                                    int mid = (low + high) >>> 1;
                                    if (cues.get(mid).startMs <= ((long) posForSub)) {
                                        bestIdx = mid;
                                        low = mid + 1;
                                    } else {
                                        high = mid - 1;
                                    }
                                }
                                if (bestIdx >= 0) {
                                    // Scans back at most four cues from bestIdx for one still
                                    // covering the position, which finds an earlier, longer cue
                                    // that overlaps a later one. For example, starts 0, 1000 and
                                    // 2000 with position 1500 give bestIdx 1, so cues 1 and 0 are
                                    // checked. Cues with empty text are skipped.
                                    for (int k = bestIdx; k >= 0 && k > bestIdx - 4; k--) {
                                        Cue c = cues.get(k);
                                        if (c.startMs <= ((long) posForSub) && ((long) posForSub) < c.endMs && !c.text.isEmpty()) {
                                            text = c.text;
                                            break;
                                        }
                                    }
                                }
                            }
                            // The view changes only when the text differs from the last one shown;
                            // null means the view is hidden.
                            boolean changed = text == null ? playerActivity.lastOwnText != null : !text.equals(playerActivity.lastOwnText);
                            if (changed) {
                                playerActivity.lastOwnText = text;
                                if (text == null) {
                                    playerActivity.subView.setVisibility(View.GONE);
                                } else {
                                    playerActivity.subView.setText(text);
                                    playerActivity.subView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
                playerActivity.ui.postDelayed(this, 250L);
                break;
            case 9:
                playerActivity.setControlsVisible(false);
                break;
            case 10:
                // Step 10 is the one-second progress tick. feedStallPattern runs on every tick,
                // even before the player is prepared.
                playerActivity.feedStallPattern();
                if (playerActivity.prepared) {
                    // Embedded live streams skip the seek bar and position update.
                    boolean liveNoSeek = playerActivity.embedded && "live".equals(playerActivity.kind);
                    if (!liveNoSeek) {
                        try {
                            int dur = playerActivity.wDuration();
                            int pos = playerActivity.wPosition();
                            // A duration of 0 or less leaves the bar and labels unchanged, and the
                            // bar is not moved while the user is seeking.
                            if (dur > 0) {
                                playerActivity.seek.setMax(dur);
                                if (!playerActivity.seeking) {
                                    playerActivity.seek.setProgress(pos);
                                    playerActivity.curView.setText(MediaHelpers.formatDuration(pos));
                                }
                                playerActivity.durView.setText(MediaHelpers.formatDuration(dur));
                            }
                            // The position is saved only while playing, and never for live
                            // content.
                            if (playerActivity.wIsPlaying() && !"live".equals(playerActivity.kind)) {
                                playerActivity.savePosition();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                playerActivity.ui.postDelayed(this, 1000L);
                break;
            case 11:
                // Step 11 hides the cover and resets its alpha to 1, so it is fully opaque the
                // next time it is shown.
                if (playerActivity.adoptCover != null) {
                    playerActivity.adoptCover.setVisibility(View.GONE);
                    playerActivity.adoptCover.setAlpha(1.0f);
                    break;
                }
                break;
            case 12:
                // Step 12 acts only if the generation, media id and URL still match the values
                // captured with the resume target. A check left over from earlier media therefore
                // does nothing.
                if (playerActivity.vlcGeneration.get() == playerActivity.resumeVerifyGen
                        && (playerActivity.mediaId == null ? playerActivity.resumeVerifyId == null : playerActivity.mediaId.equals(playerActivity.resumeVerifyId))
                        && (playerActivity.url == null ? playerActivity.resumeVerifyUrl == null : playerActivity.url.equals(playerActivity.resumeVerifyUrl))) {
                    long target = playerActivity.resumeVerifyTargetMs;
                    long now = playerActivity.wPosition();
                    // Seeks when the position is negative or more than 5 s short of the target.
                    // For example, with target 60000, position 52000 is below 55000 and seeks,
                    // while 57000 does not.
                    boolean needSeek = target > 0 && (now < 0 || now < target - 5000);
                    if (needSeek) {
                        playerActivity.wSeekTo((int) playerActivity.resumeVerifyTargetMs);
                        playerActivity.rearmNoVideoAfterResumeSeek();
                    }
                }
                break;
            case 13:
                // Step 13 releases the recoveryInFlight claim taken by step 4, which allows the
                // next restart.
                playerActivity.recoveryInFlight.set(false);
                break;
            case 14:
                playerActivity.showPlaybackError();
                break;
            case 15:
                playerActivity.showPlaybackError();
                break;
            case 16:
                if (!playerActivity.isFinishing() && playerActivity.nativeGatePending) {
                    long prep = playerActivity.nativeGatePreparedAtMs;
                    long nowMs = System.currentTimeMillis();
                    // Re-polls every 200 ms until isBufferReady passes, then opens the gate.
                    // It stops if finishing or no longer pending.
                    boolean notReady = !MediaHelpers.isBufferReady(playerActivity.nativeGatePct, prep, nowMs);
                    if (notReady) {
                        playerActivity.ui.postDelayed(this, 200L);
                    } else {
                        playerActivity.openNativeGate();
                    }
                }
                break;
            case 17:
                // Step 17 is the fallback attempt timeout. It does nothing while finishing or in
                // picture-in-picture, and for the embedded player it acts only when playback is
                // wanted.
                if (!playerActivity.isFinishing() && !playerActivity.pipActive) {
                    boolean wantPlayOk = true;
                    if (playerActivity.embedded) {
                        wantPlayOk = playerActivity.vlcWantPlay;
                    }
                    long tW = System.currentTimeMillis();
                    long attempt = playerActivity.fbAttemptStartMs;
                    boolean prepared = playerActivity.fbPreparedFlag;
                    boolean established = playerActivity.fbEstablished;
                    // The first attempt (fbAttempt 0 or less) gets 7 s and later ones get 8 s. For
                    // example, an attempt started at 1000 with fbAttempt 1, neither prepared nor
                    // established, advances at 9000 or later.
                    long budget = playerActivity.fbAttempt <= 0 ? 7000L : 8000L;
                    boolean stuckAfterWait = !prepared && !established && wantPlayOk && attempt > 0 && (tW - attempt) >= budget;
                    if (stuckAfterWait) {
                        playerActivity.fbAdvanceOrError();
                    }
                }
                break;
            case 18:
                // Step 18 confirms a prepared fallback. If playback is wanted now, it needs seen
                // progress: either fbProgressSeen is set or the position is more than 500 ms past
                // the prepared snapshot. Without it the attempt advances; otherwise, or when
                // playback is not wanted, the attempt is marked established.
                if (!playerActivity.isFinishing() && playerActivity.fbPreparedFlag && !playerActivity.fbEstablished) {
                    boolean wantNow = playerActivity.wantPlayNow();
                    if (wantNow) {
                        boolean seenJump;
                        if (!playerActivity.fbProgressSeen) {
                            long snap = playerActivity.fbPreparedPosMs;
                            long now800 = playerActivity.wPosition();
                            seenJump = now800 >= 0 && now800 > snap + 500;
                        } else {
                            seenJump = true;
                        }
                        if (!seenJump) {
                            playerActivity.fbAdvanceOrError();
                            break;
                        }
                    }
                    playerActivity.fbEstablished = true;
                }
                break;
            case 19:
                // Step 19 polls every 2.5 s until the position passes the prepared snapshot by
                // more than 500 ms. For example, with snapshot 3000, position 3600 sets
                // fbProgressSeen and 3400 reschedules. A negative position never counts.
                if (!playerActivity.isFinishing() && playerActivity.fbPreparedFlag && !playerActivity.fbEstablished && !playerActivity.fbProgressSeen) {
                    long snap = playerActivity.fbPreparedPosMs;
                    long now500 = playerActivity.wPosition();
                    boolean seenJump = now500 >= 0 && now500 > snap + 500;
                    if (seenJump) {
                        playerActivity.fbProgressSeen = true;
                    } else {
                        playerActivity.ui.postDelayed(this, 2500L);
                    }
                }
                break;
            default:
                // Any other step reloads engineUrl into the video view for the non-embedded
                // player, and drops any exception this throws.
                if (!playerActivity.isFinishing() && !playerActivity.embedded && playerActivity.video != null) {
                    try {
                        playerActivity.video.setVideoPath(playerActivity.engineUrl());
                        break;
                    } catch (Exception ignored) {
                        break;
                    }
                }
                break;
        }
    }
}
