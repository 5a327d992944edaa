package pt.ixravel.tugapro;

public final class R$style {
    /**
     * Theme resource IDs referenced as R$style.
     */
    public static final int AppTheme = 2131034112;
    public static final int PlayerTheme = 2131034113;
}
