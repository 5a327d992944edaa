package pt.ixravel.tugapro;

/**
 * Filled by checkAuth. The fallback error result sets only success and message.
 */
final class AuthResult {
    boolean success;
    /** Message shown when the check fails. */
    String  message;
    String  url;
    String  userId;
    String  profile;
    String  name;
    String  token;
}
