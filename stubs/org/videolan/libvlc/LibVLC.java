// Stand-in for the libVLC renderer (org.videolan.libvlc.LibVLC): the real library is a native
// Android AAR that cannot load here. It takes the options and keeps none.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
    }
}
