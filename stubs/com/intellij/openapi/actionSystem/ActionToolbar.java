// Stand-in for the host platform's ActionToolbar: a toolbar built for an action group.
package com.intellij.openapi.actionSystem;

import javax.swing.JComponent;

public interface ActionToolbar {
  JComponent getComponent();

  void setTargetComponent(JComponent component);
}
