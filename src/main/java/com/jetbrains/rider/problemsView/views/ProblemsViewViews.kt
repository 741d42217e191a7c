package com.jetbrains.rider.problemsView.views

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager

/**
 * Where an action of a problem is shown: among the possible solutions, or among the links to read more.
 */
enum class ProblemsViewActionCategory {
  POSSIBLE_SOLUTION,
  MORE_INFO
}

object RiderProblemsViewToolwindowUtils {
  const val TOOL_WINDOW_ID = "Problems View"
  const val TOOLSET_TAB = "Toolset, Environment"

  /** Shows the problems view on its tab of toolset and environment problems (when the view has it). */
  @JvmStatic
  fun selectToolsetFileTab(project: Project) {
    val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID) ?: return
    toolWindow.activate {
      toolWindow.contentManager.getContents().firstOrNull { it.displayName == TOOLSET_TAB }?.let { toolWindow.contentManager.setSelectedContent(it) }
    }
  }
}
