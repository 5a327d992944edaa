package app.core;

/**
 * The app config from the backend. secure blocks the app; port is the lowest versionCode
 * allowed; token is the block message; timeout is the newest versionCode; notice is Home's
 * notice; enabled turns the VPN on; url is where the update APK is downloaded from.
 */
public final class SourceConfig {
    public boolean secure;
    public int port;
    public String token = "";
    public int timeout;
    public String notice = "";
    public boolean enabled;
    public String url = "";
}
