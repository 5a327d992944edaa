/*
 * Runs a preview video player inside a FrameLayout, using either an embedded LibVLC player or an
 * Android VideoView, picked from stored preferences. While hidden, start builds an order of four
 * format and engine combinations, putting first the one that last reached playing, and
 * tryNextFormat steps through that order until playback starts. Http URLs go to a resolver thread;
 * VLC work is queued on a single-thread executor through runOnEngine. When visible with the
 * embedded engine, a daemon vigil thread calls checkStall every 5 s, which retries, recycles the
 * engine or reports an error. A generation counter, bumped by start, release and detach, lets
 * queued work tell that it is stale; attach and detach pass a live VLC player in and out through
 * PlayerHolder.
 */
package pt.ixravel.tugapro;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

import api.HttpUtil;
import app.core.DisplayModeSwitcher;
import app.core.MediaHelpers;
import app.core.PlaybackChoice;
import app.core.PlaybackTimer;
import app.core.ProgressGate;
import app.store.SecureStore;

/**
 * Its fields are touched from the main thread, the vigil thread, resolver and release threads and
 * the engine executor; the volatile and atomic ones are those read across threads, and vigil start
 * and stop are guarded by lock.
 */
public final class PlaybackController {

    final Activity activity;
    final FrameLayout container;

    LibVLC libVlc;
    MediaPlayer mediaPlayer;
    VideoView videoView;
    SurfaceView surfaceView;

    ListenerTarget listener;
    private volatile int state = 0;
    /**
     * Starts at -1, which no state value uses, so the first setState call always reaches the
     * listener.
     */
    private volatile int lastState = -1;
    private boolean paused;
    private boolean embedded;
    private boolean spuChosen;
    private boolean audioChosen;
    private boolean spuDisabled;
    /**
     * Engine picked at construction; embedded can flip during format fallback, but this stays
     * fixed and decides which engine order indices 0 and 1 (this one) and 2 and 3 (the other)
     * mean.
     */
    private final boolean defaultEmbedded;
    volatile boolean visible;

    /**
     * Bumped by start, release and detach; background tasks capture it and compare it later, as
     * loadMedia does, so work for an older URL is dropped.
     */
    final AtomicInteger generation = new AtomicInteger(0);
    /**
     * checkStall reads this pair: a start time later than the finish time means the latest engine
     * task has not returned yet.
     */
    final AtomicLong engineTaskStartedMs = new AtomicLong(0L);
    final AtomicLong engineTaskFinishedMs = new AtomicLong(0L);
    volatile int lastBufferPercent = -1;
    /**
     * Set when the vigil starts; once positive, checkStall treats 10 s or more since this time as
     * a stall even when the detector has not expired.
     */
    volatile long lastActivity;
    /**
     * Static, so every controller instance shares what was learned: setState(3) records the
     * extension and engine that reached playing, and the next hidden start reads it to reorder
     * formatOrder.
     */
    private static final PlaybackChoice playbackChoice = new PlaybackChoice();
    /**
     * compareAndSet(false, true) lets only one recovery run at a time in handleEngineError and
     * checkStall; both set it back to false themselves only when they give up and report an error.
     */
    final AtomicBoolean recovering = new AtomicBoolean(false);

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PlaybackTimer stallDetector = new PlaybackTimer();
    private final Object lock = new Object();
    private final ProgressGate progressGate = new ProgressGate();

    final android.media.MediaPlayer.OnBufferingUpdateListener bufferingListener = new BufferingListener(this, 0);

    private final Runnable resumeRunnable = new PreviewTask(this, 1);

    String mediaUrl;
    String currentUrl;
    private String liveFormat = "ts";
    /**
     * A permutation of the combination indices 0 to 3 built by start; formatIndex is the position
     * now being tried.
     */
    private int[] formatOrder;
    private int formatIndex;
    boolean fallbackTried;
    boolean switchTried;
    long startedAt;
    final String subSize;
    final String subColor;
    private final boolean externalApp;
    private ExecutorService executor;
    /**
     * The most recent start task queued on the engine; detach takes it and waits briefly for it
     * before handing the player over.
     */
    private volatile Runnable pendingAction;
    /**
     * vigilActive and vigilGeneration together tell a running vigil thread whether it is still the
     * current one; stopVigil clears the flag and bumps the generation.
     */
    private volatile boolean vigilActive;
    private Thread vigilThread;
    private int vigilGeneration;

    /**
     * Used twice in checkStall: 60000 ms of detector time resets the retry and switch counters,
     * and half of it (30000 ms) of an unfinished engine task forces an engine recycle.
     */
    private static final int STALL_TIMEOUT_MS = 60000;
    /**
     * Plain reloads allowed before the engine is recycled; recycling resets this count to 0.
     */
    private static final int MAX_RETRIES = 2;
    /**
     * Engine recycles allowed before recovery gives up and notifyError is called.
     */
    private static final int MAX_ENGINE_SWITCHES = 3;
    private static final int VIGIL_SILENCE_MS = 10000;
    private static final int VIGIL_INTERVAL_MS = 5000;

    /**
     * Passed to the stall detector as the play time when there is no VLC player or getTime throws.
     */
    private static final int TIME_UNKNOWN = -1;

    private volatile int retryCount;
    private volatile int engineSwitchCount;
    volatile boolean errorReported;

    boolean suspended;
    /**
     * suspendPlayback stores the generation current at suspend time here, together with
     * suspendedAt.
     */
    int suspendGeneration;
    long suspendedAt;

    private final DisplayModeSwitcher displayModeSwitcher = new DisplayModeSwitcher();
    final IVLCVout.OnNewVideoLayoutListener videoLayoutListener = new PreviewVlcEventHandler(this);
    final MediaPlayer.EventListener eventListener = new PreviewVlcEventHandler(this);
    boolean playbackStarted;
    boolean firstFrameShown;
    volatile int videoWidth;
    volatile int videoHeight;

    private final Runnable timeoutRunnable = new PreviewTask(this, 2);

    /**
     * Reads the engine preferences once. "extapp" turns off start, attach and isSupportedEngine;
     * "embedded" selects LibVLC; any other result leaves embedded false, so the VideoView path is
     * used.
     */
    public PlaybackController(Activity activity, FrameLayout container) {
        this.activity = activity;
        this.container = container;
        String engine = MediaHelpers.chooseEngine(
                SecureStore.getPrefString(activity, "playerEngineLive", null),
                SecureStore.getPrefString(activity, "playerEngine", null),
                SecureStore.getPrefString(activity, "playerMode", null),
                SecureStore.getPrefBoolean(activity, "extPlayer", false),
                "live");
        externalApp = "extapp".equals(engine);
        embedded = "embedded".equals(engine);
        defaultEmbedded = embedded;
        subSize = SecureStore.getPrefString(activity, "subSize", "medium");
        subColor = SecureStore.getPrefString(activity, "subColor", "white");
    }

    // Polls for stalls while this vigil generation is still the current one.
    static void runVigil(PlaybackController controller, int gen) {
        while (controller.vigilActive && gen == controller.vigilGeneration) {
            try {
                Thread.sleep(VIGIL_INTERVAL_MS);
            } catch (InterruptedException e) {
                if (!controller.vigilActive || gen != controller.vigilGeneration) {
                    return;
                }
            }
            if (!controller.vigilActive || gen != controller.vigilGeneration) {
                break;
            }
            try {
                controller.checkStall();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Stores the state and, on reaching 3, cancels timeoutRunnable, records the extension of
     * currentUrl (m3u8 or ts) with the current engine, and stops the progress gate. The listener
     * hears only real changes, on the UI thread; it must be a PinGateCallback whose target is a
     * BrowseActivity, or the casts throw.
     */
    final void setState(int s) {
        state = s;
        // 3: playing
        if (s == 3) {
            playbackStarted = true;
            mainHandler.removeCallbacks(timeoutRunnable);
            String u = currentUrl;
            if (u != null) {
                playbackChoice.set(MediaHelpers.isM3u8Url(u) ? "m3u8" : "ts", embedded);
            }
        }
        if (s == 3) {
            progressGate.stop();
        }
        if (s != lastState) {
            lastState = s;
            ListenerTarget l = listener;
            if (l != null) {
                PinGateCallback callbacks = (PinGateCallback) l;
                ((BrowseActivity) callbacks.target).runOnUiThread(new PlaybackStateTask(callbacks, s, 0));
            }
        }
    }

    /**
     * Setting the same visibility again only resizes when visible. Becoming visible cancels
     * timeoutRunnable, applies track preferences and, for the embedded engine, starts a vigil
     * thread if none runs; hiding stops the vigil. Surface frame rate and display mode are
     * refreshed on every call.
     */
    public final void setVisible(boolean v) {
        if (visible == v) {
            if (v) applyVideoSize();
        } else {
            visible = v;
            if (v) {
                mainHandler.removeCallbacks(timeoutRunnable);
                applyTrackPrefs();
                if (embedded) {
                    synchronized (lock) {
                        if (vigilThread == null) {
                            vigilActive = true;
                            lastActivity = System.currentTimeMillis();
                            // The pre-increment gives the new thread a generation that the next
                            // stopVigil increment makes stale.
                            int gen = ++vigilGeneration;
                            vigilThread = new Thread(new PlaybackStateTask(this, gen, 1), "tugapro-preview-vigil");
                            vigilThread.setDaemon(true);
                            vigilThread.start();
                        }
                    }
                }
            } else {
                stopVigil();
            }
            applyVideoSize();
        }
        updateSurfaceSizes();
        updateDisplayMode();
    }

    public final void setListener(ListenerTarget l) {
        listener = l;
    }

    /**
     * Ignored for the external engine or a null URL. When visible, the URL is replayed as given on
     * the current engine; when hidden, the old playback is stopped, a fresh format order is built,
     * and the engine may be switched before opening.
     */
    public final void start(String mediaUrl) {
        if (externalApp || mediaUrl == null) return;
        paused = false;
        progressGate.resume();
        if (!visible) {
            // The previous VLC player gets a task on the engine thread and the VideoView is
            // stopped directly, both before the new generation starts.
            MediaPlayer oldMp = mediaPlayer;
            if (oldMp != null) {
                runOnEngine(new UiTask(9, this, oldMp));
            }
            VideoView oldView = videoView;
            if (oldView != null) {
                try {
                    oldView.stopPlayback();
                } catch (Exception ignored) {
                }
            }
        }
        this.mediaUrl = mediaUrl;
        startedAt = System.currentTimeMillis();
        // Bumping here makes resolver and load tasks still carrying the previous URL's generation
        // return without acting.
        generation.incrementAndGet();
        stallDetector.reset();
        errorReported = false;
        spuChosen = false;
        audioChosen = false;
        spuDisabled = false;
        playbackStarted = false;
        firstFrameShown = false;
        mainHandler.removeCallbacks(timeoutRunnable);

        String urlToPlay = mediaUrl;
        if (!visible) {
            liveFormat = MediaHelpers.extensionForFormat(SecureStore.getPrefString(activity, "liveFormat", "ts"));
            boolean loaded = playbackChoice.isLoaded();
            boolean useEmb = defaultEmbedded;
            int learnedIdx;
            if (loaded) {
                String format = liveFormat;
                boolean learnedEmbedded = playbackChoice.isEmbedded();
                String learnedExt = playbackChoice.getExtension();
                // Example: default engine embedded, learned VideoView with the same extension
                // gives learnedIdx 2.
                boolean sameEngine = learnedEmbedded == useEmb;
                boolean sameExt = MediaHelpers.extensionForFormat(learnedExt).equals(MediaHelpers.extensionForFormat(format));
                // 0 and 1 keep the default engine, 2 and 3 use the other one
                if (sameEngine) {
                    learnedIdx = sameExt ? 0 : 1;
                } else {
                    learnedIdx = sameExt ? 2 : 3;
                }
            } else {
                learnedIdx = -1;
            }
            // the combination that last played goes first, the rest follow in order
            int[] order = new int[4];
            int count = 0;
            if (loaded && learnedIdx >= 0 && learnedIdx < 4) {
                order[count++] = learnedIdx;
            }
            for (int i = 0; i < 4; i++) {
                // Skips the learned index only when it was already placed first, so the four slots
                // get each index once.
                if (count > 0 && i == learnedIdx && loaded) continue;
                order[count++] = i;
            }
            formatOrder = order;
            formatIndex = 0;
            fallbackTried = false;
            switchTried = false;
            // Indices 2 and 3 stand for the non-default engine, so a learned index of 2 or 3
            // starts on the other engine.
            if (order[0] >= 2) useEmb = !useEmb;
            switchEngine(useEmb);
            if (formatOrder != null) urlToPlay = MediaHelpers.buildFormatUrl(formatOrder[formatIndex], urlToPlay, liveFormat);
        }

        // State 1 is set before the engine is created. A failing createEngine calls release, which
        // also bumps generation and resets state to 0, and playback then goes on with the
        // VideoView.
        if (embedded) setState(1);
        if (embedded && !createEngine()) embedded = false;
        // Set after any release done by a failed createEngine, so togglePause works for this
        // start.
        active = true;
        openUrl(urlToPlay);
    }

    /**
     * Non-http URLs start right away on the calling thread; http URLs go to a daemon resolver
     * thread that carries the current generation so a later start or release makes its result
     * stale.
     */
    private void openUrl(String url) {
        currentUrl = url;
        if (!HttpUtil.isHttpUrl(url)) {
            startPlayback(url);
            return;
        }
        int g = generation.get();
        Thread resolver = new Thread(new PreviewPlayerTask(g, url, this), "tugapro-preview-resolve");
        resolver.setDaemon(true);
        resolver.start();
    }

    /**
     * Returns when the generation changed or any of player, LibVLC or URL is missing. The local
     * Media reference is released once it is set on the player, and any exception is swallowed,
     * leaving the player without new media.
     */
    static void loadMedia(int gen, String url, PlaybackController controller) {
        if (gen != controller.generation.get()) return;
        MediaPlayer mp = controller.mediaPlayer;
        LibVLC vlc = controller.libVlc;
        if (mp != null && vlc != null && url != null) {
            try {
                Media media = new Media(vlc, Uri.parse(url));
                MediaHelpers.isM3u8Url(url);
                String[] options = MediaHelpers.buildVlcOptions(4000, controller.subSize, controller.subColor, true);
                for (String option : options) {
                    media.addOption(option);
                }
                mp.setMedia(media);
                media.release();
                mp.play();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * When hidden, arms timeoutRunnable for 3500 ms; reaching state 3, showing the player, start
     * and release all cancel it. Embedded starts are queued on the engine thread with a fresh
     * cancel flag, kept as pendingAction for detach. The VideoView is created once and added at
     * index 0, below the container's other children.
     */
    final void startPlayback(String url) {
        mainHandler.removeCallbacks(timeoutRunnable);
        if (!visible) mainHandler.postDelayed(timeoutRunnable, 3500L);
        if (embedded) {
            MediaPlayer mp = mediaPlayer;
            LibVLC vlc = libVlc;
            if (mp != null && vlc != null) {
                int g = generation.get();
                AtomicBoolean cancelled = new AtomicBoolean(false);
                pendingAction = new MediaStartTask(this, cancelled, g, mp, vlc, url);
                runOnEngine(pendingAction);
            }
        } else {
            if (videoView == null) {
                videoView = new VideoView(activity);
                attachSurfaceCallback(videoView);
                container.addView(videoView, 0, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                videoView.setOnPreparedListener(new PlayerPreparedListener(this, 0));
                videoView.setOnErrorListener(new PlayerErrorListener(this, 0));
            }
            try {
                videoView.setVideoPath(url);
                videoView.start();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The flag, generation and thread are swapped under lock so a concurrent setVisible cannot
     * start a second thread; the interrupt is sent outside the lock to wake the sleeping vigil.
     */
    private void stopVigil() {
        Thread t;
        synchronized (lock) {
            vigilActive = false;
            vigilGeneration++;
            t = vigilThread;
            vigilThread = null;
        }
        if (t != null) t.interrupt();
    }

    boolean active;

    /**
     * paused flips only after the play or pause call returns, so a call that throws leaves the
     * flag as it was. Does nothing until a start or attach has set active.
     */
    public final void togglePause() {
        if (!active) return;
        try {
            if (embedded && mediaPlayer != null) {
                if (paused) mediaPlayer.play();
                else mediaPlayer.pause();
                paused = !paused;
            } else if (videoView != null) {
                if (paused) videoView.start();
                else videoView.pause();
                paused = !paused;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Tears down the engine not wanted: choosing embedded stops and removes the VideoView;
     * choosing VideoView drops the VLC player and its surface. A new VideoView is created later by
     * startPlayback; a VLC player is created here, falling back to VideoView if creation fails.
     */
    private void switchEngine(boolean useEmbedded) {
        ViewGroup parent = container;
        if (useEmbedded) {
            if (videoView != null) {
                try {
                    videoView.stopPlayback();
                } catch (Exception ignored) {
                }
                parent.removeView(videoView);
                videoView = null;
            }
        } else {
            MediaPlayer mp = mediaPlayer;
            LibVLC lib = libVlc;
            if (mp != null || lib != null) {
                mediaPlayer = null;
                libVlc = null;
                // The VLC player is released on the engine thread, after any stop already queued
                // there, so the caller does not wait for it. The fields are already cleared.
                runOnEngine(new PlayerReleaseTask(mp, lib, 1));
            }
            if (surfaceView != null) {
                parent.removeView(surfaceView);
                surfaceView = null;
            }
        }
        embedded = useEmbedded;
        if (embedded && !createEngine()) embedded = false;
    }

    /**
     * Records when and at which generation playback was suspended and pauses the VideoView.
     * resumeRunnable is removed before being posted again for 200 ms, so repeated suspends
     * reschedule it instead of stacking.
     */
    static void suspendPlayback(PlaybackController controller) {
        controller.suspended = true;
        controller.suspendedAt = System.currentTimeMillis();
        controller.lastBufferPercent = -1;
        controller.suspendGeneration = controller.generation.get();
        VideoView view = controller.videoView;
        if (view != null) {
            try {
                view.pause();
            } catch (Exception ignored) {
            }
        }
        controller.mainHandler.removeCallbacks(controller.resumeRunnable);
        controller.mainHandler.postDelayed(controller.resumeRunnable, 200L);
    }

    static void clearSuspended(PlaybackController controller) {
        controller.suspended = false;
    }

    static void markSwitchTried(PlaybackController controller) {
        controller.switchTried = true;
    }

    static void markFallbackTried(PlaybackController controller) {
        controller.fallbackTried = true;
    }

    static void clearErrorReported(PlaybackController controller) {
        controller.errorReported = false;
    }

    static void markFirstFrameShown(PlaybackController controller) {
        controller.firstFrameShown = true;
    }

    /**
     * Works only while hidden and before playback has started; returns false when the order is
     * used up. Example: order [2, 0, 1, 3] at index 1 moves to index 2, combination 1, which runs
     * on the default engine. The retry flags are cleared for the new combination.
     */
    static boolean tryNextFormat(PlaybackController controller) {
        if (controller.visible || controller.playbackStarted) return false;
        int[] order = controller.formatOrder;
        if (order == null) return false;
        int index = controller.formatIndex;
        if (index < 0 || index + 1 >= order.length) return false;
        controller.formatIndex = index + 1;
        controller.fallbackTried = false;
        controller.switchTried = false;
        MediaPlayer mp = controller.mediaPlayer;
        if (mp != null) {
            controller.runOnEngine(new UiTask(9, controller, mp));
        }
        VideoView view = controller.videoView;
        if (view != null) {
            try {
                view.stopPlayback();
            } catch (Exception ignored) {
            }
        }
        int format = controller.formatOrder[controller.formatIndex];
        boolean useEmb = format < 2 ? controller.defaultEmbedded : !controller.defaultEmbedded;
        controller.switchEngine(useEmb);
        String url = controller.mediaUrl;
        int[] current = controller.formatOrder;
        controller.openUrl(current != null
                ? MediaHelpers.buildFormatUrl(current[controller.formatIndex], url, controller.liveFormat)
                : url);
        return true;
    }

    /**
     * Synchronized so only one executor is created; a new one replaces it after destroy or a
     * forced recycle has shut it down. Each runnable is wrapped before execution, and any
     * exception, such as a rejected task, is swallowed and the task is dropped.
     */
    final synchronized void runOnEngine(Runnable r) {
        try {
            ExecutorService service = executor;
            if (service == null || service.isShutdown()) {
                executor = Executors.newSingleThreadExecutor(new EngineThreadFactory(this, 0));
            }
            executor.execute(new UiTask(7, this, r));
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true at once if a player already exists. The surface goes in at index 0, and the
     * window size is set only when the container has been laid out; any Throwable releases
     * everything and returns false.
     */
    private boolean createEngine() {
        Activity a = activity;
        FrameLayout c = container;
        if (mediaPlayer != null) return true;
        try {
            ArrayList<String> vlcArgs = new ArrayList<>();
            String[] args = {"--no-video-title-show", "--no-spdif"};
            for (String arg : args) vlcArgs.add(arg);
            libVlc = new LibVLC(a, vlcArgs);
            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setEventListener(eventListener);
            surfaceView = new SurfaceView(a);
            attachSurfaceCallback(surfaceView);
            c.addView(surfaceView, 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            IVLCVout vout = mediaPlayer.getVLCVout();
            vout.setVideoView(surfaceView);
            vout.attachViews(videoLayoutListener);
            if (c.getWidth() > 0 && c.getHeight() > 0) {
                try {
                    vout.setWindowSize(c.getWidth(), c.getHeight());
                } catch (Exception ignored) {
                }
            }
            return true;
        } catch (Throwable t) {
            release();
            return false;
        }
    }

    /**
     * Acts only when visible, embedded and no recovery is running. With retryCount below 2 it
     * schedules a reload after the retry delay; otherwise, while fewer than 3 switches were made,
     * it recycles the engine and resets retries, so a recycled engine again gets two reloads.
     * Example: retryCount 2 and engineSwitchCount 1 recycle and leave 0 and 2.
     */
    static void handleEngineError(PlaybackController controller) {
        if (controller.visible && controller.embedded && controller.recovering.compareAndSet(false, true)) {
            int retries = controller.retryCount;
            if (retries >= 0 && retries < MAX_RETRIES) {
                controller.retryCount++;
                int g = controller.generation.get();
                String cur = controller.currentUrl;
                String urlToPlay = cur == null ? controller.mediaUrl : cur;
                // The retry delay comes from the count after incrementing, so the first retry uses
                // retryDelayMs(1).
                controller.mainHandler.postDelayed(new PreviewPlayerTask(controller, g, urlToPlay, 1),
                        MediaHelpers.retryDelayMs(controller.retryCount));
            } else {
                int switches = controller.engineSwitchCount;
                if (switches >= 0 && switches < MAX_ENGINE_SWITCHES) {
                    controller.engineSwitchCount++;
                    controller.retryCount = 0;
                    controller.recycleEngine(false);
                } else {
                    controller.recovering.set(false);
                    controller.notifyError();
                }
            }
        }
    }

    final void attachSurfaceCallback(SurfaceView sv) {
        if (sv == null) return;
        try {
            // The callback receives this controller, so surface changes on either engine view are
            // reported back to it.
            sv.getHolder().addCallback(new SurfaceCallback(this, 0));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reports at most once until errorReported is cleared, which start and clearErrorReported do;
     * the listener casts match those in setState.
     */
    final void notifyError() {
        if (errorReported) return;
        errorReported = true;
        ListenerTarget l = listener;
        if (l != null) {
            PinGateCallback callbacks = (PinGateCallback) l;
            ((BrowseActivity) callbacks.target).runOnUiThread(new ExpandErrorTask(callbacks, 1));
        }
    }

    final void updateSurfaceSizes() {
        // VideoView is a SurfaceView, so both engines' views go through the same call; the rate is
        // 50 only when visible on Android 11 or later, and 0 otherwise.
        boolean high = visible && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
        setSurfaceFrameRate(surfaceView, high);
        setSurfaceFrameRate(videoView, high);
    }

    private static void setSurfaceFrameRate(SurfaceView sv, boolean high) {
        if (sv == null) return;
        Surface surface = null;
        try {
            surface = sv.getHolder().getSurface();
        } catch (Throwable ignored) {
        }
        if (surface == null) return;
        float rate = high ? 50.0f : 0.0f;
        try {
            FrameRateUtil.setFrameRate(surface, rate);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs on the vigil thread and posts a task to the main thread on each tick. The retry and
     * switch counters reset once the detector reports 60000 ms or more. Recovery starts only when
     * the detector has expired or activity has been silent for 10 s, playback is wanted (active
     * and not paused), a player exists, and no recovery is already running.
     */
    private void checkStall() {
        if (!visible || !embedded) return;
        long now = System.currentTimeMillis();
        mainHandler.post(new PreviewTask(this, 0));
        MediaPlayer mp = mediaPlayer;
        boolean playing = mp != null;
        long time;
        if (playing) {
            try {
                time = mp.getTime();
            } catch (Throwable t) {
                time = TIME_UNKNOWN;
            }
        } else {
            time = TIME_UNKNOWN;
        }
        boolean wantStarted = active && !paused;
        stallDetector.update(now, time, wantStarted);
        if (retryCount > 0 || engineSwitchCount > 0) {
            boolean elapsed;
            synchronized (stallDetector) {
                elapsed = stallDetector.elapsedSince(now) >= STALL_TIMEOUT_MS;
            }
            if (elapsed) {
                retryCount = 0;
                engineSwitchCount = 0;
                stallDetector.clearStart();
            }
        }
        boolean expired = stallDetector.isExpired(now, wantStarted, playing);
        long lastAct = lastActivity;
        if (!expired && !(lastAct > 0 && now - lastAct >= VIGIL_SILENCE_MS)) return;
        if (!wantStarted || !playing) return;
        if (!recovering.compareAndSet(false, true)) return;

        final int g = generation.get();
        String cur = currentUrl;
        final String urlToPlay = cur != null ? cur : mediaUrl;
        final long tStart = engineTaskStartedMs.get();
        final long tFinish = engineTaskFinishedMs.get();
        // A stall counts as never recovered while the latest engine task has not finished. If it
        // has lasted at least STALL_TIMEOUT_MS / 2 (30000 ms), plain retries are skipped and the
        // engine is recycled straight away.
        final boolean neverRecovered = tStart > 0 && tStart > tFinish;
        // Example: task started at 100000, finished at 90000, now 131000; 31000 is at least 30000,
        // so forceSwitch is true.
        boolean forceSwitch = neverRecovered && now - tStart >= STALL_TIMEOUT_MS / 2;
        int retries = retryCount;
        int switches = engineSwitchCount;
        int action;
        // Action 1 reloads, 2 recycles the engine and 4 gives up; forceSwitch skips straight to
        // the recycle check.
        if (!forceSwitch && retries >= 0 && retries < MAX_RETRIES) {
            action = 1;
        } else if (switches >= 0 && switches < MAX_ENGINE_SWITCHES) {
            action = 2;
        } else {
            action = 4;
        }
        // Reset before acting, so the detector measures the next stall from this recovery.
        stallDetector.setTime(now);
        switch (action) {
            case 1:
                retryCount++;
                runOnEngine(new PreviewPlayerTask(this, g, urlToPlay, 0));
                break;
            case 2:
                engineSwitchCount++;
                retryCount = 0;
                recycleEngine(forceSwitch);
                break;
            default:
                recovering.set(false);
                notifyError();
                break;
        }
    }

    /**
     * Shares the monitor with runOnEngine, so no task is queued while the executor is swapped.
     * When forced, the executor is shut down with interrupts and dropped instead of queueing the
     * release task, and the next runOnEngine makes a new one. The new engine is started from a
     * daemon thread carrying the current generation and URL.
     */
    private synchronized void recycleEngine(boolean forceSwitch) {
        MediaPlayer mp = mediaPlayer;
        LibVLC vlc = libVlc;
        mediaPlayer = null;
        libVlc = null;
        ExecutorService service;
        if (forceSwitch && (service = executor) != null) {
            try {
                service.shutdownNow();
            } catch (Exception ignored) {
            }
            executor = null;
        } else if (mp != null || vlc != null) {
            runOnEngine(new PlayerReleaseTask(mp, vlc, 0));
        }
        int g = generation.get();
        String cur = currentUrl;
        String urlToPlay = cur != null ? cur : mediaUrl;
        Thread t = new Thread(new PreviewPlayerTask(this, g, urlToPlay, 2), "tugapro-preview-recycle");
        t.setDaemon(true);
        t.start();
    }

    private void updateDisplayMode() {
        if (visible) {
            displayModeSwitcher.applyHighRefreshMode(activity, true);
        } else {
            displayModeSwitcher.restoreDisplayMode(activity);
        }
    }

    /**
     * Resizes whichever view the current engine uses and does nothing until the container has a
     * size. When visible with a known video size, the view is centered at the fitted size;
     * otherwise it fills the container, and the VLC window size follows either way.
     */
    public final void applyVideoSize() {
        View target = embedded ? surfaceView : videoView;
        if (target == null) return;
        int cw = container.getWidth();
        int ch = container.getHeight();
        if (cw <= 0 || ch <= 0) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) target.getLayoutParams();
        if (lp == null) return;
        if (visible && videoWidth > 0 && videoHeight > 0) {
            int vw = videoWidth;
            int vh = videoHeight;
            int fitWidth = cw;
            int fitHeight = ch;
            if (vw > 0 && vh > 0) {
                // largest size with the video's aspect ratio that fits the container
                double scale = Math.min(cw / (double) vw, ch / (double) vh);
                int w = (int) Math.round(vw * scale);
                int h = (int) Math.round(vh * scale);
                // Clamps rounding overshoot so the view never exceeds the container.
                if (w > cw) w = cw;
                if (h > ch) h = ch;
                if (w > 0) fitWidth = w;
                if (h > 0) fitHeight = h;
            }
            if (fitWidth <= 0 || fitHeight <= 0) return;
            if (lp.width != fitWidth || lp.height != fitHeight || lp.gravity != Gravity.CENTER) {
                lp.width = fitWidth;
                lp.height = fitHeight;
                lp.gravity = Gravity.CENTER;
                target.setLayoutParams(lp);
            }
            MediaPlayer mp;
            if (embedded && (mp = mediaPlayer) != null) {
                try {
                    mp.getVLCVout().setWindowSize(fitWidth, fitHeight);
                } catch (Exception ignored) {
                }
            }
        } else {
            if (lp.width != ViewGroup.LayoutParams.MATCH_PARENT || lp.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                // unspecified gravity
                lp.gravity = -1;
                target.setLayoutParams(lp);
            }
            if (embedded) {
                MediaPlayer mp = mediaPlayer;
                if (mp != null) {
                    try {
                        mp.getVLCVout().setWindowSize(cw, ch);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * release runs first; shutdown then lets tasks already queued on the engine finish, unlike the
     * shutdownNow used by a forced recycle.
     */
    public final void destroy() {
        release();
        ExecutorService service = executor;
        if (service != null) {
            try {
                service.shutdown();
            } catch (Exception ignored) {
            }
            executor = null;
        }
    }

    /**
     * The generation is bumped first so tasks in flight see they are stale. The VLC objects are
     * released on their own daemon thread so the caller does not wait for it, after the fields are
     * cleared so nothing here can use them again; setState(0) tells the listener if the state
     * changed.
     */
    public final void release() {
        generation.incrementAndGet();
        mainHandler.removeCallbacks(timeoutRunnable);
        suspended = false;
        mainHandler.removeCallbacks(resumeRunnable);
        stopVigil();
        visible = false;
        displayModeSwitcher.restoreDisplayMode(activity);
        active = false;
        paused = false;
        setState(0);
        MediaPlayer mp = mediaPlayer;
        if (mp != null || libVlc != null) {
            LibVLC vlc = libVlc;
            mediaPlayer = null;
            libVlc = null;
            Thread t = new Thread(new PlayerReleaseTask(mp, vlc, 2), "tugapro-preview-release");
            t.setDaemon(true);
            t.start();
        }
        if (surfaceView != null) {
            container.removeView(surfaceView);
            surfaceView = null;
        }
        if (videoView != null) {
            try {
                videoView.stopPlayback();
            } catch (Exception ignored) {
            }
            container.removeView(videoView);
            videoView = null;
        }
    }

    /**
     * Takes over a live VLC player, refusing for the external engine or an incomplete holder.
     * release runs first, so the controller comes back hidden. mediaUrl falls back to currentUrl
     * when the holder's is null or empty; on failure the holder's objects are dropped from this
     * controller and false is returned with active false.
     */
    public final boolean attach(PlayerHolder h) {
        FrameLayout c = container;
        if (externalApp || h.mediaPlayer == null || h.libVlc == null) return false;
        release();
        libVlc = h.libVlc;
        mediaPlayer = h.mediaPlayer;
        embedded = true;
        paused = false;
        setState(h.state);
        mediaUrl = (h.mediaUrl != null && !h.mediaUrl.isEmpty()) ? h.mediaUrl : h.currentUrl;
        currentUrl = h.currentUrl;
        startedAt = System.currentTimeMillis();
        firstFrameShown = false;
        try {
            mediaPlayer.setEventListener(eventListener);
            surfaceView = new SurfaceView(activity);
            attachSurfaceCallback(surfaceView);
            c.addView(surfaceView, 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            IVLCVout vout = mediaPlayer.getVLCVout();
            vout.setVideoView(surfaceView);
            vout.attachViews(videoLayoutListener);
            if (c.getWidth() > 0 && c.getHeight() > 0) {
                try {
                    vout.setWindowSize(c.getWidth(), c.getHeight());
                } catch (Exception ignored) {
                }
            }
            active = true;
            return true;
        } catch (Throwable t) {
            mediaPlayer = null;
            libVlc = null;
            if (surfaceView != null) {
                c.removeView(surfaceView);
                surfaceView = null;
            }
            active = false;
            return false;
        }
    }

    /**
     * Returns null unless embedded with a full player. A pending start task gets up to 1500 ms to
     * finish on the engine thread, and an interrupt ends the wait early. The listener and views
     * are removed so the player can be attached elsewhere, and the fields are cleared so release
     * will not free what was handed out.
     */
    public final PlayerHolder detach() {
        if (!embedded || mediaPlayer == null || libVlc == null) return null;
        Runnable pendingTask = pendingAction;
        pendingAction = null;
        if (pendingTask != null) {
            // give a pending media load a short while to finish before handing the player over
            final CountDownLatch l = new CountDownLatch(1);
            runOnEngine(new BackgroundTask(this, pendingTask, l, 3));
            try {
                l.await(1500L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
            }
        }
        generation.incrementAndGet();
        stopVigil();
        visible = false;
        displayModeSwitcher.restoreDisplayMode(activity);
        PlayerHolder result = new PlayerHolder();
        result.libVlc = libVlc;
        result.mediaPlayer = mediaPlayer;
        result.currentUrl = currentUrl != null ? currentUrl : mediaUrl;
        result.mediaUrl = mediaUrl;
        result.state = state;
        try {
            mediaPlayer.setEventListener(null);
        } catch (Exception ignored) {
        }
        try {
            mediaPlayer.getVLCVout().detachViews();
        } catch (Exception ignored) {
        }
        if (surfaceView != null) {
            container.removeView(surfaceView);
            surfaceView = null;
        }
        mediaPlayer = null;
        libVlc = null;
        active = false;
        return result;
    }

    public final boolean isActive() {
        return active;
    }

    public final boolean isPaused() {
        return paused;
    }

    public final boolean isEmbedded() {
        return embedded;
    }

    public final boolean hasPlayer() {
        return embedded && mediaPlayer != null;
    }

    public final boolean hasEngine() {
        return embedded && mediaPlayer != null && libVlc != null;
    }

    public final String getMediaUrl() {
        return mediaUrl;
    }

    // 1: opening, 2: buffering
    public final boolean isStarting() {
        // States 1 and 2 count only until the progress gate is stopped, which setState does on
        // reaching 3.
        boolean starting = state == 1 || state == 2;
        boolean stopped = progressGate.isStopped();
        return starting && !stopped;
    }

    public final boolean isSupportedEngine() {
        return !externalApp;
    }

    /**
     * This and the next three getters return null or -1 when there is no embedded player or the
     * call throws.
     */
    public final MediaPlayer.TrackDescription[] getAudioTracks() {
        if (!hasPlayer()) return null;
        try {
            return mediaPlayer.getAudioTracks();
        } catch (Exception ignored) {
        }
        return null;
    }

    public final MediaPlayer.TrackDescription[] getSubtitleTracks() {
        if (!hasPlayer()) return null;
        try {
            return mediaPlayer.getSpuTracks();
        } catch (Exception ignored) {
        }
        return null;
    }

    public final int getAudioTrack() {
        if (!hasPlayer()) return -1;
        try {
            return mediaPlayer.getAudioTrack();
        } catch (Exception ignored) {
        }
        return -1;
    }

    public final int getSpuTrack() {
        if (!hasPlayer()) return -1;
        try {
            return mediaPlayer.getSpuTrack();
        } catch (Exception ignored) {
        }
        return -1;
    }

    /**
     * The flag is set even without a player, so later applyTrackPrefs calls never override the
     * user's audio choice.
     */
    public final void selectAudioTrack(int id) {
        audioChosen = true;
        if (hasPlayer()) {
            try {
                mediaPlayer.setAudioTrack(id);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The flag keeps applyTrackPrefs from replacing this subtitle choice.
     */
    public final void selectSubtitleTrack(int id) {
        spuChosen = true;
        if (hasPlayer()) {
            try {
                mediaPlayer.setSpuTrack(id);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Called when the player becomes visible. Audio moves to a Portuguese track only when the
     * current track is not among the listed ones, for example when it is -1. With subDefault off,
     * subtitles are disabled once per start; otherwise the track picked from the subLangPref
     * preference, defaulting to "por", is selected if it differs from the current one.
     */
    public final void applyTrackPrefs() {
        Activity a = activity;
        if (!hasPlayer()) return;

        if (!audioChosen) {
            try {
                MediaPlayer.TrackDescription[] audio = mediaPlayer.getAudioTracks();
                if (audio != null && audio.length > 0) {
                    int[] audioIds = new int[audio.length];
                    for (int i = 0; i < audio.length; i++) audioIds[i] = audio[i].id;
                    if (MediaHelpers.countAccepted(audioIds) > 0) {
                        String[] audioNames = new String[audio.length];
                        for (int i = 0; i < audio.length; i++) audioNames[i] = audio[i].name;
                        int preferred = MediaHelpers.findPortugueseTrackId(audioIds, audioNames);
                        if (preferred >= 0) {
                            // only switch when the current track is not one of the listed tracks
                            int current = mediaPlayer.getAudioTrack();
                            boolean currentListed = false;
                            if (current >= 0) {
                                for (int id : audioIds) {
                                    if (id == current) {
                                        currentListed = true;
                                        break;
                                    }
                                }
                            }
                            if (!currentListed)
                                mediaPlayer.setAudioTrack(preferred);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        if (!spuChosen) {
            try {
                if (!SecureStore.getPrefBoolean(a, "subDefault", true)) {
                    if (!spuDisabled) {
                        spuDisabled = true;
                        if (mediaPlayer.getSpuTrack() != -1) mediaPlayer.setSpuTrack(-1);
                    }
                } else {
                    MediaPlayer.TrackDescription[] spu = mediaPlayer.getSpuTracks();
                    if (spu != null && spu.length > 0) {
                        int[] spuIds = new int[spu.length];
                        for (int i = 0; i < spu.length; i++) spuIds[i] = spu[i].id;
                        if (MediaHelpers.countAccepted(spuIds) > 0) {
                            String[] spuNames = new String[spu.length];
                            for (int i = 0; i < spu.length; i++) spuNames[i] = spu[i].name;
                            boolean[] isForced = new boolean[spu.length];
                            for (int i = 0; i < spu.length; i++)
                                isForced[i] = MediaHelpers.isForcedTrack(i < spuNames.length ? spuNames[i] : null);
                            int subLang = MediaHelpers.pickSubtitleTrack(spuIds, spuNames, isForced,
                                    MediaHelpers.normalizeLanguage(SecureStore.getPrefString(a, "subLangPref", "por")));
                            if (subLang >= 0 && mediaPlayer.getSpuTrack() != subLang)
                                mediaPlayer.setSpuTrack(subLang);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

}
