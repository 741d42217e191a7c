// Stand-in for the host platform's JBComboBoxLabel: a label drawn like a closed combo box, with an arrow icon.
package com.intellij.ui.components;

import javax.swing.JLabel;

public class JBComboBoxLabel extends JLabel {
  private boolean mySelectionIcon;

  public JBComboBoxLabel() {
    setHorizontalTextPosition(LEFT);
  }

  public void setRegularIcon() {
    mySelectionIcon = false;
  }

  public void setSelectionIcon() {
    mySelectionIcon = true;
  }

  public boolean isSelectionIcon() {
    return mySelectionIcon;
  }
}
