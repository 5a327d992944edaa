/*
 * Gives a view a rounded-rectangle outline that covers its full width and height with the given
 * corner radius. Both modes produce the same outline, and the size is read on each call rather
 * than stored.
 */
package pt.ixravel.tugapro;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

final class RoundOutlineProvider extends ViewOutlineProvider {
    final int radius;
    public final int mode;
    public RoundOutlineProvider(int radius, int mode) {
        this.mode = mode;
        this.radius = radius;
    }

    public final void getOutline(View view, Outline outline){
        switch (mode) {
            case 0:
                outline.setRoundRect(
                        0, 0, view.getWidth(), view.getHeight(), radius);
                return;
            default:
                outline.setRoundRect(
                        0, 0, view.getWidth(), view.getHeight(), radius);
                return;
        }
    }
}
