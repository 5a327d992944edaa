package pt.ixravel.tugapro;

import java.util.Comparator;

/** Compares strings numerically when both parse as integers, else lexically. */
final class NumericStringComparator implements Comparator<String> {
  @Override
  public final int compare(String a, String b) {
    try {
      // Example: "9" sorts before "10" numerically, where lexically "10" would come first.
      int na = Integer.parseInt(a), nb = Integer.parseInt(b);
      return na - nb;
    } catch (Exception ex) {
      // Used when either string fails to parse, e.g. "10" vs "9a" gives "10" first. Neither
      // argument may be null.
      return a.compareTo(b);
    }
  }
}
