// Stand-in for the host platform's ContextHelpLabel: a help mark whose tooltip is the help text.
package com.intellij.ui;

import javax.swing.JLabel;

public class ContextHelpLabel extends JLabel {
  public static ContextHelpLabel create(String description) {
    ContextHelpLabel label = new ContextHelpLabel();
    label.setText("(?)");
    label.setToolTipText(description);
    return label;
  }
}
