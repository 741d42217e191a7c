// Stand-in for the host platform's MathUtil.
package com.intellij.util;

public final class MathUtil {
  /** The absolute value, with Integer.MIN_VALUE mapped to 0 so that the result is never negative. */
  public static int nonNegativeAbs(int i) {
    return i == Integer.MIN_VALUE ? 0 : Math.abs(i);
  }
}
