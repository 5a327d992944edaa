package app.core;

public final class AccountInfo {
    /**
     * The strings start empty, so they are never null at construction.
     */
    public boolean enabled;
    public String username = "";
    public String password = "";
    public String server = "";
    public String path = "";
}
