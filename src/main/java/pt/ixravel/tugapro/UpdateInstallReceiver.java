/*
 * Handles two broadcasts. After the app's own package is replaced, it starts the app's launch
 * activity again. For install status broadcasts, it maps the PackageInstaller result to one of
 * three outcomes: silent success, a confirmation screen for the user, or a fallback to an external
 * installer with a toast. Exceptions are swallowed, so a failure here does not throw out of
 * onReceive.
 */
package pt.ixravel.tugapro;

import android.content.BroadcastReceiver;
import android.content.Context;

import app.core.Localizer;
import app.core.MediaHelpers;

public class UpdateInstallReceiver extends BroadcastReceiver {

    public static final String ACTION_INSTALL_STATUS =
            "pt.ixravel.tugapro.INSTALL_STATUS";

    private void relaunch(Context c) {
        try {
            android.content.Intent launch =
                    c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
            if (launch != null) {
                // A receiver context is not an activity, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                launch.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(launch);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onReceive(Context context, android.content.Intent intent) {
        if (context == null || intent == null) return;
        try {
            String act = intent.getAction();

            if (android.content.Intent.ACTION_MY_PACKAGE_REPLACED.equals(act)) {
                relaunch(context);
                return;
            }
            if (!ACTION_INSTALL_STATUS.equals(act)) return;

            int status = intent.getIntExtra(
                    android.content.pm.PackageInstaller.EXTRA_STATUS,
                    Integer.MIN_VALUE);
            int onStatus; // 0 sucesso silencioso, 1 precisa confirmacao, 2 falhou
            if (status == android.content.pm.PackageInstaller.STATUS_SUCCESS) {
                onStatus = 0;
            } else if (status ==
                    android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION) {
                onStatus = 1;
            } else {
                // Every other status counts as failed, including failure, abort and the MIN_VALUE
                // default used when the status extra is missing.
                onStatus = 2;
            }

            switch (onStatus) {
                case 0:
                    return;
                case 1: {
                    android.content.Intent confirm = intent.getParcelableExtra(
                            android.content.Intent.EXTRA_INTENT);
                    // If the confirmation intent is absent, the case breaks out and continues down
                    // the failure path below.
                    if (confirm != null) {
                        confirm.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(confirm);
                        return;
                    }
                    break;
                }
                default:
                    break;
            }
            // falhou ou nao da para confirmar aqui
            if (!MediaHelpers.launchExternalInstaller(context)) {
                android.widget.Toast.makeText(context,
                        Localizer.translate("update_failed"),
                        android.widget.Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
        }
    }
}
