// Stand-in for the host platform's IdeBorderFactory: empty borders.
package com.intellij.ui;

import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import java.awt.Insets;

public final class IdeBorderFactory {
  public static Border createEmptyBorder(Insets insets) {
    return new EmptyBorder(insets);
  }
}
