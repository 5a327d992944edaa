/*
 * Drives ThrottleTracker.observe with chosen clock and position values, one call per simulated
 * second, and checks when it reports. A report comes after ten seconds stuck outside pause and
 * picture-in-picture, or after three freezes close together, and each condition is reported once.
 */
package app.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The live stall and throttle pattern that moves the fallback chain on. */
public class ThrottleTrackerTest {

    @Test
    public void tenSecondsWithoutProgressIsReportedOnceAndNotWhilePausedOrInPip() {
        ThrottleTracker t = new ThrottleTracker();
        for (long s = 0; s < 9; s++) assertFalse(t.observe(s * 1000, 5000, true, true, false));
        // The paused call and the ten picture-in-picture calls after it restart the count. Only
        // from 20000 on do ten stuck seconds build up, ending at 30000.
        assertFalse(t.observe(9000, 5000, false, true, false));
        for (long s = 10; s < 20; s++) assertFalse(t.observe(s * 1000, 5000, true, true, true));
        for (long s = 20; s < 30; s++) assertFalse(t.observe(s * 1000, 5000, true, true, false));
        assertTrue(t.observe(30000, 5000, true, true, false));
        // The stall has already been reported, so the next stuck second stays quiet.
        assertFalse(t.observe(31000, 5000, true, true, false));
    }

    @Test
    public void threeFreezesWithinAMinuteAreAThrottledLine() {
        ThrottleTracker t = new ThrottleTracker();
        long pos = 0, now = 0;
        boolean seen = false;
        for (int freeze = 0; freeze < 3; freeze++) {
            for (int i = 0; i < 5; i++) assertFalse(t.observe(now += 1000, pos += 1000, true, true, false));
            // A 3-second jump of the clock with only one more second of position is one freeze, so
            // the three freezes come at 8000, 16000 and 24000 ms.
            now += 3000;
            seen = t.observe(now, pos += 1000, true, true, false);
        }
        assertTrue(seen);
        t.reset();
        // After reset, two minutes of steady progress give no report.
        for (int i = 0; i < 120; i++) assertFalse(t.observe(now += 1000, pos += 1000, true, true, false));
    }
}
