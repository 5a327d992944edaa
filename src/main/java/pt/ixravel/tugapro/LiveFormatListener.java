package pt.ixravel.tugapro;

import android.view.View;

final class LiveFormatListener implements View.OnClickListener {
    final SettingsPageActivity activity;
    final boolean enabled;
    public final int mode;
    public LiveFormatListener(SettingsPageActivity activity, boolean enabled, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.enabled = enabled;
    }

    /**
     * Mode 0 sets m3u8 and any other mode sets ts, passing enabled through unchanged.
     */
    public final void onClick(View v){
        switch (mode) {
            case 0:
                activity.setLiveFormat("m3u8", enabled);
                return;
            default:
                activity.setLiveFormat("ts", enabled);
                return;
        }
    }
}
