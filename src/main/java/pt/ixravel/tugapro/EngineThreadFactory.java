package pt.ixravel.tugapro;

/** Daemon threads for the preview engine (mode 0) and the VLC engine (mode 1). */
final class EngineThreadFactory implements java.util.concurrent.ThreadFactory {
    final Object owner;
    public final int mode;
    public EngineThreadFactory(Object owner, int mode) { this.mode = mode; this.owner = owner; }
    @Override
    public Thread newThread(java.lang.Runnable r) {
        // Daemon threads do not keep the process alive; the names tell the two engines apart in
        // thread dumps.
        if (mode == 0) { Thread t = new Thread(r, "tugapro-preview-engine");
                    t.setDaemon(true);
                    return t; }
        // mode 1
        Thread t = new Thread(r, "tugapro-vlc-engine");
                    t.setDaemon(true);
                    return t;
    }
}
