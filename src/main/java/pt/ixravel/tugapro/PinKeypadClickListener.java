/*
 * Handles taps on on-screen PIN keypad buttons that share one PIN buffer. The backspace key drops
 * the last character, C clears the buffer, and any other key text is appended while fewer than
 * four characters are held.
 */
package pt.ixravel.tugapro;

import android.app.AlertDialog;
import android.view.View;

final class PinKeypadClickListener implements View.OnClickListener {
    final String key;                            // digit / C / ⌫
    final StringBuilder pin;                     // shared PIN buffer
    final Runnable onUpdate;                     // dots refresher
    final AlertDialog[] dialogs;                 // [0]=dialog to dismiss
    final SelectionListener listener;            // callback on PIN submit

    PinKeypadClickListener(String key, StringBuilder pin, Runnable onUpdate,
                           AlertDialog[] dialogs, SelectionListener listener) {
        this.key = key;
        this.pin = pin;
        this.onUpdate = onUpdate;
        this.dialogs = dialogs;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if ("\u232B".equals(key)) {  // backspace
            if (pin.length() > 0) pin.deleteCharAt(pin.length() - 1);
        } else if ("C".equals(key)) {
            pin.setLength(0);
        } else {
            if (pin.length() < 4) pin.append(key);
        }
        onUpdate.run();
        // dialogs is a one-element holder, so the dialog can be stored after the listeners are
        // built; until it is set, a full PIN is not submitted.
        if (pin.length() == 4 && dialogs[0] != null) {
            String submitted = pin.toString();
            dialogs[0].dismiss();
            listener.onSelected(submitted);
        }
    }
}
