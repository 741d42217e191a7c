// Stand-in for the host platform's ActionToolbar: a toolbar built for an action group.
package com.intellij.openapi.actionSystem;

import javax.swing.JComponent;

public interface ActionToolbar {
  java.awt.Dimension DEFAULT_MINIMUM_BUTTON_SIZE = new java.awt.Dimension(22, 22);

  JComponent getComponent();

  void setTargetComponent(JComponent component);
}
