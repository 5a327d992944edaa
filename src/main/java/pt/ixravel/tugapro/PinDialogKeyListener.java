/*
 * Turns hardware key presses in a PIN dialog into edits of a shared PIN buffer. Top-row and
 * numeric-keypad digits append, DEL removes the last digit, and the dots refresher runs after each
 * edit. When the buffer reaches four digits, the dialog is dismissed and the PIN string is passed
 * to the listener. Only key-down events are handled, so each press counts once.
 */
package pt.ixravel.tugapro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

final class PinDialogKeyListener implements DialogInterface.OnKeyListener {
    final StringBuilder pin;                     // shared PIN buffer
    final Runnable onUpdate;                     // dots refresher
    final AlertDialog dialog;                    // the dialog to dismiss on 4 digits
    final SelectionListener listener;            // callback on PIN submit

    PinDialogKeyListener(StringBuilder pin, Runnable onUpdate,
                         AlertDialog dialog, SelectionListener listener) {
        this.pin = pin;
        this.onUpdate = onUpdate;
        this.dialog = dialog;
        this.listener = listener;
    }

    @Override
    public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        // Two distinct keyCode ranges normalised to digit int (0..9 or -1).
        int digit = -1;
        // Example: KEYCODE_7 minus KEYCODE_0 gives 7; numpad codes form a separate range that is
        // mapped the same way.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            digit = keyCode - KeyEvent.KEYCODE_0;
        } else if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
            digit = keyCode - KeyEvent.KEYCODE_NUMPAD_0;
        }
        if (digit >= 0) {
            if (pin.length() < 4) pin.append((char)('0' + digit));
            onUpdate.run();
            // Submission happens only when the length is exactly 4, and the cap above stops extra
            // presses from growing the buffer.
            if (pin.length() == 4) {
                String submitted = pin.toString();
                dialog.dismiss();
                listener.onSelected(submitted);
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DEL) {  // backspace
            if (pin.length() > 0) pin.deleteCharAt(pin.length() - 1);
            onUpdate.run();
            return true;
        }
        // Other keys return false, so the dialog keeps its default handling for them.
        return false;
    }
}
