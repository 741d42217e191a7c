// Stand-in for the host platform's FixedSizeButton: a square icon button of the given side.
package com.intellij.openapi.ui;

import javax.swing.JButton;
import java.awt.Dimension;

public class FixedSizeButton extends JButton {
  public FixedSizeButton(int size) {
    Dimension d = new Dimension(size, size);
    setPreferredSize(d);
    setMaximumSize(d);
  }
}
