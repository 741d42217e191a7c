// Stand-in for the host platform's ToolWindow: a project's window of tabs, shown or hidden; see ToolWindowManager.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import com.intellij.ui.content.ContentManager;

import javax.swing.JComponent;

public interface ToolWindow {
  Project getProject();

  String getId();

  ToolWindowAnchor getAnchor();

  JComponent getComponent();

  ContentManager getContentManager();

  boolean isVisible();

  void show();

  void hide();

  /** Shows the window and then runs [runnable]. */
  void activate(Runnable runnable);

  /** The icon of the window's stripe button; kept on its component in this host. */
  default void setIcon(javax.swing.Icon icon) {
    getComponent().putClientProperty("ToolWindow.icon", icon);
  }
}
