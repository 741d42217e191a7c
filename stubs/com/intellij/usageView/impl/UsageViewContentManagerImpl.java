// Stand-in for the host platform's UsageViewContentManagerImpl: its creation registers the project's "Find" tool window.
package com.intellij.usageView.impl;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;

@Service(Service.Level.PROJECT)
public final class UsageViewContentManagerImpl {
  public static final String FIND_TOOL_WINDOW_ID = "Find";
  private final ToolWindow myToolWindow;

  public UsageViewContentManagerImpl(Project project) {
    ToolWindowManager manager = ToolWindowManager.getInstance(project);
    synchronized (manager) {
      ToolWindow window = manager.getToolWindow(FIND_TOOL_WINDOW_ID);
      myToolWindow = window != null ? window
        : manager.registerToolWindow(FIND_TOOL_WINDOW_ID, true, ToolWindowAnchor.BOTTOM, project, true, false);
    }
  }

  public static UsageViewContentManagerImpl getInstance(Project project) {
    return project.getService(UsageViewContentManagerImpl.class);
  }

  public ToolWindow getToolWindow() {
    return myToolWindow;
  }
}
