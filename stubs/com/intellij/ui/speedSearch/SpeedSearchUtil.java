// Stand-in for the host platform's SpeedSearchUtil: marks the part of a cell's text that matches the component's speed search; this host draws no highlight.
package com.intellij.ui.speedSearch;

import com.intellij.ui.SimpleColoredComponent;

import javax.swing.JComponent;

public final class SpeedSearchUtil {
  private SpeedSearchUtil() {
  }

  public static void applySpeedSearchHighlighting(JComponent speedSearchEnabledComponent, SimpleColoredComponent coloredComponent,
                                                  boolean mainTextOnly, boolean selected) {
  }
}
