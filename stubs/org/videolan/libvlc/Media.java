// Stand-in for the libVLC renderer (org.videolan.libvlc.Media): a media location; the options
// the app adds are not kept. Nothing is demuxed or decoded, so it reports no tracks.
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
    final Uri uri;

    public Media(LibVLC libVlc, Uri uri) {
        this.uri = uri;
    }

    public void addOption(String option) {
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void release() {
    }

    @Override
    public int getTrackCount() {
        return 0;
    }

    @Override
    public IMedia.Track getTrack(int index) {
        return null;
    }
}
