/*
 * Stores the tapped row's key in the static SettingsPageActivity.pendingRowKey before running the
 * delegate. A null delegate only records the key.
 */
package pt.ixravel.tugapro;

import android.view.View;

final class PendingRowClickListener implements View.OnClickListener {
    final String rowKey;
    final View.OnClickListener delegate;

    PendingRowClickListener(String rowKey, View.OnClickListener delegate) {
        this.rowKey = rowKey;
        this.delegate = delegate;
    }

    public final void onClick(View v){
        SettingsPageActivity.pendingRowKey = rowKey;
        if (delegate != null) {
            delegate.onClick(v);
        }
    }
}
