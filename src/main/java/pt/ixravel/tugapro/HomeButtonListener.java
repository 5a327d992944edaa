package pt.ixravel.tugapro;

import android.view.View;

import app.core.AppConfig;
import app.core.MediaHelpers;

final class HomeButtonListener implements View.OnClickListener {
    final HomeActivity activity;
    public final int mode;
    public HomeButtonListener(HomeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * Mode 0 shows the update dialog when an update is available, otherwise it only refreshes the
     * pill; any other mode opens the renewal page.
     */
    public final void onClick(View v){
        switch (mode) {
            case 0:
                HomeActivity a = activity;
                AppConfig cfg = MediaHelpers.getConfig(a);
                int cur = MediaHelpers.getAppVersionCode(a);
                if (MediaHelpers.isUpdateAvailable(cfg, cur)) {
                    MediaHelpers.showUpdateDialog(a, cfg);
                } else {
                    a.refreshUpdatePill();
                }
                return;
            default:
                activity.openRenewalPage();
                return;
        }
    }
}
