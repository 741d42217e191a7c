// Stand-in for the host platform's SpeedSearchUtil: marks the part of a cell's text that matches the component's speed search; this host draws no highlight.
package com.intellij.ui.speedSearch;

import com.intellij.ui.SimpleColoredComponent;

import javax.swing.JComponent;

public final class SpeedSearchUtil {
  private SpeedSearchUtil() {
  }

  /** Appends [text] to [coloredComponent]; this host draws no match highlight, so it goes as one fragment. */
  public static void appendFragmentsForSpeedSearch(JComponent speedSearchEnabledComponent, String text, com.intellij.ui.SimpleTextAttributes attributes,
                                                   boolean selected, SimpleColoredComponent coloredComponent) {
    coloredComponent.append(text, attributes);
  }

  public static void applySpeedSearchHighlighting(JComponent speedSearchEnabledComponent, SimpleColoredComponent coloredComponent,
                                                  boolean mainTextOnly, boolean selected) {
  }
}
