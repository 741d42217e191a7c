// Stand-in for the host platform's Splitter: two components side by side (or one over the other), split at a proportion.
package com.intellij.openapi.ui;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

public class Splitter extends JSplitPane {
  public Splitter(boolean vertical, float proportion) {
    super(vertical ? VERTICAL_SPLIT : HORIZONTAL_SPLIT);
    setResizeWeight(proportion);
  }

  public JComponent getFirstComponent() {
    return (JComponent)(getOrientation() == VERTICAL_SPLIT ? getTopComponent() : getLeftComponent());
  }

  public void setFirstComponent(JComponent component) {
    setLeftComponent(component);
  }

  public JComponent getSecondComponent() {
    return (JComponent)getRightComponent();
  }

  public void setSecondComponent(JComponent component) {
    setRightComponent(component);
  }
}
