/*
 * Plays live channels, on-demand titles and radio full screen, using either libVLC ("embedded") or
 * the platform VideoView, chosen in onCreate from stored settings and the media kind. A stream
 * starts through onCreate, then startPlayback, startResolvedPlayback and startEngineWithUrl.
 * Blocking libVLC calls are queued on a single engine worker thread, and their results come back
 * through the ui handler. vlcGeneration is bumped on every start so work queued for an older
 * stream can be told apart. Live streams go through a fallback chain of up to four attempts that
 * may relaunch the activity, while a vigil thread and several delayed runnables watch for stalls,
 * missing video and subtitle or audio tracks.
 */
package pt.ixravel.tugapro;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

import app.config.PipParams;
import app.core.HistoryEntry;
import app.core.DisplayModeSwitcher;
import app.core.PlaybackTimer;
import app.core.ProgressGate;
import app.core.Localizer;
import app.core.SubtitleScanState;
import app.core.MediaHelpers;
import app.core.ThrottleTracker;
import api.HttpUtil;
import api.VpnManager;
import app.store.SecureStore;
import app.store.CatalogSource;

public class PlayerActivity extends Activity {

	/**
	 * Platform video view used when embedded is false. buildAndroidVideo creates it; in embedded
	 * mode it stays null and the w* wrappers never reach it.
	 */
	VideoView video;
	/**
	 * Root container of every overlay. fitVlcSurfaces sizes the libVLC surfaces from its measured
	 * width and height, and updateAdoptCover inserts the cover into it.
	 */
	private FrameLayout rootFrame;
	private LinearLayout topBar, bottomBar;
	LinearLayout errorBox;
	private TextView titleView, epgView, radioName, radioProg;
	TextView curView, durView, errorText, subView, radioInitials;
	ImageView radioLogo;
	private LinearLayout radioScreen;
	private Button playBtn, subBtn, subCloseBtn;
	Button retryBtn;
	/**
	 * Focusable bottom-bar buttons in on-screen order: prev and next when present, play, and
	 * subtitles. handleBarTraversal moves focus by position in this list, so buildBottomBar clears
	 * and refills it together with the bar.
	 */
	private final ArrayList barButtons = new ArrayList();
	/**
	 * Position in barButtons of the button that last had focus, used when D-pad down leaves the
	 * seek bar. It stays -1 until setControlsVisible or a traversal sets it.
	 */
	private int lastBarButtonIndex = -1;
	ProgressBar loading;
	SeekBar seek;
	/**
	 * url is the stream being played and is rewritten by the live fallback format. kind selects
	 * live, vod or series rules and defaults to live. mediaId keys history entries and falls back
	 * to the URL in switchTo.
	 */
	String url, title, kind, mediaId;
	private String icon, epg;
	/**
	 * Parallel arrays for the surrounding channel or episode list, all indexed by navIndex. Every
	 * read other than navUrls is bounds-checked because these arrays may be shorter or absent.
	 */
	private String[] navUrls, navTitles, navIds;
	private int navIndex = -1;
	boolean radio;
	private String[] navIcons, navGroups;
	/**
	 * Main-looper handler through which all delayed runnables and all results from worker threads
	 * reach the UI. onDestroy removes every runnable this class owns from it.
	 */
	final Handler ui = new Handler(Looper.getMainLooper());
	private final Runnable hideRunnable = new PlaybackTicker(this, 9),
			progressRunnable = new PlaybackTicker(this, 10),
			subTick = new PlaybackTicker(this, 8);
	/**
	 * prepared is cleared at every (re)start and gates position saving, seeking and scrubbing.
	 * seeking is held true while a D-pad scrub is in progress.
	 */
	boolean controlsVisible = true, prepared = false, seeking = false;
	/**
	 * True while a URL has been handed to a player. It drives FLAG_KEEP_SCREEN_ON and is required
	 * before PiP is offered.
	 */
	private boolean playerMediaLoaded = false;
	boolean pipActive = false;
	/**
	 * Set between asking the system for PiP and the mode-change callback. While it is set, onPause
	 * does not pause, and onStop can undo a PiP entry that never completed.
	 */
	private boolean pipEntering = false;
	/**
	 * While true, onKeyDown passes only back, select and up/down to the views, and automatic PiP
	 * is not offered.
	 */
	boolean subPanelOpen = false;
	private LinearLayout subPanel, subOptionsBox, audioOptionsBox;
	private TextView subStatusView, audioTitleView;
	/**
	 * Candidate URL before stream resolution; playUrl is what the engine is given. Both start
	 * equal. fbAdvanceOrError reads them differing as a sign that a legacy start with the
	 * unresolved URL has not been tried yet.
	 */
	private String playSrcUrl;
	String playUrl;

	/**
	 * Prefers the resolved URL and falls back to url when nothing has been resolved yet, so
	 * recovery paths restart whatever the engine last received.
	 */
	final String engineUrl() {
		return playUrl == null ? url : playUrl;
	}

	/**
	 * pipVideoW/H feed the PiP aspect ratio for the platform player and vlcVideoW/H do the same
	 * for libVLC. vlcVideoAspect sizes the surfaces in fitVlcSurfaces. Zero means unknown for all
	 * of them.
	 */
	int pipVideoW = 0, pipVideoH = 0;
	double vlcVideoAspect = 0;
	int vlcVideoW = 0, vlcVideoH = 0;

	/**
	 * Wall-clock time of the last throttled history write. forceSavePosition zeroes it so the next
	 * savePosition is not throttled.
	 */
	private long lastSave = 0;

	/**
	 * Replaces any pending verification and runs resumeVerifyRunnable 2 s later. It snapshots the
	 * target position together with the current generation, media id and URL at arming time.
	 */
	final void armResumeVerify(long targetMs) {
		ui.removeCallbacks(resumeVerifyRunnable);
		resumeVerifyTargetMs = targetMs;
		resumeVerifyGen = vlcGeneration.get();
		resumeVerifyId = mediaId;
		resumeVerifyUrl = url;
		ui.postDelayed(resumeVerifyRunnable, 2000);
	}

	/**
	 * A target of -1 means nothing is armed. Every manual seek path (scrub commit and the 30 s
	 * jumps) calls this before seeking.
	 */
	final void cancelResumeVerify() {
		ui.removeCallbacks(resumeVerifyRunnable);
		resumeVerifyTargetMs = -1;
	}

	/**
	 * Unthrottled save used on pause, back and destroy. Live items and items without an id are
	 * never stored. Before preparation it writes only when the engine already reports a positive
	 * position, and it always asks for a forced write.
	 */
	final void forceSavePosition() {
		lastSave = 0;
		if ("live".equals(kind) || mediaId == null)
			return;
		long p = prepared ? 0 : wPosition();
		if (!prepared && p <= 0)
			return;
		persistPosition(true);
	}

	/**
	 * Throttled to one write per 4000 ms. Calls at 0, 3000 and 4500 ms after a fresh start write
	 * at 0 and 4500 only, because the first call compares against a lastSave of 0.
	 */
	final void savePosition() {
		if ("live".equals(kind) || mediaId == null || !prepared)
			return;
		long now = System.currentTimeMillis();
		if (now - lastSave < 4000)
			return;
		lastSave = now;
		persistPosition();
	}

	private void persistPosition() {
		persistPosition(false);
	}

	/**
	 * Builds a history entry from the current state and stores position and duration. When
	 * MediaHelpers.isNearEnd accepts the pair, the duration is stored as the position, so a title
	 * stopped in its last stretch is saved as finished. Storage errors are swallowed so saving
	 * never interrupts playback.
	 */
	private void persistPosition(boolean forceWrite) {
		int pos = wPosition(), dur = wDuration();
		try {
			HistoryEntry e = new HistoryEntry();
			e.kind = kind;
			e.id = mediaId;
			e.name = title;
			e.icon = icon == null ? "" : icon;
			e.url = url == null ? "" : url;
			long pp = pos, pd = dur;
			SecureStore.upsertWatchProgress(this, e,
					MediaHelpers.isNearEnd(pp, pd) ? pd : pp, pd, forceWrite);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Saves first. Then, if the activity is finishing, it hands a live adopted player back to the
	 * preview. It pauses only when the player was neither handed back nor moving to PiP, since PiP
	 * keeps playing through onPause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		forceSavePosition();
		if (embedded && isFinishing())
			handbackToPreviewIfEligible();
		if (!vlcHandedBack && !pipEntering && !pipActive)
			wPause();
	}

	/**
	 * The aspect ratio comes from the libVLC video size in embedded mode and from the platform
	 * player size otherwise. MediaHelpers.computeAspectRatio turns the pair into the numerator and
	 * denominator of the Rational.
	 */
	private PictureInPictureParams buildPipParams() {
		int w, h;
		if (embedded) {
			w = vlcVideoW;
			h = vlcVideoH;
		} else {
			w = pipVideoW;
			h = pipVideoH;
		}
		int[] r = MediaHelpers.computeAspectRatio(w, h);
		PictureInPictureParams.Builder b = PipParams.newPipBuilder();
		PipParams.applyAspectRatio(b, new Rational(r[0], r[1]));
		if (Build.VERSION.SDK_INT >= 31) {
			boolean s = pipSupported() && pipPlayingNow();
			b.setAutoEnterEnabled(s);
		}
		return b.build();
	}

	/**
	 * PiP needs API 26 and the device feature. Both are checked again before every PiP call.
	 */
	private boolean pipSupported() {
		return Build.VERSION.SDK_INT >= 26
				&& getPackageManager().hasSystemFeature(
						android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE);
	}

	/**
	 * PiP is offered only while media is loaded and the activity is not finishing. Playback counts
	 * as active when the engine plays, libVLC is meant to play, or the media is prepared.
	 */
	private boolean pipPlayingNow() {
		if (!playerMediaLoaded)
			return false;
		if (isFinishing())
			return false;
		return wIsPlaying() || vlcWantPlay || prepared;
	}

	/**
	 * Skipped while PiP is already showing. Failures from the system are ignored; the params are
	 * refreshed again on every play or pause.
	 */
	final void updatePipParams() {
		if (!pipSupported())
			return;
		if (pipActive)
			return;
		try {
			setPictureInPictureParams(buildPipParams());
		} catch (Exception ignored) {
		}
	}

	/**
	 * Keeps the screen awake exactly while playerMediaLoaded is true. onDestroy clears the flag by
	 * setting that field false before calling this.
	 */
	private void updateKeepScreenOn() {
		if (playerMediaLoaded)
			getWindow().addFlags(
					android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(
					android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Entering PiP restores the display mode, stops the auto-hide timer, hides controls and
	 * spinner, and starts a loaded player that was not handed back and is not playing. Leaving PiP
	 * reapplies the display mode and shows the controls with a fresh hide timer.
	 */
	@Override
	public void onPictureInPictureModeChanged(boolean inPip, Configuration cfg) {
		super.onPictureInPictureModeChanged(inPip, cfg);
		pipEntering = false;
		if (inPip) {
			pipActive = true;
			displayModeSwitcher.restoreDisplayMode(this);
			ui.removeCallbacks(hideRunnable);
			setControlsVisible(false);
			if (loading != null)
				loading.setVisibility(View.GONE);
			if (playerMediaLoaded && !vlcHandedBack && !wIsPlaying())
				wStart();
		} else {
			pipActive = false;
			applyDisplayModeSwitch();
			if (loading != null && !prepared)
				loading.setVisibility(View.VISIBLE);
			setControlsVisible(true);
			scheduleHide();
		}
	}

	/**
	 * Enters PiP automatically when the user leaves the app. This is skipped when PiP is already
	 * active or starting, the subtitle panel is open, or nothing is playing. pipEntering is
	 * cleared again when the system refuses or throws.
	 */
	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		if (pipActive || pipEntering)
			return;
		if (subPanelOpen)
			return;
		if (!(Build.VERSION.SDK_INT >= 26 && pipSupported() && pipPlayingNow()))
			return;
		pipEntering = true;
		try {
			if (!enterPictureInPictureMode(buildPipParams()))
				pipEntering = false;
		} catch (Exception e) {
			pipEntering = false;
		}
	}

	/**
	 * If the activity stops while still flagged as in PiP but the system reports it is not in PiP
	 * mode, the activity finishes. A PiP entry that was still pending is abandoned, and playback
	 * is paused unless the player was handed back.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		boolean reallyInPip = Build.VERSION.SDK_INT >= 24
				&& isInPictureInPictureMode();
		if (pipActive && !reallyInPip) {
			pipActive = false;
			finish();
			return;
		}
		if (pipEntering) {
			pipEntering = false;
			if (!vlcHandedBack)
				wPause();
		}
	}

	/**
	 * Chosen once in onCreate. True routes every wrapper to libVLC and false to the VideoView. It
	 * falls back to false when libVLC fails to initialise.
	 */
	boolean embedded = false;
	/**
	 * Written on the UI thread and read on the engine worker, hence volatile. Both are nulled when
	 * the pair is detached for recreation or release.
	 */
	volatile LibVLC libVlc;
	volatile MediaPlayer vlcPlayer;

	/**
	 * Once true, the preview owns the libVLC pair, so pause, the PiP restart and release must
	 * leave it alone.
	 */
	private boolean vlcHandedBack = false;
	/**
	 * Intent to play, kept separate from the engine's own state. The vigil thread and stall
	 * tracker read it to tell a user pause from a stall.
	 */
	volatile boolean vlcWantPlay = false;
	boolean vlcSwitching = false;
	/**
	 * Counts of in-place media reloads and engine recycles within the current recovery episode.
	 * vigilTick zeroes both after 60 s of stable playback, and its escalation thresholds read
	 * them.
	 */
	volatile int vlcRecoverCount = 0;
	volatile int vlcSessionRecycles = 0;
	volatile long vlcLastRecoveryMs = 0;
	/**
	 * Last time the engine showed life: a time change, opening, playing, or a start request.
	 */
	volatile long vlcLastProgressMs = 0;
	/**
	 * Time and value of the last buffering-spinner state passed to the UI. onVlcEvent uses them to
	 * thin out repeated Buffering events.
	 */
	private volatile long vlcBufUiMs = 0;
	private volatile boolean vlcBufShown = false;
	/**
	 * Single-thread executor that runs all queued libVLC work one task at a time. engineWorker
	 * creates it lazily and replaces it when it has been shut down.
	 */
	private ExecutorService vlcEngineWorker;

	/**
	 * Tasks are wrapped in PlayerTask before queueing. Submission errors are ignored, so a task
	 * may silently not run.
	 */
	final void engineSubmit(Runnable task) {
		try {
			engineWorker().execute(new UiTask(14, this, task));
		} catch (Exception ignored) {
		}
	}

	/**
	 * Set while a recycle retry is scheduled, so fbOnVlcError does not queue a second retry on top
	 * of it.
	 */
	volatile boolean vlcRecyclePending = false;

	/**
	 * Detaches the current pair and clears prepared, then queues a fresh start with the old player
	 * handed over. When the engine counts as stuck, the old worker is shut down at once, because a
	 * blocked single thread would never reach the new task; engineWorker then builds a new one.
	 */
	private void abandonAndRecreateEngine(final int gen, final String play,
			final boolean engineStuck) {
		MediaPlayer oldPlayer = vlcPlayer;
		vlcPlayer = null;
		libVlc = null;
		prepared = false;
		if (engineStuck) {
			ExecutorService stale = vlcEngineWorker;
			if (stale != null) {
				try {
					stale.shutdownNow();
				} catch (Exception ignored) {
				}
				vlcEngineWorker = null;
			}
		}
		engineSubmit(new VlcStartTask(this, gen, oldPlayer, play));
	}

	/**
	 * Recreates the executor when it is missing or shut down, so abandonAndRecreateEngine and
	 * onDestroy can drop it without breaking later submissions.
	 */
	private ExecutorService engineWorker() {
		if (vlcEngineWorker == null || vlcEngineWorker.isShutdown())
			vlcEngineWorker = Executors
					.newSingleThreadExecutor(new EngineThreadFactory(this, 1));
		return vlcEngineWorker;
	}

	/**
	 * Target of the pending resume check, -1 when none. The generation, id and URL beside it are
	 * captured at arming.
	 */
	long resumeVerifyTargetMs = -1;
	int resumeVerifyGen = -1;
	String resumeVerifyId, resumeVerifyUrl;
	private final Runnable resumeVerifyRunnable = new PlaybackTicker(this, 12);

	/**
	 * vlcResumeMs holds the history position looked up at each libVLC start, -1 when there is
	 * none. vlcResumeDone records whether it has been applied; adoption sets it to true because an
	 * adopted stream keeps its own position.
	 */
	boolean vlcResumeDone = false;
	long vlcResumeMs = -1;

	/**
	 * Platform MediaPlayer used for the platform subtitle track list and selection. resetSubState
	 * clears it on every new start.
	 */
	android.media.MediaPlayer playerMp;
	private Thread vigilThread;
	/**
	 * Decoding mode flags read by currentLibvlcOptions and vlcStartMediaOnWorker. A change only
	 * takes effect once a new LibVLC pair is built.
	 */
	private volatile boolean vigilRunning = false, vlcSoftwareDecode = false;
	private volatile boolean vlcBaseOptionsOnly = false;
	/**
	 * Timestamp the vigil thread compares with now; 10 s or more behind counts as a hung UI.
	 * startVigil seeds it so the first check does not fire at once.
	 */
	volatile long uiPingAckMs = 0;

	final Runnable vlcErrorRetry = new PlaybackTicker(this, 2);
	final Runnable vlcRecycleRetry = new PlaybackTicker(this, 3);
	private final Runnable vlcWatchdog = new PlaybackTicker(this, 4);
	private final Runnable noVideoWatchdog = new PlaybackTicker(this, 1);

	/**
	 * Shared between the vigil thread and the UI thread. vigilTick locks it around elapsedSince.
	 */
	final PlaybackTimer stallTracker = new PlaybackTimer();

	/**
	 * Allows one recovery at a time. vigilTick claims it with compareAndSet, and fbOnVlcError and
	 * feedStallPattern stay out while it is held.
	 */
	final AtomicBoolean recoveryInFlight = new AtomicBoolean(false);

	/**
	 * Missing-video ladder for on-demand libVLC playback: 0 means nothing tried, 1 software
	 * decoding, 2 base options only, 3 finished (reverted or error shown).
	 */
	private volatile int noVideoStage = 0;
	/**
	 * Previous sample of the play position, -1 before the first, so noVideoTick can tell whether
	 * time is advancing.
	 */
	private volatile long noVideoPrevPosMs = -1;
	/**
	 * Position captured when a step began. A revert uses it as the resume point when the current
	 * time cannot be read.
	 */
	private volatile long noVideoPrevResumeMs = -1;
	/**
	 * Number of video outputs from the last Vout event. A value above zero counts as video seen,
	 * just like a known video size.
	 */
	private volatile int noVideoVoutCount = 0;
	volatile long noVideoMediaStartMs = 0;
	private boolean noVideoPrefSaved = false;
	/**
	 * Time the current step's recreation started. A verdict on the step is only given 5 s later.
	 */
	private volatile long noVideoStepStartMs = 0;

	/**
	 * Codec and size description appended to the error text once the ladder ends in failure.
	 */
	private String noVideoDiagLine = null;
	private volatile boolean noVideoFailShown = false;
	volatile boolean noVideoVideoSeen = false, noVideoStepPending = false;
	volatile boolean noVideoRetryInFlight = false;

	/**
	 * Stops the ladder for the rest of this start. It is set after a revert or a shown failure and
	 * cleared by startPlaybackInternal.
	 */
	volatile boolean noVideoDisarmed = false;
	/**
	 * Decoding flags from before the current step, restored by revertNoVideoStep.
	 */
	private volatile boolean noVideoPrevSoftware = false,
			noVideoPrevBaseOnly = false;

	/**
	 * Runs one ladder step: action 1 switches to software decoding, anything else to base options
	 * only. Only one retry may be in flight, and a player and URL must exist. The flags before the
	 * change are kept for a revert. The current time is captured so the rebuilt pair resumes
	 * there; it is -1 when it cannot be read.
	 */
	private void startNoVideoRetry(final int action) {
		if (noVideoRetryInFlight)
			return;
		if (vlcPlayer == null || url == null)
			return;
		noVideoRetryInFlight = true;
		noVideoPrevSoftware = vlcSoftwareDecode;
		noVideoPrevBaseOnly = vlcBaseOptionsOnly;
		if (action == 1) {
			vlcSoftwareDecode = true;
			vlcBaseOptionsOnly = false;
			noVideoStage = 1;
		} else {
			vlcSoftwareDecode = false;
			vlcBaseOptionsOnly = true;
			noVideoStage = 2;
		}
		long resume = -1;
		try {
			resume = vlcPlayer.getTime();
		} catch (Exception ignored) {
		}
		noVideoPrevResumeMs = resume;
		noVideoStepPending = true;
		noVideoStepStartMs = System.currentTimeMillis();
		prepareNoVideoRecreation();
		recreatePairForNoVideoMode(vlcGeneration.get(), engineUrl(), resume);
	}

	/**
	 * Puts the UI and the no-video watch back into start-up state before a pair rebuild: intent to
	 * play on, spinner shown, measured video size forgotten. The stall tracker time moves to now
	 * so the rebuild itself is not reported as a stall.
	 */
	private void prepareNoVideoRecreation() {
		vlcSwitching = true;
		vlcWantPlay = true;
		prepared = false;
		spinnerLogic.resume();
		noVideoMediaStartMs = System.currentTimeMillis();
		noVideoPrevPosMs = -1;
		noVideoVoutCount = 0;
		vlcVideoW = 0;
		vlcVideoH = 0;
		vlcVideoAspect = 0;
		errorBox.setVisibility(View.GONE);
		loading.setVisibility(View.VISIBLE);
		stallTracker.setTime(System.currentTimeMillis());
	}

	/**
	 * Undoes the last ladder step when it made playback worse: it restores the saved flags,
	 * disarms the ladder and rebuilds the pair. Playback resumes at the current time, or at the
	 * position from when the step started if the time cannot be read.
	 */
	private void revertNoVideoStep() {
		if (noVideoRetryInFlight)
			return;
		if (vlcPlayer == null || url == null)
			return;
		noVideoRetryInFlight = true;
		noVideoStepPending = false;
		noVideoDisarmed = true;
		vlcSoftwareDecode = noVideoPrevSoftware;
		vlcBaseOptionsOnly = noVideoPrevBaseOnly;
		noVideoStage = 3;
		long resume = -1;
		try {
			resume = vlcPlayer.getTime();
		} catch (Exception ignored) {
		}
		if (resume < 0)
			resume = noVideoPrevResumeMs;
		prepareNoVideoRecreation();
		recreatePairForNoVideoMode(vlcGeneration.get(), engineUrl(), resume);
	}

	/**
	 * Both objects are detached because currentLibvlcOptions feeds the LibVLC constructor, so a
	 * decoding mode change needs a whole new pair. The old pair and the resume point go to
	 * VlcInitTask on the engine worker.
	 */
	private void recreatePairForNoVideoMode(final int gen, final String play,
			final long resumeMs) {
		MediaPlayer oldPlayer = vlcPlayer;
		LibVLC oldLib = libVlc;
		vlcPlayer = null;
		libVlc = null;
		engineSubmit(new VlcInitTask(this, oldPlayer, oldLib, gen, resumeMs, play));
	}

	/**
	 * Base-only mode returns just the two base options. Otherwise a TV is detected through the UI
	 * mode or the leanback feature. For vod or series on a TV, --stereo-mode=1 is appended;
	 * software decoding appends --avcodec-hw=none. So a TV series in software mode gets four
	 * options.
	 */
	final String[] currentLibvlcOptions() {
		if (vlcBaseOptionsOnly)
			return new String[] { "--no-video-title-show", "--no-spdif" };
		boolean tv = false;
		try {
			UiModeManager uiMode = (UiModeManager) getSystemService(UI_MODE_SERVICE);
			if (uiMode != null
					&& uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
				tv = true;
		} catch (Exception ignored) {
		}
		if (!tv) {
			try {
				tv = getPackageManager().hasSystemFeature(
						android.content.pm.PackageManager.FEATURE_LEANBACK);
			} catch (Exception ignored) {
				tv = false;
			}
		}
		String[] o = { "--no-video-title-show", "--no-spdif" };
		if (tv && ("vod".equals(kind) || "series".equals(kind))) {
			String[] n = new String[o.length + 1];
			System.arraycopy(o, 0, n, 0, o.length);
			n[o.length] = "--stereo-mode=1";
			o = n;
		}
		if (vlcSoftwareDecode) {
			String[] n = new String[o.length + 1];
			System.arraycopy(o, 0, n, 0, o.length);
			n[o.length] = "--avcodec-hw=none";
			o = n;
		}
		return o;
	}

	/**
	 * Player state handed over with an adopted preview. adoptStartPlayback reads 3 as playing and
	 * 4 as paused.
	 */
	private int adoptedPlayerState = 0;
	/**
	 * Last buffering percentage seen while the native gate is held, -1 until one arrives.
	 */
	volatile int nativeGatePct = -1;
	/**
	 * The pair taken over from the preview. handbackToPreviewIfEligible returns the player only
	 * while both are still the ones in use.
	 */
	private MediaPlayer adoptedPlayer;
	private LibVLC adoptedLib;
	/**
	 * True when the adopted preview plays a different stream than requested. onCreate then starts
	 * the requested URL normally and covers the old picture.
	 */
	private boolean adoptSwap = false;
	private boolean vlcAdopted = false;
	/**
	 * Opaque title card shown over the libVLC surfaces while an adopted player is not yet showing
	 * the right picture.
	 */
	TextView adoptCover;
	SurfaceView vlcVideoSurface, vlcSubSurface;

	/**
	 * The engine preference as resolved from settings, kept so the live fallback can switch to the
	 * other engine from the third attempt on.
	 */
	private boolean fbPrefEmbedded = false;
	/**
	 * Live fallback attempt, 0 to 3, carried across activity relaunches in the fbAttempt extra.
	 * fbEstablished and fbProgressSeen end fallback handling once playback has clearly started.
	 */
	int fbAttempt = 0;
	boolean fbEstablished = false, fbProgressSeen = false;
	/**
	 * Activity restarts already spent on stalls for this URL, carried across relaunches.
	 * startPlaybackInternal zeroes it when the URL changes.
	 */
	int stallRestarts = 0;

	boolean vlcErrorRetryPending = false;

	final MediaPlayer.EventListener vlcEventListener = new VlcEventHandler(this);

	/**
	 * Records liveness and the output count inline. Buffering events are thinned so an unchanged
	 * spinner state reaches the UI at most every 250 ms. An event with a changed state always
	 * passes, as does the first one after vlcBufUiMs is zeroed at a media start. Only the types
	 * listed in vlcEventNeedsUi are posted to the main thread.
	 */
	final void onVlcEvent(final MediaPlayer.Event event) {
		final int type = event.type;
		if (type == MediaPlayer.Event.TimeChanged) {
			vlcLastProgressMs = System.currentTimeMillis();
		} else if (type == MediaPlayer.Event.Vout) {
			noVideoVoutCount = event.getVoutCount();
		} else if (type == MediaPlayer.Event.Opening
				|| type == MediaPlayer.Event.Playing) {
			vlcLastProgressMs = System.currentTimeMillis();
		} else if (type == MediaPlayer.Event.Buffering) {
			boolean show = spinnerLogic.canReport(event.getBuffering());
			long now = System.currentTimeMillis();
			// an unchanged spinner state is pushed to the UI at most every 250 ms
			if (show == vlcBufShown && vlcBufUiMs > 0 && now - vlcBufUiMs < 250)
				return;
			vlcBufUiMs = now;
			vlcBufShown = show;
		}
		if (!vlcEventNeedsUi(type))
			return;
		ui.post(new VlcEventTask(this, type, event, 2));
	}

	/**
	 * Incremented for every stream resolution started. The new value goes to the resolve thread
	 * together with the generation.
	 */
	volatile int resolveSeq = 0;
	/**
	 * Last candidate URL seen by startResolvedPlayback. A new candidate re-enables the single
	 * legacy retry.
	 */
	private String lbCandidate;
	private boolean lbLegacyTried = false;

	boolean fbPreparedFlag = false;
	/**
	 * In-place reloads used in the current fallback attempt. One is allowed before
	 * fbAdvanceOrError moves on.
	 */
	private int fbReloadsUsed = 0;
	/**
	 * Start time of the current live attempt, set by fbArmAttempt.
	 */
	long fbAttemptStartMs = 0;
	/**
	 * Play position when the live attempt first prepared, -1 when unknown.
	 */
	long fbPreparedPosMs = -1;
	private String fbPrefFormat = "ts";
	/**
	 * URL the stall restart budget belongs to. A different URL resets the budget.
	 */
	private String stallBudgetUrl = null;
	private final ThrottleTracker stallPattern = new ThrottleTracker();
	/**
	 * Start of the current content. onContentEnded uses it to treat a live stream that ends within
	 * 60 s as a failure.
	 */
	private long contentStartMs = 0;
	/**
	 * Intent to play for the platform player, mirrored in wantPlayNow. openNativeGate starts the
	 * video only when it is set.
	 */
	private volatile boolean nativeWantPlay = true;
	/**
	 * While pending, the prepared VideoView is held paused, and wStart opens the gate instead of
	 * starting directly.
	 */
	boolean nativeGatePending = false;
	long nativeGatePreparedAtMs = 0;
	final android.media.MediaPlayer.OnBufferingUpdateListener nativeGateBufferingListener = new BufferingListener(
			this, 1);

	private final Runnable nativeGateRunnable = new PlaybackTicker(this, 16);
	private final Runnable fbTimeoutRunnable = new PlaybackTicker(this, 17);
	private final Runnable fbEstablishRunnable = new PlaybackTicker(this, 18);
	private final Runnable fbProgressRunnable = new PlaybackTicker(this, 19);
	private final Runnable fbNativeReloadRunnable = new PlaybackTicker(this, 20);

	final void startPlayback(String u) {
		startPlaybackInternal(u, false);
	}

	/**
	 * Resets all per-stream state before starting. Live URLs are first rewritten for the current
	 * fallback attempt and format, and the attempt timeout is armed. The generation counter is
	 * bumped so tasks queued for the previous stream can be told apart. The stall restart budget
	 * survives only while the URL stays the same. For example, a relaunch with stallRestarts 1 for
	 * the same URL starts with restartTried true, so it cannot restart again.
	 */
	private void startPlaybackInternal(String u, boolean legacy) {
		prepared = false;
		if (MediaHelpers.isLiveCategory(kind) && u != null) {
			u = MediaHelpers.buildFormatUrl(fbAttempt, u, fbPrefFormat);
			url = u;
			fbArmAttempt();
		}
		playerMediaLoaded = (u != null);
		updateKeepScreenOn();
		vlcRecoverCount = 0;
		vlcSessionRecycles = 0;
		vlcLastRecoveryMs = 0;
		vlcErrorRetryPending = false;
		vlcRecyclePending = false;
		vlcGeneration.incrementAndGet();
		stallTracker.reset();
		int restarts = stallRestarts;
		if (stallBudgetUrl != null && url != null && !url.equals(stallBudgetUrl))
			restarts = 0;
		stallRestarts = restarts;
		if (url != null)
			stallBudgetUrl = url;
		restartTried = (restarts >= 1);
		stallErrorShown = false;
		stallPattern.reset();
		contentStartMs = System.currentTimeMillis();
		nativeWantPlay = true;
		// A start that already uses software decoding begins at stage 1, so the next ladder step
		// goes to base options.
		noVideoStage = vlcSoftwareDecode ? 1 : 0;
		noVideoDiagLine = null;
		noVideoFailShown = false;
		noVideoVideoSeen = false;
		noVideoStepPending = false;
		noVideoDisarmed = false;
		decideResumeChoice();
		ui.removeCallbacks(vlcErrorRetry);
		ui.removeCallbacks(vlcRecycleRetry);
		resetSubState();
		startResolvedPlayback(u, legacy);
	}

	/**
	 * HTTP candidates are resolved on a daemon thread, except for the legacy retry, which plays
	 * the unresolved candidate directly. Anything else, including null, goes straight to the
	 * engine.
	 */
	private void startResolvedPlayback(String candidate, boolean legacy) {
		if (candidate != null && !candidate.equals(lbCandidate)) {
			lbCandidate = candidate;
			lbLegacyTried = false;
		}
		playSrcUrl = candidate;
		playUrl = candidate;
		if (candidate != null && !legacy && HttpUtil.isHttpUrl(candidate)) {
			final int seq = ++resolveSeq;
			final int gen = vlcGeneration.get();
			final String cand = candidate;
			Thread t = new Thread(new StreamResolveTask(seq, gen, cand, this),
					"tugapro-stream-resolve");
			t.setDaemon(true);
			t.start();
		} else {
			startEngineWithUrl(candidate);
		}
	}

	/**
	 * libVLC lengths are long milliseconds narrowed to int. A missing player or any engine error
	 * gives 0, which callers treat as an unknown duration.
	 */
	final int wDuration() {
		try {
			if (embedded)
				return vlcPlayer == null ? 0 : (int) vlcPlayer.getLength();
			return video == null ? 0 : video.getDuration();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Same narrowing and fallback as wDuration: 0 when there is no player or the engine throws.
	 */
	final int wPosition() {
		try {
			if (embedded)
				return vlcPlayer == null ? 0 : (int) vlcPlayer.getTime();
			return video == null ? 0 : video.getCurrentPosition();
		} catch (Exception e) {
			return 0;
		}
	}

	final boolean wIsPlaying() {
		try {
			if (embedded)
				return vlcPlayer != null && vlcPlayer.isPlaying();
			return video != null && video.isPlaying();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reports the intent field of whichever engine is active, not whether it is actually playing.
	 */
	final boolean wantPlayNow() {
		return embedded ? vlcWantPlay : nativeWantPlay;
	}

	/**
	 * Records the intent to play first, so watchdogs see it even if the start fails. The libVLC
	 * call is queued on the engine worker. The platform player opens a pending buffering gate
	 * instead of starting directly.
	 */
	private void wStart() {
		if (embedded) {
			vlcWantPlay = true;
			vlcLastProgressMs = System.currentTimeMillis();
		}
		if (!embedded)
			nativeWantPlay = true;
		updatePipParams();
		try {
			if (embedded) {
				MediaPlayer mp = vlcPlayer;
				if (mp != null)
					engineSubmit(new MediaPlayerAction(mp, 1));
			} else {
				if (nativeGatePending)
					openNativeGate();
				else if (video != null)
					video.start();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Clears the intent before pausing, then pauses only a player that reports playing. The libVLC
	 * pause is called directly, not through the worker.
	 */
	private void wPause() {
		if (embedded)
			vlcWantPlay = false;
		if (!embedded)
			nativeWantPlay = false;
		updatePipParams();
		try {
			if (embedded) {
				if (vlcPlayer != null && vlcPlayer.isPlaying())
					vlcPlayer.pause();
			} else {
				if (video != null && video.isPlaying())
					video.pause();
			}
		} catch (Exception ignored) {
		}
	}

	private void wStop() {
		try {
			if (embedded) {
				if (vlcPlayer != null)
					vlcPlayer.stop();
			} else {
				if (video != null)
					video.stopPlayback();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Positions are not clamped here; callers clamp to 0 and the duration first.
	 */
	final void wSeekTo(int ms) {
		try {
			if (embedded) {
				if (vlcPlayer != null)
					vlcPlayer.setTime(ms);
			} else {
				if (video != null)
					video.seekTo(ms);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Same as vlcStartMedia, but a PlayerTicker is passed as the completion runnable; the plain
	 * variant passes none.
	 */
	final void vlcStartMediaTracked(String p) {
		vlcStartMedia(p, new PlaybackTicker(this, 13));
	}

	final void vlcStartMedia(String p) {
		vlcStartMedia(p, null);
	}

	/**
	 * With no player or URL, onDone still runs at once so the caller's continuation is not lost.
	 * Otherwise it resets spinner and resume state and looks up the saved position for non-live
	 * items. Auto subtitle and audio picking get a 12 s window, and on-demand kinds restart the
	 * no-video watch. The first subtitle check is scheduled after 600 ms, and the actual start is
	 * queued for the current generation.
	 */
	private void vlcStartMedia(String p, Runnable onDone) {
		if (vlcPlayer == null || p == null) {
			if (onDone != null)
				onDone.run();
			return;
		}
		vlcWantPlay = true;
		updatePipParams();
		vlcLastProgressMs = System.currentTimeMillis();
		vlcSwitching = true;
		spinnerLogic.resume();
		vlcBufUiMs = 0;
		vlcBufShown = false;
		vlcResumeDone = false;
		vlcResumeMs = -1;
		if (!"live".equals(kind) && mediaId != null) {
			vlcResumeMs = MediaHelpers.getResumePosition(SecureStore.findHistoryItem(this, kind, mediaId, title));
		}
		vlcSubAutoDeadline = System.currentTimeMillis() + 12000;
		vlcAudioAutoDeadline = System.currentTimeMillis() + 12000;
		vlcAudioOverride = false;
		if (MediaHelpers.isOnDemandType(kind)) {
			noVideoMediaStartMs = System.currentTimeMillis();
			noVideoPrevPosMs = -1;
			noVideoVoutCount = 0;
			vlcVideoW = 0;
			vlcVideoH = 0;
			vlcVideoAspect = 0;
		}
		ui.removeCallbacks(vlcSubAutoTick);
		ui.postDelayed(vlcSubAutoTick, 600);
		final int gen = vlcGeneration.get();
		engineSubmit(new VlcStartTask(this, p, gen, onDone));
		if (vlcVideoSurface != null)
			vlcVideoSurface.requestFocus();
	}

	/**
	 * Runs on the engine worker, and a start queued for an older generation is dropped. Live media
	 * gets a 4000 ms cache and keeps hardware decoding. On-demand media gets 0 ms, with hardware
	 * decoding turned off in software mode. Non-live players are stopped before the new media is
	 * set. The local Media reference is released once the player holds it, and any failure is
	 * swallowed so the worker keeps running.
	 */
	final void vlcStartMediaOnWorker(String p, int gen) {
		if (gen != vlcGeneration.get())
			return;
		final MediaPlayer mp = vlcPlayer;
		final LibVLC lib = libVlc;
		if (mp == null || lib == null || p == null)
			return;

		try {
			Media m = new Media(lib, Uri.parse(p));
			boolean live = "live".equals(kind);
			int cacheMs;
			if (live) {
				MediaHelpers.isM3u8Url(p);
				cacheMs = 4000;
			} else {
				cacheMs = 0;
			}
			String[] opts = MediaHelpers.buildVlcOptions(cacheMs, subSizeKey, subColorKey, live);
			for (String o : opts)
				m.addOption(o);
			if (MediaHelpers.isOnDemandType(kind) && vlcSoftwareDecode) {
				m.addOption(":avcodec-hw=none");
				try {
					m.setHWDecoderEnabled(false, false);
				} catch (Exception ignored) {
				}
			} else if ((MediaHelpers.isOnDemandType(kind) && vlcBaseOptionsOnly) || (live)) {
				try {
					m.setHWDecoderEnabled(true, false);
				} catch (Exception ignored) {
				}
			}
			if (!live) {
				try {
					mp.stop();
				} catch (Exception ignored) {
				}
			}
			mp.setMedia(m);
			m.release();
			mp.play();
		} catch (Exception ignored) {
		}
		if (!"live".equals(kind)) {
			try {
				mp.setVolume(100);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Builds a fresh pair with the current options and attaches the shared event listener.
	 * Throwable is caught, so native loading errors also lead to false, which makes onCreate fall
	 * back to the platform player.
	 */
	private boolean initVlcCore() {
		try {
			ArrayList opts = new ArrayList();
			for (String o : currentLibvlcOptions())
				opts.add(o);
			libVlc = new LibVLC(this, opts);
			vlcPlayer = new MediaPlayer(libVlc);
			vlcPlayer.setEventListener(vlcEventListener);
			return true;
		} catch (Throwable t) {
			vlcPlayer = null;
			libVlc = null;
			return false;
		}
	}

	/**
	 * The platform player fills the root and reports prepared, error and completion through the
	 * listener classes. Touches go to the same handler as the libVLC surfaces.
	 */
	private void buildAndroidVideo(FrameLayout root) {
		video = new VideoView(this);
		hookFrameRateVote(video);
		root.addView(video, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		video.setOnPreparedListener(new PlayerPreparedListener(this, 1));
		video.setOnErrorListener(new PlayerErrorListener(this, 1));
		video.setOnCompletionListener(new PlaybackCompletionListener(this));
		video.setOnTouchListener(surfaceTouch());
	}

	/**
	 * Registers a SurfaceCallback on the view's holder. Failures are ignored, so playback works
	 * without it.
	 */
	private void hookFrameRateVote(SurfaceView sv) {
		if (sv != null)
			try {
				sv.getHolder().addCallback(new SurfaceCallback(this, 1));
			} catch (Throwable ignored) {
			}
	}

	/**
	 * Needs vlcPlayer, so onCreate calls it only after adoption or initVlcCore succeeded. The
	 * subtitle surface sits above the video as a translucent media overlay, so subtitles draw over
	 * the picture. Both surfaces are attached to the player's output together with the layout
	 * listener.
	 */
	private void buildVlcSurfaces(FrameLayout root) {
		vlcVideoSurface = new SurfaceView(this);
		vlcVideoSurface.setOnTouchListener(surfaceTouch());
		hookFrameRateVote(vlcVideoSurface);
		root.addView(vlcVideoSurface, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		vlcSubSurface = new SurfaceView(this);
		vlcSubSurface.setOnTouchListener(surfaceTouch());
		vlcSubSurface
				.setZOrderMediaOverlay(true);
		vlcSubSurface.getHolder().setFormat(android.graphics.PixelFormat.TRANSLUCENT);
		root.addView(vlcSubSurface, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		IVLCVout vout = vlcPlayer.getVLCVout();
		vout.setVideoView(vlcVideoSurface);
		vout.setSubtitlesView(vlcSubSurface);
		vout.attachViews(vlcLayoutListener);
	}

	final IVLCVout.OnNewVideoLayoutListener vlcLayoutListener = new VlcEventHandler(this);

	/**
	 * Tells libVLC the window size, then letterboxes both surfaces to the video aspect. For a
	 * 1920x1080 root and aspect 2.39, h = round(1920 / 2.39) = 803, giving 1920x803. For aspect
	 * 1.333, h = 1440 exceeds 1080, so h = 1080 and w = 1440. Unchanged params are skipped to
	 * avoid a needless relayout, and nothing is resized before the aspect is known.
	 */
	final void fitVlcSurfaces() {
		if (vlcVideoSurface == null || rootFrame == null)
			return;
		int vw = rootFrame.getWidth(), vh = rootFrame.getHeight();
		if (vw <= 0 || vh <= 0)
			return;
		try {
			vlcPlayer.getVLCVout().setWindowSize(vw, vh);
		} catch (Exception ignored) {
		}
		if (vlcVideoAspect <= 0)
			return;
		int w = vw;
		int h = (int) Math.round(w / vlcVideoAspect);
		if (h > vh) {
			h = vh;
			w = (int) Math.round(h * vlcVideoAspect);
		}
		final View[] refs = { vlcVideoSurface, vlcSubSurface };
		for (View v : refs) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v
					.getLayoutParams();
			if (lp.width == w && lp.height == h && lp.gravity == android.view.Gravity.CENTER)
				continue;
			lp.width = w;
			lp.height = h;
			lp.gravity = android.view.Gravity.CENTER;
			v.setLayoutParams(lp);
		}
	}

	private View.OnTouchListener surfaceTouch() {
		return new PlayerTouchListener(this);
	}

	/**
	 * Holds a back button, a title and an EPG line. The EPG line is hidden when empty, and the
	 * text column takes the remaining width through weight 1.
	 */
	private void buildTopBar(FrameLayout root) {
		topBar = new LinearLayout(this);
		topBar.setOrientation(LinearLayout.HORIZONTAL);
		topBar.setGravity(android.view.Gravity.CENTER_VERTICAL);
		topBar.setBackgroundColor(Color.parseColor("#B3000000"));
		topBar.setPadding(UiStyles.dpToPx(this, 10), UiStyles.dpToPx(this, 8),
				UiStyles.dpToPx(this, 16), UiStyles.dpToPx(this, 8));
		FrameLayout.LayoutParams tb = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		tb.gravity = android.view.Gravity.TOP;
		root.addView(topBar, tb);

		Button back = UiStyles.createButton(this, "‹ " + Localizer.translate("back"));
		back.setOnClickListener(new PlayerControlClickListener(this, 0));
		topBar.addView(back);

		LinearLayout meta = new LinearLayout(this);
		meta.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		mp.leftMargin = UiStyles.dpToPx(this, 14);

		titleView = new TextView(this);
		titleView.setText(title == null ? "" : title);

		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(17);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		titleView.setSingleLine(true);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		meta.addView(titleView);

		epgView = new TextView(this);
		epgView.setText(epg == null ? "" : epg);

		epgView.setTextColor(UiStyles.colorAccent);
		epgView.setTextSize(13);
		epgView.setSingleLine(true);
		epgView.setEllipsize(TextUtils.TruncateAt.END);
		epgView.setVisibility(epg == null || epg.isEmpty() ? View.GONE : View.VISIBLE);
		meta.addView(epgView);

		topBar.addView(meta, mp);
	}

	/**
	 * Full-screen radial background with a tag, a logo area, an initials tile and the name and
	 * programme texts. It starts hidden, and updateRadioScreen decides whether it shows.
	 */
	private void buildRadioScreen(FrameLayout root) {
		radioScreen = new LinearLayout(this);
		radioScreen.setOrientation(LinearLayout.VERTICAL);
		radioScreen.setGravity(android.view.Gravity.CENTER);
		GradientDrawable bg = new GradientDrawable();
		bg.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		bg.setGradientRadius(1400);
		bg.setColors(new int[] { Color.parseColor("#1A2A47"),
				Color.parseColor("#04060B") });
		radioScreen.setBackground(bg);
		radioScreen.setVisibility(View.GONE);
		root.addView(radioScreen,
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
		TextView tag = new TextView(this);
		tag.setText("R Á D I O");
		tag.setTextColor(Color.parseColor("#35D07F"));

		tag.setTextSize(14);
		tag.setTypeface(Typeface.DEFAULT_BOLD);
		tag.setGravity(android.view.Gravity.CENTER);
		radioScreen.addView(tag);
		radioLogo = new ImageView(this);
		radioLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				UiStyles.dpToPx(this, 280), UiStyles.dpToPx(this, 280));
		llp.topMargin = UiStyles.dpToPx(this, 18);
		radioScreen.addView(radioLogo, llp);
		radioInitials = new TextView(this);
		radioInitials.setTextColor(Color.parseColor("#35D07F"));

		radioInitials.setTextSize(56);
		radioInitials.setTypeface(Typeface.DEFAULT_BOLD);
		radioInitials.setGravity(android.view.Gravity.CENTER);
		GradientDrawable ib = new GradientDrawable();
		ib.setColor(Color.parseColor("#16202F"));

		ib.setCornerRadius(UiStyles.dpToPx(this, 28));
		ib.setStroke(UiStyles.dpToPx(this, 2), Color.parseColor("#2A3644"));
		radioInitials.setBackground(ib);
		llp = new LinearLayout.LayoutParams(UiStyles.dpToPx(this, 150), UiStyles.dpToPx(this, 150));

		llp.topMargin = UiStyles.dpToPx(this, 18);
		radioScreen.addView(radioInitials, llp);
		radioName = new TextView(this);
		radioName.setTextColor(Color.WHITE);
		radioName.setTextSize(30);
		radioName.setTypeface(Typeface.DEFAULT_BOLD);
		radioName.setGravity(android.view.Gravity.CENTER);
		llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.topMargin = UiStyles.dpToPx(this, 20);
		llp.leftMargin = UiStyles.dpToPx(this, 32);
		llp.rightMargin = UiStyles.dpToPx(this, 32);
		radioScreen.addView(radioName, llp);
		radioProg = new TextView(this);
		radioProg.setTextColor(Color.parseColor("#C7D0DC"));

		radioProg.setTextSize(16);
		radioProg.setGravity(android.view.Gravity.CENTER);
		llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.topMargin = UiStyles.dpToPx(this, 8);
		llp.leftMargin = UiStyles.dpToPx(this, 32);
		llp.rightMargin = UiStyles.dpToPx(this, 32);
		radioScreen.addView(radioProg, llp);
		updateRadioScreen();
	}

	/**
	 * Shown only for radio. Initials come from the title with accents stripped, taking the first
	 * character of the first two runs of letters or digits. "Rádio Música" gives "RM", a single
	 * word gives one letter, and a title with no letters or digits gives "?". The initials show
	 * until a logo loads. Each call bumps radioLogoSeq and hands the new value to the loader
	 * thread with the icon source.
	 */
	private void updateRadioScreen() {
		if (radioScreen == null)
			return;
		if (!radio) {
			radioScreen.setVisibility(View.GONE);
			return;
		}
		radioScreen.setVisibility(View.VISIBLE);
		radioName.setText(title == null ? "" : title);
		radioProg.setText(epg == null ? "" : epg);

		radioProg.setVisibility(epg == null || epg.isEmpty() ? View.GONE : View.VISIBLE);

		String initials = "?";
		if (title != null) {
			String clean = Normalizer.normalize(title,
					Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
			StringBuilder ini = new StringBuilder(2);
			for (String w : clean.split("[^\\p{L}\\p{N}]+")) {
				if (w.isEmpty())
					continue;
				ini.append(w.charAt(0));
				if (ini.length() == 2)
					break;
			}
			if (ini.length() > 0)
				initials = ini.toString().toUpperCase(Locale.ROOT);
		}
		radioInitials.setText(initials);
		radioLogo.setVisibility(View.GONE);
		radioInitials.setVisibility(View.VISIBLE);
		final int seq = ++radioLogoSeq;
		final String src = icon == null ? "" : icon;
		if (src.isEmpty())
			return;
		new Thread(new PlayerTask(this, src, seq)).start();
	}

	/**
	 * Incremented on every radio screen update and handed to the logo loader with each request.
	 */
	int radioLogoSeq = 0;

	/**
	 * Prev and next appear only when the list has more than one entry. Buttons join barButtons in
	 * the order they are laid out, so traversal matches the screen.
	 */
	private void buildBottomBar(FrameLayout root) {
		bottomBar = new LinearLayout(this);
		bottomBar.setOrientation(LinearLayout.HORIZONTAL);
		bottomBar.setGravity(android.view.Gravity.CENTER_VERTICAL);
		bottomBar.setBackgroundColor(Color.parseColor("#B3000000"));
		bottomBar.setPadding(UiStyles.dpToPx(this, 10), UiStyles.dpToPx(this, 8),
				UiStyles.dpToPx(this, 10), UiStyles.dpToPx(this, 10));
		FrameLayout.LayoutParams bb = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		bb.gravity = android.view.Gravity.BOTTOM;
		root.addView(bottomBar, bb);

		barButtons.clear();
		if (navUrls != null && navUrls.length > 1) {
			Button prev = UiStyles.createButton(this, "|◀");
			prev.setOnClickListener(new PlayerControlClickListener(this, 1));
			bottomBar.addView(prev);
			barButtons.add(prev);
		}

		playBtn = UiStyles.createOptionButton(this, "❚❚");
		playBtn.setOnClickListener(new PlayerControlClickListener(this, 2));
		bottomBar.addView(playBtn);
		barButtons.add(playBtn);

		if (navUrls != null && navUrls.length > 1) {
			Button next = UiStyles.createButton(this, "▶|");
			next.setOnClickListener(new PlayerControlClickListener(this, 3));
			bottomBar.addView(next);
			barButtons.add(next);
		}

		subBtn = UiStyles.createButton(this, "Legendas");

		subBtn.setOnClickListener(new PlayerControlClickListener(this, 4));
		bottomBar.addView(subBtn);
		barButtons.add(subBtn);

		curView = timeLabel("0:00");
		bottomBar.addView(curView);

		seek = new SeekBar(this);
		seek.setMax(1000);
		LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);

		sp.leftMargin = UiStyles.dpToPx(this, 8);
		sp.rightMargin = UiStyles.dpToPx(this, 8);
		bottomBar.addView(seek, sp);
		seek.setOnSeekBarChangeListener(new PlayerSeekListener(this));

		durView = timeLabel("0:00");
		bottomBar.addView(durView);
	}

	/**
	 * Shared style for the current-time and duration labels on either side of the seek bar.
	 */
	private TextView timeLabel(String s) {
		TextView t = new TextView(this);
		t.setText(s);
		t.setTextColor(Color.WHITE);
		t.setTextSize(13);

		t.setPadding(UiStyles.dpToPx(this, 6), 0, UiStyles.dpToPx(this, 6), 0);
		return t;
	}

	/**
	 * Hidden until showPlaybackError. The retry button takes focus when the box appears.
	 */
	private void buildErrorBox(FrameLayout root) {
		errorBox = new LinearLayout(this);
		errorBox.setOrientation(LinearLayout.VERTICAL);
		errorBox.setGravity(android.view.Gravity.CENTER);
		errorBox.setVisibility(View.GONE);
		FrameLayout.LayoutParams eb = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		eb.gravity = android.view.Gravity.CENTER;
		root.addView(errorBox, eb);
		errorText = new TextView(this);
		errorText.setTextColor(Color.WHITE);
		errorText.setTextSize(16);
		errorText.setGravity(android.view.Gravity.CENTER);
		errorBox.addView(errorText);
		retryBtn = UiStyles.createOptionButton(this, Localizer.translate("retry"));
		retryBtn.setOnClickListener(new PlayerControlClickListener(this, 5));
		LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		rp.topMargin = UiStyles.dpToPx(this, 14);
		rp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
		errorBox.addView(retryBtn, rp);
	}

	/**
	 * Records the item as fully watched. It then moves to the next episode when autoplay is on and
	 * one exists. For a live stream that ended within 60 s of starting, the end goes into the
	 * fallback chain. When the chain does not take over, the activity finishes.
	 */
	final void onContentEnded() {
		if (!"live".equals(kind) && mediaId != null) {
			try {
				SecureStore.addHistoryWithProgress(this, kind, mediaId, title, wDuration(), wDuration());
			} catch (Exception ignored) {
			}
		}
		if ("series".equals(kind) && autoplayNext && navUrls != null && navIndex >= 0
				&& navIndex + 1 < navUrls.length) {
			switchTo(navIndex + 1);
			return;
		}
		boolean live = MediaHelpers.isLiveCategory(kind);
		if (live) {
			long up = contentStartMs > 0 ? System.currentTimeMillis() - contentStartMs : -1;
			boolean quickEnd = MediaHelpers.isLiveCategory(kind) && up >= 0 && up < 60_000;
			if (quickEnd) {
				if (embedded ? fbOnVlcError() : fbOnNativeError())
					return;
				PlayerLauncher.setPendingKey(mediaId);
			}
		}
		finish();
	}

	/**
	 * Centered panel holding a status line, the subtitle options, and an audio section that stays
	 * hidden until refreshAudioSection finds tracks.
	 */
	private void buildSubPanel(FrameLayout root) {
		subPanel = new LinearLayout(this);
		subPanel.setOrientation(LinearLayout.VERTICAL);
		subPanel.setPadding(UiStyles.dpToPx(this, 16), UiStyles.dpToPx(this, 12),
				UiStyles.dpToPx(this, 16), UiStyles.dpToPx(this, 12));
		GradientDrawable bg = new GradientDrawable();

		bg.setColor(Color.parseColor("#F2111114"));
		bg.setCornerRadius(UiStyles.dpToPx(this, 12));
		bg.setStroke(Math.max(1, UiStyles.dpToPx(this, 1)), UiStyles.colorAccent);
		subPanel.setBackground(bg);
		subPanel.setVisibility(View.GONE);
		FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		sp.gravity = android.view.Gravity.CENTER;

		sp.leftMargin = UiStyles.dpToPx(this, 28);
		sp.rightMargin = UiStyles.dpToPx(this, 28);
		root.addView(subPanel, sp);
		TextView head = new TextView(this);
		head.setText("Legendas");
		head.setTextColor(Color.WHITE);
		head.setTextSize(16);
		head.setTypeface(Typeface.DEFAULT_BOLD);
		subPanel.addView(head);

		subStatusView = new TextView(this);
		subStatusView.setTextColor(Color.parseColor("#FFD54F"));

		subStatusView.setTextSize(13);
		LinearLayout.LayoutParams stp = new LinearLayout.LayoutParams(-1, -2);
		stp.topMargin = UiStyles.dpToPx(this, 6);
		stp.bottomMargin = UiStyles.dpToPx(this, 8);
		subPanel.addView(subStatusView, stp);

		subOptionsBox = new LinearLayout(this);
		subOptionsBox.setOrientation(LinearLayout.VERTICAL);
		subPanel.addView(subOptionsBox);

		audioTitleView = new TextView(this);
		audioTitleView.setText("Áudio");
		audioTitleView.setTextColor(Color.WHITE);
		audioTitleView.setTextSize(16);
		audioTitleView.setTypeface(Typeface.DEFAULT_BOLD);
		audioTitleView.setVisibility(View.GONE);
		LinearLayout.LayoutParams atp = new LinearLayout.LayoutParams(-1, -2);
		atp.topMargin = UiStyles.dpToPx(this, 12);
		subPanel.addView(audioTitleView, atp);

		audioOptionsBox = new LinearLayout(this);
		audioOptionsBox.setOrientation(LinearLayout.VERTICAL);
		audioOptionsBox.setVisibility(View.GONE);
		subPanel.addView(audioOptionsBox);
		subCloseBtn = UiStyles.createButton(this, "Fechar");
		subCloseBtn.setOnClickListener(new PlayerControlClickListener(this, 6));
		LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		cp.topMargin = UiStyles.dpToPx(this, 8);
		cp.gravity = android.view.Gravity.END;
		subPanel.addView(subCloseBtn, cp);
	}

	/**
	 * libVLC only. The section is rebuilt only when the track count or the current track changes,
	 * per lastAudioSig, so repeated refreshes do not clear the buttons and their focus. It is
	 * hidden when MediaHelpers.countAccepted finds no usable ids, and negative ids are never offered
	 * as choices.
	 */
	private void refreshAudioSection() {
		if (audioOptionsBox == null)
			return;
		if (!embedded) {
			audioTitleView.setVisibility(View.GONE);
			audioOptionsBox.setVisibility(View.GONE);
			return;
		}
		MediaPlayer.TrackDescription[] atrs = vlcAudioTracks();
		int[] aids = vlcIds(atrs);
		String sig = "aud:" + aids.length + ":" + vlcCurrentAudio();
		if (sig.equals(lastAudioSig))
			return;
		lastAudioSig = sig;
		audioOptionsBox.removeAllViews();
		boolean show = MediaHelpers.countAccepted(aids) > 0;
		audioTitleView.setVisibility(show ? View.VISIBLE : View.GONE);
		audioOptionsBox.setVisibility(show ? View.VISIBLE : View.GONE);
		if (!show)
			return;
		String[] anames = vlcNames(atrs);
		int cur = vlcCurrentAudio();
		for (int i = 0; i < aids.length; i++) {
			int id = aids[i];
			if (id < 0)
				continue;
			final String lbl = MediaHelpers.trackLabel(aids, anames, i);
			boolean active = (cur == id);
			Button o = UiStyles.createButton(this,
					(active ? "✓ " : "") + lbl);
			if (active)
				o.setTag("active");
			o.setOnClickListener(new VlcTrackClickListener(id, 1, lbl, this));
			LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			pp.topMargin = UiStyles.dpToPx(this, 4);
			audioOptionsBox.addView(o, pp);
		}
	}

	/**
	 * Marks the audio as chosen by hand so tryVlcAudioAuto no longer switches it.
	 */
	final void selectVlcAudioTrack(int id, String lbl) {
		vlcAudioOverride = true;
		if (vlcPlayer != null)
			try {
				vlcPlayer.setAudioTrack(id);
			} catch (Exception ignored) {
			}
		Toast.makeText(this, "Áudio: " + lbl, Toast.LENGTH_SHORT).show();
		closeSubPanel();
	}

	/**
	 * Signatures of the last built option lists. resetSubState nulls both so the next refresh
	 * always rebuilds.
	 */
	private String lastPanelSig = null, lastAudioSig = null;

	/**
	 * Does nothing while the panel is closed. The status line is always refreshed, but the options
	 * are rebuilt only when a signature of engine, track count and current track changes. There
	 * are three sources: libVLC SPU tracks, tracks from the own subtitle loader, and the platform
	 * player's text tracks. Each list starts with an off entry.
	 */
	final void refreshSubPanel() {
		if (!subPanelOpen || subPanel == null)
			return;
		subStatusView.setText(panelStatusLine());
		refreshAudioSection();

		String sig;
		if (embedded) {
			MediaPlayer.TrackDescription[] spus = vlcSpuTracks();
			sig = "vlc:" + (spus == null ? -1 : spus.length) + ":" + vlcCurrentSpu();
		} else {
			sig = ownHasTracks
					? "own:" + ownLangs.length + ":" + ownCurrent
					: "nat:" + (subMpIdx == null ? 0 : subMpIdx.length) + ":" + subCurrent;
		}
		if (sig.equals(lastPanelSig))
			return;
		lastPanelSig = sig;
		subOptionsBox.removeAllViews();
		if (embedded) {
			MediaPlayer.TrackDescription[] strs = vlcSpuTracks();
			if (strs == null)
				return;
			int[] sids = vlcIds(strs);
			String[] snames = vlcNames(strs);
			int cur = vlcCurrentSpu();
			addSubOption("Desligadas", cur < 0, new PlayerControlClickListener(this, 7));
			for (int i = 0; i < sids.length; i++) {
				final int id = sids[i];
				if (id < 0)
					continue;
				final String lbl = vlcLabel(sids, snames, i);
				addSubOption(lbl, (cur == id), new VlcTrackClickListener(id, 0, lbl, this));
			}
		} else if (ownHasTracks) {
			addSubOption("Desligadas", ownCurrent < 0, new PlayerControlClickListener(this, 8));
			for (int i = 0; i < ownLangs.length; i++) {
				final int idx = i;
				addSubOption(ownTrackLabel(i), ownCurrent == i, new PlayerTrackClickListener(this, idx, 0));
			}
		} else {

			if (subMpIdx != null && subMpIdx.length > 0) {
				addSubOption("Desligadas", subCurrent < 0, new PlayerControlClickListener(this, 9));
				for (int i = 0; i < subMpIdx.length; i++) {
					final int idx = i;
					String nm = (subLangs != null && i < subLangs.length) ? subLangs[i] : "";
					if (nm == null || nm.isEmpty())
						nm = "Faixa " + (i + 1);
					addSubOption(nm, subCurrent == i, new PlayerTrackClickListener(this, idx, 1));
				}
			}
		}
	}

	/**
	 * The active option gets a check mark and the tag "active", which openSubPanel uses to pick
	 * the initial focus.
	 */
	private void addSubOption(String label, boolean active,
			View.OnClickListener click) {
		Button o = UiStyles
				.createButton(this, (active ? "✓ " : "") + label);
		if (active)
			o.setTag("active");
		o.setOnClickListener(click);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = UiStyles.dpToPx(this, 4);
		subOptionsBox.addView(o, lp);
	}

	/**
	 * Shows the active track's name, or just the plain label when subtitles are off or the current
	 * libVLC id is not in the list.
	 */
	final void updateSubButton() {
		if (subBtn == null)
			return;
		if (embedded) {
			MediaPlayer.TrackDescription[] strs = vlcSpuTracks();
			int[] ids = vlcIds(strs);
			int cur = vlcCurrentSpu(), idx = -1;
			if (ids != null)
				for (int i = 0; i < ids.length; i++)
					if (ids[i] == cur) {
						idx = i;
						break;
					}
			if (cur < 0 || idx < 0) {
				subBtn.setText("Legendas");
				return;
			}
			subBtn.setText("Legendas: " + vlcLabel(ids, vlcNames(strs), idx));
			return;
		}

		if (ownHasTracks) {
			subBtn.setText(ownCurrent >= 0 ? "Legendas: " + ownTrackLabel(ownCurrent) : "Legendas");
			return;
		}
		if (subCurrent < 0 || subLangs == null || subCurrent >= subLangs.length) {
			subBtn.setText("Legendas");
			return;
		}
		String nm = subLangs[subCurrent];
		subBtn.setText("Legendas: " + (nm == null || nm.isEmpty() ? "on" : nm));
	}

	/**
	 * The toggle follows the engine's reported state, not the intent fields, and the hide timer
	 * restarts after every toggle.
	 */
	final void togglePlay() {
		if (wIsPlaying())
			wPause();
		else
			wStart();
		updatePlayBtn();
		scheduleHide();
	}

	/**
	 * For the platform player with subtitles on by default, the own subtitle loader starts before
	 * the path is set. A null URL starts nothing.
	 */
	final void startEngineWithUrl(String u) {
		if (embedded) {
			vlcStartMedia(u);
			return;
		}

		if (u != null && subDefaultOn)
			startOwnEngine(false);
		if (u != null) {
			video.setVideoPath(u);
			video.requestFocus();
		}
	}

	final void switchChannel(int delta) {
		if (navUrls == null || navIndex < 0)
			return;
		switchTo(navIndex + delta);
	}

	/**
	 * Out-of-range indices are ignored. It saves the outgoing position and loads the new entry's
	 * URL, title, id (falling back to the URL), radio flag and icon. It clears EPG and subtitle
	 * state, starts playback, and stores a history entry whose URL is blank when an id exists.
	 */
	private void switchTo(int index) {
		if (navUrls == null || index < 0 || index >= navUrls.length)
			return;
		savePosition();
		navIndex = index;
		url = navUrls[navIndex];
		title = (navTitles != null && index < navTitles.length) ? navTitles[index] : "";

		boolean hasId = navIds != null && index < navIds.length && navIds[index] != null
				&& !navIds[index].isEmpty();
		mediaId = hasId ? navIds[index] : url;
		titleView.setText(title);

		epgView.setVisibility(View.GONE);
		if (navGroups != null && index < navGroups.length) {
			radio = MediaHelpers.isRadioForNonVod(kind, navGroups[index]);
		}
		if (navIcons != null && index < navIcons.length) {
			icon = navIcons[index];
		}
		epg = "";
		// A fallback or stall relaunch copies the intent, so it must name the new entry.
		getIntent().putExtra("url", url).putExtra("title", title).putExtra("mediaId", mediaId).putExtra("navIndex", index)
				.putExtra("icon", icon).putExtra("radio", radio).putExtra("epg", epg);
		updateRadioScreen();
		HistoryEntry e = new HistoryEntry();
		e.kind = kind;
		e.id = mediaId;
		e.name = title;
		e.icon = icon == null ? "" : icon;
		e.url = hasId ? "" : url;
		subCurrent = -1;
		if (subView != null)
			subView.setVisibility(View.GONE);
		updateSubButton();
		loading.setVisibility(View.VISIBLE);
		startPlayback(url);
		SecureStore.saveHistoryItem(this, e);
		scheduleHide();
	}

	/**
	 * Delayed runnable for automatic subtitle choice. It is posted 600 ms after each start and
	 * removed on any manual pick.
	 */
	final Runnable vlcSubAutoTick = new PlaybackTicker(this, 0);
	/**
	 * True after a manual subtitle pick, which stops tryVlcSubAuto. vlcSubOffEnsured makes the
	 * off-by-default reset happen only once per start.
	 */
	boolean vlcSubOverride = false;
	private boolean vlcSubOffEnsured = false;

	boolean vlcAudioOverride = false;

	long vlcAudioAutoDeadline = 0;

	private boolean autoplayNext = true;
	/**
	 * Settings loaded in onCreate: whether subtitles default to on, and the preferred subtitle
	 * language, which manual picks update.
	 */
	boolean subDefaultOn = true;
	private String subLangPref = "por";

	long vlcSubAutoDeadline = 0;
	/**
	 * The size and color keys are passed to libVLC as media options. The sp size and color int
	 * style the overlay used for own and platform subtitles.
	 */
	private String subSizeKey = "medium", subColorKey = "white";
	private float subSizeSp = 18f;
	private int subColorInt = -1;
	SubtitleScanState lastOwnStatus = null;
	int subCurrent = -1;
	/**
	 * Set once the platform track list has been read, so onPreparedSubtitles does not read it
	 * again.
	 */
	boolean nativeSetupDone = false;

	/**
	 * True once the single stall-triggered activity restart has been used for this URL. vigilTick
	 * then escalates to the final error instead.
	 */
	private volatile boolean restartTried = false;
	/**
	 * Set while the activity relaunches itself, so stall handling and the preview handback stay
	 * out of the way.
	 */
	boolean restartInProgress = false;
	volatile boolean stallErrorShown = false;

	private final DisplayModeSwitcher displayModeSwitcher = new DisplayModeSwitcher();

	/**
	 * For on-demand items whose saved progress is near the end, the item is recorded again through
	 * addHistory with its duration. Lookup failures are ignored.
	 */
	private void decideResumeChoice() {

		if ("live".equals(kind))
			return;
		if (mediaId == null)
			return;
		try {
			HistoryEntry prog = SecureStore.findHistoryItem(this, kind, mediaId, title);
			if (prog != null && MediaHelpers.isNearEnd(prog.pos, prog.dur)) {
				SecureStore.addHistory(this, kind, mediaId, title, prog.dur);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * True only when the seek bar itself holds focus; scrubbing and bar traversal depend on it.
	 */
	private boolean focusIsOnSeekBar() {
		View f = getCurrentFocus();
		return seek != null && f == seek;
	}

	/**
	 * No focused view counts as the surface, so keys reach the playback shortcuts before any
	 * control has focus.
	 */
	private boolean focusIsOnSurface() {
		View f = getCurrentFocus();
		if (f == null)
			return true;
		if (video != null && f == video)
			return true;
		if (f == vlcVideoSurface || f == vlcSubSurface)
			return true;
		return false;
	}

	/**
	 * Any earlier hide is cancelled first, so the controls hide 3.5 s after the last interaction.
	 */
	final void scheduleHide() {
		ui.removeCallbacks(hideRunnable);
		ui.postDelayed(hideRunnable, 3500);
	}

	/**
	 * Showing the controls always moves focus to the play button and records its index for later
	 * traversal.
	 */
	final void setControlsVisible(boolean visible) {
		controlsVisible = visible;
		topBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (visible) {
			playBtn.requestFocus();
			int pi = barButtons.indexOf(playBtn);
			if (pi >= 0)
				lastBarButtonIndex = pi;
		}
	}

	/**
	 * Key codes whose ACTION_DOWN was consumed here. The matching ACTION_UP is swallowed too, so
	 * no view sees half a key press.
	 */
	private final HashSet keysHandledDown = new HashSet();
	private boolean scrubbing = false;
	/**
	 * Position shown while scrubbing. The real seek happens only when the arrow is released.
	 */
	private int scrubTargetMs = 0;

	private void cancelScrub() {
		scrubbing = false;
		seeking = false;
	}

	/**
	 * Seeks once to the accumulated target, after cancelling any pending resume check, and only
	 * when the item is still prepared with a known duration.
	 */
	private void commitScrub() {
		if (!scrubbing)
			return;
		scrubbing = false;
		seeking = false;
		if (prepared && wDuration() > 0) {
			cancelResumeVerify();
			wSeekTo(scrubTargetMs);
		}
		scheduleHide();
	}

	/**
	 * Left or right on the focused seek bar of a prepared on-demand item moves a target without
	 * seeking. If focus leaves the bar mid-scrub, the scrub is cancelled and the key is not
	 * consumed.
	 */
	private boolean handleScrubDown(int k) {
		boolean arrow = (k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT);
		if (!arrow)
			return false;

		if (scrubbing && !focusIsOnSeekBar()) {
			cancelScrub();
			return false;
		}
		boolean elig = controlsVisible && !subPanelOpen
				&& !(errorBox != null && errorBox.getVisibility() == View.VISIBLE)
				&& focusIsOnSeekBar() && !"live".equals(kind)
				&& prepared && wDuration() > 0;
		if (!elig)
			return false;
		int dur = wDuration();
		if (!scrubbing) {
			scrubbing = true;
			seeking = true;
			scrubTargetMs = wPosition();
			cancelResumeVerify();
		}
		int dir = (k == KeyEvent.KEYCODE_DPAD_LEFT) ? -1 : 1;
		// For a 1 h item, 3,600,000 / 100 = 36,000 ms is capped to 30,000. For 200,000 ms, 2,000
		// is raised to 5,000. The new target is then clamped to 0 and the duration.
		if (dur > 0) {
			// step is 1% of the duration, kept between 5 and 30 seconds
			long st = (dur <= 0) ? 0 : (dur / 100);
			if (st < 5000)
				st = 5000;
			if (st > 30000)
				st = 30000;
			long nt = (long) scrubTargetMs + (long) Long.signum(dir) * st;
			if (nt < 0)
				nt = 0;
			if (nt > (long) dur)
				nt = (long) dur;
			scrubTargetMs = (int) nt;
		}
		seek.setProgress(scrubTargetMs);
		curView.setText(MediaHelpers.formatDuration(scrubTargetMs));
		scheduleHide();
		return true;
	}

	/**
	 * Handles D-pad focus moves between the seek bar and the bar buttons while controls are
	 * visible and neither the panel nor the error box is showing. It returns false when focus is
	 * elsewhere, so normal handling applies.
	 */
	private boolean handleBarTraversal(int k) {
		if (!controlsVisible || subPanelOpen || seek == null)
			return false;
		if (errorBox != null && errorBox.getVisibility() == View.VISIBLE)
			return false;
		boolean dpad = (k == KeyEvent.KEYCODE_DPAD_LEFT
				|| k == KeyEvent.KEYCODE_DPAD_RIGHT
				|| k == KeyEvent.KEYCODE_DPAD_UP
				|| k == KeyEvent.KEYCODE_DPAD_DOWN);
		if (!dpad)
			return false;
		View f = getCurrentFocus();
		int mode = 0;
		int seekIdx = -1;
		if (f == seek) {
			mode = 1;
			seekIdx = -1;
		} else if (f != null) {
			int idx = barButtons.indexOf(f);
			if (idx >= 0) {
				mode = 2;
				seekIdx = idx;
			}
		}
		if (mode == 0)
			return false;

		// act: 0 = not handled, 1 = focus the seek bar, 100 + n = focus bar button n
		int n = barButtons.size(), act = 0;
		// With buttons [prev, play, next, subtitles], right on play gives 102 (next), right on
		// subtitles wraps to 1 (seek bar), and up from any button gives 1. Down from the seek bar
		// returns to the saved button, or the first when none is saved.
		int saved = lastBarButtonIndex;
		if (n > 0) {
			if (mode == 1) {
				int sy = 0;
				if (k == KeyEvent.KEYCODE_DPAD_DOWN) {
					int rs = (n <= 0 || saved < 0) ? 0 : Math.min(saved, n - 1);
					sy = 100 + rs;
				}
				act = sy;
			} else if (mode == 2) {
				int i = (n <= 0 || seekIdx < 0) ? 0 : Math.min(seekIdx, n - 1);
				int sy = 0;
				if (k == KeyEvent.KEYCODE_DPAD_LEFT) {
					if (i > 0)
						sy = 100 + (i - 1);
				} else if (k == KeyEvent.KEYCODE_DPAD_RIGHT) {
					if (i + 1 < n)
						sy = 100 + (i + 1);
					else
						sy = 1;
				} else if (k == KeyEvent.KEYCODE_DPAD_UP) {
					sy = 1;
				}
				act = sy;
			}
		}
		if (act == 0)
			return false;
		keysHandledDown.add(k);
		if (act == 1) {
			seek.requestFocus();
		} else {
			int t = act - 100;
			if (t >= 0 && t < barButtons.size()) {
				lastBarButtonIndex = t;
				((Button) barButtons.get(t)).requestFocus();
			}
		}
		scheduleHide();
		return true;
	}

	/**
	 * Losing window focus forgets consumed keys and cancels a scrub, because their key-up events
	 * may never arrive. Regaining it reapplies sticky immersive full screen.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!hasFocus) {
			keysHandledDown.clear();
			if (scrubbing)
				cancelScrub();
		}
		if (hasFocus)
			getWindow().getDecorView()
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	/**
	 * Action 2 only shows the controls. 3 and 4 move to the previous or next entry. 5 and 6 jump
	 * 30 s back or forward on prepared on-demand items. 7 acts as back and 8 closes the subtitle
	 * panel. Only actions 2 to 6 restart the hide timer.
	 */
	private void runPlayerKeyAction(int action) {
		switch (action) {
		case 2:
			setControlsVisible(true);
			break;
		case 3:
			setControlsVisible(true);
			switchChannel(-1);
			break;
		case 4:
			setControlsVisible(true);
			switchChannel(1);
			break;
		case 5:
			setControlsVisible(true);
			if (prepared && wDuration() > 0 && !"live".equals(kind)) {
				cancelResumeVerify();
				wSeekTo(Math.max(0, wPosition() - 30000));
			}
			break;
		case 6:
			setControlsVisible(true);
			if (prepared && wDuration() > 0 && !"live".equals(kind)) {
				cancelResumeVerify();
				wSeekTo(Math.min(wDuration(), wPosition() + 30000));
			}
			break;
		case 7:
			onBackPressed();
			return;
		case 8:
			closeSubPanel();
			return;
		default:
			return;
		}
		scheduleHide();
	}

	/**
	 * Decides an action on key down before views see it, only for codes accepted by
	 * MediaHelpers.isExpandKey. Back closes the panel or leaves, and channel and media keys
	 * navigate when a list exists. With controls hidden, D-pad keys show the controls, zap live
	 * channels or jump within on-demand items. With controls shown on live, up and down zap, and
	 * left and right zap from the surface or seek bar. Repeats of show-or-back keys map to action
	 * 1, which is swallowed without effect. Unmatched keys fall through to bar traversal, then
	 * scrubbing.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent ev) {
		int k = ev.getKeyCode();
		if (ev.getAction() == KeyEvent.ACTION_DOWN) {
			int n = ev.getRepeatCount();
			boolean subPanelOpen = this.subPanelOpen;
			boolean error = errorBox != null && errorBox.getVisibility() == View.VISIBLE;
			boolean controlsVisible = this.controlsVisible;
			boolean live = "live".equals(kind);
			boolean hasNav = navUrls != null && navUrls.length > 0 && navIndex >= 0;
			boolean surfaceFocused = focusIsOnSurface();
			boolean seekFocus = focusIsOnSeekBar();
			// action 1 swallows a repeated key without doing anything
			int action = 0;
			if (MediaHelpers.isExpandKey(k)) {
				if (subPanelOpen) {
					if (k == KeyEvent.KEYCODE_BACK)
						action = n > 0 ? 1 : 8;
				} else if (error) {
					if (k == KeyEvent.KEYCODE_BACK)
						action = n > 0 ? 1 : 7;
				} else if (k == KeyEvent.KEYCODE_BACK) {
					action = n > 0 ? 1 : 7;
				} else if (k == KeyEvent.KEYCODE_MEDIA_NEXT
						|| k == KeyEvent.KEYCODE_CHANNEL_UP) {
					if (hasNav)
						action = 4;
				} else if (k == KeyEvent.KEYCODE_MEDIA_PREVIOUS
						|| k == KeyEvent.KEYCODE_CHANNEL_DOWN) {
					if (hasNav)
						action = 3;
				} else if (!controlsVisible) {
					switch (k) {
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					case KeyEvent.KEYCODE_NUMPAD_ENTER:
						action = n > 0 ? 1 : 2;
						break;
					case KeyEvent.KEYCODE_DPAD_UP:
						if (live && hasNav)
							action = 3;
						else
							action = n > 0 ? 1 : 2;
						break;
					case KeyEvent.KEYCODE_DPAD_DOWN:
						if (live && hasNav)
							action = 4;
						else
							action = n > 0 ? 1 : 2;
						break;
					case KeyEvent.KEYCODE_DPAD_LEFT:
						if (!live)
							action = 5;
						else if (hasNav)
							action = 3;
						else
							action = n > 0 ? 1 : 2;
						break;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						if (!live)
							action = 6;
						else if (hasNav)
							action = 4;
						else
							action = n > 0 ? 1 : 2;
						break;
					default:
						break;
					}
				} else if (live && hasNav) {
					if (k == KeyEvent.KEYCODE_DPAD_UP) {
						action = 3;
					} else if (k == KeyEvent.KEYCODE_DPAD_DOWN) {
						action = 4;
					} else if (surfaceFocused || seekFocus) {
						if (k == KeyEvent.KEYCODE_DPAD_LEFT)
							action = 3;
						else if (k == KeyEvent.KEYCODE_DPAD_RIGHT)
							action = 4;
					}
				}
			}
			if (action != 0) {
				keysHandledDown.add(k);
				runPlayerKeyAction(action);
				return true;
			}
			// Bar traversal reacts only to the first press, so holding a D-pad key does not race
			// through the buttons.
			if (ev.getRepeatCount() == 0 && handleBarTraversal(k))
				return true;
			if (handleScrubDown(k))
				return true;
		} else if (ev.getAction() == KeyEvent.ACTION_UP && !ev.isCanceled()) {
			// A scrub commits on the release of either arrow; a canceled release abandons it below.
			if (scrubbing) {
				boolean arrow = (k == KeyEvent.KEYCODE_DPAD_LEFT
						|| k == KeyEvent.KEYCODE_DPAD_RIGHT);
				if (arrow) {
					commitScrub();
					return true;
				}
			}
			if (keysHandledDown.remove(k))
				return true;
		} else if ((ev.getFlags() & KeyEvent.FLAG_CANCELED) != 0) {
			// A canceled event drops the key from the consumed set and abandons any scrub.
			keysHandledDown.remove(k);
			if (scrubbing)
				cancelScrub();
		}
		return super.dispatchKeyEvent(ev);
	}

	/**
	 * Bumped on every start and adoption. Worker tasks carry the value they were queued with, and
	 * vlcStartMediaOnWorker drops starts whose value is stale.
	 */
	final AtomicInteger vlcGeneration = new AtomicInteger(0);

	/**
	 * Start and end times of engine tasks. A start newer than the last finish and at least 30 s
	 * old marks the engine as stuck in vigilTick.
	 */
	final AtomicLong engineTaskStartedMs = new AtomicLong(0);
	final AtomicLong engineTaskFinishedMs = new AtomicLong(0);

	/**
	 * Refreshes the VPN config with the stored session credentials before an engine recycle. Every
	 * failure is swallowed, so recovery goes on regardless.
	 */
	private void maybeRecoverVpn() {
		try {
			CatalogSource s = SecureStore.getSession(this);
			if (s == null)
				return;
			VpnManager.refreshConfig(this, s.username, s.password);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Progress and output events are handled inline in onVlcEvent; only state and track-list
	 * changes need the main thread.
	 */
	private static boolean vlcEventNeedsUi(int type) {
		switch (type) {
		case MediaPlayer.Event.Opening:
		case MediaPlayer.Event.Buffering:
		case MediaPlayer.Event.Playing:
		case MediaPlayer.Event.Paused:
		case MediaPlayer.Event.EndReached:
		case MediaPlayer.Event.EncounteredError:
		case MediaPlayer.Event.ESAdded:
		case MediaPlayer.Event.ESDeleted:
			return true;
		default:
			return false;
		}
	}

	/**
	 * State of the own subtitle loader: the cues and last shown text, the track lists with forced
	 * flags, the automatic and current picks, and whether a probe is running or subtitles were
	 * asked for. resetSubState clears all of it.
	 */
	volatile List ownCues = null;
	String lastOwnText = null;
	boolean ownCuesProduced = false;
	/**
	 * Bumped by resetSubState. startOwnEngine hands the current value to its callback.
	 */
	int subGeneration = 0;
	/**
	 * Decides when buffering may show the spinner. It is resumed at each start and marked playing
	 * when an adopted player already plays.
	 */
	final ProgressGate spinnerLogic = new ProgressGate();
	private SubtitleLoader subLoader = null;
	String[] ownLangs = new String[0], ownNames = new String[0];
	boolean[] ownForced = new boolean[0];
	int ownAutoPick = -1, ownCurrent = -1;
	boolean ownHasTracks = false;
	boolean ownProbing = false, ownWanted = false;

	/**
	 * Never runs for live. If a loader is already running or there is no URL, only the request
	 * flag is raised; forceFetch can set it but never clear it. Otherwise a loader starts at the
	 * current play position with the preferred language. The box array lets the callback receive
	 * the loader it belongs to.
	 */
	private void startOwnEngine(boolean forceFetch) {
		if ("live".equals(kind))
			return;
		if (subLoader != null || url == null) {
			ownWanted = ownWanted || forceFetch;
			return;
		}
		ownProbing = true;
		ownWanted = forceFetch;
		final int gen = subGeneration;
		final SubtitleLoader[] box = new SubtitleLoader[1];
		SubtitleLoader loader = new SubtitleLoader(this, url, playPosMs, new TrackSelectionCallback(this, gen, box), ui, subLangPref);
		box[0] = loader;
		subLoader = loader;
		loader.start();
	}

	/**
	 * Play position in ms, handed to SubtitleLoader when it is created.
	 */
	final AtomicInteger playPosMs = new AtomicInteger(0);
	/**
	 * Platform text tracks: the type, the language and the index into getTrackInfo for each. All
	 * three arrays have the same length.
	 */
	private int[] subTypes = new int[0];
	private String[] subLangs = new String[0];
	private int[] subMpIdx = new int[0];

	/**
	 * Live only, and only once per attempt. Records the position at preparation, drops the attempt
	 * timeout, and arms the 8 s establish check and the 2.5 s progress check.
	 */
	final void fbMarkPrepared() {
		if (!MediaHelpers.isLiveCategory(kind) || fbPreparedFlag) return;
		fbPreparedFlag = true;
		try { fbPreparedPosMs = wPosition(); }
		catch (Exception e) { fbPreparedPosMs = -1; }
		ui.removeCallbacks(fbTimeoutRunnable);
		ui.removeCallbacks(fbEstablishRunnable);
		ui.postDelayed(fbEstablishRunnable, 8000);
		ui.removeCallbacks(fbProgressRunnable);
		ui.postDelayed(fbProgressRunnable, 2500);
	}

	/**
	 * Relaunches this activity with all original extras plus the rewritten URL and the new attempt
	 * and restart counts. adoptLive is removed so the new instance builds its own player.
	 * restartInProgress keeps the handback and stall handling out of the way while finishing.
	 */
	final void fbRestartWithAttempt(int newAttempt) {
		restartInProgress = true;
		try {
			Intent it = new Intent(this, PlayerActivity.class);
			Intent src = getIntent();
			if (src != null) it.putExtras(src);
			String nu = MediaHelpers.buildFormatUrl(newAttempt, url, fbPrefFormat);
			it.putExtra("url", nu);
			it.putExtra("title", title);
			it.putExtra("navIndex", navIndex);
			it.putExtra("fbAttempt", newAttempt);
			it.putExtra("stallRestarts", stallRestarts);
			it.removeExtra("adoptLive");
			startActivity(it);
		} catch (Exception ignored) {
		}
		finish();
	}

	final void fbAdvanceOrError() {
		ui.removeCallbacks(fbTimeoutRunnable);
		ui.removeCallbacks(fbEstablishRunnable);
		ui.removeCallbacks(fbProgressRunnable);
		if (isFinishing()) return;
		// at most 4 fallback attempts, numbered 0 to 3
		int next = (fbAttempt >= 0 && fbAttempt + 1 < 4) ? fbAttempt + 1 : -1;
		// Attempts advance from 0 up to 3; after 3 there is none left. With no attempt left and a
		// resolved URL different from the source, a single legacy start with the source URL
		// follows. Only after that is the error shown.
		if (next >= 0) {
			fbRestartWithAttempt(next);
			return;
		}
		String lb = playUrl, legacy = playSrcUrl;
		if (!lbLegacyTried && lb != null && legacy != null && !lb.equals(legacy)) {
			lbLegacyTried = true;
			errorBox.setVisibility(View.GONE);
			loading.setVisibility(View.VISIBLE);
			startPlaybackInternal(url, true);
			return;
		}
		ui.removeCallbacks(vlcErrorRetry);
		ui.removeCallbacks(vlcRecycleRetry);
		showPlaybackError();
	}

	/**
	 * Live only, outside PiP, and only before playback was established or made progress; later
	 * errors return false for the caller to handle. The first error of an attempt schedules one
	 * reload 1.5 s later, and the next one advances the chain. Returning true means the error was
	 * taken over.
	 */
	final boolean fbOnNativeError() {
		if (!MediaHelpers.isLiveCategory(kind) || pipActive) return false;
		if (fbEstablished || fbProgressSeen) return false;
		if (!fbEstablished && fbReloadsUsed < 1) {
			fbReloadsUsed++;
			errorBox.setVisibility(View.GONE);
			loading.setVisibility(View.VISIBLE);
			ui.postDelayed(fbNativeReloadRunnable, 1500);
			return true;
		}
		if (!fbEstablished && fbReloadsUsed >= 1) {
			fbAdvanceOrError();
			return true;
		}
		return false;
	}

	/**
	 * Same budget as fbOnNativeError, but it stays out while a stall recovery runs. The single
	 * reload is not queued again when a retry or recycle is already pending, yet the error still
	 * counts as handled.
	 */
	final boolean fbOnVlcError() {
		if (!MediaHelpers.isLiveCategory(kind) || pipActive) return false;
		if (fbEstablished || fbProgressSeen) return false;
		if (recoveryInFlight.get()) return false;
		if (!fbEstablished && fbReloadsUsed < 1) {
			if (!vlcErrorRetryPending && !vlcRecyclePending) {
				fbReloadsUsed++;
				vlcErrorRetryPending = true;
				errorBox.setVisibility(View.GONE);
				loading.setVisibility(View.VISIBLE);
				ui.postDelayed(vlcErrorRetry, MediaHelpers.retryDelayMs(1));
			}
			return true;
		}
		if (!fbEstablished && fbReloadsUsed >= 1) {
			fbAdvanceOrError();
			return true;
		}
		return false;
	}

	/**
	 * Starts a live attempt with a clean reload budget and clean flags, and arms its timeout: 7000
	 * ms for attempt 0 and 8000 ms after that.
	 */
	private void fbArmAttempt() {
		if (!MediaHelpers.isLiveCategory(kind))
			return;
		fbReloadsUsed = 0;
		fbPreparedFlag = false;
		fbEstablished = false;
		fbProgressSeen = false;
		fbPreparedPosMs = -1;
		fbAttemptStartMs = System.currentTimeMillis();
		ui.removeCallbacks(fbEstablishRunnable);
		ui.removeCallbacks(fbProgressRunnable);
		ui.removeCallbacks(fbTimeoutRunnable);
		ui.postDelayed(fbTimeoutRunnable, fbAttempt <= 0 ? 7000 : 8000);
	}

	/**
	 * Feeds each position sample to the live throttle tracker. When the tracker reports a pattern,
	 * the fallback chain advances, unless the activity is relaunching or a libVLC recovery is in
	 * flight.
	 */
	final void feedStallPattern() {
		if (!MediaHelpers.isLiveCategory(kind) || isFinishing())
			return;
		boolean hasPlayer = embedded ? vlcPlayer != null : video != null;
		try {
			if (!stallPattern.observe(System.currentTimeMillis(), wPosition(), wantPlayNow(), hasPlayer, pipActive))
				return;
		} catch (Exception e) {
			return;
		}
		if (restartInProgress)
			return;
		if (embedded && recoveryInFlight.get())
			return;
		fbAdvanceOrError();
	}

	/**
	 * Mirrors startPlaybackInternal for a taken-over preview. Counters and subtitle state are
	 * reset and the generation is bumped, but no media is loaded. The stream counts as prepared
	 * and already resumed, and the live attempt is marked prepared right away.
	 */
	private void adoptStartPlayback() {
		playerMediaLoaded = true;
		updateKeepScreenOn();
		vlcRecoverCount = 0;
		vlcSessionRecycles = 0;
		vlcLastRecoveryMs = 0;
		vlcErrorRetryPending = false;
		vlcRecyclePending = false;
		vlcGeneration.incrementAndGet();
		stallTracker.reset();
		restartTried = stallRestarts >= 1;
		stallErrorShown = false;
		stallPattern.reset();
		contentStartMs = System.currentTimeMillis();
		ui.removeCallbacks(vlcErrorRetry);
		ui.removeCallbacks(vlcRecycleRetry);
		resetSubState();
		vlcWantPlay = true;
		vlcLastProgressMs = System.currentTimeMillis();
		vlcSwitching = false;
		vlcResumeDone = true;
		vlcResumeMs = -1;
		vlcSubAutoDeadline = System.currentTimeMillis() + 12000;
		vlcAudioAutoDeadline = System.currentTimeMillis() + 12000;
		vlcAudioOverride = false;
		ui.removeCallbacks(vlcSubAutoTick);
		ui.postDelayed(vlcSubAutoTick, 600);
		prepared = true;
		fbMarkPrepared();
		updatePipParams();
		// libVLC player state: 3 = playing, 4 = paused
		if (adoptedPlayerState == 3)
			spinnerLogic.stop();
		else
			spinnerLogic.resume();
		// A paused adopted player gets a MediaPlayerAction queued on the engine worker. The
		// spinner shows only while the cover is up.
		errorBox.setVisibility(View.GONE);
		if (adoptedPlayerState == 4 && vlcPlayer != null) {
			MediaPlayer mp = vlcPlayer;
			engineSubmit(new MediaPlayerAction(mp, 0));
		}
		if (updateAdoptCover(false))
			loading.setVisibility(View.VISIBLE);
		else
			loading.setVisibility(View.GONE);
		updatePlayBtn();
		scheduleHide();
		if (vlcVideoSurface != null)
			vlcVideoSurface.requestFocus();
	}

	/**
	 * DisplayModeSwitcher is told whether the content is live. PiP entry and onDestroy undo the
	 * change through restore.
	 */
	final void applyDisplayModeSwitch() {
		displayModeSwitcher.applyHighRefreshMode(this, "live".equals(kind));
	}

	/**
	 * Only live content on API 30+ gets a 50 fps hint on its surface. Errors from the hint are
	 * ignored.
	 */
	final void applyFrameRateVote(Surface surface) {
		if (surface == null)
			return;
		if (!("live".equals(kind) && Build.VERSION.SDK_INT >= 30))
			return;
		try {
			FrameRateUtil.setFrameRate(surface, 50f);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * The index points into subMpIdx, not into the platform track list. The previous track is
	 * deselected first. An out-of-range index such as -1 leaves subtitles off and hides the
	 * overlay.
	 */
	final void applySubTrack(int index) {
		android.media.MediaPlayer mp = playerMp;
		if (mp == null)
			return;
		try {
			int prev = subCurrent;
			if (prev >= 0 && prev < subMpIdx.length) {
				try {
					mp.deselectTrack(subMpIdx[prev]);
				} catch (Exception ignored) {
				}
			}
			subCurrent = index;
			if (index >= 0 && index < subMpIdx.length) {
				playerMp.selectTrack(subMpIdx[index]);
			} else if (subView != null) {
				subView.setVisibility(View.GONE);
			}
		} catch (Exception ignored) {
		}
		updateSubButton();
	}

	/**
	 * Platform timed-text events go to SubtitleTextListener. Failures are ignored.
	 */
	final void attachSubtitleListener(android.media.MediaPlayer player) {
		try {
			player.setOnTimedTextListener(new SubtitleTextListener(this));
		} catch (Exception ignored) {
		}
	}

	/**
	 * The attachment runs as a VlcAttachTask posted to the main thread, carrying the continuation
	 * that runs after it.
	 */
	final void attachVlcPairOnUi(MediaPlayer player, MediaPlayer oldPlayer, int gen, Runnable then) {
		ui.post(new VlcAttachTask(this, player, oldPlayer, then));
	}

	/**
	 * Holds the prepared platform player paused and polls 200 ms later. nativeGatePct -1 means no
	 * buffering percentage has been seen yet.
	 */
	final void beginNativeGate() {
		nativeGatePending = true;
		nativeGatePreparedAtMs = System.currentTimeMillis();
		nativeGatePct = -1;
		if (video != null) {
			try {
				video.pause();
			} catch (Exception ignored) {
			}
		}
		ui.removeCallbacks(nativeGateRunnable);
		ui.postDelayed(nativeGateRunnable, 200);
	}

	final void cancelNativeGate() {
		nativeGatePending = false;
		ui.removeCallbacks(nativeGateRunnable);
	}

	/**
	 * Describes the first video track of the current media, or else the player's current video
	 * track. It falls back to a no-video line when neither exists or the engine throws.
	 */
	private String captureVideoDiagnostic() {
		try {
			MediaPlayer mp = vlcPlayer;
			if (mp != null) {
				IMedia media = mp.getMedia();
				if (media != null) {
					int count = media.getTrackCount();
					for (int i = 0; i < count; i++) {
						IMedia.Track track = media.getTrack(i);
						if (track != null && track.type == IMedia.Track.Type.Video
								&& track instanceof IMedia.VideoTrack) {
							IMedia.VideoTrack vt = (IMedia.VideoTrack) track;
							return MediaHelpers.formatVideoDiagnostic(true,
									MediaHelpers.describeCodec(vt.fourcc, vt.codec, vt.originalCodec), vt.width, vt.height);
						}
					}
				}
				IMedia.VideoTrack current = mp.getCurrentVideoTrack();
				if (current != null) {
					return MediaHelpers.formatVideoDiagnostic(true,
							MediaHelpers.describeCodec(current.fourcc, current.codec, current.originalCodec),
							current.width, current.height);
				}
			}
		} catch (Exception ignored) {
		}
		return MediaHelpers.formatVideoDiagnostic(false, "", 0, 0);
	}

	/**
	 * Focus returns to the subtitle button so the remote stays on the bar.
	 */
	final void closeSubPanel() {
		subPanelOpen = false;
		if (subPanel != null)
			subPanel.setVisibility(View.GONE);
		if (subBtn != null)
			subBtn.requestFocus();
		scheduleHide();
	}

	/**
	 * Only for a live stream still playing on the same pair that was adopted, and only when no
	 * relaunch is running. The pair goes back through PlayerLauncher with state 3, and this
	 * activity stops wanting to play, so onPause and onDestroy leave the player alone.
	 */
	private boolean handbackToPreviewIfEligible() {
		if (!vlcAdopted || vlcHandedBack || restartInProgress)
			return false;
		if (!"live".equals(kind))
			return false;
		MediaPlayer mp = vlcPlayer;
		if (mp == null || mp != adoptedPlayer || libVlc != adoptedLib)
			return false;
		boolean playing = false;
		try {
			playing = mp.isPlaying();
		} catch (Exception ignored) {
		}
		if (!playing)
			return false;
		PlayerHolder h = new PlayerHolder();
		h.libVlc = libVlc;
		h.mediaPlayer = mp;
		h.currentUrl = playUrl == null ? url : playUrl;
		h.mediaUrl = url;
		h.title = title;
		h.mediaId = mediaId;
		h.icon = icon;
		h.navIndex = navIndex;
		h.state = 3;
		PlayerLauncher.setLiveSession(h);
		vlcHandedBack = true;
		vlcWantPlay = false;
		return true;
	}

	/**
	 * Fades the cover out over 180 ms and leaves the final hiding to the end action.
	 */
	final void hideAdoptCover() {
		if (adoptCover != null && adoptCover.getVisibility() == View.VISIBLE) {
			adoptCover.animate().alpha(0f).setDuration(180).withEndAction(new PlaybackTicker(this, 11)).start();
		}
	}

	/**
	 * Cancels any fade and resets alpha, so the next show starts opaque.
	 */
	final void hideAdoptCoverNow() {
		if (adoptCover == null)
			return;
		adoptCover.animate().cancel();
		adoptCover.setVisibility(View.GONE);
		adoptCover.setAlpha(1f);
	}

	/**
	 * Stores a new preference only when it differs from the current one.
	 */
	private void learnSubLangPref(String pref) {
		if (pref != null && !pref.equals(subLangPref)) {
			subLangPref = pref;
			SecureStore.setPrefString(this, "subLangPref", pref);
		}
	}

	/**
	 * Runs for on-demand libVLC playback. Once video is seen the ladder stops, and a success at
	 * stage 1 saves software decoding as the default. A pending step gets a verdict after 5 s.
	 * With no pending step, 5 s of advancing audio with no video escalates: stage 0 goes to
	 * software decoding, stage 1 to base options, and later stages to the error with a diagnostic.
	 */
	final void noVideoTick() {
		if (!embedded || vlcPlayer == null || noVideoRetryInFlight)
			return;
		if (!MediaHelpers.isOnDemandType(kind))
			return;
		MediaPlayer mp = vlcPlayer;
		long pos = -1;
		try {
			pos = mp.getTime();
		} catch (Exception ignored) {
		}
		// Advancing needs two valid samples in a row with the later one larger, so the first tick
		// after a start never counts.
		boolean advancing = pos >= 0 && noVideoPrevPosMs >= 0 && pos > noVideoPrevPosMs;
		if (pos >= 0)
			noVideoPrevPosMs = pos;
		if ((vlcVideoW > 0 && vlcVideoH > 0) || noVideoVoutCount > 0)
			noVideoVideoSeen = true;
		if (noVideoVideoSeen) {
			if (!noVideoPrefSaved && MediaHelpers.isOnDemandType(kind) && embedded && noVideoStage == 1) {
				// software decoding fixed the missing picture: remember it
				noVideoPrefSaved = true;
				SecureStore.setPrefBoolean(this, "vodSwDecodeV2", true);
			}
			noVideoStepPending = false;
			return;
		}
		if (noVideoDisarmed)
			return;
		boolean hasAudio = vlcCurrentAudio() >= 0;
		if (noVideoStepPending) {
			int stage = noVideoStage;
			long elapsed = System.currentTimeMillis() - noVideoStepStartMs;
			// 0 = keep waiting, 1 = step kept playback going, 2 = step made it worse
			int verdict;
			// The verdict waits until 5 s after the step. Time moving with audio counts as
			// harmless; anything else counts as worse and is reverted. A harmless stage 1 step
			// falls through to escalation, while a harmless stage 2 step ends in the error with
			// the diagnostic.
			if ((stage != 1 && stage != 2) || elapsed < 5000)
				verdict = 0;
			else if (advancing && hasAudio)
				verdict = 1;
			else
				verdict = 2;
			if (verdict == 0)
				return;
			if (verdict == 2) {
				revertNoVideoStep();
				return;
			}
			noVideoStepPending = false;
			if (noVideoStage == 2 && !noVideoFailShown) {
				noVideoFailShown = true;
				noVideoDisarmed = true;
				noVideoStage = 3;
				noVideoDiagLine = captureVideoDiagnostic();
				showPlaybackError();
				return;
			}
		}
		// Counts from the last media start, which prepareNoVideoRecreation resets, so every stage
		// waits its own 5 s.
		long sinceStart = System.currentTimeMillis() - noVideoMediaStartMs;
		int stage = noVideoStage;
		int step;
		if (MediaHelpers.isOnDemandType(kind) && embedded && !noVideoVideoSeen
				&& !((vlcVideoW > 0 && vlcVideoH > 0) || noVideoVoutCount > 0) && sinceStart >= 5000
				&& vlcWantPlay && advancing && hasAudio) {
			if (stage <= 0)
				step = 1;
			else if (stage == 1)
				step = 2;
			else
				step = 3;
		} else {
			step = 0;
		}
		if (step == 1 || step == 2) {
			startNoVideoRetry(step);
		} else if (step == 3 && !noVideoFailShown) {
			noVideoFailShown = true;
			noVideoDisarmed = true;
			noVideoStage = 3;
			noVideoDiagLine = captureVideoDiagnostic();
			showPlaybackError();
		}
	}

	/**
	 * Tracks from the own loader take priority. The platform track list is read only when no probe
	 * is running and it has not been read before.
	 */
	final void onPreparedSubtitles() {
		if (ownHasTracks) {
			updateSubButton();
			return;
		}
		if (!ownProbing && !nativeSetupDone)
			setupSubtitles();
	}

	/**
	 * Hides the spinner and error box, and starts the video only if playback is still wanted, so a
	 * pause during buffering is kept.
	 */
	final void openNativeGate() {
		nativeGatePending = false;
		ui.removeCallbacks(nativeGateRunnable);
		if (video == null)
			return;
		loading.setVisibility(View.GONE);
		errorBox.setVisibility(View.GONE);
		if (nativeWantPlay) {
			try {
				video.start();
			} catch (Exception ignored) {
			}
		}
		updatePlayBtn();
		scheduleHide();
	}

	/**
	 * Shows the controls and keeps them up while the panel is open. libVLC re-runs automatic
	 * choice; the platform player starts the own loader when no tracks are known yet. Focus goes
	 * to the active subtitle option, else the first one, then the audio options in the same way,
	 * then the close button.
	 */
	private void openSubPanel() {
		if (subPanel == null)
			return;
		setControlsVisible(true);
		ui.removeCallbacks(hideRunnable);
		if (embedded) {
			tryVlcSubAuto();
		} else if (!ownHasTracks && subLoader == null && (subMpIdx == null || subMpIdx.length == 0)) {
			ownWanted = true;
			startOwnEngine(true);
		} else if (ownProbing) {
			ownWanted = true;
		}
		subPanelOpen = true;
		refreshSubPanel();
		subPanel.setVisibility(View.VISIBLE);
		View target = subOptionsBox.findViewWithTag("active");
		if (target == null && subOptionsBox.getChildCount() > 0)
			target = subOptionsBox.getChildAt(0);
		if (target == null && audioOptionsBox != null) {
			target = audioOptionsBox.findViewWithTag("active");
			if (target == null && audioOptionsBox.getChildCount() > 0)
				target = audioOptionsBox.getChildAt(0);
		}
		if (target == null)
			target = subCloseBtn;
		if (target != null)
			target.requestFocus();
	}

	/**
	 * Falls back from language to name to a numbered label, and marks forced tracks.
	 */
	private String ownTrackLabel(int i) {
		if (i < 0 || i >= ownLangs.length)
			return "on";
		String s = ownLangs[i];
		if (s == null || s.isEmpty()) {
			s = i < ownNames.length ? ownNames[i] : null;
			if (s == null || s.isEmpty())
				s = "faixa " + (i + 1);
		}
		return MediaHelpers.appendForcedSuffix(s, i < ownForced.length && ownForced[i]);
	}

	/**
	 * Builds the panel's status text. For own tracks the shared status is copied, with its track
	 * list copied under a lock on that list. Only the copy gets the active label, so the shared
	 * object stays untouched.
	 */
	private String panelStatusLine() {
		if (embedded) {
			MediaPlayer.TrackDescription[] strs = vlcSpuTracks();
			int[] ids = vlcIds(strs);
			String[] names = vlcNames(strs);
			if (MediaHelpers.countAccepted(ids) == 0) {
				return prepared ? "Motor: VLC incorporado · Faixas: 0"
						: "Motor: VLC incorporado · A procurar faixas…";
			}
			StringBuilder list = new StringBuilder();
			for (int i = 0; i < ids.length; i++) {
				if (ids[i] < 0)
					continue;
				if (list.length() > 0)
					list.append(", ");
				list.append(vlcLabel(ids, names, i));
			}
			int cur = vlcCurrentSpu();
			int idx = -1;
			for (int i = 0; i < ids.length; i++) {
				if (ids[i] == cur) {
					idx = i;
					break;
				}
			}
			String active = cur >= 0 && idx >= 0 ? vlcLabel(ids, names, idx) : "desligadas";
			return "Motor: VLC incorporado · Faixas: " + list + " · Ativa: " + active;
		}
		if (ownHasTracks && lastOwnStatus != null) {
			SubtitleScanState src = lastOwnStatus;
			SubtitleScanState copy = new SubtitleScanState();
			copy.engineName = src.engineName;
			copy.state = src.state;
			synchronized (src.tracks) {
				copy.tracks.addAll(src.tracks);
			}
			copy.cueCount = src.cueCount;
			copy.activeTrack = src.activeTrack;
			String active;
			if (ownCurrent >= 0 && ownCurrent < ownLangs.length) {
				String lbl = SubtitleScanState.normalizeLanguage(ownLangs[ownCurrent], ownNames[ownCurrent]);
				active = MediaHelpers.appendForcedSuffix(lbl, ownCurrent < ownForced.length && ownForced[ownCurrent]);
			} else {
				active = "";
			}
			copy.activeTrack = active;
			return copy.statusText();
		}
		if (subMpIdx != null && subMpIdx.length > 0) {
			String active = "desligadas";
			if (subCurrent >= 0 && subLangs != null && subCurrent < subLangs.length) {
				active = subLangs[subCurrent];
				if (active == null || active.isEmpty())
					active = "faixa " + (subCurrent + 1);
			}
			return "Motor: sistema (Android) · Faixas: " + subMpIdx.length + " · Ativa: " + active;
		}
		if (lastOwnStatus != null)
			return lastOwnStatus.statusText();
		if (ownProbing)
			return "Motor: a ler o ficheiro…";
		return "Motor: sem legendas neste conteúdo";
	}

	/**
	 * Called after a resume seek, so the no-video watch starts over as if the media had just
	 * begun.
	 */
	final void rearmNoVideoAfterResumeSeek() {
		noVideoVideoSeen = false;
		noVideoMediaStartMs = System.currentTimeMillis();
		noVideoPrevPosMs = -1;
		noVideoStepPending = false;
	}

	/**
	 * The listener is removed first so no events arrive during teardown. Then the player is
	 * stopped, detached from the surfaces and released, and finally the LibVLC it was built on is
	 * released. Each step is isolated so one failure does not skip the rest, and either argument
	 * may be null.
	 */
	static void releaseVlcPair(MediaPlayer player, LibVLC lib) {
		if (player != null) {
			try {
				player.setEventListener(null);
			} catch (Exception ignored) {
			}
			try {
				player.stop();
			} catch (Exception ignored) {
			}
			try {
				player.getVLCVout().detachViews();
			} catch (Exception ignored) {
			}
			try {
				player.release();
			} catch (Exception ignored) {
			}
		}
		if (lib != null) {
			try {
				lib.release();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Bumping subGeneration lets callbacks from a cancelled loader be told apart. Every track
	 * list, pick and cache goes back to empty, the panel closes, and the button text resets.
	 */
	private void resetSubState() {
		subGeneration++;
		if (subLoader != null) {
			try {
				subLoader.stop();
			} catch (Exception ignored) {
			}
			subLoader = null;
		}
		ownLangs = new String[0];
		ownNames = new String[0];
		ownForced = new boolean[0];
		ownAutoPick = -1;
		ownCurrent = -1;
		ownHasTracks = false;
		ownProbing = false;
		ownWanted = false;
		ownCues = null;
		lastOwnText = null;
		ownCuesProduced = false;
		lastOwnStatus = null;
		lastPanelSig = null;
		lastAudioSig = null;
		if (subPanel != null)
			subPanel.setVisibility(View.GONE);
		subPanelOpen = false;
		subTypes = new int[0];
		subLangs = new String[0];
		subMpIdx = new int[0];
		subCurrent = -1;
		nativeSetupDone = false;
		playerMp = null;
		vlcSubOverride = false;
		vlcSubOffEnsured = false;
		ui.removeCallbacks(vlcSubAutoTick);
		if (subView != null)
			subView.setVisibility(View.GONE);
		updateSubButton();
	}

	/**
	 * Learns the language from the picked platform track, applies it, and confirms with a toast.
	 */
	final void selectNativeTrack(int index) {
		if (index >= 0 && index < subLangs.length)
			learnSubLangPref(MediaHelpers.normalizeLang(subLangs[index], null));
		applySubTrack(index);
		String msg;
		if (index < 0) {
			msg = "Legendas desligadas";
		} else {
			String nm = subLangs[index];
			msg = "Legendas: " + (nm != null && !nm.isEmpty() ? nm : "faixa " + (index + 1));
		}
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		closeSubPanel();
	}

	/**
	 * Clears cached cues so the old track's text is not shown, learns the language from the
	 * track's language or name, and asks the loader for the new track. An index of -1 turns
	 * subtitles off.
	 */
	final void selectOwnTrack(int index) {
		ownCurrent = index;
		ownCues = null;
		lastOwnText = null;
		if (subView != null)
			subView.setVisibility(View.GONE);
		if (index >= 0) {
			String lang = index < ownLangs.length ? ownLangs[index] : null;
			String name = index < ownNames.length ? ownNames[index] : null;
			learnSubLangPref(MediaHelpers.normalizeLang(lang, name));
		}
		if (index >= 0 && subLoader != null)
			subLoader.selectTrack(index);
		Toast.makeText(this, index < 0 ? "Legendas desligadas" : "Legendas: " + ownTrackLabel(index),
				Toast.LENGTH_SHORT).show();
		updateSubButton();
		closeSubPanel();
	}

	/**
	 * Stops automatic choice for this start, learns the language from the track name, and sets the
	 * SPU track. An id of -1 turns subtitles off.
	 */
	final void selectVlcTrack(int id, String lbl) {
		vlcSubOverride = true;
		ui.removeCallbacks(vlcSubAutoTick);
		if (id >= 0) {
			MediaPlayer.TrackDescription[] strs = vlcSpuTracks();
			if (strs != null) {
				int[] ids = vlcIds(strs);
				String[] names = vlcNames(strs);
				for (int i = 0; i < ids.length; i++) {
					if (ids[i] == id) {
						learnSubLangPref(MediaHelpers.normalizeLang(null, i < names.length ? names[i] : null));
						break;
					}
				}
			}
		}
		if (vlcPlayer != null) {
			try {
				vlcPlayer.setSpuTrack(id);
			} catch (Exception ignored) {
			}
		}
		Toast.makeText(this, id < 0 ? "Legendas desligadas" : "Legendas: " + lbl, Toast.LENGTH_SHORT).show();
		updateSubButton();
		closeSubPanel();
	}

	/**
	 * Reads the platform track list once, keeping only timed-text and subtitle tracks with their
	 * languages and original indices. With subtitles on by default, it picks the first track
	 * matching the preference, else the first track. For example, tracks [video, audio, text eng,
	 * text por] give subMpIdx [2, 3]; if MediaHelpers.isPortuguese accepts "por", preference por
	 * picks index 1.
	 */
	final void setupSubtitles() {
		if (ownHasTracks || ownCuesProduced) {
			updateSubButton();
			return;
		}
		nativeSetupDone = true;
		subTypes = new int[0];
		subLangs = new String[0];
		subMpIdx = new int[0];
		subCurrent = -1;
		if (playerMp != null && !"live".equals(kind)) {
			try {
				android.media.MediaPlayer.TrackInfo[] info = playerMp.getTrackInfo();
				if (info != null) {
					ArrayList types = new ArrayList();
					ArrayList langs = new ArrayList();
					ArrayList idxs = new ArrayList();
					for (int i = 0; i < info.length; i++) {
						int type = info[i].getTrackType();
						// 3 = timed text, 4 = subtitle
						if (type == 3 || type == 4) {
							types.add(Integer.valueOf(type));
							String lang = "";
							try {
								lang = info[i].getLanguage();
							} catch (Exception ignored) {
							}
							if (lang == null)
								lang = "";
							langs.add(lang);
							idxs.add(Integer.valueOf(i));
						}
					}
					subTypes = new int[types.size()];
					for (int i = 0; i < types.size(); i++)
						subTypes[i] = (Integer) types.get(i);
					subLangs = (String[]) langs.toArray(new String[0]);
					subMpIdx = new int[idxs.size()];
					for (int i = 0; i < idxs.size(); i++)
						subMpIdx[i] = (Integer) idxs.get(i);
				}
			} catch (Exception ignored) {
			}
			if (subMpIdx.length > 0 && subDefaultOn) {
				int[] types = subTypes;
				String[] langs = subLangs;
				String pref = MediaHelpers.normalizeLanguage(subLangPref);
				int pick = -1;
				if (types != null) {
					int idx = -1, first = -1, match = -1;
					for (int i = 0; i < types.length; i++) {
						int type = types[i];
						if (type != 3 && type != 4)
							continue;
						idx++;
						if (first < 0)
							first = idx;
						String lang = (langs != null && i < langs.length) ? langs[i] : "";
						if ("por".equals(pref) ? MediaHelpers.isPortuguese(lang)
								: pref.equals(MediaHelpers.normalizeLang(lang, null))) {
							match = idx;
							break;
						}
					}
					pick = match >= 0 ? match : first;
				}
				if (pick >= 0)
					applySubTrack(pick);
			}
		}
		updateSubButton();
	}

	/**
	 * On-demand items that ended the no-video ladder at stage 2 or later get the codec diagnostic
	 * appended. The retry button takes focus.
	 */
	final void showPlaybackError() {
		loading.setVisibility(View.GONE);
		String msg;
		if (MediaHelpers.isOnDemandType(kind) && noVideoStage >= 2 && noVideoDiagLine != null
				&& !noVideoDiagLine.isEmpty()) {
			msg = "Nao foi possivel reproduzir este conteudo.\n" + noVideoDiagLine;
		} else {
			msg = "Nao foi possivel reproduzir este conteudo.";
		}
		errorText.setText(msg);
		errorBox.setVisibility(View.VISIBLE);
		setControlsVisible(true);
		if (retryBtn != null)
			retryBtn.requestFocus();
	}

	/**
	 * Starts one daemon thread that runs vigilLoop. A second call while it is running does
	 * nothing.
	 */
	private void startVigil() {
		if (vigilThread != null)
			return;
		vigilRunning = true;
		uiPingAckMs = System.currentTimeMillis();
		vigilThread = new Thread(new PlaybackTicker(this, 5), "tugapro-vlc-vigil");
		vigilThread.setDaemon(true);
		vigilThread.start();
	}

	/**
	 * Clears the run flag before interrupting, so vigilLoop exits rather than going back to sleep.
	 */
	private void stopVigil() {
		vigilRunning = false;
		Thread t = vigilThread;
		vigilThread = null;
		if (t != null)
			t.interrupt();
	}

	final void toggleSubPanel() {
		if (subPanelOpen)
			closeSubPanel();
		else
			openSubPanel();
	}

	/**
	 * Live only, first attempt only, and only when the caller asked for adoption and a complete
	 * handoff exists. The handoff is cleared and its pair becomes this activity's. If the preview
	 * plays a different stream, adoptSwap is set; otherwise the preview's resolved URL is kept.
	 */
	private boolean tryAdoptLivePreview() {
		if (!"live".equals(kind))
			return false;
		if (fbAttempt != 0)
			return false;
		if (!getIntent().getBooleanExtra("adoptLive", false))
			return false;
		PlayerHolder h = PlayerLauncher.getLiveSession();
		if (h == null || h.mediaPlayer == null || h.libVlc == null)
			return false;
		PlayerLauncher.clearLiveSession();
		libVlc = h.libVlc;
		vlcPlayer = h.mediaPlayer;
		adoptedPlayer = h.mediaPlayer;
		adoptedLib = h.libVlc;
		vlcAdopted = true;
		adoptedPlayerState = h.state;
		String src = (h.mediaUrl != null && !h.mediaUrl.isEmpty()) ? h.mediaUrl : h.currentUrl;
		boolean swap = false;
		if (src != null && !src.isEmpty() && url != null && !url.isEmpty())
			swap = !MediaHelpers.sameStream(src, url);
		adoptSwap = swap;
		if (!swap) {
			playSrcUrl = url;
			playUrl = h.currentUrl;
		}
		try {
			vlcPlayer.setEventListener(vlcEventListener);
		} catch (Exception ignored) {
		}
		return true;
	}

	/**
	 * Skipped after a manual audio pick. It switches to MediaHelpers.findPortugueseTrackId's choice only
	 * when the current track is not among the listed ids.
	 */
	final void tryVlcAudioAuto() {
		if (!embedded || vlcPlayer == null || vlcAudioOverride)
			return;
		MediaPlayer.TrackDescription[] atrs = vlcAudioTracks();
		if (atrs == null || atrs.length == 0)
			return;
		int[] ids = vlcIds(atrs);
		if (MediaHelpers.countAccepted(ids) == 0)
			return;
		int pick = MediaHelpers.findPortugueseTrackId(ids, vlcNames(atrs));
		if (pick < 0)
			return;
		try {
			int cur = vlcPlayer.getAudioTrack();
			boolean known = false;
			if (ids != null && cur >= 0) {
				for (int id : ids) {
					if (id == cur) {
						known = true;
						break;
					}
				}
			}
			// only switch while the current track is not one of the listed ones
			if (known)
				return;
			vlcPlayer.setAudioTrack(pick);
		} catch (Exception ignored) {
		}
	}

	/**
	 * With subtitles off by default, the SPU track is forced to -1 once per start. Otherwise the
	 * preferred track is chosen from names, forced flags and the language preference, and applied
	 * only when it differs from the current one.
	 */
	final void tryVlcSubAuto() {
		if (!embedded || vlcPlayer == null || vlcSubOverride)
			return;
		if (!subDefaultOn) {
			if (!vlcSubOffEnsured) {
				vlcSubOffEnsured = true;
				try {
					if (vlcPlayer.getSpuTrack() != -1)
						vlcPlayer.setSpuTrack(-1);
				} catch (Exception ignored) {
				}
			}
			return;
		}
		MediaPlayer.TrackDescription[] strs = vlcSpuTracks();
		if (strs == null || strs.length == 0)
			return;
		int[] ids = vlcIds(strs);
		if (MediaHelpers.countAccepted(ids) == 0)
			return;
		String[] names = vlcNames(strs);
		boolean[] forced = new boolean[ids.length];
		for (int i = 0; i < ids.length; i++)
			forced[i] = MediaHelpers.isForcedTrack(i < names.length ? names[i] : null);
		int pick = MediaHelpers.pickSubtitleTrack(ids, names, forced, subLangPref);
		if (pick < 0)
			return;
		try {
			if (vlcPlayer.getSpuTrack() != pick)
				vlcPlayer.setSpuTrack(pick);
		} catch (Exception ignored) {
		}
		updateSubButton();
		refreshSubPanel();
	}

	/**
	 * Shows the opaque cover unless the adopted player already plays; force shows it regardless.
	 * The cover is created once and placed at child index 2 at most: above the two libVLC surfaces
	 * added first in onCreate and below the other overlays. Returns whether the cover is up.
	 */
	private boolean updateAdoptCover(boolean force) {
		if (!vlcAdopted || vlcPlayer == null || rootFrame == null)
			return false;
		boolean playing = false;
		if (!force) {
			try {
				playing = vlcPlayer.isPlaying();
			} catch (Exception e) {
				playing = false;
			}
		}
		if (playing)
			return false;
		if (adoptCover == null) {
			adoptCover = new TextView(this);
			adoptCover.setText(title == null ? "" : title);
			adoptCover.setTextColor(UiStyles.colorText);
			adoptCover.setTextSize(17);
			adoptCover.setGravity(android.view.Gravity.CENTER);
			adoptCover.setBackgroundColor(Color.parseColor("#121216"));
			adoptCover.setClickable(false);
			ViewGroup root = rootFrame;
			root.addView(adoptCover, Math.min(2, root.getChildCount()),
					new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT));
		}
		adoptCover.animate().cancel();
		adoptCover.setAlpha(1f);
		adoptCover.setVisibility(View.VISIBLE);
		return true;
	}

	/**
	 * Reads the engine's own state, so the icon reflects real playback rather than the intent
	 * fields.
	 */
	final void updatePlayBtn() {
		playBtn.setText(wIsPlaying() ? "❚❚" : "▶");
	}

	/**
	 * Wakes every 5 s. An interrupt ends the loop only when stopVigil has cleared the flag, and
	 * errors from a tick are swallowed so the thread keeps running.
	 */
	final void vigilLoop() {
		while (vigilRunning) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				if (!vigilRunning)
					return;
			}
			if (!vigilRunning)
				return;
			try {
				vigilTick();
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Runs on the vigil thread for libVLC. After 60 s of stable playback the recovery counters are
	 * cleared. A stall, or a UI silent for 10 s, triggers at most one recovery at a time while
	 * playback is wanted. Without a stuck engine the order is reload, reload, then recycle, which
	 * zeroes the reload count; this repeats until three recycles are used. After two more reloads
	 * the activity restarts once, or the error shows when that restart was already used.
	 */
	private void vigilTick() {
		if (!embedded || isFinishing())
			return;
		long now = System.currentTimeMillis();
		ui.post(new PlaybackTicker(this, 6));
		MediaPlayer mp = vlcPlayer;
		boolean hasPlayer = mp != null;
		long time = -1;
		if (hasPlayer) {
			try {
				time = mp.getTime();
			} catch (Throwable t) {
				time = -1;
			}
		}
		stallTracker.update(now, time, vlcWantPlay);
		if (vlcRecoverCount > 0 || vlcSessionRecycles > 0) {
			boolean calm;
			synchronized (stallTracker) {
				calm = stallTracker.elapsedSince(now) >= 60000;
			}
			if (calm) {
				vlcRecoverCount = 0;
				vlcSessionRecycles = 0;
				stallTracker.clearStart();
			}
		}
		boolean stalled = stallTracker.isExpired(now, vlcWantPlay, hasPlayer);
		long ack = uiPingAckMs;
		boolean uiHung = ack > 0 && now - ack >= 10000;
		if (!stalled && !uiHung)
			return;
		if (!vlcWantPlay || !hasPlayer)
			return;
		if (!recoveryInFlight.compareAndSet(false, true))
			return;
		int gen = vlcGeneration.get();
		String play = engineUrl();
		long started = engineTaskStartedMs.get();
		long finished = engineTaskFinishedMs.get();
		// Stuck means a task started at least 30 s ago and has not finished. That skips plain
		// reloads and goes straight to a recycle.
		boolean engineStuck = started > 0 && started > finished && now - started >= 30000;
		// escalation: 1 = reload media, 2 = recreate engine, 3 = restart activity, 4 = give up
		int step;
		if (!engineStuck && vlcRecoverCount >= 0 && vlcRecoverCount < 2)
			step = 1;
		else if (vlcSessionRecycles >= 0 && vlcSessionRecycles < 3)
			step = 2;
		else if (!restartTried)
			step = 3;
		else
			step = 4;
		// Moves the stall tracker's reference time to now so the recovery itself is not reported
		// as a new stall.
		stallTracker.setTime(now);
		if (step == 1) {
			vlcRecoverCount++;
			vlcLastRecoveryMs = now;
			engineSubmit(new PlayerTask(gen, 0, play, this));
		} else if (step == 2) {
			vlcSessionRecycles++;
			vlcRecoverCount = 0;
			vlcLastRecoveryMs = now;
			maybeRecoverVpn();
			abandonAndRecreateEngine(gen, play, engineStuck);
		} else if (step == 3) {
			stallRestarts++;
			restartTried = true;
			ui.post(new PlaybackStateTask(this, gen, 2));
		} else {
			recoveryInFlight.set(false);
			if (!stallErrorShown) {
				stallErrorShown = true;
				ui.post(new PlaybackTicker(this, 7));
			}
		}
	}

	/**
	 * Returns null when there is no player or the engine throws; vlcIds and vlcNames turn that
	 * into empty arrays.
	 */
	private MediaPlayer.TrackDescription[] vlcAudioTracks() {
		if (vlcPlayer == null)
			return null;
		try {
			return vlcPlayer.getAudioTracks();
		} catch (Exception e) {
			return null;
		}
	}

	private int vlcCurrentAudio() {
		if (vlcPlayer == null)
			return -1;
		try {
			return vlcPlayer.getAudioTrack();
		} catch (Exception e) {
			return -1;
		}
	}

	private int vlcCurrentSpu() {
		if (vlcPlayer == null)
			return -1;
		try {
			return vlcPlayer.getSpuTrack();
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Null input gives an empty array, so callers can loop without a null check.
	 */
	private static int[] vlcIds(MediaPlayer.TrackDescription[] tracks) {
		int n = tracks == null ? 0 : tracks.length;
		int[] ids = new int[n];
		for (int i = 0; i < n; i++)
			ids[i] = tracks[i].id;
		return ids;
	}

	/**
	 * Marks the label as forced when the track name says so.
	 */
	private String vlcLabel(int[] ids, String[] names, int i) {
		String name = names != null && i >= 0 && i < names.length ? names[i] : null;
		return MediaHelpers.appendForcedSuffix(MediaHelpers.trackLabel(ids, names, i), MediaHelpers.isForcedTrack(name));
	}

	private static String[] vlcNames(MediaPlayer.TrackDescription[] tracks) {
		int n = tracks == null ? 0 : tracks.length;
		String[] names = new String[n];
		for (int i = 0; i < n; i++)
			names[i] = tracks[i].name;
		return names;
	}

	/**
	 * Runs on the engine worker. It keeps the LibVLC and replaces only the MediaPlayer, releasing
	 * the old one first. Without a LibVLC, or when creation fails, it reports back to the UI
	 * instead. The fresh player is attached on the main thread before the media starts again for
	 * generation gen.
	 */
	final void vlcRecycleEngine(int gen, String play) {
		if (libVlc == null) {
			ui.post(new PlaybackTicker(this, 14));
			return;
		}
		MediaPlayer oldPlayer = vlcPlayer;
		vlcPlayer = null;
		prepared = false;
		if (oldPlayer != null) {
			try {
				oldPlayer.setEventListener(null);
			} catch (Exception ignored) {
			}
			try {
				oldPlayer.stop();
			} catch (Exception ignored) {
			}
			try {
				oldPlayer.getVLCVout().detachViews();
			} catch (Exception ignored) {
			}
			try {
				oldPlayer.release();
			} catch (Exception ignored) {
			}
		}
		MediaPlayer fresh;
		try {
			fresh = new MediaPlayer(libVlc);
			fresh.setEventListener(vlcEventListener);
		} catch (Throwable t) {
			ui.post(new PlaybackTicker(this, 15));
			return;
		}
		vlcPlayer = fresh;
		vlcSwitching = true;
		vlcLastProgressMs = System.currentTimeMillis();
		spinnerLogic.resume();
		attachVlcPairOnUi(fresh, oldPlayer, gen, new PlayerTask(gen, 2, play, this));
	}

	private MediaPlayer.TrackDescription[] vlcSpuTracks() {
		if (vlcPlayer == null)
			return null;
		try {
			return vlcPlayer.getSpuTracks();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Closes the subtitle panel first if it is open. Otherwise it saves the position and hands a
	 * live adopted player back to the preview when possible. If not, a libVLC player gets a
	 * MediaPlayerAction queued on the worker, while the platform player is stopped directly before
	 * leaving.
	 */
	@Override
	public void onBackPressed() {
		if (subPanelOpen) {
			closeSubPanel();
			return;
		}
		forceSavePosition();
		if (embedded) {
			if (handbackToPreviewIfEligible()) {
				super.onBackPressed();
				return;
			}
			vlcWantPlay = false;
			MediaPlayer mp = vlcPlayer;
			if (mp != null)
				engineSubmit(new MediaPlayerAction(mp, 2));
		} else {
			wStop();
		}
		super.onBackPressed();
	}

	/**
	 * Reads the intent and settings, picks the engine, builds the views and starts playback. An
	 * invalid attempt falls back to 0. From attempt 2 on the engine is switched: with libVLC
	 * preferred, attempts 0 and 1 use libVLC and attempts 2 and 3 the platform player. The player
	 * must exist before buildVlcSurfaces, so adoption or initVlcCore comes first, and a libVLC
	 * failure drops to the platform player.
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		url = getIntent().getStringExtra("url");
		title = getIntent().getStringExtra("title");
		kind = getIntent().getStringExtra("kind");
		if (kind == null)
			kind = "live";
		mediaId = getIntent().getStringExtra("mediaId");
		icon = getIntent().getStringExtra("icon");
		epg = getIntent().getStringExtra("epg");
		navUrls = getIntent().getStringArrayExtra("navUrls");
		navTitles = getIntent().getStringArrayExtra("navTitles");
		navIds = getIntent().getStringArrayExtra("navIds");
		navIndex = getIntent().getIntExtra("navIndex", -1);
		radio = getIntent().getBooleanExtra("radio", false);
		navIcons = getIntent().getStringArrayExtra("navIcons");
		navGroups = getIntent().getStringArrayExtra("navGroups");
		fbAttempt = getIntent().getIntExtra("fbAttempt", 0);
		if (fbAttempt < 0 || fbAttempt >= 4)
			fbAttempt = 0;
		stallRestarts = Math.max(0, getIntent().getIntExtra("stallRestarts", 0));
		Localizer.setLanguage(SecureStore.getPrefString(this, "lang", "pt"));
		autoplayNext = SecureStore.getPrefBoolean(this, "autoplayNext", true);
		subDefaultOn = SecureStore.getPrefBoolean(this, "subDefault", true);
		subLangPref = MediaHelpers.normalizeLanguage(SecureStore.getPrefString(this, "subLangPref", "por"));
		subSizeKey = SecureStore.getPrefString(this, "subSize", "medium");
		// "small" maps to 14 sp, "large" to 23 sp and anything else to 18 sp.
		subSizeSp = "small".equals(subSizeKey) ? 14f : "large".equals(subSizeKey) ? 23f : 18f;
		subColorKey = SecureStore.getPrefString(this, "subColor", "white");
		int color = Color.WHITE;
		if ("yellow".equals(subColorKey))
			color = Color.parseColor("#FFE135");
		else if ("cyan".equals(subColorKey))
			color = Color.CYAN;
		subColorInt = color;
		embedded = "embedded".equals(MediaHelpers.chooseEngine(
				SecureStore.getPrefString(this, MediaHelpers.enginePreferenceKey(kind), null),
				SecureStore.getPrefString(this, "playerEngine", null),
				SecureStore.getPrefString(this, "playerMode", null),
				SecureStore.getPrefBoolean(this, "extPlayer", false), kind));
		fbPrefEmbedded = embedded;
		fbPrefFormat = MediaHelpers.extensionForFormat(SecureStore.getPrefString(this, "liveFormat", "ts"));
		if (MediaHelpers.isLiveCategory(kind) && fbAttempt > 0) {
			// from the third attempt on, the other engine is tried
			boolean useEmbedded = fbPrefEmbedded;
			if (fbAttempt >= 2)
				useEmbedded = !useEmbedded;
			embedded = useEmbedded;
			url = MediaHelpers.buildFormatUrl(fbAttempt, url, fbPrefFormat);
		}
		boolean swDecode = SecureStore.getPrefBoolean(this, "vodSwDecodeV2", false);
		vlcSoftwareDecode = swDecode && MediaHelpers.isOnDemandType(kind) && embedded;
		boolean adopted = embedded && tryAdoptLivePreview();
		if (embedded && !adopted && !initVlcCore())
			embedded = false;
		if ("live".equals(kind))
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#121216")));
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		setContentView(root);
		rootFrame = root;
		root.addOnLayoutChangeListener(new PreviewLayoutListener(this, 2));
		if (embedded)
			buildVlcSurfaces(root);
		else
			buildAndroidVideo(root);
		buildRadioScreen(root);
		loading = new ProgressBar(this);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = android.view.Gravity.CENTER;
		root.addView(loading, lp);
		buildTopBar(root);
		buildBottomBar(root);
		buildErrorBox(root);
		subView = new TextView(this);
		subView.setTextColor(subColorInt);
		subView.setTextSize(subSizeSp);
		subView.setGravity(android.view.Gravity.CENTER);
		subView.setBackgroundColor(Color.parseColor("#99000000"));
		subView.setPadding(UiStyles.dpToPx(this, 14), UiStyles.dpToPx(this, 6),
				UiStyles.dpToPx(this, 14), UiStyles.dpToPx(this, 6));
		subView.setVisibility(View.GONE);
		FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		slp.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL;
		slp.bottomMargin = UiStyles.dpToPx(this, 96);
		root.addView(subView, slp);
		buildSubPanel(root);
		// A same-stream adoption continues the handed-over playback. Otherwise the requested URL
		// starts normally, and the cover hides the old picture when a different stream was
		// adopted.
		if (adopted && !adoptSwap)
			adoptStartPlayback();
		else
			startPlayback(url);
		if (adopted && adoptSwap)
			updateAdoptCover(true);
		// The progress tick starts after 1 s and the subtitle tick after 250 ms. The libVLC
		// watchdogs and the vigil thread run only in embedded mode.
		ui.postDelayed(progressRunnable, 1000);
		ui.postDelayed(subTick, 250);
		if (embedded) {
			ui.postDelayed(vlcWatchdog, 2000);
			startVigil();
			ui.postDelayed(noVideoWatchdog, 1000);
		}
	}

	/**
	 * Restores the display mode, stops the vigil and every scheduled runnable, cancels the loader
	 * and saves the position. A handed-back pair is only forgotten. An owned pair is released on
	 * the engine worker, which is then shut down so it finishes its queued work and stops.
	 */
	@Override
	protected void onDestroy() {
		displayModeSwitcher.restoreDisplayMode(this);
		playerMediaLoaded = false;
		updateKeepScreenOn();
		stopVigil();
		ui.removeCallbacks(hideRunnable);
		ui.removeCallbacks(progressRunnable);
		ui.removeCallbacks(subTick);
		ui.removeCallbacks(vlcSubAutoTick);
		ui.removeCallbacks(vlcWatchdog);
		ui.removeCallbacks(vlcErrorRetry);
		ui.removeCallbacks(vlcRecycleRetry);
		ui.removeCallbacks(noVideoWatchdog);
		ui.removeCallbacks(resumeVerifyRunnable);
		ui.removeCallbacks(fbTimeoutRunnable);
		ui.removeCallbacks(fbEstablishRunnable);
		ui.removeCallbacks(fbProgressRunnable);
		ui.removeCallbacks(fbNativeReloadRunnable);
		ui.removeCallbacks(nativeGateRunnable);
		if (subLoader != null) {
			try {
				subLoader.stop();
			} catch (Exception ignored) {
			}
			subLoader = null;
		}
		forceSavePosition();
		if (embedded && vlcHandedBack) {
			// the preview now owns the player, so it is not released here
			vlcPlayer = null;
			libVlc = null;
			vlcWantPlay = false;
			if (vlcEngineWorker != null) {
				vlcEngineWorker.shutdown();
				vlcEngineWorker = null;
			}
		} else if (!embedded) {
			if (video != null)
				video.stopPlayback();
		} else {
			MediaPlayer oldPlayer = vlcPlayer;
			LibVLC oldLib = libVlc;
			vlcPlayer = null;
			libVlc = null;
			vlcWantPlay = false;
			if (oldPlayer != null || oldLib != null)
				engineSubmit(new BackgroundTask(this, oldPlayer, oldLib, 5));
			if (vlcEngineWorker != null) {
				vlcEngineWorker.shutdown();
				vlcEngineWorker = null;
			}
		}
		super.onDestroy();
	}

	/**
	 * Reached only for keys that dispatchKeyEvent let through. With the panel open, only back,
	 * select and up/down reach the views. Left and right jump 30 s on prepared on-demand items,
	 * and otherwise switch channel. Center keys toggle play when the controls are up and focus is
	 * on the surface; with the controls hidden they only show them.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (subPanelOpen) {
			if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_DPAD_CENTER
					&& keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER
					&& keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN)
				return true;
			return super.onKeyDown(keyCode, event);
		}
		boolean centerKey = keyCode == KeyEvent.KEYCODE_ENTER
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
				|| keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
				|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER;
		if (!centerKey) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				if (navUrls != null) {
					switchChannel(1);
					return true;
				}
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				if (navUrls != null) {
					switchChannel(-1);
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (!controlsVisible) {
					setControlsVisible(true);
					scheduleHide();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (!controlsVisible)
					setControlsVisible(true);
				if (prepared && wDuration() > 0 && !"live".equals(kind)) {
					cancelResumeVerify();
					wSeekTo(Math.max(0, wPosition() - 30000));
					scheduleHide();
					return true;
				}
				if (navUrls != null) {
					switchChannel(-1);
					return true;
				}
				return super.onKeyDown(keyCode, event);
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (!controlsVisible)
					setControlsVisible(true);
				if (prepared && wDuration() > 0 && !"live".equals(kind)) {
					cancelResumeVerify();
					wSeekTo(Math.min(wDuration(), wPosition() + 30000));
					scheduleHide();
					return true;
				}
				if (navUrls != null) {
					switchChannel(1);
					return true;
				}
				return super.onKeyDown(keyCode, event);
			default:
				break;
			}
			if (!controlsVisible && keyCode != KeyEvent.KEYCODE_BACK) {
				setControlsVisible(true);
				scheduleHide();
			}
			return super.onKeyDown(keyCode, event);
		}
		if (errorBox.getVisibility() == View.VISIBLE)
			return super.onKeyDown(keyCode, event);
		if (controlsVisible) {
			if (focusIsOnSurface()) {
				togglePlay();
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
		setControlsVisible(true);
		scheduleHide();
		return true;
	}
}
