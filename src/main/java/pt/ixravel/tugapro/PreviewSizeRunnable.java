/*
 * Posted to the UI thread with a new video size: reapplies the controller's sizing and, when a
 * listener is set, copies the size into the BrowseActivity reached through it.
 */
package pt.ixravel.tugapro;

final class PreviewSizeRunnable implements Runnable {
    final PreviewVlcEventHandler owner;
    final int width;
    final int height;

    PreviewSizeRunnable(PreviewVlcEventHandler owner, int width, int height) {
        this.owner = owner;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        // Sizing is reapplied even with no listener; the cast assumes the listener is a
        // PinGateCallback whose target is a BrowseActivity.
        owner.controller.applyVideoSize();
        ListenerTarget listener = owner.controller.listener;
        if (listener != null) {
            BrowseActivity activity = (BrowseActivity) ((PinGateCallback) listener).target;
            activity.previewVideoW = width;
            activity.previewVideoH = height;
        }
    }
}
