package pt.ixravel.tugapro;

import android.widget.CompoundButton;

final class PasswordVisibilityListener implements CompoundButton.OnCheckedChangeListener {
    final MainActivity activity;

    PasswordVisibilityListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean visible) {
        // Changing the input type resets the cursor, so the selection is saved first and restored
        // afterwards.
        int selectionStart = this.activity.passIn.getSelectionStart();
        int selectionEnd = this.activity.passIn.getSelectionEnd();
        // 144 is visible-password and 128 is password variation, both combined with 1, the text
        // class.
        this.activity.passIn.setInputType((visible ? 144 : 128) | 1);
        if (selectionStart >= 0 && selectionEnd >= 0) {
            try {
                // Restoring is best effort; a selection that no longer fits the text is ignored.
                this.activity.passIn.setSelection(selectionStart, selectionEnd);
            } catch (Exception unused) {
            }
        }
    }
}
