// Stand-in for the host platform's JBLabel: a label with a font size class.
package com.intellij.ui.components;

import com.intellij.util.ui.UIUtil;

import javax.swing.JLabel;

public class JBLabel extends JLabel {
  private final UIUtil.ComponentStyle myStyle;

  public JBLabel() {
    this(UIUtil.ComponentStyle.REGULAR);
  }

  public JBLabel(String text) {
    super(text);
    myStyle = UIUtil.ComponentStyle.REGULAR;
  }

  public JBLabel(UIUtil.ComponentStyle style) {
    myStyle = style;
  }

  public UIUtil.ComponentStyle getComponentStyle() {
    return myStyle;
  }
}
