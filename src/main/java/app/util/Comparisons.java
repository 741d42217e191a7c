/*
 * Compares numbers with < and >, so a double NaN compares equal to anything; compareValues,
 * compareInt and compareDouble only forward to compare.
 */
package app.util;

/**
 * Three-way comparisons of numbers: -1, 0 or 1.
 */
public final class Comparisons {
  private Comparisons() {
  }

  public static int compare(int a, int b) {
    return a < b ? -1 : (a > b ? 1 : 0);
  }

  /**
   * -0.0 and 0.0 give 0 here, since neither < nor > holds between them.
   */
  public static int compare(double a, double b) {
    return a < b ? -1 : (a > b ? 1 : 0);
  }

  public static int compareValues(int a, int b) {
    return compare(a, b);
  }

  public static int compareValues(double a, double b) {
    return compare(a, b);
  }

  public static int compareInt(int a, int b) {
    return compare(a, b);
  }

  public static int compareDouble(double a, double b) {
    return compare(a, b);
  }
}
