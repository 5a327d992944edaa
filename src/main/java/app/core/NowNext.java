package app.core;

import java.util.ArrayList;

/** The current and next programme around a reference time. */
public final class NowNext {
    public final Programme current;
    public final Programme next;
    public final boolean found;

    private NowNext(Programme c, Programme n, boolean f) {
        current = c;
        next = n;
        found = f;
    }

    private static void appendProgramTitle(StringBuilder b, Programme p) {
        String t = (p.name == null) ? "" : p.name.trim();
        String n = (p.startClock == null) ? "" : p.startClock.trim();
        if (!t.isEmpty()) b.append(t);
        if (!n.isEmpty()) {
            if (b.length() > 0) b.append(' ');
            b.append(n);
        }
    }

    public static NowNext empty(boolean found) {
        return new NowNext(null, null, found);
    }

    /**
     * The last entry in list order whose start has passed wins. With nothing started, the first
     * entry is used. An empty list yields found with no programmes.
     */
    public static NowNext forTime(ArrayList items, long nowSec) {
        if (items.isEmpty()) return empty(true);
        int current = -1;
        for (int i = 0; i < items.size(); i++) {
            Programme p = (Programme) items.get(i);
            // Null entries and entries without a start time are never chosen as current.
            if (p != null && p.startTime > 0 && p.startTime <= nowSec) current = i;
        }
        if (current < 0) current = 0;
        int next = current + 1;
        return new NowNext((Programme) items.get(current),
            (next < items.size()) ? (Programme) items.get(next) : null, true);
    }

    /**
     * Gives the clock times "start – stop" (startClock and stopClock), or just one of them when
     * the other is empty or both are the same.
     */
    public static String describe(Programme p) {
        if (p == null) return "";
        String t = (p.startClock == null) ? "" : p.startClock.trim();
        String s = (p.stopClock == null) ? "" : p.stopClock.trim();
        if (t.isEmpty()) return s;
        if (s.isEmpty() || s.equals(t)) return t;
        return t + " – " + s;
    }

    /**
     * Gives "current  •  next", each as name then start clock; "" when there is no current
     * programme.
     */
    public final String summary() {
        if (current == null) return "";
        StringBuilder b = new StringBuilder();
        appendProgramTitle(b, current);
        if (next != null) {
            b.append("  •  ");
            appendProgramTitle(b, next);
        }
        return b.toString().trim();
    }
}
