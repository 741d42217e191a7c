// Stand-in for the host platform's TitledSeparator: a title over a line, here the title as a label.
package com.intellij.ui;

import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public class TitledSeparator extends JPanel {
  public TitledSeparator(String text) {
    super(new BorderLayout());
    add(new JLabel(text), BorderLayout.CENTER);
  }
}
