package pt.ixravel.tugapro;

public final class R$color {
    /**
     * Colour resource ID referenced as R$color.ic_bg.
     */
    public static final int ic_bg = 2130771968;
}
