// Stand-in for the host platform's TextPanel: a status bar component showing a line of text.
package com.intellij.openapi.wm.impl.status;

import javax.swing.JComponent;

public class TextPanel extends JComponent {
  private String myText;

  public String getText() {
    return myText;
  }

  public void setText(String text) {
    myText = text;
    repaint();
  }
}
