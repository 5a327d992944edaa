/*
 * Opens a history entry in the player when it is tapped, converting it to a catalog item and
 * launching it with the activity's active source. Both mode branches make the same call, so mode
 * does not change the result.
 */
package pt.ixravel.tugapro;

import android.view.View;

import app.core.HistoryEntry;

final class HomeItemClickListener implements View.OnClickListener {
    final HomeActivity activity;
    final HistoryEntry item;
    public final int mode;
    public HomeItemClickListener(HomeActivity a, HistoryEntry i, int mode) {
        this.mode = mode;
        activity = a;
        item = i;
    }

    public final void onClick(View v){
        switch (mode) {
            case 0:
                PlayerLauncher.launch(activity, activity.active,
                        PlayerLauncher.toCatalogItem(item));
                return;
            default:
                PlayerLauncher.launch(activity, activity.active,
                        PlayerLauncher.toCatalogItem(item));
                return;
        }
    }
}
