// Stand-in for the host platform's IdeBorderFactory: the IDE's standard borders.
package com.intellij.ui;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public final class IdeBorderFactory {
  private IdeBorderFactory() {
  }

  /** A one-pixel line around a component. */
  public static Border createBorder() {
    return BorderFactory.createLineBorder(JBColor.GRAY);
  }
}
