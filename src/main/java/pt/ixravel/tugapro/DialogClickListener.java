/*
 * Dialog button handler that reads target differently for each mode, so target's type must match
 * the mode or the cast throws ClassCastException. Modes 0 and 2 sign out in the same way from the
 * account and settings screens. Mode 1 forwards to a selection listener, and every other mode
 * opens an app's store listing.
 */
package pt.ixravel.tugapro;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import api.VpnManager;
import app.store.CatalogRepository;
import app.store.SecureStore;

final class DialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Depending on mode, this is an AccountDialogClickListener, a SelectionListener, a
     * SettingsClickListener or an Activity.
     */
    final Object target;
    public final int mode;
    public DialogClickListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    public final void onClick(DialogInterface d, int w){
        switch (mode) {
            case 0:
                AccountDialogClickListener listener = (AccountDialogClickListener) target;
                AccountActivity a = (AccountActivity) listener.activity;
                VpnManager.clearSession(a);
                SecureStore.clearSession(a);
                CatalogRepository.clearCaches();
                Intent login = new Intent(a, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK removes every activity in the task, so
                // pressing Back on the login screen cannot return to the signed-out screens.
                login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                a.startActivity(login);
                a.finish();
                return;
            case 1:
                ((SelectionListener) target).onSelectionCleared();
                return;
            case 2:
                // Reached from the Sair button of SettingsClickListener mode 10. It runs the same
                // steps as mode 0, using the settings page activity.
                SettingsClickListener settingsListener = (SettingsClickListener) target;
                VpnManager.clearSession(settingsListener.activity);
                SecureStore.clearSession(settingsListener.activity);
                CatalogRepository.clearCaches();
                Intent settingsLogin = new Intent(settingsListener.activity, MainActivity.class);
                settingsLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                settingsListener.activity.startActivity(settingsLogin);
                settingsListener.activity.finish();
                return;
            default:
                Activity activity = (Activity) target;
                PackageManager vpm = activity.getPackageManager();
                Intent m = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "market://details?id=org.videolan.vlc"));
                // The market: link opens only if an installed app resolves it. If none does, or if
                // starting it throws, control falls through to the https store page.
                if (m.resolveActivity(vpm) != null) {
                    try {
                        activity.startActivity(m);
                        return;
                    } catch (Exception ignored) {}
                }
                // Failures here are swallowed, so a device with no app able to open the page
                // simply does nothing.
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=org.videolan.vlc")));
                } catch (Exception ignored) {}
                return;
        }
    }
}
