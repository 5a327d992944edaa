package app.store;

/**
 * Fonte do catálogo. O campo "type" diz como o catálogo é obtido: "xtream" ou "m3u".
 * O tipo entra na chave de conta (MediaHelpers.buildAccountKey), para que a cache de
 * um tipo não sirva o outro.
 */
public final class CatalogSource {
    /** Transporte do catálogo: "xtream" (API JSON) | "m3u" (playlist bruta). */
    public String type;
    public String server, username, password;

    public CatalogSource() {
        // Any type other than "m3u" is treated as Xtream by CatalogRepository.isM3u.
        this.type = "xtream";
    }
}
