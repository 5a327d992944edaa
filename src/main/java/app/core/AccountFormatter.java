/*
 * Builds a one-line account summary from the user, the password and an expiry phrase, showing a
 * null user or password as empty text.
 */
package app.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formatting of the account summary.
 */
public abstract class AccountFormatter {
    public static final int NONE = 0;
    /**
     * Finds the first run of two digits, slash, two digits, slash, four digits anywhere in the
     * expiry text; any other shape falls back to the no-expiry phrase.
     */
    private static final Pattern DATE_PATTERN = Pattern.compile("(\\d{2}/\\d{2}/\\d{4})");
    public static String formatAccount(String user, String password, String expiry) {
        if (user == null) user = "";
        if (password == null) password = "";
        String exp;
        if (expiry != null) {
            Matcher m = DATE_PATTERN.matcher(expiry);
            exp = m.find() ? "Expira a " + m.group(1) : "Conta sem data de expiração";
        } else {
            exp = "Conta sem data de expiração";
        }
        return user + ": " + password + " · " + exp;
    }
}
