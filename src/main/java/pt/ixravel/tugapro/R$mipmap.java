package pt.ixravel.tugapro;

public final class R$mipmap {
    /**
     * Launcher icon resource IDs referenced as R$mipmap.
     */
    public static final int ic_launcher = 2130903040;
    public static final int ic_launcher_foreground = 2130903041;
    public static final int ic_launcher_round = 2130903042;
}
