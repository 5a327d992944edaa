package pt.ixravel.tugapro;

import android.view.View;

/**
 * D-pad focus feedback for cards, rows and buttons: the focused view rises a little (its size
 * stays, so full-width rows are not clipped) and settles back when it loses focus. The focus
 * border itself comes from each view's StateListDrawable.
 */
final class FocusHighlightListener implements View.OnFocusChangeListener {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        v.animate().translationZ(hasFocus ? 6 * v.getResources().getDisplayMetrics().density : 0f).setDuration(120).start();
    }
}
