/*
 * Executor that posts each command instead of running it. Mode 0 posts to the ui handler of
 * HomeActivity and any other mode to the main-looper handler of LicenseChecker, so target must be
 * of the matching type.
 */
package pt.ixravel.tugapro;

import java.util.concurrent.Executor;

final class UiExecutor implements Executor {
    final Object target;
    public final int mode;
    public UiExecutor(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    public final void execute(Runnable command){
        switch (mode) {
            case 0:
                ((HomeActivity) target).ui.post(command);
                return;
            default:
                ((LicenseChecker) target).handler.post(command);
                return;
        }
    }
}
