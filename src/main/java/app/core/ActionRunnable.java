package app.core;

import android.widget.Toast;

/**
 * Posted to the UI thread by UpdateInstaller when the session install failed: the APK is handed to
 * the system installer instead, or a toast says the update failed.
 */
final class ActionRunnable implements Runnable {
    final UpdateInstaller installer;
    public final int mode;

    ActionRunnable(UpdateInstaller installer, int mode) {
        this.installer = installer;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (!MediaHelpers.launchExternalInstaller(installer.activity)) {
            Toast.makeText(installer.activity, Localizer.translate("update_failed"), Toast.LENGTH_LONG).show();
        }
    }
}
