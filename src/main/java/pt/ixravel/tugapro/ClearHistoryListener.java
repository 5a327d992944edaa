/*
 * Handles a dialog button press by deleting the history saved under historyKey through SecureStore
 * and then showing a short toast; neither the dialog nor the pressed button is read.
 */
package pt.ixravel.tugapro;

import android.content.DialogInterface;
import android.widget.Toast;

import app.store.SecureStore;

final class ClearHistoryListener implements DialogInterface.OnClickListener {
    final SettingsActivity activity;
    final String historyKey;

    ClearHistoryListener(SettingsActivity a, String k) {
        activity = a;
        historyKey = k;
    }

    public final void onClick(DialogInterface d, int w){
        SettingsActivity a = activity;
        SecureStore.removeHistory(a, historyKey);
        Toast.makeText(a, "Historico limpo.", Toast.LENGTH_SHORT).show();
    }
}
