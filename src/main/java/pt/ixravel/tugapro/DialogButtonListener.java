/*
 * Click handler for a dialog button where the mode picks the action. Mode 0 only dismisses the
 * dialog. Any other mode dismisses it first and then opens the home activity's renewal page.
 */
package pt.ixravel.tugapro;

import android.app.Dialog;
import android.view.View;

final class DialogButtonListener implements View.OnClickListener {
    final HomeActivity activity;
    final Dialog dialog;
    public final int mode;

    public DialogButtonListener(HomeActivity activity, Dialog dialog, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.dialog = dialog;
    }

    public final void onClick(View v){
        switch (mode) {
            case 0:
                dialog.dismiss();
                return;
            default:
                dialog.dismiss();
                activity.openRenewalPage();
                return;
        }
    }
}
