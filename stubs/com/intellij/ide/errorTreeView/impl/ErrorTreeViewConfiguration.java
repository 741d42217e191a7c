// Stand-in for the host platform's ErrorTreeViewConfiguration: the project's choices for result trees.
package com.intellij.ide.errorTreeView.impl;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;

@Service(Service.Level.PROJECT)
public final class ErrorTreeViewConfiguration {
  /**
   * This flag is kept in memory only; the platform's class saves it with the workspace.
   */
  private boolean myAutoscrollToSource;

  public static ErrorTreeViewConfiguration getInstance(Project project) {
    return project.getService(ErrorTreeViewConfiguration.class);
  }

  public boolean isAutoscrollToSource() {
    return myAutoscrollToSource;
  }

  public void setAutoscrollToSource(boolean autoscroll) {
    myAutoscrollToSource = autoscroll;
  }
}
