// Stand-in for the host platform's IdeFocusManager: asks the window system to focus a component.
package com.intellij.openapi.wm;

import java.awt.Component;

public class IdeFocusManager {
  private static final IdeFocusManager ourInstance = new IdeFocusManager();

  public static IdeFocusManager findInstanceByComponent(Component component) {
    return ourInstance;
  }

  public static IdeFocusManager getGlobalInstance() {
    return ourInstance;
  }

  public void requestFocus(Component component, boolean forced) {
    if (component != null) component.requestFocusInWindow();
  }

  public static IdeFocusManager getInstance(com.intellij.openapi.project.Project project) {
    return ourInstance;
  }
}
