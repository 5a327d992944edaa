/*
 * Checks at intervals whether the saved account is still valid and signs the user out when it is
 * not. schedule arms a poll on a main-looper handler, and each poll calls startCheck. startCheck
 * starts an update check and runs the account check on the worker executor; the result comes back
 * through LicenseResultHandler on the same handler. The checking flag keeps checks from
 * overlapping.
 */
package pt.ixravel.tugapro;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import api.ApiClient;
import api.Options;
import api.StatusInfo;
import app.core.MediaHelpers;
import app.core.ResponseParser;
import app.store.CatalogRepository;
import app.store.CatalogSource;

public final class LicenseChecker {

    /**
     * 5 × 60 × 1000 = 300000 ms, which is the delay between polls.
     */
    static final long POLL_MS = 5 * 60 * 1000L;

    final Activity activity;
    private final ExecutorService workers;
    final Handler handler = new Handler(Looper.getMainLooper());
    private final Executor mainExecutor = new UiExecutor(this, 1);

    /**
     * Set by startCheck and cleared by LicenseResultHandler, or when the executor rejects the
     * task. While it is set, startCheck returns at once.
     */
    boolean checking;

    public LicenseChecker(Activity a, ExecutorService w) {
        activity = a;
        workers = w;
    }

    boolean scheduled;
    /**
     * A single shared poll runnable, so the removeCallbacks call in cancel finds and drops the
     * pending post.
     */
    private final Runnable pollTask = new LicenseCheckTask(this, 0);

    public final void schedule() {
        // Calling schedule twice does not post a second poll.
        if (scheduled) return;
        scheduled = true;
        handler.postDelayed(pollTask, POLL_MS);
    }

    public final void cancel() {
        scheduled = false;
        handler.removeCallbacks(pollTask);
    }

    static void startCheck(LicenseChecker checker) {
        if (checker.checking || checker.activity.isFinishing()) return;
        checker.checking = true;
        MediaHelpers.startUpdateCheck(checker.activity, checker.workers,
                checker.mainExecutor,
                new PinGateCallback(checker, 1));
        try {
            checker.workers.execute(new LicenseCheckTask(checker, 1));
        } catch (Exception e) {
            // If execute throws, no result will arrive to clear the flag, so it is reset here to
            // let the next poll try again.
            checker.checking = false;
        }
    }

    // true quando a conta deixou de ser valida e a sessao deve terminar
    static boolean shouldSignOut(LicenseChecker c, CatalogSource s) {
        // An M3U session that cannot be fetched counts as still valid. Only a reply reporting a
        // failed login ends it.
        if (CatalogRepository.isM3u(s)) {
            StatusInfo info;
            try {
                info = new ApiClient(s).fetchPlaylist();
            } catch (Exception e) {
                return false;
            }
            return info != null && ResponseParser.isLoginFailed(info.message);
        }
        // Exceptions from fetchAccount are not caught here. LicenseCheckTask mode 1 catches them
        // and keeps the session.
        Options opt = new ApiClient(s).fetchAccount();
        if (opt.autoRetry) return false;
        if (!opt.enabled) return true;
        String status = opt.username == null ? "" : opt.username;
        if ("Expired".equalsIgnoreCase(status)
                || "Banned".equalsIgnoreCase(status)
                || "Disabled".equalsIgnoreCase(status)) return true;
        try {
            // A null value becomes an empty string, and empty or non-numeric text fails to parse
            // and is skipped. The value is read as seconds, so for example 100 is below the
            // current time in seconds and ends the session.
            String exp = opt.password == null ? "" : opt.password;
            long expSec = Long.parseLong(exp);
            if (expSec > 0) {
                long nowSec = System.currentTimeMillis() / 1000L;
                if (expSec < nowSec) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }
}
