package api;

import java.net.HttpURLConnection;

/**
 * Pairs a connection with the URL it ended at, after redirects, and its HTTP status.
 */
public final class ConnectionInfo {

    public final HttpURLConnection connection;
    public final String url;
    public final int status;

    ConnectionInfo(HttpURLConnection connection, String url, int status) {
        this.connection = connection;
        this.url = url;
        this.status = status;
    }
}
