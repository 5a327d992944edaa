/*
 * Holds an HTTP status code and response body, storing a null body as an empty string.
 */
package api;

public final class ApiResponse {
    public final int code;
    public final String body;

    public ApiResponse(int code, String body) {
        this.code = code;
        this.body = body == null ? "" : body;
    }
}
