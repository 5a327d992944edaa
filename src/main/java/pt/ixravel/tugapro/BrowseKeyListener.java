package pt.ixravel.tugapro;

import android.view.KeyEvent;
import android.view.View;

final class BrowseKeyListener implements View.OnKeyListener {
    final BrowseActivity activity;

    BrowseKeyListener(BrowseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        // Only action 0 (ACTION_DOWN) is handled; key-up and other actions pass through
        // unconsumed.
        if (event.getAction() != 0) {
            return false;
        }
        // 21 and 22 are DPAD left/right; the key is consumed only when handleColumnCross returns
        // true.
        return (((keyCode == 21) || (keyCode == 22)) && this.activity.handleColumnCross(view, keyCode));
    }
}
