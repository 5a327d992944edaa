/*
 * Switches an activity's window to a preferred display mode and later restores the previous one.
 * applyHighRefreshMode records the current mode id and the chosen id, and restoreDisplayMode reads
 * and clears that state, so calls are meant to alternate. Exceptions from the display or window
 * calls are swallowed.
 */
package app.core;

import android.app.Activity;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

public final class DisplayModeSwitcher {
    /**
     * Positive once a mode has been applied and -1 otherwise.
     */
    private int appliedModeId = -1;
    private int originalModeId = -1;

    public final void applyHighRefreshMode(Activity activity, boolean highRefresh) {
        if (activity == null) return;
        if (!highRefresh) return;
        // An already applied mode blocks a second switch until restoreDisplayMode clears it.
        if (appliedModeId > 0) return;
        try {
            Window window = activity.getWindow();
            if (window == null) return;
            Display display = window.getWindowManager().getDefaultDisplay();
            if (display == null) return;
            Display.Mode currentMode = display.getMode();
            if (currentMode == null) return;
            Display.Mode[] modes = display.getSupportedModes();
            if (modes == null || modes.length == 0) return;
            DisplayModeOption[] options = new DisplayModeOption[modes.length];
            for (int i = 0; i < modes.length; i++) {
                Display.Mode mode = modes[i];
                options[i] = new DisplayModeOption(mode.getModeId(), mode.getPhysicalWidth(), mode.getPhysicalHeight(), mode.getRefreshRate());
            }
            // Passes every supported mode and the current id to MediaHelpers.findFiftyHzMode; a
            // result of zero or less means the window is left unchanged.
            int targetModeId = MediaHelpers.findFiftyHzMode(options, currentMode.getModeId());
            if (targetModeId <= 0) return;
            originalModeId = currentMode.getModeId();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.preferredDisplayModeId = targetModeId;
            window.setAttributes(lp);
            appliedModeId = targetModeId;
        } catch (Throwable ignored) {}
    }

    public final void restoreDisplayMode(Activity activity) {
        if (appliedModeId <= 0) {
            originalModeId = -1;
            return;
        }
        // A preferredDisplayModeId of 0 asks the system for no particular mode, and it is used
        // when no original id was recorded.
        int target = originalModeId > 0 ? originalModeId : 0;
        // State is cleared before the window is touched, so a null activity or a failing call
        // still leaves the switcher ready for a new apply.
        appliedModeId = -1;
        originalModeId = -1;
        if (activity == null) return;
        try {
            Window window = activity.getWindow();
            if (window == null) return;
            WindowManager.LayoutParams lp = window.getAttributes();
            if (lp.preferredDisplayModeId == target) return;
            lp.preferredDisplayModeId = target;
            window.setAttributes(lp);
        } catch (Throwable ignored) {}
    }
}
