/*
 * Handles touches on the player view and acts only on the finger-up event. An open sub panel is
 * closed first. Otherwise the controls are toggled and, when they become visible, their hide is
 * scheduled.
 */
package pt.ixravel.tugapro;

import android.view.MotionEvent;
import android.view.View;

final class PlayerTouchListener implements View.OnTouchListener {
        final PlayerActivity activity;

        PlayerTouchListener(PlayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public final boolean onTouch(View v, MotionEvent ev) {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                PlayerActivity act = activity;
                if (act.subPanelOpen) {
                    act.closeSubPanel();
                } else {
                    act.setControlsVisible(!act.controlsVisible);
                    if (act.controlsVisible) act.scheduleHide();
                }
            }
        // Returns true for every event, including down and move, so the view consumes the whole
        // gesture and keeps receiving its later events.
        return true;
    }
}
