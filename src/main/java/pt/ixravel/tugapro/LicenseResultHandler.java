/*
 * Main-thread end of an account check. It always clears the checker's checking flag first. When
 * the passed flag is true and the activity is not finishing, it wipes the VPN session, the stored
 * session and the catalog caches, tells the user, and returns to the login screen.
 */
package pt.ixravel.tugapro;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import api.VpnManager;
import app.store.CatalogRepository;
import app.store.SecureStore;

final class LicenseResultHandler implements Runnable {
    final LicenseCheckTask parent;
    final boolean success;

    LicenseResultHandler(LicenseCheckTask parent, boolean success) {
        this.parent = parent;
        this.success = success;
    }

    public final void run(){
        LicenseChecker c = parent.owner;
        c.checking = false;
        if (!success) return;
        Activity activity = c.activity;
        if (activity.isFinishing()) return;
        VpnManager.clearSession(activity);
        SecureStore.clearSession(activity);
        CatalogRepository.clearCaches();
        Toast.makeText(activity,
                "A tua sessao terminou. Entra outra vez com os teus dados.",
                Toast.LENGTH_LONG).show();
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
    }
}
