/*
 * Runs MainActivity.checkAuth with the given credentials and hands the AuthResult to the UI thread
 * inside a UiTask; mode picks between two bodies. Mode 0 lets any exception from checkAuth escape
 * run() and tags its UiTask 11. Every other mode catches any Throwable, substitutes a failed
 * result with a fixed message, and tags its UiTask 12.
 */
package pt.ixravel.tugapro;

import app.store.CatalogSource;

final class AuthTask implements Runnable {
    public final int mode; // selects which body run() executes
    final MainActivity activity;
    final CatalogSource credentials;

    public AuthTask(MainActivity activity, CatalogSource credentials, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.credentials = credentials;
    }

    @Override
    public void run() {
        switch (mode) {
            // Check the credentials and hand the result to the UI thread.
            case 0: {
                MainActivity act = activity;
                CatalogSource cred = credentials;
                AuthResult result = act.checkAuth(cred);
                // The result is delivered through runOnUiThread, so UiTask's body runs on the main
                // thread.
                act.runOnUiThread(new UiTask(11, this, result));
                break;
            }
            // Same check; any failure becomes an error result.
            default: {
                MainActivity act = activity;
                CatalogSource cred = credentials;
                AuthResult result;
                try {
                    result = act.checkAuth(cred);
                } catch (Throwable th) {
                    // A fallback result lets the UI step still run when checkAuth throws; url,
                    // userId, profile, name and token stay null.
                    result = new AuthResult();
                    result.success = false;
                    result.message = "Nao foi possivel entrar. Tenta outra vez dentro de momentos.";
                }
                act.runOnUiThread(new UiTask(12, this, result));
                break;
            }
        }
    }
}
