package pt.ixravel.tugapro;

import android.view.View;

/**
 * D-pad focus feedback for cards, rows and buttons: the focused view grows a little and shrinks
 * back when it loses focus. The focus border itself comes from each view's StateListDrawable.
 */
final class FocusHighlightListener implements View.OnFocusChangeListener {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        float scale = hasFocus ? 1.05f : 1f;
        v.animate().scaleX(scale).scaleY(scale).setDuration(120).start();
    }
}
