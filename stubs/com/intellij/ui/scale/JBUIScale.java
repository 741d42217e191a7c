// Stand-in for the host platform's JBUIScale: sizes scaled for the screen; this headless host draws at scale 1.
package com.intellij.ui.scale;

public final class JBUIScale {
  private JBUIScale() {
  }

  public static float scale(float f) {
    return f * scale();
  }

  public static int scale(int i) {
    return Math.round(scale() * i);
  }

  private static float scale() {
    return Float.parseFloat(System.getProperty("sun.java2d.uiScale", "1"));
  }

  /** Whether the user's scale is above 1. */
  public static boolean isUsrHiDPI() {
    return scale() > 1f;
  }
}
