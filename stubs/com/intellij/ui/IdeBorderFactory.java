// Stand-in for the host platform's IdeBorderFactory: the IDE's standard borders (empty ones, and a one-pixel line).
package com.intellij.ui;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import java.awt.Insets;

public final class IdeBorderFactory {
  private IdeBorderFactory() {
  }

  public static Border createEmptyBorder(Insets insets) {
    return new EmptyBorder(insets);
  }

  /** A one-pixel line around a component. */
  public static Border createBorder() {
    return BorderFactory.createLineBorder(JBColor.GRAY);
  }
}
