// Stand-in for the libVLC renderer (org.videolan.libvlc.LibVLC): the real library is a native
// Android AAR that cannot load here. This instance only keeps the options it was built with.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.options = options == null ? new ArrayList<>() : new ArrayList<>(options);
    }

    public void release() {
    }
}
