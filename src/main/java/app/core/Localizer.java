/*
 * Holds a fixed table of interface texts in Portuguese, English and Spanish and returns the text
 * for the current language. The static block fills the table when the class is first used,
 * setLanguage picks the column, and translate looks up a key, falling back to the Portuguese text
 * or to the key itself.
 */
package app.core;

import java.util.HashMap;

/**
 * Localization of the application strings.
 */
public abstract class Localizer {
    /**
     * Only "pt", "en" or "es" ever reach this field, because setLanguage maps every other value,
     * null included, to "pt".
     */
    private static String language = "pt";
    /**
     * Maps each key to a three-element array ordered Portuguese, English, Spanish, and translate
     * depends on that order for its indices 0, 1 and 2.
     */
    private static final HashMap strings = new HashMap();
    static {
        // Each call stores one key; calling again with the same key would replace the earlier
        // texts, because the map keeps one value per key.
        addString("welcome", "Seja bem-vindo!", "Welcome!", "¡Bienvenido!");
        addString("notice", "Aviso:", "Notice:", "Aviso:");
        // update_title and update_banner hold identical texts in all three languages but are
        // stored under separate keys.
        addString("update_title", "Nova versão disponível", "New version available", "Nueva versión disponible");
        addString("update_msg", "Há uma atualização da Tuga PRO pronta a instalar.", "A Tuga PRO update is ready to install.", "Hay una actualización de Tuga PRO lista para instalar.");
        addString("update_now", "Atualizar", "Update", "Actualizar");
        addString("update_later", "Mais tarde", "Later", "Más tarde");
        addString("update_downloading", "A descarregar a atualização…", "Downloading the update…", "Descargando la actualización…");
        addString("update_failed", "Não foi possível atualizar. Tenta mais tarde.", "Couldn't update. Try again later.", "No fue posible actualizar. Inténtalo más tarde.");
        addString("update_permission", "Permite instalar atualizações e volta a tocar em Atualizar.", "Allow installing updates, then tap Update again.", "Permite instalar actualizaciones y vuelve a tocar Actualizar.");
        addString("set_update_app", "Atualizar aplicação", "Update app", "Actualizar aplicación");
        // version_current ends in a space, so a caller can append the version text directly.
        addString("version_current", "Versão atual: ", "Current version: ", "Versión actual: ");
        addString("update_checking", "A verificar atualizações…", "Checking for updates…", "Comprobando actualizaciones…");
        addString("update_uptodate", "A aplicação está atualizada.", "The app is up to date.", "La aplicación está actualizada.");
        addString("update_check_failed", "Não foi possível verificar agora. Tente mais tarde.", "Couldn't check right now. Try again later.", "No fue posible comprobarlo ahora. Inténtalo más tarde.");
        addString("update_banner", "Nova versão disponível", "New version available", "Nueva versión disponible");
        // Contains %s, and translate returns the raw pattern, so the caller must format it with
        // one argument: with "X" the English text becomes "New version X available".
        addString("update_banner_fmt", "Nova versão %s disponível", "New version %s available", "Nueva versión %s disponible");
        // Takes an integer through %d: formatting with 5 gives "5 days left" in English, while one
        // day and the expiry day use the fixed texts of renew_1day and renew_today.
        addString("renew_days", "Faltam %d dias", "%d days left", "Quedan %d días");
        addString("renew_1day", "Falta 1 dia", "1 day left", "Queda 1 día");
        addString("renew_today", "Expira hoje", "Expires today", "Expira hoy");
        addString("renew_expired", "A tua linha expirou", "Your line has expired", "Tu línea ha expirado");
        // Both renewal bodies take the end date as a string argument through %s, which translate
        // does not fill in.
        addString("renew_body", "A tua linha termina a %s. Renova já para continuares a ver sem interrupções.", "Your line ends on %s. Renew now to keep watching without interruptions.", "Tu línea termina el %s. Renueva ya para seguir viendo sin interrupciones.");
        addString("renew_body_expired", "A tua linha terminou a %s. Renova agora para voltares a ver.", "Your line ended on %s. Renew now to start watching again.", "Tu línea terminó el %s. Renueva ahora para volver a ver.");
        addString("renew_now", "Renovar agora", "Renew now", "Renovar ahora");
        addString("renew_later", "Lembrar mais tarde", "Remind me later", "Recordar más tarde");
        addString("renew_btn", "Renovar", "Renew", "Renovar");
        // The strip variants repeat the renewal states in a shorter form, and again only the days
        // case carries %d.
        addString("renew_strip_days", "A tua linha expira em %d dias", "Your line expires in %d days", "Tu línea expira en %d días");
        addString("renew_strip_1day", "A tua linha expira amanhã", "Your line expires tomorrow", "Tu línea expira mañana");
        addString("renew_strip_today", "A tua linha expira hoje", "Your line expires today", "Tu línea expira hoy");
        addString("renew_strip_expired", "A tua linha expirou", "Your line has expired", "Tu línea ha expirado");
        // Navigation and screen labels follow, and some keys share a Portuguese text but differ in
        // English, such as refresh and update_now, which are both "Atualizar".
        addString("tv", "TV", "TV", "TV");
        addString("movies", "Filmes", "Movies", "Películas");
        addString("series", "Séries", "Series", "Series");
        addString("radios", "Rádios", "Radios", "Radios");
        addString("games", "Jogos", "Games", "Juegos");
        addString("access", "Alterar Acesso", "Change Access", "Cambiar acceso");
        addString("favorites", "Favoritos", "Favorites", "Favoritos");
        addString("search", "Pesquisa", "Search", "Buscar");
        addString("settings", "Definições", "Settings", "Ajustes");
        addString("refresh", "Atualizar", "Refresh", "Actualizar");
        addString("continue_watching", "Continuar a ver", "Continue watching", "Seguir viendo");
        addString("recent", "Recentes", "Recent", "Recientes");
        addString("categories", "Categorias", "Categories", "Categorías");
        addString("all", "Todos", "All", "Todos");
        addString("search_action", "Pesquisar", "Search", "Buscar");
        addString("recently_watched", "Visto recentemente", "Recently watched", "Visto recientemente");
        addString("channel_no", "N.º", "No.", "N.º");
        addString("live_title", "TV em Direto", "Live TV", "TV en directo");
        addString("play_now", "Ver agora", "Watch now", "Ver ahora");
        addString("continue_from", "Continuar", "Continue", "Continuar");
        addString("back", "Voltar", "Back", "Atrás");
        addString("retry", "Tentar outra vez", "Try again", "Intentar otra vez");
        addString("login_title", "Entrar", "Sign in", "Entrar");
        addString("user", "Utilizador", "Username", "Usuario");
        addString("password", "Senha", "Password", "Contraseña");
        addString("show_password", "Mostrar senha", "Show password", "Mostrar contraseña");
        addString("set_parental", "Controlo dos pais", "Parental control", "Control parental");
        addString("set_language", "Mudar idioma", "Language", "Idioma");
        addString("set_layout", "Aspeto das listas", "List appearance", "Aspecto de las listas");
        addString("set_hide_live", "Ocultar categorias ao vivo", "Hide live categories", "Ocultar categorías en vivo");
        addString("set_hide_vod", "Ocultar categorias de Vod", "Hide VOD categories", "Ocultar categorías de VOD");
        addString("set_hide_series", "Ocultar categorias de séries", "Hide series categories", "Ocultar categorías de series");
        addString("set_clear_live", "Limpar canais de histórico", "Clear channel history", "Borrar historial de canales");
        addString("set_clear_movies", "Limpar histórico de filmes", "Clear movie history", "Borrar historial de películas");
        addString("set_clear_series", "Limpar histórico de séries", "Clear series history", "Borrar historial de series");
        addString("set_sort", "Classificação ao vivo", "Live sorting", "Ordenación en vivo");
        addString("set_format", "Formato dos canais", "Channel format", "Formato de canales");
        addString("set_ext_player", "Leitor", "Player", "Reproductor");
        addString("set_autoplay", "Automático", "Autoplay", "Automático");
        addString("set_hour", "Formato de hora", "Time format", "Formato de hora");
        addString("set_subs", "Configurações de legenda", "Subtitle settings", "Ajustes de subtítulos");
        // set_update labels the list refresh, while set_update_app above labels the application
        // update.
        addString("set_update", "Atualizar lista", "Update list", "Actualizar lista");
        addString("set_account", "Conta", "Account", "Cuenta");
        addString("set_whatsapp", "Suporte WhatsApp", "WhatsApp support", "Soporte por WhatsApp");
    }
    public static String getLanguage() { return language; }
    private static void addString(String key, String pt, String en, String es) {
        strings.put(key, new String[] { pt, en, es });
    }
    /**
     * Unknown keys come back unchanged, so translate("nope") returns "nope"; with language "es",
     * translate("back") returns "Atrás".
     */
    public static String translate(String key) {
        String[] arr = (String[]) strings.get(key);
        if (arr == null) return key;
        int idx = 0;
        if ("en".equals(language)) idx = 1;
        else if ("es".equals(language)) idx = 2;
        String val = arr[idx];
        // A null or empty translation falls back to the Portuguese text at index 0.
        if (val == null || val.isEmpty()) val = arr[0];
        return val;
    }
    public static void setLanguage(String lang) {
        // Any value other than exactly "en" or "es", including "EN" or null, becomes "pt", because
        // the comparison is case-sensitive.
        if (!"en".equals(lang) && !"es".equals(lang)) lang = "pt";
        language = lang;
    }
}
