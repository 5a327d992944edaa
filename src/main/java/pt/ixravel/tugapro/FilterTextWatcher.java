/*
 * Forwards each edit of a filter field to the activity's applyFilter and passes the whole current
 * text.
 */
package pt.ixravel.tugapro;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;

// Modes 0 and 1 filter a BrowseActivity, any other mode filters a SearchActivity.
final class FilterTextWatcher implements TextWatcher {
    public final int mode;
    final Activity activity;

    public FilterTextWatcher(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Filtering runs in onTextChanged, so every keystroke, paste or deletion refilters at once. s
     * is the full text after the change, not only the inserted part. The before and after
     * callbacks are left empty.
     */
    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (this.mode) {
            case 0:
                ((BrowseActivity) this.activity).applyFilter(s.toString());
                return;
            case 1:
                ((BrowseActivity) this.activity).applyFilter(s.toString());
                return;
            default:
                ((SearchActivity) this.activity).applyFilter(s.toString());
                return;
        }
    }
}
