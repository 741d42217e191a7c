// Stand-in for the host platform's EngravedLabel: a label drawn with an engraved look.
package com.intellij.ui;

import javax.swing.JLabel;

public class EngravedLabel extends JLabel {
  public EngravedLabel(String text) {
    super(text);
  }

  public EngravedLabel() {
    this("");
  }
}
