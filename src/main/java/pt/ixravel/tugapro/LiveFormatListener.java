/*
 * Click handler for the live stream format choice on the settings page. It passes the chosen
 * format and the m3uSession flag given at construction to setLiveFormat.
 */
package pt.ixravel.tugapro;

import android.view.View;

final class LiveFormatListener implements View.OnClickListener {
    final SettingsPageActivity activity;
    /**
     * Fixed when the listener is built, so a different session value needs a new listener.
     */
    final boolean m3uSession;
    public final int mode;
    public LiveFormatListener(SettingsPageActivity activity, boolean m3uSession, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.m3uSession = m3uSession;
    }

    /**
     * Mode 0 sets m3u8 and any other mode sets ts, passing m3uSession through unchanged.
     */
    public final void onClick(View v){
        switch (mode) {
            case 0:
                activity.setLiveFormat("m3u8", m3uSession);
                return;
            default:
                activity.setLiveFormat("ts", m3uSession);
                return;
        }
    }
}
