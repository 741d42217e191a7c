/*
 * Gives -1, 0 or 1 by testing < and then >; for doubles, NaN on either side yields 0.
 */
package app.util;

/**
 * Three-way comparisons of numbers: -1, 0 or 1.
 */
public final class CompareUtil {
  private CompareUtil() {
  }

  public static int compare(int a, int b) {
    return a < b ? -1 : (a > b ? 1 : 0);
  }

  public static int compare(double a, double b) {
    return a < b ? -1 : (a > b ? 1 : 0);
  }
}
