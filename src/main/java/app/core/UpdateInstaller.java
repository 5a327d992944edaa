/*
 * Installs the update file through MediaHelpers.installApkSession and then shuts the executor
 * down. On failure it posts an ActionRunnable with code 0 to the main looper, so that follow-up
 * runs on the UI thread.
 */
package app.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;

import pt.ixravel.tugapro.UpdateFileProvider;

final class UpdateInstaller implements Runnable {
    final Activity activity;
    final ExecutorService executor;

    UpdateInstaller(Activity activity, ExecutorService executor) {
        this.activity = activity;
        this.executor = executor;
    }

    @Override
    public void run() {
        boolean success;
        try {
            MediaHelpers.installApkSession(activity.getApplicationContext(), UpdateFileProvider.updateFile(activity));
            success = true;
        } catch (Exception e) {
            success = false;
        }
        // Shutdown happens on both success and failure, so the executor accepts no further tasks
        // after this one.
        this.executor.shutdown();
        if (!success) {
            new Handler(Looper.getMainLooper()).post(new ActionRunnable(this, 0));
        }
    }
}
