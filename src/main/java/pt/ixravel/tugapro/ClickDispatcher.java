/*
 * Serves as one click listener for two MainActivity buttons: kind 0 opens WhatsApp and any other
 * kind starts the login.
 */
package pt.ixravel.tugapro;

import android.view.View;

final class ClickDispatcher implements View.OnClickListener {
    final MainActivity activity;
    public final int kind;

    /**
     * kind is fixed at construction and picks the action.
     */
    public ClickDispatcher(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                activity.openWhatsApp();
                break;
            default:
                activity.doLogin();
                break;
        }
    }
}
