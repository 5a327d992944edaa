/*
 * Runs the two halves of the periodic account check. Mode 0 is the poll loop: it starts a check
 * and re-arms itself while the checker is scheduled. Mode 1 works out the sign-out decision and
 * posts it to the checker's handler as a LicenseResultHandler.
 */
package pt.ixravel.tugapro;

import app.store.CatalogSource;
import app.store.SecureStore;

final class LicenseCheckTask implements Runnable {
    final LicenseChecker owner;
    public final int mode;
    public LicenseCheckTask(LicenseChecker checker, int mode) {
        this.mode = mode;
        this.owner = checker;
    }

    public final void run(){
        switch (mode) {
            case 0:
                LicenseChecker checker = owner;
                if (checker.scheduled) {
                    LicenseChecker.startCheck(checker);
                    if (checker.scheduled) {
                        checker.handler.postDelayed(this,
                                LicenseChecker.POLL_MS);
                    }
                }
                return;
            default:
                LicenseChecker c = owner;
                // A missing session or any exception, including one thrown by the account fetch,
                // leaves this false, so an error never causes a sign-out.
                boolean shouldSignOut = false;
                try {
                    CatalogSource session = SecureStore.getSession(c.activity);
                    if (session != null) {
                        shouldSignOut = LicenseChecker.shouldSignOut(c, session);
                    }
                } catch (Exception ignored) {}
                c.handler.post(new LicenseResultHandler(this, shouldSignOut));
                return;
        }
    }
}
