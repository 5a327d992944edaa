package app.core;

/**
 * The app config from the backend; MediaHelpers.parseConfig reads blocked from its JSON key
 * "secure", minVersionCode from "port", blockMessage from "token", latestVersionCode from
 * "timeout" and vpnEnabled from "enabled". notice is Home's notice; url is where the update APK
 * is downloaded from.
 */
public final class AppConfig {
    public boolean blocked;
    public int minVersionCode;
    public String blockMessage = "";
    public int latestVersionCode;
    public String notice = "";
    public boolean vpnEnabled;
    public String url = "";
}
