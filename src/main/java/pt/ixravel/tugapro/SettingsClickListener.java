/*
 * Click handler for the settings page, with one action per mode. Preference choices are written
 * through SecureStore and then the activity is recreated, so the page redraws with the new value.
 * The other modes start the PIN flows, confirm sign-out, show the library licence or close the
 * page.
 */
package pt.ixravel.tugapro;

import android.app.AlertDialog;
import android.view.View;

import app.store.SecureStore;

final class SettingsClickListener implements View.OnClickListener {
    final SettingsPageActivity activity;
    public final int mode;
    public SettingsClickListener(SettingsPageActivity a, int mode) {
        this.mode = mode;
        activity = a;
    }

    public final void onClick(View v){
        switch (mode) {
            case 0:
                // Modes 0 to 5 come in on/off pairs for autoplayNext, hour24 and subDefault, in
                // that order.
                SecureStore.setPrefBoolean(activity, "autoplayNext", true);
                activity.recreate();
                return;
            case 1:
                SecureStore.setPrefBoolean(activity, "autoplayNext", false);
                activity.recreate();
                return;
            case 2:
                SecureStore.setPrefBoolean(activity, "hour24", true);
                activity.recreate();
                return;
            case 3:
                SecureStore.setPrefBoolean(activity, "hour24", false);
                activity.recreate();
                return;
            case 4:
                SecureStore.setPrefBoolean(activity, "subDefault", true);
                activity.recreate();
                return;
            case 5:
                SecureStore.setPrefBoolean(activity, "subDefault", false);
                activity.recreate();
                return;
            case 6:
                // Creating a PIN does not ask for a current PIN, unlike modes 7 to 9.
                activity.createPinFlow();
                return;
            case 7:
                // Modes 7–9 ask for the current PIN and pass the result to PinGateCallback modes
                // 2–4.
                activity.askPin("PIN atual para confirmar",
                        new PinGateCallback(this, 2));
                return;
            case 8:
                activity.askPin("PIN atual",
                        new PinGateCallback(this, 3));
                return;
            case 9:
                activity.askPin("PIN atual para remover",
                        new PinGateCallback(this, 4));
                return;
            case 10:
                // Only Sair acts, through DialogClickListener mode 2, which clears the sessions
                // and caches and opens the login screen in a cleared task. Cancelar has no
                // listener and only closes the dialog.
                new AlertDialog.Builder(activity)
                        .setTitle("Terminar sessao")
                        .setMessage("Sair da conta neste aparelho? Teras de escrever o utilizador e a senha outra vez.")
                        .setPositiveButton("Sair", new DialogClickListener(this, 2))
                        .setNegativeButton("Cancelar", null).show();
                return;
            case 11:
                activity.showLibVlcLicense();
                return;
            case 12:
                activity.finish();
                return;
            case 13:
                // Mode 13 stores grid. Every mode not listed above, including negative values and
                // values past 13, stores list.
                SecureStore.setPrefString(activity, "layout", "grid");
                activity.recreate();
                return;
            default:
                SecureStore.setPrefString(activity, "layout", "list");
                activity.recreate();
                return;
        }
    }
}
