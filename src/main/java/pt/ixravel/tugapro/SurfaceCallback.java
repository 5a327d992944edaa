/*
 * Routes SurfaceHolder events by mode. Mode 0 updates PlaybackController's surface sizes on create
 * and change. Mode 1 has PlayerActivity vote a frame rate for the new Surface and then apply a
 * display mode switch, both at creation and after each change. Destruction is ignored in both
 * modes.
 */
package pt.ixravel.tugapro;

/** Surface callbacks for PlaybackController (mode 0) and PlayerActivity (mode 1). */
final class SurfaceCallback implements android.view.SurfaceHolder.Callback {
    final Object target;
    public final int mode;
    public SurfaceCallback(Object target, int mode) { this.mode = mode; this.target = target; }
    @Override
    public void surfaceCreated(android.view.SurfaceHolder h) {
        if (mode == 0) { ((PlaybackController) target).updateSurfaceSizes(); return; }
        // mode 1
        pt.ixravel.tugapro.PlayerActivity act = (pt.ixravel.tugapro.PlayerActivity) target;
                    // The frame-rate vote comes before the display mode switch here and in
                    // surfaceChanged.
                    act.applyFrameRateVote(h.getSurface());   // needs the Surface
                    act.applyDisplayModeSwitch();
    }
    @Override
    public void surfaceChanged(android.view.SurfaceHolder h, int f, int w, int hh) {
        if (mode == 0) { ((PlaybackController) target).updateSurfaceSizes(); return; }
        // mode 1
        pt.ixravel.tugapro.PlayerActivity act = (pt.ixravel.tugapro.PlayerActivity) target;
                    act.applyFrameRateVote(h.getSurface());   // after resize, re-vote
                    act.applyDisplayModeSwitch();
    }
    @Override
    public void surfaceDestroyed(android.view.SurfaceHolder h) {}
}
