// Stand-in for the host platform's ProblemsView: the project's "Problems View" tool window, registered on first use.
package com.intellij.analysis.problemsView.toolWindow;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;

public final class ProblemsView {
  public static final String ID = "Problems View";

  public static ToolWindow getToolWindow(Project project) {
    if (project.isDisposed()) return null;
    ToolWindowManager manager = ToolWindowManager.getInstance(project);
    synchronized (manager) {
      ToolWindow window = manager.getToolWindow(ID);
      return window != null ? window : manager.registerToolWindow(ID, true, ToolWindowAnchor.BOTTOM, project, true, false);
    }
  }
}
