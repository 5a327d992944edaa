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

    /**
     * Each pair of modes writes one preference true or false, then recreates the page so it shows
     * the new value.
     */
    public final void onClick(View v){
        switch (mode) {
            case 0:
                SettingsPageActivity a = activity;
                SecureStore.setPrefBoolean(a, "autoplayNext", true);
                a.recreate();
                return;
            case 1:
                SettingsPageActivity a2 = activity;
                SecureStore.setPrefBoolean(a2, "autoplayNext", false);
                a2.recreate();
                return;
            case 2:
                SettingsPageActivity a3 = activity;
                SecureStore.setPrefBoolean(a3, "hour24", true);
                a3.recreate();
                return;
            case 3:
                SettingsPageActivity a4 = activity;
                SecureStore.setPrefBoolean(a4, "hour24", false);
                a4.recreate();
                return;
            case 4:
                SettingsPageActivity a5 = activity;
                SecureStore.setPrefBoolean(a5, "subDefault", true);
                a5.recreate();
                return;
            case 5:
                SettingsPageActivity a6 = activity;
                SecureStore.setPrefBoolean(a6, "subDefault", false);
                a6.recreate();
                return;
            case 6:
                activity.createPinFlow();
                return;
            case 7:
                SettingsPageActivity a7 = activity;
                // Modes 7–9 ask for the current PIN and pass the result to PinGateCallback modes
                // 2–4.
                a7.askPin("PIN atual para confirmar",
                        new PinGateCallback(this, 2));
                return;
            case 8:
                SettingsPageActivity a8 = activity;
                a8.askPin("PIN atual",
                        new PinGateCallback(this, 3));
                return;
            case 9:
                SettingsPageActivity a9 = activity;
                a9.askPin("PIN atual para remover",
                        new PinGateCallback(this, 4));
                return;
            case 10:
                SettingsPageActivity a10 = activity;
                new AlertDialog.Builder(a10)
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
                SettingsPageActivity a11 = activity;
                SecureStore.setPrefString(a11, "layout", "grid");
                a11.recreate();
                return;
            default:
                SettingsPageActivity a12 = activity;
                SecureStore.setPrefString(a12, "layout", "list");
                a12.recreate();
                return;
        }
    }
}
