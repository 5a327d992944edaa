package pt.ixravel.tugapro;

public final class R$string {
    /**
     * String resource ID referenced as R$string.app_name.
     */
    public static final int app_name = 2130968576;
}
