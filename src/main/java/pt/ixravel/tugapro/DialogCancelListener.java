/*
 * Connects Android's dialog cancel callback to a SelectionListener, so that cancelling counts as
 * clearing the selection; the dialog argument is ignored.
 */
package pt.ixravel.tugapro;

import android.content.DialogInterface;

/**
 * Calls onSelectionCleared() when the dialog is cancelled.
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final SelectionListener listener;

    DialogCancelListener(SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        listener.onSelectionCleared();
    }
}
