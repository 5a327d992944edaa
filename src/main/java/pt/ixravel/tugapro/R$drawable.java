package pt.ixravel.tugapro;

public final class R$drawable {
    /**
     * Drawable resource IDs. The ic_dock_* icons also appear on settings cards, e.g.
     * ic_dock_refresh for both update cards.
     */
    public static final int banner = 2130837504;
    public static final int ic_dock_account = 2130837505;
    public static final int ic_dock_games = 2130837506;
    public static final int ic_dock_live = 2130837507;
    public static final int ic_dock_movies = 2130837508;
    public static final int ic_dock_radio = 2130837509;
    public static final int ic_dock_refresh = 2130837510;
    public static final int ic_dock_series = 2130837511;
    public static final int ic_dock_settings = 2130837512;
    /**
     * ic_set_* icons are passed to SettingsActivity.addCard. ic_set_eyeoff and ic_set_trash are
     * each reused by three cards.
     */
    public static final int ic_set_account = 2130837513;
    public static final int ic_set_auto = 2130837514;
    public static final int ic_set_clock = 2130837515;
    public static final int ic_set_eyeoff = 2130837516;
    public static final int ic_set_info = 2130837517;
    public static final int ic_set_lang = 2130837518;
    public static final int ic_set_layout = 2130837519;
    public static final int ic_set_parental = 2130837520;
    public static final int ic_set_player = 2130837521;
    public static final int ic_set_sort = 2130837522;
    public static final int ic_set_subs = 2130837523;
    public static final int ic_set_trash = 2130837524;
    public static final int ic_whatsapp = 2130837525;
    public static final int ic_whatsapp_white = 2130837526;
    public static final int logo_login = 2130837527;
}
