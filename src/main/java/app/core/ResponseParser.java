/*
 * Inspects server response text with regular expressions rather than a JSON parser, pulling out
 * string values and deciding whether a login was rejected.
 */
package app.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsing of server response texts.
 */
public abstract class ResponseParser {
    public static final int NONE = 0;
    private static final Pattern LOGIN_PATTERN = Pattern.compile("\"login\"\\s*:\\s*(true|false)", Pattern.CASE_INSENSITIVE);
    public static String extractJsonString(String json, String key) {
        if (json == null) return "";
        // The key is quoted so that regex characters in it match literally, and the value ends at
        // the first double quote, so an escaped quote cuts it short.
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }
    public static boolean isLoginFailed(String json) {
        if (json == null || json.trim().isEmpty()) return false;
        // Blank text and playlist text never count as a failure, whatever words they contain.
        if (isM3u(json)) return false;
        // An explicit login flag decides first, and the error substrings below count only when it
        // is missing, so {"login":true,"error":""} is not a failure.
        Boolean loginFlag = parseLoginFlag(json);
        if (Boolean.TRUE.equals(loginFlag)) return false;
        if (Boolean.FALSE.equals(loginFlag)) return true;
        return json.contains("\"error\"") || json.contains("user not found")
            || json.contains("Invalid") || json.contains("invalid");
    }
    public static boolean isM3u(String text) {
        return text != null && text.contains("#EXTM3U");
    }
    public static Boolean parseLoginFlag(String json) {
        if (json == null) return null;
        Matcher m = LOGIN_PATTERN.matcher(json);
        if (!m.find()) return null;
        return "true".equalsIgnoreCase(m.group(1));
    }
}
