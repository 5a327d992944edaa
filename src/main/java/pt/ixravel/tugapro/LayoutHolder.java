/*
 * Holds references to one screen's containers, progress bar, text views and three buttons so other
 * code can reach them after the layout is built; it has no behaviour of its own.
 */
package pt.ixravel.tugapro;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

// Plain holder for view references of one screen.
final class LayoutHolder {
    FrameLayout rootLayout;
    LinearLayout headerLayout,
    contentLayout,
    bottomLayout,
    secondaryLayout;ProgressBar progressBar;
    FrameLayout overlayLayout;
    TextView statusView,
    titleView,subtitleView,
    hintView;Button primaryButton,secondaryButton,
    tertiaryButton;
}
