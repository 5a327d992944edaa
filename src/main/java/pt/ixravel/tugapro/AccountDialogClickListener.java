/*
 * Shared click handler chosen by mode. Mode 0 casts the activity to AccountActivity and shows a
 * sign-out confirmation whose Sair button goes to DialogClickListener mode 0. Any other mode casts
 * it to SettingsActivity and finishes it.
 */
package pt.ixravel.tugapro;

import android.app.AlertDialog;

/** Mode 0 asks to confirm signing out on AccountActivity; any other mode closes SettingsActivity. */
final class AccountDialogClickListener implements android.view.View.OnClickListener {
    final android.app.Activity activity;
    public final int mode;
    public AccountDialogClickListener(android.app.Activity activity, int mode) { this.mode = mode; this.activity = activity; }
    @Override
    public void onClick(android.view.View v) {
        // The cast assumes the mode matches the activity passed in; a mismatch throws
        // ClassCastException.
        if (mode == 0) { final pt.ixravel.tugapro.AccountActivity act = (pt.ixravel.tugapro.AccountActivity) activity; new AlertDialog.Builder(act).setTitle("Terminar sessao")
                .setMessage("Sair da conta neste aparelho? Teras de escrever o utilizador e a senha outra vez.")
                .setPositiveButton("Sair", new DialogClickListener(this, 0)).setNegativeButton("Cancelar", null).show(); return; }
        ((pt.ixravel.tugapro.SettingsActivity) activity).finish();
    }
}
