/*
 * Pairs a view with the visibility it had when this object was constructed.
 */
package pt.ixravel.tugapro;

import android.view.View;

final class ViewVisibilityState {
    final View view;
    final int visibility;
    ViewVisibilityState(View v) { view = v; visibility = v.getVisibility(); }
}
