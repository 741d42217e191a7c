// Stand-in for the host platform's JBEmptyBorder: an empty border of the same offset on every side.
package com.intellij.util.ui;

import javax.swing.border.EmptyBorder;

public class JBEmptyBorder extends EmptyBorder {
  public JBEmptyBorder(int offset) {
    super(offset, offset, offset, offset);
  }
}
