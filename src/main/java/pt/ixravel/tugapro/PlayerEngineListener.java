/*
 * Click handler for player choices on the settings page. Modes 0 to 2 and modes 3 to 5 each set
 * the engine under engineKey to embedded, android and extapp, in that order.
 */
package pt.ixravel.tugapro;

import android.view.View;

import app.store.SecureStore;

final class PlayerEngineListener implements View.OnClickListener {
    final SettingsPageActivity activity;
    final String engineKey;
    public final int mode;
    public PlayerEngineListener(SettingsPageActivity activity, String engineKey, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.engineKey = engineKey;
    }

    public final void onClick(View v){
        switch (mode) {
            case 0:
                activity.setPlayerEngine(engineKey, "embedded");
                return;
            case 1:
                activity.setPlayerEngine(engineKey, "android");
                return;
            case 2:
                activity.setPlayerEngine(engineKey, "extapp");
                return;
            case 3:
                activity.setPlayerEngine(engineKey, "embedded");
                return;
            case 4:
                activity.setPlayerEngine(engineKey, "android");
                return;
            case 5:
                activity.setPlayerEngine(engineKey, "extapp");
                return;
            default:
                // In this mode engineKey itself is stored as the subLangPref value, and the
                // recreate redraws the page with it.
                SecureStore.setPrefString(activity, "subLangPref", engineKey);
                activity.recreate();
                return;
        }
    }
}
