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
        // Only ACTION_DOWN is handled; key-up and other actions pass through unconsumed.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        // DPAD left/right is consumed only when handleColumnCross returns true.
        return (((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) || (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) && this.activity.handleColumnCross(view, keyCode));
    }
}
