/*
 * Switches the MainActivity password field between hidden and visible text when the check box
 * changes.
 */
package pt.ixravel.tugapro;

import android.text.InputType;
import android.widget.CompoundButton;

final class PasswordVisibilityListener implements CompoundButton.OnCheckedChangeListener {
    final MainActivity activity;

    PasswordVisibilityListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean visible) {
        // The selection is read before setInputType and put back after it, so the cursor keeps its
        // place; negative values mean no selection and are skipped, and a failing setSelection is
        // ignored.
        int selectionStart = this.activity.passIn.getSelectionStart();
        int selectionEnd = this.activity.passIn.getSelectionEnd();
        this.activity.passIn.setInputType((visible ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD) | InputType.TYPE_CLASS_TEXT);
        if (selectionStart >= 0 && selectionEnd >= 0) {
            try {
                this.activity.passIn.setSelection(selectionStart, selectionEnd);
            } catch (Exception unused) {
            }
        }
    }
}
