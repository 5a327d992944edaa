package api;

import java.net.HttpURLConnection;

/**
 * Pairs a connection with its response text and HTTP status.
 */
public final class ConnectionInfo {

    public final HttpURLConnection connection;
    public final String text;
    public final int status;

    ConnectionInfo(HttpURLConnection connection, String text, int status) {
        this.connection = connection;
        this.text = text;
        this.status = status;
    }
}
