/*
 * Checks ResponseParser's login verdict, where an explicit login flag in any letter case outranks
 * error words. Also checks its JSON key lookup, which matches the key literally and gives an empty
 * string for values that are not strings.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResponseParserTest {

    @Test
    public void loginVerdictFollowsFlagThenKeywords() {
        assertFalse(ResponseParser.isLoginFailed("#EXTM3U\n#EXTINF:-1,A\nhttp://x/1.ts"));
        assertFalse(ResponseParser.isLoginFailed("{\"login\": TRUE, \"error\": \"x\"}"));
        assertTrue(ResponseParser.isLoginFailed("{\"login\":false}"));
        assertTrue(ResponseParser.isLoginFailed("{\"error\":\"user not found\"}"));
        // A body that is only whitespace does not count as a failed login.
        assertFalse(ResponseParser.isLoginFailed("  "));
    }

    @Test
    public void extractJsonStringQuotesKeyAndDefaultsToEmpty() {
        assertEquals("v1", ResponseParser.extractJsonString("{\"a.b\":\"v1\",\"axb\":\"v2\"}", "a.b"));
        assertEquals("", ResponseParser.extractJsonString("{\"a\":1}", "a"));
    }
}
