/*
 * Resizes the home poster area through fitPosterZone after every global layout pass of the view
 * tree.
 */
package pt.ixravel.tugapro;

import android.view.ViewTreeObserver;

final class PosterLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final HomeActivity activity;
    PosterLayoutListener(HomeActivity a) { activity = a; }
    @Override public void onGlobalLayout() { activity.fitPosterZone(); }
}
