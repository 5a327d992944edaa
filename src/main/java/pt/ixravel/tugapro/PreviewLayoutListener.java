/*
 * Runs on each layout pass. Modes 0 and 1 behave identically: with a positive width and no
 * expanded or PiP state, they set the view's height to 16:9 of its width and then reapply the
 * preview video size. Mode 2 refits the VLC surfaces of an embedded PlayerActivity.
 */
package pt.ixravel.tugapro;

/** Keeps the BrowseActivity preview at 16:9 (modes 0, 1) or refits PlayerActivity's VLC surfaces (mode 2). */
final class PreviewLayoutListener implements android.view.View.OnLayoutChangeListener {
    final android.app.Activity activity;
    public final int mode;
    public PreviewLayoutListener(android.app.Activity activity, int mode) { this.mode = mode; this.activity = activity; }
    @Override
    public void onLayoutChange(android.view.View v, int l, int t, int ri, int b, int ol, int ot, int or_, int ob) {
        if (mode == 0) {
        int w = ri - l;
                    // A zero width, as before the first measure, skips the pass.
                    if (w <= 0) return;
                    pt.ixravel.tugapro.BrowseActivity act = (pt.ixravel.tugapro.BrowseActivity) activity;
                    if (act.liveExpanded || act.pipActive) {
                        if (act.preview != null) act.preview.applyVideoSize();
                        return; // expanded/PiP mode doesn't apply the 16:9 height
                    }
                    // Example: a width of 1280 gives 720; integer division truncates, so 1000
                    // gives 562.
                    int h = w * 9 / 16;
                    android.view.ViewGroup.LayoutParams lpp = v.getLayoutParams();
                    // The height is reassigned only when it differs. setLayoutParams triggers
                    // another layout that calls back here, and this equality check ends the loop.
                    if (lpp != null && lpp.height != h) { lpp.height = h; v.setLayoutParams(lpp); }
                    if (act.preview != null) act.preview.applyVideoSize();
        return; }
        if (mode == 1) {
        int w = ri - l;
                    if (w <= 0) return;
                    pt.ixravel.tugapro.BrowseActivity act = (pt.ixravel.tugapro.BrowseActivity) activity;
                    if (act.liveExpanded || act.pipActive) {
                        if (act.preview != null) act.preview.applyVideoSize();
                        return; // expanded/PiP mode doesn't apply the 16:9 height
                    }
                    int h = w * 9 / 16;
                    android.view.ViewGroup.LayoutParams lpp = v.getLayoutParams();
                    if (lpp != null && lpp.height != h) { lpp.height = h; v.setLayoutParams(lpp); }
                    if (act.preview != null) act.preview.applyVideoSize();
        return; }
        // mode 2
        pt.ixravel.tugapro.PlayerActivity act = (pt.ixravel.tugapro.PlayerActivity) activity;
                    // Non-embedded players skip the refit.
                    if (act.embedded) act.fitVlcSurfaces();
    }
}
