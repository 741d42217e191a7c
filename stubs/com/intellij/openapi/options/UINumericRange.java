// Stand-in for the host platform's UINumericRange: a numeric setting's default and its bounds.
package com.intellij.openapi.options;

public final class UINumericRange {
  public final int defaultValue;
  public final int min;
  public final int max;

  public UINumericRange(int defaultValue, int min, int max) {
    this.defaultValue = defaultValue;
    this.min = min;
    this.max = max;
  }

  public int fit(int value) {
    return Math.max(min, Math.min(max, value));
  }
}
